/*
 * Maps the fragment_video layout, rooted in a ConstraintLayout, onto 23 typed final fields: ten
 * ImageViews, an EditText, a FloatingActionButton, a LinearLayout, two RecyclerViews, two nested
 * ConstraintLayouts, four TextViews and two plain Views. The inflate methods inflate the layout
 * and hand the root to bind, which can also be used on a root inflated elsewhere. bind resolves
 * every id in field order and either builds the object or throws a NullPointerException naming the
 * first id it could not find. The instance stores only these references.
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

public final class FragmentVideoBinding implements ViewBinding {
  /**
   * bind casts its argument to ConstraintLayout, so the layout's outermost element must be one;
   * getRoot returns it with that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * bottomSpacer and leftSpacer are typed as plain View, so any view class carrying their ids
   * passes the lookup; the other fields need their exact class or a subclass.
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
   * Only bind calls this, after all 23 lookups returned non-null, so every field is set before the
   * object is handed out.
   */
  private FragmentVideoBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomSpacer,
      @NonNull ImageView btnBack, @NonNull ImageView btnMore, @NonNull ImageView btnSearch,
      @NonNull ImageView btnSelCancel, @NonNull ImageView btnSelExport,
      @NonNull ImageView btnSelSelectAll, @NonNull ImageView btnSort,
      @NonNull ImageView btnToggleView, @NonNull EditText etSearch, @NonNull FloatingActionButton fabAdd,
      @NonNull ImageView ivSearchClear, @NonNull ImageView ivSearchIcon, @NonNull View leftSpacer,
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

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout passed to bind, the same object on every call.
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout attributes get no container params, and the caller attaches
    // getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while still returning the layout's own root for bind.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    // parent must be non-null on this path; addView appends root as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root attached in the previous step stays inside parent.
    return bind(root);
  }

  /**
   * Lookups search only beneath rootView and follow field order; with 23 ids, a missing tvTitle,
   * the last, is reported only after all 22 earlier views resolved, while a missing bottomSpacer
   * stops at the first step and hides any later misses.
   */
  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.bottomSpacer;
      // findChildViewById returns a generically cast View, so this plain View variable accepts
      // whatever class holds the id; for the typed lookups below, a view of the wrong class throws
      // ClassCastException at the assignment rather than breaking out.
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
      // searchBar and titleBar are nested ConstraintLayouts found below the root; the root's own
      // id is never matched, because only its descendants are searched.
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

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast runs last, so a root that is not a ConstraintLayout but has all children
      // present throws ClassCastException, not the missing-view exception.
      return new FragmentVideoBinding((ConstraintLayout) rootView, bottomSpacer, btnBack, btnMore,
          btnSearch, btnSelCancel, btnSelExport, btnSelSelectAll, btnSort, btnToggleView, etSearch,
          fabAdd, ivSearchClear, ivSearchIcon, leftSpacer, rightButtonBar, rvContent, rvFolders,
          searchBar, titleBar, tvEmptyContent, tvFolderInfo, tvSelectCount, tvTitle);
    }
    // id holds the first id not found, e.g. "com.elrinor.protectedgallery:id/bottomSpacer".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps the constructor's non-null guarantee: no instance exists unless all 23 views
    // were found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
