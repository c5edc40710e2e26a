/*
 * Binds the views of the fragment_file layout into one object that holds typed, non-null
 * references. Callers either inflate the layout through one of the two inflate methods, which both
 * end in bind, or pass a root that is already inflated straight to bind. bind looks up 23 child
 * ids under the root one after another, stops at the first one it cannot find and throws with that
 * id's resource name, and otherwise hands every view to the private constructor. The fields are
 * final and set once, so a binding always reflects the view tree it was built from.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elrinor.protectedgallery.R;

/**
 * Binding class for [R.layout.fragment_file].
 */
@SuppressWarnings("unused")
public final class FragmentFileBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind fills it by casting the root it was given to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public child field is final and filled only by the constructor, which bind calls only
   * after every lookup has succeeded, so none of these fields is ever null.
   */
  @NonNull
  public final View bottomSpacer;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final ImageView btnSelCancel;

  @NonNull
  public final ImageView btnSelExport;

  @NonNull
  public final ImageView btnSelSelectAll;

  @NonNull
  public final ImageView btnSort;

  @NonNull
  public final ImageView btnToggleView;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final ImageView ivSearchClear;

  @NonNull
  public final ImageView ivSearchIcon;

  @NonNull
  public final View leftSpacer;

  @NonNull
  public final LinearLayout rightButtonBar;

  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final RecyclerView rvFolders;

  @NonNull
  public final ConstraintLayout searchBar;

  @NonNull
  public final ConstraintLayout titleBar;

  @NonNull
  public final TextView tvEmptyContent;

  @NonNull
  public final TextView tvFolderInfo;

  @NonNull
  public final TextView tvSelectCount;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind; it stores its arguments in the same order as the
   * fields.
   */
  private FragmentFileBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomSpacer,
      @NonNull ImageView btnBack, @NonNull ImageView btnMore, @NonNull ImageView btnSearch,
      @NonNull ImageView btnSelCancel, @NonNull ImageView btnSelExport,
      @NonNull ImageView btnSelSelectAll, @NonNull ImageView btnSort,
      @NonNull ImageView btnToggleView, @NonNull EditText etSearch,
      @NonNull FloatingActionButton fabAdd, @NonNull ImageView ivSearchClear,
      @NonNull ImageView ivSearchIcon, @NonNull View leftSpacer,
      @NonNull LinearLayout rightButtonBar, @NonNull RecyclerView rvContent,
      @NonNull RecyclerView rvFolders, @NonNull ConstraintLayout searchBar,
      @NonNull ConstraintLayout titleBar, @NonNull TextView tvEmptyContent,
      @NonNull TextView tvFolderInfo, @NonNull TextView tvSelectCount, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomSpacer = bottomSpacer;
    this.btnBack = btnBack;
    this.btnMore = btnMore;
    this.btnSearch = btnSearch;
    this.btnSelCancel = btnSelCancel;
    this.btnSelExport = btnSelExport;
    this.btnSelSelectAll = btnSelSelectAll;
    this.btnSort = btnSort;
    this.btnToggleView = btnToggleView;
    this.etSearch = etSearch;
    this.fabAdd = fabAdd;
    this.ivSearchClear = ivSearchClear;
    this.ivSearchIcon = ivSearchIcon;
    this.leftSpacer = leftSpacer;
    this.rightButtonBar = rightButtonBar;
    this.rvContent = rvContent;
    this.rvFolders = rvFolders;
    this.searchBar = searchBar;
    this.titleBar = titleBar;
    this.tvEmptyContent = tvEmptyContent;
    this.tvFolderInfo = tvFolderInfo;
    this.tvSelectCount = tvSelectCount;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same ConstraintLayout that bind received, not a copy.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root's layout_* attributes are not
   * resolved against any container, and the caller must add getRoot to a view tree itself.
   */
  @NonNull
  public static FragmentFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attachToRoot false, even when attaching is requested. The parent
    // still supplies the root's layout parameters, and the manual addView below keeps the returned
    // view as the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_file, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds a binding from any root that holds the fragment_file hierarchy. rootView must itself be
   * a ConstraintLayout, or the cast at the end throws ClassCastException once all lookups pass.
   */
  @NonNull
  public static FragmentFileBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // A null lookup leaves this labeled block by break, and id still holds the id that failed. For
    // example, if bottomSpacer is found but btnBack is not, id equals R.id.btnBack when control
    // reaches the code after the block.
    missingId: {
      id = R.id.bottomSpacer;
      // findChildViewById is generic, so its result is cast to the declared type on assignment. A
      // view with the right id but a different class throws ClassCastException instead of being
      // reported as missing.
      View bottomSpacer = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpacer == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSelCancel;
      ImageView btnSelCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSelCancel == null) {
        break missingId;
      }

      id = R.id.btnSelExport;
      ImageView btnSelExport = ViewBindings.findChildViewById(rootView, id);
      if (btnSelExport == null) {
        break missingId;
      }

      id = R.id.btnSelSelectAll;
      ImageView btnSelSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSort;
      ImageView btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.btnToggleView;
      ImageView btnToggleView = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleView == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fabAdd;
      // Must be a Material FloatingActionButton or a subclass of it, not just any view.
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.ivSearchClear;
      ImageView ivSearchClear = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchClear == null) {
        break missingId;
      }

      id = R.id.ivSearchIcon;
      ImageView ivSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSearchIcon == null) {
        break missingId;
      }

      id = R.id.leftSpacer;
      View leftSpacer = ViewBindings.findChildViewById(rootView, id);
      if (leftSpacer == null) {
        break missingId;
      }

      id = R.id.rightButtonBar;
      LinearLayout rightButtonBar = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonBar == null) {
        break missingId;
      }

      id = R.id.rvContent;
      RecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.rvFolders;
      RecyclerView rvFolders = ViewBindings.findChildViewById(rootView, id);
      if (rvFolders == null) {
        break missingId;
      }

      id = R.id.searchBar;
      ConstraintLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.titleBar;
      ConstraintLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tvEmptyContent;
      TextView tvEmptyContent = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyContent == null) {
        break missingId;
      }

      id = R.id.tvFolderInfo;
      TextView tvFolderInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderInfo == null) {
        break missingId;
      }

      id = R.id.tvSelectCount;
      TextView tvSelectCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectCount == null) {
        break missingId;
      }

      // Last of the 23 lookups. They run in alphabetical order of id name, so when several views
      // are missing, the message names the first one in that order.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all 23 views were found, so the constructor never gets a null argument.
      return new FragmentFileBinding((ConstraintLayout) rootView, bottomSpacer, btnBack, btnMore,
          btnSearch, btnSelCancel, btnSelExport, btnSelSelectAll, btnSort, btnToggleView,
          etSearch, fabAdd, ivSearchClear, ivSearchIcon, leftSpacer, rightButtonBar, rvContent,
          rvFolders, searchBar, titleBar, tvEmptyContent, tvFolderInfo, tvSelectCount, tvTitle);
    }
    // Reached only through a break. getResourceName turns the integer id into a full
    // package:id/entry name, so the btnBack case gives a name ending in id/btnBack.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view's name is appended to a NullPointerException, so the failing id can be read
    // from the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
