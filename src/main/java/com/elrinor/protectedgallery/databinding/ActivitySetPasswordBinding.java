/*
 * Binds the activity_set_password layout to fifteen required child views: an ImageButton, a
 * Button, three ImageViews, three EditTexts, three FrameLayouts and four TextViews. The inflate
 * methods turn the layout resource into a view tree and always delegate to bind. bind finds each
 * view by id in a fixed sequence and passes them all to the private constructor. The first lookup
 * that returns null stops binding with a NullPointerException naming that id, so a caller either
 * gets a binding with every field non-null or none at all.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivitySetPasswordBinding implements ViewBinding {
/**
 * The inflated layout's own root, held privately and returned by getRoot typed as
 * ConstraintLayout.
 */
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final ImageButton btnBack;

@NonNull
public final Button btnSavePwd;

@NonNull
public final ImageView btnToggleConfirmNewPwd;

@NonNull
public final ImageView btnToggleNewPwd;

@NonNull
public final ImageView btnToggleOldPwd;

@NonNull
public final EditText etConfirmNewPwd;

@NonNull
public final EditText etNewPwd;

@NonNull
public final EditText etOldPwd;

@NonNull
public final FrameLayout frmConfirmNewPwd;

@NonNull
public final FrameLayout frmNewPwd;

@NonNull
public final FrameLayout frmOldPwd;

@NonNull
public final TextView tvConfirmNewTip;

@NonNull
public final TextView tvNewPwdTip;

@NonNull
public final TextView tvOldPwdTip;

@NonNull
public final TextView tvPwdTitle;

/**
 * Stores the fifteen views unchanged and checks none of them; bind is its only caller and has
 * already rejected null for each.
 */
private ActivitySetPasswordBinding(@NonNull ConstraintLayout rootView,
@NonNull ImageButton btnBack, @NonNull Button btnSavePwd,
@NonNull ImageView btnToggleConfirmNewPwd, @NonNull ImageView btnToggleNewPwd,
@NonNull ImageView btnToggleOldPwd, @NonNull EditText etConfirmNewPwd,
@NonNull EditText etNewPwd, @NonNull EditText etOldPwd, @NonNull FrameLayout frmConfirmNewPwd,
@NonNull FrameLayout frmNewPwd, @NonNull FrameLayout frmOldPwd,
@NonNull TextView tvConfirmNewTip, @NonNull TextView tvNewPwdTip,
@NonNull TextView tvOldPwdTip, @NonNull TextView tvPwdTitle) {
this.rootView = rootView;
this.btnBack = btnBack;
this.btnSavePwd = btnSavePwd;
this.btnToggleConfirmNewPwd = btnToggleConfirmNewPwd;
this.btnToggleNewPwd = btnToggleNewPwd;
this.btnToggleOldPwd = btnToggleOldPwd;
this.etConfirmNewPwd = etConfirmNewPwd;
this.etNewPwd = etNewPwd;
this.etOldPwd = etOldPwd;
this.frmConfirmNewPwd = frmConfirmNewPwd;
this.frmNewPwd = frmNewPwd;
this.frmOldPwd = frmOldPwd;
this.tvConfirmNewTip = tvConfirmNewTip;
this.tvNewPwdTip = tvNewPwdTip;
this.tvOldPwdTip = tvOldPwdTip;
this.tvPwdTitle = tvPwdTitle;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
return rootView;
}

@NonNull
public static ActivitySetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
// Passes a null parent and false, so the root has no parent layout parameters and stays detached
// until the caller adds it somewhere.
return inflate(inflater, null, false);
}

