/*
 * Binds the activity_password layout by resolving twelve child views by id and storing them in
 * public final fields. Eleven of them are required, and leftPanel may be absent. Both inflate
 * methods build the tree from the resource and end in bind, so they share one validation path. The
 * first missing required view aborts binding with a NullPointerException carrying its resource
 * name, and no partial binding is returned.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.elrinor.protectedgallery.PasswordDotsView;
import com.elrinor.protectedgallery.PasswordKeyboardView;
import com.elrinor.protectedgallery.R;

public final class ActivityPasswordBinding implements ViewBinding {
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final LinearLayout brandInfo;

@NonNull
public final ImageView btnPwdBackspace;

@NonNull
public final MaterialCardView cardLogo;

@NonNull
public final PasswordDotsView dotsView;

@NonNull
public final ImageView ivBrandLogo;

@NonNull
public final PasswordKeyboardView keyboardView;

/**
 * Null when the layout in use has no such panel, so any use must check for null first. bind looks
 * it up without assigning id, so its absence neither stops binding nor changes which id an error
 * reports.
 */
@Nullable
public final LinearLayout leftPanel;

@NonNull
public final LinearLayout pwdRow;

@NonNull
public final TextView tvBrandName;

@NonNull
public final TextView tvBrandSlogan;

@NonNull
public final TextView tvHint;

@NonNull
public final TextView tvPrompt;

private ActivityPasswordBinding(@NonNull ConstraintLayout rootView,
@NonNull LinearLayout brandInfo, @NonNull ImageView btnPwdBackspace,
@NonNull MaterialCardView cardLogo, @NonNull PasswordDotsView dotsView,
@NonNull ImageView ivBrandLogo, @NonNull PasswordKeyboardView keyboardView,
@Nullable LinearLayout leftPanel, @NonNull LinearLayout pwdRow, @NonNull TextView tvBrandName,
@NonNull TextView tvBrandSlogan, @NonNull TextView tvHint, @NonNull TextView tvPrompt) {
this.rootView = rootView;
this.brandInfo = brandInfo;
this.btnPwdBackspace = btnPwdBackspace;
this.cardLogo = cardLogo;
this.dotsView = dotsView;
this.ivBrandLogo = ivBrandLogo;
this.keyboardView = keyboardView;
this.leftPanel = leftPanel;
this.pwdRow = pwdRow;
this.tvBrandName = tvBrandName;
this.tvBrandSlogan = tvBrandSlogan;
this.tvHint = tvHint;
this.tvPrompt = tvPrompt;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
return rootView;
}

@NonNull
public static ActivityPasswordBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static ActivityPasswordBinding inflate(@NonNull LayoutInflater inflater,
@Nullable ViewGroup parent, boolean attachToParent) {
// The parent, when given, only provides layout parameters because attachToRoot is false; addView
// attaches the root only when attachToParent is true, and a true flag with a null parent throws
// there.
View root = inflater.inflate(R.layout.activity_password, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ActivityPasswordBinding bind(@NonNull View rootView) {
// Breaks out with the id of the first required view that is missing.
int id;
// Each required lookup sets id before searching, so an early exit leaves id naming the view that
// failed. For example, if dotsView is absent, the three lookups before it succeed and the message
// names dotsView, even if later views are also missing.
missingId: {
id = R.id.brandInfo;
LinearLayout brandInfo = ViewBindings.findChildViewById(rootView, id);
if (brandInfo == null) {
  break missingId;
}

id = R.id.btnPwdBackspace;
ImageView btnPwdBackspace = ViewBindings.findChildViewById(rootView, id);
if (btnPwdBackspace == null) {
  break missingId;
}

id = R.id.cardLogo;
MaterialCardView cardLogo = ViewBindings.findChildViewById(rootView, id);
if (cardLogo == null) {
  break missingId;
}

id = R.id.dotsView;
PasswordDotsView dotsView = ViewBindings.findChildViewById(rootView, id);
if (dotsView == null) {
  break missingId;
}

id = R.id.ivBrandLogo;
ImageView ivBrandLogo = ViewBindings.findChildViewById(rootView, id);
if (ivBrandLogo == null) {
  break missingId;
}

id = R.id.keyboardView;
PasswordKeyboardView keyboardView = ViewBindings.findChildViewById(rootView, id);
if (keyboardView == null) {
  break missingId;
}

// Optional: not present in every layout variant.
LinearLayout leftPanel = ViewBindings.findChildViewById(rootView, R.id.leftPanel);

id = R.id.pwdRow;
LinearLayout pwdRow = ViewBindings.findChildViewById(rootView, id);
if (pwdRow == null) {
  break missingId;
}

id = R.id.tvBrandName;
TextView tvBrandName = ViewBindings.findChildViewById(rootView, id);
if (tvBrandName == null) {
  break missingId;
}

id = R.id.tvBrandSlogan;
TextView tvBrandSlogan = ViewBindings.findChildViewById(rootView, id);
if (tvBrandSlogan == null) {
  break missingId;
}

id = R.id.tvHint;
TextView tvHint = ViewBindings.findChildViewById(rootView, id);
if (tvHint == null) {
  break missingId;
}

id = R.id.tvPrompt;
TextView tvPrompt = ViewBindings.findChildViewById(rootView, id);
if (tvPrompt == null) {
  break missingId;
}

// The private constructor is called only here, after every required lookup returned non-null. A
// root that is not a ConstraintLayout fails the cast with ClassCastException.
return new ActivityPasswordBinding((ConstraintLayout) rootView, brandInfo, btnPwdBackspace,
    cardLogo, dotsView, ivBrandLogo, keyboardView, leftPanel, pwdRow, tvBrandName, tvBrandSlogan,
    tvHint, tvPrompt);
}
// Reached only by a break. getResourceName returns the package:type/entry form, so the message
// points at the exact id that was missing from the layout.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
