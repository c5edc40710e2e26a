/*
 * Binds the activity_register layout, whose root is a ScrollView, to twelve required child views:
 * a Button, a plain EditText, four TextInputEditText fields, four TextInputLayout containers and
 * two TextViews. The inflate methods create the view tree and finish through bind. bind searches
 * for each id in a fixed order and either builds the binding or throws for the first missing view.
 * Because every field is final and is set only after its lookup returned non-null, code holding a
 * binding can use any of these views without null checks.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elrinor.protectedgallery.R;

public final class ActivityRegisterBinding implements ViewBinding {
/**
 * Exposed only through getRoot, whose ScrollView return type gives callers the concrete root
 * without a cast.
 */
@NonNull
private final ScrollView rootView;

@NonNull
public final Button btnRegister;

@NonNull
public final TextInputEditText etAlbumConfirm;

@NonNull
public final TextInputEditText etAlbumPassword;

@NonNull
public final TextInputEditText etUserConfirm;

@NonNull
public final TextInputEditText etUserPassword;

@NonNull
public final EditText etUsername;

@NonNull
public final TextInputLayout tilAlbumConfirm;

@NonNull
public final TextInputLayout tilAlbumPassword;

@NonNull
public final TextInputLayout tilUserConfirm;

@NonNull
public final TextInputLayout tilUserPassword;

@NonNull
public final TextView tvGoLogin;

@NonNull
public final TextView tvRegisterTitle;

/**
 * Private, so the only way to get an instance is through bind, which has already checked every
 * argument. The constructor itself stores the arguments without any checks.
 */
private ActivityRegisterBinding(@NonNull ScrollView rootView, @NonNull Button btnRegister,
@NonNull TextInputEditText etAlbumConfirm, @NonNull TextInputEditText etAlbumPassword,
@NonNull TextInputEditText etUserConfirm, @NonNull TextInputEditText etUserPassword,
@NonNull EditText etUsername, @NonNull TextInputLayout tilAlbumConfirm,
@NonNull TextInputLayout tilAlbumPassword, @NonNull TextInputLayout tilUserConfirm,
@NonNull TextInputLayout tilUserPassword, @NonNull TextView tvGoLogin,
@NonNull TextView tvRegisterTitle) {
this.rootView = rootView;
this.btnRegister = btnRegister;
this.etAlbumConfirm = etAlbumConfirm;
this.etAlbumPassword = etAlbumPassword;
this.etUserConfirm = etUserConfirm;
this.etUserPassword = etUserPassword;
this.etUsername = etUsername;
this.tilAlbumConfirm = tilAlbumConfirm;
this.tilAlbumPassword = tilAlbumPassword;
this.tilUserConfirm = tilUserConfirm;
this.tilUserPassword = tilUserPassword;
this.tvGoLogin = tvGoLogin;
this.tvRegisterTitle = tvRegisterTitle;
}

@Override
@NonNull
public ScrollView getRoot() {
return rootView;
}

@NonNull
public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
// Same as inflating with no parent: the root gets no parent layout parameters and is not attached
// anywhere.
return inflate(inflater, null, false);
}

@NonNull
public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
@Nullable ViewGroup parent, boolean attachToParent) {
// attachToRoot is always false here; a non-null parent only shapes the root's layout parameters,
// and the explicit addView is what attaches it. A true flag with a null parent throws at addView.
View root = inflater.inflate(R.layout.activity_register, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ActivityRegisterBinding bind(@NonNull View rootView) {
// Breaks out with the id of the first required view that is missing.
int id;
// The labelled block gives every failed lookup one exit to the throw below. If etUsername is
// missing, the five lookups before it succeed, and the break leaves id equal to R.id.etUsername.
missingId: {
id = R.id.btnRegister;
Button btnRegister = ViewBindings.findChildViewById(rootView, id);
if (btnRegister == null) {
  break missingId;
}

id = R.id.etAlbumConfirm;
TextInputEditText etAlbumConfirm = ViewBindings.findChildViewById(rootView, id);
if (etAlbumConfirm == null) {
  break missingId;
}

id = R.id.etAlbumPassword;
TextInputEditText etAlbumPassword = ViewBindings.findChildViewById(rootView, id);
if (etAlbumPassword == null) {
  break missingId;
}

id = R.id.etUserConfirm;
TextInputEditText etUserConfirm = ViewBindings.findChildViewById(rootView, id);
if (etUserConfirm == null) {
  break missingId;
}

id = R.id.etUserPassword;
TextInputEditText etUserPassword = ViewBindings.findChildViewById(rootView, id);
if (etUserPassword == null) {
  break missingId;
}

id = R.id.etUsername;
EditText etUsername = ViewBindings.findChildViewById(rootView, id);
if (etUsername == null) {
  break missingId;
}

id = R.id.tilAlbumConfirm;
TextInputLayout tilAlbumConfirm = ViewBindings.findChildViewById(rootView, id);
if (tilAlbumConfirm == null) {
  break missingId;
}

id = R.id.tilAlbumPassword;
TextInputLayout tilAlbumPassword = ViewBindings.findChildViewById(rootView, id);
if (tilAlbumPassword == null) {
  break missingId;
}

id = R.id.tilUserConfirm;
TextInputLayout tilUserConfirm = ViewBindings.findChildViewById(rootView, id);
if (tilUserConfirm == null) {
  break missingId;
}

id = R.id.tilUserPassword;
TextInputLayout tilUserPassword = ViewBindings.findChildViewById(rootView, id);
if (tilUserPassword == null) {
  break missingId;
}

id = R.id.tvGoLogin;
TextView tvGoLogin = ViewBindings.findChildViewById(rootView, id);
if (tvGoLogin == null) {
  break missingId;
}

id = R.id.tvRegisterTitle;
TextView tvRegisterTitle = ViewBindings.findChildViewById(rootView, id);
if (tvRegisterTitle == null) {
  break missingId;
}

// A root that is not a ScrollView fails this cast with ClassCastException instead of the
// missing-view message.
return new ActivityRegisterBinding((ScrollView) rootView, btnRegister, etAlbumConfirm,
    etAlbumPassword, etUserConfirm, etUserPassword, etUsername, tilAlbumConfirm,
    tilAlbumPassword, tilUserConfirm, tilUserPassword, tvGoLogin, tvRegisterTitle);
}
// Only one id is ever reported, the first missing in lookup order, so fixing one missing view can
// reveal the next one on the following run.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