@NonNull
public static ActivitySetPasswordBinding inflate(@NonNull LayoutInflater inflater,
@Nullable ViewGroup parent, boolean attachToParent) {
// attachToRoot stays false so that attaching happens only through the addView below. With
// attachToParent true and a null parent, that addView call throws.
View root = inflater.inflate(R.layout.activity_set_password, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ActivitySetPasswordBinding bind(@NonNull View rootView) {
// Breaks out with the id of the first required view that is missing.
int id;
// break can leave any labelled block, so this block acts as one exit for all fifteen failure
// checks. Each check assigns id before searching: when etNewPwd is missing, the six lookups before
// it pass and id is R.id.etNewPwd at the break.
missingId: {
id = R.id.btnBack;
ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
if (btnBack == null) {
  break missingId;
}

id = R.id.btnSavePwd;
Button btnSavePwd = ViewBindings.findChildViewById(rootView, id);
if (btnSavePwd == null) {
  break missingId;
}

id = R.id.btnToggleConfirmNewPwd;
ImageView btnToggleConfirmNewPwd = ViewBindings.findChildViewById(rootView, id);
if (btnToggleConfirmNewPwd == null) {
  break missingId;
}

id = R.id.btnToggleNewPwd;
ImageView btnToggleNewPwd = ViewBindings.findChildViewById(rootView, id);
if (btnToggleNewPwd == null) {
  break missingId;
}

id = R.id.btnToggleOldPwd;
ImageView btnToggleOldPwd = ViewBindings.findChildViewById(rootView, id);
if (btnToggleOldPwd == null) {
  break missingId;
}

id = R.id.etConfirmNewPwd;
EditText etConfirmNewPwd = ViewBindings.findChildViewById(rootView, id);
if (etConfirmNewPwd == null) {
  break missingId;
}

id = R.id.etNewPwd;
EditText etNewPwd = ViewBindings.findChildViewById(rootView, id);
if (etNewPwd == null) {
  break missingId;
}

id = R.id.etOldPwd;
EditText etOldPwd = ViewBindings.findChildViewById(rootView, id);
if (etOldPwd == null) {
  break missingId;
}

id = R.id.frmConfirmNewPwd;
FrameLayout frmConfirmNewPwd = ViewBindings.findChildViewById(rootView, id);
if (frmConfirmNewPwd == null) {
  break missingId;
}

id = R.id.frmNewPwd;
FrameLayout frmNewPwd = ViewBindings.findChildViewById(rootView, id);
if (frmNewPwd == null) {
  break missingId;
}

id = R.id.frmOldPwd;
FrameLayout frmOldPwd = ViewBindings.findChildViewById(rootView, id);
if (frmOldPwd == null) {
  break missingId;
}

id = R.id.tvConfirmNewTip;
TextView tvConfirmNewTip = ViewBindings.findChildViewById(rootView, id);
if (tvConfirmNewTip == null) {
  break missingId;
}

id = R.id.tvNewPwdTip;
TextView tvNewPwdTip = ViewBindings.findChildViewById(rootView, id);
if (tvNewPwdTip == null) {
  break missingId;
}

id = R.id.tvOldPwdTip;
TextView tvOldPwdTip = ViewBindings.findChildViewById(rootView, id);
if (tvOldPwdTip == null) {
  break missingId;
}

id = R.id.tvPwdTitle;
TextView tvPwdTitle = ViewBindings.findChildViewById(rootView, id);
if (tvPwdTitle == null) {
  break missingId;
}

// Reached only after all fifteen lookups succeeded. A root that is not a ConstraintLayout fails
// the cast with ClassCastException rather than the missing-view error.
return new ActivitySetPasswordBinding((ConstraintLayout) rootView, btnBack, btnSavePwd,
    btnToggleConfirmNewPwd, btnToggleNewPwd, btnToggleOldPwd, etConfirmNewPwd, etNewPwd,
    etOldPwd, frmConfirmNewPwd, frmNewPwd, frmOldPwd, tvConfirmNewTip, tvNewPwdTip,
    tvOldPwdTip, tvPwdTitle);
}
// Runs only after a break, with id holding the first missing view in lookup order; views checked
// after it are never looked up, so the message can name just one of several missing ids.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
