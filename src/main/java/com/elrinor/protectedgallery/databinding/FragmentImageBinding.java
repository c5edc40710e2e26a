/*
 * Binds the views of the fragment_image layout into one object that holds typed, non-null
 * references. The two inflate methods create the hierarchy and end in bind, and bind can also be
 * called directly with a root inflated elsewhere. bind looks up 28 child ids under the root one
 * after another. It either throws, naming the first id it could not find, or passes all the views
 * to the private constructor. Besides the views the fragment_file binding also has, it requires
 * five more image views: btnSelConfirmCover, btnSelDelete, btnSelMove, btnSelSetCover and
 * btnSlideShow.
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
 * Binding class for [R.layout.fragment_image].
 */
@SuppressWarnings("unused")
public final class FragmentImageBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, exposed only through getRoot; bind fills it by casting the root
   * it was given to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All child fields are final and set once by the constructor, which bind calls only after every
   * lookup has found a view, so none of them is null.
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

  /**
   * This field, btnSelDelete, btnSelMove, btnSelSetCover and btnSlideShow have no counterpart in
   * the fragment_file binding, yet they are required in the same way as the rest.
   */
  @NonNull
  public final ImageView btnSelConfirmCover;

  @NonNull
  public final ImageView btnSelDelete;

  @NonNull
  public final ImageView btnSelExport;

  @NonNull
  public final ImageView btnSelMove;

  @NonNull
  public final ImageView btnSelSelectAll;

  @NonNull
  public final ImageView btnSelSetCover;

  @NonNull
  public final ImageView btnSlideShow;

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
   * Private, so bind is the only way to get an instance; the parameter order matches both the
   * field order and the argument list at the end of bind.
   */
  private FragmentImageBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomSpacer,
      @NonNull ImageView btnBack, @NonNull ImageView btnMore, @NonNull ImageView btnSearch,
      @NonNull ImageView btnSelCancel, @NonNull ImageView btnSelConfirmCover,
      @NonNull ImageView btnSelDelete, @NonNull ImageView btnSelExport,
      @NonNull ImageView btnSelMove, @NonNull ImageView btnSelSelectAll,
      @NonNull ImageView btnSelSetCover, @NonNull ImageView btnSlideShow,
      @NonNull ImageView btnSort, @NonNull ImageView btnToggleView, @NonNull EditText etSearch,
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
    this.btnSelConfirmCover = btnSelConfirmCover;
    this.btnSelDelete = btnSelDelete;
    this.btnSelExport = btnSelExport;
    this.btnSelMove = btnSelMove;
    this.btnSelSelectAll = btnSelSelectAll;
    this.btnSelSetCover = btnSelSetCover;
    this.btnSlideShow = btnSlideShow;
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
   * Returns the same ConstraintLayout that bind was given, not a copy.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument inflate with no parent and no attach, so the root is built
   * without a parent's layout parameters and the caller must attach it.
   */
  @NonNull
  public static FragmentImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false in every case. The parent, if given, only supplies layout
    // parameters, and the manual addView below keeps the return value as the inflated root instead
    // of the parent.
    View root = inflater.inflate(R.layout.fragment_image, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root holding the fragment_image hierarchy, whether inflated here or elsewhere;
   * the root itself must be a ConstraintLayout for the final cast to succeed.
   */
  @NonNull
  public static FragmentImageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported.
    int id;
    // Each failed lookup leaves this block by break, with id still set to the failing id. For
    // example, if the first five views are present but btnSelConfirmCover is absent, id equals
    // R.id.btnSelConfirmCover when the code below runs, and the later ids are never looked up.
    missingId: {
      id = R.id.bottomSpacer;
      // The generic lookup casts to the declared local type on assignment, so a view with a
      // matching id but an unexpected class throws ClassCastException rather than being reported
      // as missing.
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

      // The five lookups that have no counterpart in the fragment_file binding are mixed into the
      // alphabetical order. A missing one can therefore be reported before shared views such as
      // btnSort are even checked.
      id = R.id.btnSelConfirmCover;
      ImageView btnSelConfirmCover = ViewBindings.findChildViewById(rootView, id);
      if (btnSelConfirmCover == null) {
        break missingId;
      }

      id = R.id.btnSelDelete;
      ImageView btnSelDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelDelete == null) {
        break missingId;
      }

      id = R.id.btnSelExport;
      ImageView btnSelExport = ViewBindings.findChildViewById(rootView, id);
      if (btnSelExport == null) {
        break missingId;
      }

      id = R.id.btnSelMove;
      ImageView btnSelMove = ViewBindings.findChildViewById(rootView, id);
      if (btnSelMove == null) {
        break missingId;
      }

      id = R.id.btnSelSelectAll;
      ImageView btnSelSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSelSetCover;
      ImageView btnSelSetCover = ViewBindings.findChildViewById(rootView, id);
      if (btnSelSetCover == null) {
        break missingId;
      }

      id = R.id.btnSlideShow;
      ImageView btnSlideShow = ViewBindings.findChildViewById(rootView, id);
      if (btnSlideShow == null) {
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

      // The 28th and final lookup. A layout missing several ids only ever reports the first one in
      // this alphabetical sequence.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded, so the constructor receives no null
      // argument.
      return new FragmentImageBinding((ConstraintLayout) rootView, bottomSpacer, btnBack, btnMore,
          btnSearch, btnSelCancel, btnSelConfirmCover, btnSelDelete, btnSelExport, btnSelMove,
          btnSelSelectAll, btnSelSetCover, btnSlideShow, btnSort, btnToggleView, etSearch, fabAdd,
          ivSearchClear, ivSearchIcon, leftSpacer, rightButtonBar, rvContent, rvFolders, searchBar,
          titleBar, tvEmptyContent, tvFolderInfo, tvSelectCount, tvTitle);
    }
    // getResourceName turns the saved integer id into a readable package:id/entry name, so the
    // btnSelConfirmCover example gives a name ending in id/btnSelConfirmCover.
    String missingId = rootView.getResources().getResourceName(id);
    // The failing id's name is appended to a NullPointerException, so the missing view can be
    // identified from the message alone.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
