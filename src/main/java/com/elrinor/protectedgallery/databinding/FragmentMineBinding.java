/*
 * Maps the fragment_mine layout onto typed, final view fields so callers can reach its views
 * without their own id lookups: one FrameLayout, one ShapeableImageView, 16 LinearLayouts, four
 * Switches and seven TextViews. Both inflate methods inflate the layout and pass the result to
 * bind, and bind can also be called on a root that was inflated elsewhere. bind looks up all 29
 * required child ids in a fixed order and builds the object only if each one is found; otherwise
 * it throws a NullPointerException naming the first missing id. An instance holds only references
 * to views in that hierarchy and keeps no other state.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.elrinor.protectedgallery.R;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * The outermost view of the layout, returned by getRoot; bind casts whatever root it is given to
   * LinearLayout, so the layout's outermost element must be of that class or bind throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is final and assigned once by the constructor, and it refers to the
   * live view inside rootView, so calls made through it act on the inflated hierarchy itself.
   */
  @NonNull
  public final FrameLayout flAvatar;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final LinearLayout rowAbout;

  @NonNull
  public final LinearLayout rowBackup;

  @NonNull
  public final LinearLayout rowChangeAlbumPwd;

  @NonNull
  public final LinearLayout rowChangeUserPwd;

  @NonNull
  public final LinearLayout rowCheckUpdate;

  @NonNull
  public final LinearLayout rowCompressJpg;

  @NonNull
  public final LinearLayout rowDeleteSource;

  @NonNull
  public final LinearLayout rowExploreApp;

  @NonNull
  public final LinearLayout rowGuide;

  @NonNull
  public final LinearLayout rowMaxSide;

  @NonNull
  public final LinearLayout rowPlayMode;

  @NonNull
  public final LinearLayout rowResizeImage;

  @NonNull
  public final LinearLayout rowSettings;

  @NonNull
  public final LinearLayout rowSlideInterval;

  @NonNull
  public final LinearLayout rowTrash;

  @NonNull
  public final LinearLayout rowVip;

  @NonNull
  public final Switch swCompressJpg;

  @NonNull
  public final Switch swDeleteSource;

  @NonNull
  public final Switch swPlayMode;

  @NonNull
  public final Switch swResizeImage;

  @NonNull
  public final TextView tvMaxSideSummary;

  @NonNull
  public final TextView tvMineUsername;

  @NonNull
  public final TextView tvPlayModeSummary;

  @NonNull
  public final TextView tvSlideIntervalSummary;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView tvVipSub;

  @NonNull
  public final TextView tvVipTitle;

  private FragmentMineBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flAvatar,
      @NonNull ShapeableImageView ivAvatar, @NonNull LinearLayout rowAbout,
      @NonNull LinearLayout rowBackup, @NonNull LinearLayout rowChangeAlbumPwd,
      @NonNull LinearLayout rowChangeUserPwd, @NonNull LinearLayout rowCheckUpdate,
      @NonNull LinearLayout rowCompressJpg, @NonNull LinearLayout rowDeleteSource,
      @NonNull LinearLayout rowExploreApp, @NonNull LinearLayout rowGuide,
      @NonNull LinearLayout rowMaxSide, @NonNull LinearLayout rowPlayMode,
      @NonNull LinearLayout rowResizeImage, @NonNull LinearLayout rowSettings,
      @NonNull LinearLayout rowSlideInterval, @NonNull LinearLayout rowTrash,
      @NonNull LinearLayout rowVip, @NonNull Switch swCompressJpg, @NonNull Switch swDeleteSource,
      @NonNull Switch swPlayMode, @NonNull Switch swResizeImage, @NonNull TextView tvMaxSideSummary,
      @NonNull TextView tvMineUsername, @NonNull TextView tvPlayModeSummary,
      @NonNull TextView tvSlideIntervalSummary, @NonNull TextView tvVersion,
      @NonNull TextView tvVipSub, @NonNull TextView tvVipTitle) {
    this.rootView = rootView;
    this.flAvatar = flAvatar;
    this.ivAvatar = ivAvatar;
    this.rowAbout = rowAbout;
    this.rowBackup = rowBackup;
    this.rowChangeAlbumPwd = rowChangeAlbumPwd;
    this.rowChangeUserPwd = rowChangeUserPwd;
    this.rowCheckUpdate = rowCheckUpdate;
    this.rowCompressJpg = rowCompressJpg;
    this.rowDeleteSource = rowDeleteSource;
    this.rowExploreApp = rowExploreApp;
    this.rowGuide = rowGuide;
    this.rowMaxSide = rowMaxSide;
    this.rowPlayMode = rowPlayMode;
    this.rowResizeImage = rowResizeImage;
    this.rowSettings = rowSettings;
    this.rowSlideInterval = rowSlideInterval;
    this.rowTrash = rowTrash;
    this.rowVip = rowVip;
    this.swCompressJpg = swCompressJpg;
    this.swDeleteSource = swDeleteSource;
    this.swPlayMode = swPlayMode;
    this.swResizeImage = swResizeImage;
    this.tvMaxSideSummary = tvMaxSideSummary;
    this.tvMineUsername = tvMineUsername;
    this.tvPlayModeSummary = tvPlayModeSummary;
    this.tvSlideIntervalSummary = tvSlideIntervalSummary;
    this.tvVersion = tvVersion;
    this.tvVipSub = tvVipSub;
    this.tvVipTitle = tvVipTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a container, and the caller must add
    // getRoot() to one itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // parent; with true it would return parent, and bind would then search and cast the wrong
    // view.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it; the
    // root is appended as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run after attaching, so if an id is missing bind throws while the root already
    // sits inside parent.
    return bind(root);
  }

  /**
   * rootView must be the root of a fragment_mine hierarchy: lookups search only beneath it, and
   * the final cast needs a LinearLayout. Lookups follow field order and stop at the first miss;
   * e.g. if rowTrash, the 17th of 29, is absent, the 16 before it are found, the 12 after it are
   * never searched, and the message names rowTrash even if later ids are missing too.
   */
  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.flAvatar;
      // findChildViewById returns the view through a generic cast, so a view with this id but
      // another class is not reported as missing; the assignment throws ClassCastException
      // instead.
      FrameLayout flAvatar = ViewBindings.findChildViewById(rootView, id);
      if (flAvatar == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.rowAbout;
      LinearLayout rowAbout = ViewBindings.findChildViewById(rootView, id);
      if (rowAbout == null) {
        break missingId;
      }

      id = R.id.rowBackup;
      LinearLayout rowBackup = ViewBindings.findChildViewById(rootView, id);
      if (rowBackup == null) {
        break missingId;
      }

      id = R.id.rowChangeAlbumPwd;
      LinearLayout rowChangeAlbumPwd = ViewBindings.findChildViewById(rootView, id);
      if (rowChangeAlbumPwd == null) {
        break missingId;
      }

      id = R.id.rowChangeUserPwd;
      LinearLayout rowChangeUserPwd = ViewBindings.findChildViewById(rootView, id);
      if (rowChangeUserPwd == null) {
        break missingId;
      }

      id = R.id.rowCheckUpdate;
      LinearLayout rowCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowCheckUpdate == null) {
        break missingId;
      }

      id = R.id.rowCompressJpg;
      LinearLayout rowCompressJpg = ViewBindings.findChildViewById(rootView, id);
      if (rowCompressJpg == null) {
        break missingId;
      }

      id = R.id.rowDeleteSource;
      LinearLayout rowDeleteSource = ViewBindings.findChildViewById(rootView, id);
      if (rowDeleteSource == null) {
        break missingId;
      }

      id = R.id.rowExploreApp;
      LinearLayout rowExploreApp = ViewBindings.findChildViewById(rootView, id);
      if (rowExploreApp == null) {
        break missingId;
      }

      id = R.id.rowGuide;
      LinearLayout rowGuide = ViewBindings.findChildViewById(rootView, id);
      if (rowGuide == null) {
        break missingId;
      }

      id = R.id.rowMaxSide;
      LinearLayout rowMaxSide = ViewBindings.findChildViewById(rootView, id);
      if (rowMaxSide == null) {
        break missingId;
      }

      id = R.id.rowPlayMode;
      LinearLayout rowPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (rowPlayMode == null) {
        break missingId;
      }

      id = R.id.rowResizeImage;
      LinearLayout rowResizeImage = ViewBindings.findChildViewById(rootView, id);
      if (rowResizeImage == null) {
        break missingId;
      }

      id = R.id.rowSettings;
      LinearLayout rowSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSettings == null) {
        break missingId;
      }

      id = R.id.rowSlideInterval;
      LinearLayout rowSlideInterval = ViewBindings.findChildViewById(rootView, id);
      if (rowSlideInterval == null) {
        break missingId;
      }

      id = R.id.rowTrash;
      LinearLayout rowTrash = ViewBindings.findChildViewById(rootView, id);
      if (rowTrash == null) {
        break missingId;
      }

      id = R.id.rowVip;
      LinearLayout rowVip = ViewBindings.findChildViewById(rootView, id);
      if (rowVip == null) {
        break missingId;
      }

      // The Switch lookups are just as required as the rest; no field is optional, so a layout
      // without one of these switches makes every call to bind throw.
      id = R.id.swCompressJpg;
      Switch swCompressJpg = ViewBindings.findChildViewById(rootView, id);
      if (swCompressJpg == null) {
        break missingId;
      }

      id = R.id.swDeleteSource;
      Switch swDeleteSource = ViewBindings.findChildViewById(rootView, id);
      if (swDeleteSource == null) {
        break missingId;
      }

      id = R.id.swPlayMode;
      Switch swPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (swPlayMode == null) {
        break missingId;
      }

      id = R.id.swResizeImage;
      Switch swResizeImage = ViewBindings.findChildViewById(rootView, id);
      if (swResizeImage == null) {
        break missingId;
      }

      id = R.id.tvMaxSideSummary;
      TextView tvMaxSideSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvMaxSideSummary == null) {
        break missingId;
      }

      id = R.id.tvMineUsername;
      TextView tvMineUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvMineUsername == null) {
        break missingId;
      }

      id = R.id.tvPlayModeSummary;
      TextView tvPlayModeSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayModeSummary == null) {
        break missingId;
      }

      id = R.id.tvSlideIntervalSummary;
      TextView tvSlideIntervalSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSlideIntervalSummary == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.tvVipSub;
      TextView tvVipSub = ViewBindings.findChildViewById(rootView, id);
      if (tvVipSub == null) {
        break missingId;
      }

      id = R.id.tvVipTitle;
      TextView tvVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVipTitle == null) {
        break missingId;
      }

      // The LinearLayout cast is checked only here, after all lookups succeed, so a root of
      // another class whose children are all present gives ClassCastException rather than the
      // missing-view message.
      return new FragmentMineBinding((LinearLayout) rootView, flAvatar, ivAvatar, rowAbout,
          rowBackup, rowChangeAlbumPwd, rowChangeUserPwd, rowCheckUpdate, rowCompressJpg,
          rowDeleteSource, rowExploreApp, rowGuide, rowMaxSide, rowPlayMode, rowResizeImage,
          rowSettings, rowSlideInterval, rowTrash, rowVip, swCompressJpg, swDeleteSource,
          swPlayMode, swResizeImage, tvMaxSideSummary, tvMineUsername, tvPlayModeSummary,
          tvSlideIntervalSummary, tvVersion, tvVipSub, tvVipTitle);
    }
    // Reached only through break, with id holding the id that was not found. getResourceName gives
    // the full package:type/entry form, e.g. "com.elrinor.protectedgallery:id/flAvatar" when
    // flAvatar is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of inflate and bind never receive a partly
    // bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
