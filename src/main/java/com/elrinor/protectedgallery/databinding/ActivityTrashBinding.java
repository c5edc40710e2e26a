/*
 * Collects the trash screen's views into one object: two ImageViews, a group of TextViews, the
 * RecyclerView that lists items, a LinearLayout selection bar and an empty-state TextView. Callers
 * get it from inflate, which inflates R.layout.activity_trash and delegates to bind, or from bind
 * on an existing tree. bind checks the ids in declaration order and constructs the binding only
 * when all are found. Otherwise it throws a NullPointerException naming the first absent id.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivityTrashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * Declared as TextView, so the layout element may be a TextView or any subclass such as Button.
   * Any other type fails in bind with ClassCastException at the typed assignment.
   */
  @NonNull
  public final TextView btnClear;

  @NonNull
  public final TextView btnSelAll;

  @NonNull
  public final TextView btnSelCancel;

  @NonNull
  public final TextView btnSelDelete;

  @NonNull
  public final TextView btnSelRestore;

  @NonNull
  public final ImageView btnToggleView;

  /**
   * Only the reference is kept here. The adapter and layout manager are left to callers.
   */
  @NonNull
  public final RecyclerView rvTrash;

  /**
   * Stored as a LinearLayout so callers can change its visibility or contents. This class never
   * changes it itself.
   */
  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView tvEmptyTrash;

  @NonNull
  public final TextView tvTitle;

  private ActivityTrashBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnClear, @NonNull TextView btnSelAll, @NonNull TextView btnSelCancel,
      @NonNull TextView btnSelDelete, @NonNull TextView btnSelRestore,
      @NonNull ImageView btnToggleView, @NonNull RecyclerView rvTrash,
      @NonNull LinearLayout selectionBar, @NonNull TextView tvEmptyTrash,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnSelAll = btnSelAll;
    this.btnSelCancel = btnSelCancel;
    this.btnSelDelete = btnSelDelete;
    this.btnSelRestore = btnSelRestore;
    this.btnToggleView = btnToggleView;
    this.rvTrash = rvTrash;
    this.selectionBar = selectionBar;
    this.tvEmptyTrash = tvEmptyTrash;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_trash, parent, false);
    // Attaching by hand, rather than passing true to the inflater, keeps root pointing at the new
    // tree. With attachToParent true, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrashBinding bind(@NonNull View rootView) {
    // Tracks the id under test, so the single throw at the end reports the right view.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClear;
      TextView btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnSelAll;
      TextView btnSelAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelAll == null) {
        break missingId;
      }

      id = R.id.btnSelCancel;
      TextView btnSelCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSelCancel == null) {
        break missingId;
      }

      id = R.id.btnSelDelete;
      TextView btnSelDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelDelete == null) {
        break missingId;
      }

      id = R.id.btnSelRestore;
      TextView btnSelRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnSelRestore == null) {
        break missingId;
      }

      id = R.id.btnToggleView;
      ImageView btnToggleView = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleView == null) {
        break missingId;
      }

      id = R.id.rvTrash;
      RecyclerView rvTrash = ViewBindings.findChildViewById(rootView, id);
      if (rvTrash == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.tvEmptyTrash;
      TextView tvEmptyTrash = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTrash == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Argument order must follow the constructor's parameters. btnClear through btnSelRestore
      // are all TextViews, so a swapped pair would compile and bind the wrong views.
      return new ActivityTrashBinding((LinearLayout) rootView, btnBack, btnClear, btnSelAll,
          btnSelCancel, btnSelDelete, btnSelRestore, btnToggleView, rvTrash, selectionBar,
          tvEmptyTrash, tvTitle);
    }
    // Example: if the layout lacks rvTrash, the seven checks before it pass, the break leaves id
    // as R.id.rvTrash, and the exception message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
