/*
 * Wraps the dialog_vip_upgrade layout so callers get its root LinearLayout and seven descendant
 * views as typed, non-null fields. Both inflate overloads pass the inflated root to bind. bind
 * looks up every required ID and builds the instance only when all are found; otherwise it throws,
 * naming the first absent ID.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class DialogVipUpgradeBinding implements ViewBinding {
  /**
   * Private and returned only through getRoot; typed LinearLayout because bind casts the view it
   * receives to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnVipCancel;

  @NonNull
  public final Button btnVipUpgrade;

  @NonNull
  public final TextView tvVipAudioUsage;

  @NonNull
  public final TextView tvVipExceed;

  @NonNull
  public final TextView tvVipFileUsage;

  @NonNull
  public final TextView tvVipImgUsage;

  @NonNull
  public final TextView tvVipVideoUsage;

  private DialogVipUpgradeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnVipCancel,
      @NonNull Button btnVipUpgrade, @NonNull TextView tvVipAudioUsage,
      @NonNull TextView tvVipExceed, @NonNull TextView tvVipFileUsage,
      @NonNull TextView tvVipImgUsage, @NonNull TextView tvVipVideoUsage) {
    this.rootView = rootView;
    this.btnVipCancel = btnVipCancel;
    this.btnVipUpgrade = btnVipUpgrade;
    this.tvVipAudioUsage = tvVipAudioUsage;
    this.tvVipExceed = tvVipExceed;
    this.tvVipFileUsage = tvVipFileUsage;
    this.tvVipImgUsage = tvVipImgUsage;
    this.tvVipVideoUsage = tvVipVideoUsage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVipUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVipUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can derive layout parameters from it, but attaching is
    // always left to the addView below; with attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_vip_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVipUpgradeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup writes id before searching, so when a null check breaks out of the labeled
      // block, id still holds the ID that was not found.
      id = R.id.btnVipCancel;
      TextView btnVipCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnVipCancel == null) {
        break missingId;
      }

      id = R.id.btnVipUpgrade;
      Button btnVipUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnVipUpgrade == null) {
        break missingId;
      }

      id = R.id.tvVipAudioUsage;
      TextView tvVipAudioUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvVipAudioUsage == null) {
        break missingId;
      }

      id = R.id.tvVipExceed;
      TextView tvVipExceed = ViewBindings.findChildViewById(rootView, id);
      if (tvVipExceed == null) {
        break missingId;
      }

      id = R.id.tvVipFileUsage;
      TextView tvVipFileUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvVipFileUsage == null) {
        break missingId;
      }

      id = R.id.tvVipImgUsage;
      TextView tvVipImgUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvVipImgUsage == null) {
        break missingId;
      }

      id = R.id.tvVipVideoUsage;
      TextView tvVipVideoUsage = ViewBindings.findChildViewById(rootView, id);
      if (tvVipVideoUsage == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new DialogVipUpgradeBinding((LinearLayout) rootView, btnVipCancel, btnVipUpgrade,
          tvVipAudioUsage, tvVipExceed, tvVipFileUsage, tvVipImgUsage, tvVipVideoUsage);
    }
    // getResourceName turns the numeric ID into its readable resource name, so the exception
    // message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
