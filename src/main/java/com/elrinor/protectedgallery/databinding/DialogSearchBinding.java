/*
 * Binds R.layout.dialog_search: a ConstraintLayout root holding nine views, among them two nested
 * ConstraintLayouts, an EditText, three ImageViews, a RecyclerView and two TextViews. Both inflate
 * overloads build the tree and pass its root to bind, which resolves the nine children in field
 * order and throws, naming the first one it cannot find. The private constructor is reached only
 * from bind, so every field of a returned binding is set.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * Dialog 全屏搜索
 */
public final class DialogSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivSearchClear;

  @NonNull
  public final ImageView ivSearchIcon;

  @NonNull
  public final RecyclerView rvResults;

  /**
   * Nested layouts are found the same way as leaf views, since findChildViewById searches the
   * subtree of each child of the root rather than only the direct children.
   */
  @NonNull
  public final ConstraintLayout searchBar;

  @NonNull
  public final ConstraintLayout titleBar;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  private DialogSearchBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull EditText etSearch, @NonNull ImageView ivSearchClear,
      @NonNull ImageView ivSearchIcon, @NonNull RecyclerView rvResults,
      @NonNull ConstraintLayout searchBar, @NonNull ConstraintLayout titleBar,
      @NonNull TextView tvEmpty, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.etSearch = etSearch;
    this.ivSearchClear = ivSearchClear;
    this.ivSearchIcon = ivSearchIcon;
    this.rvResults = rvResults;
    this.searchBar = searchBar;
    this.titleBar = titleBar;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the ConstraintLayout root; addView then attaches
    // it when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSearchBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each of the nine lookups so a break leaves it on the one that failed;
    // later lookups are skipped, so with both etSearch and tvEmpty missing only etSearch is
    // reported.
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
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

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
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

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned views; the cast requires the root to be a
      // ConstraintLayout, else it throws ClassCastException.
      return new DialogSearchBinding((ConstraintLayout) rootView, btnBack, etSearch, ivSearchClear,
          ivSearchIcon, rvResults, searchBar, titleBar, tvEmpty, tvTitle);
    }
    // getResourceName turns the failed integer ID into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
