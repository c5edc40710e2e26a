/*
 * Wraps the inflated activity_main layout in an object whose fields point at its bottomNav and
 * viewPager views. Both inflate methods build the view tree from the layout resource and pass its
 * root to bind. bind looks up each child by id and either returns a filled binding or throws,
 * naming the first id it could not find.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elrinor.protectedgallery.R;

public final class ActivityMainBinding implements ViewBinding {
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final BottomNavigationView bottomNav;

@NonNull
public final ViewPager2 viewPager;

private ActivityMainBinding(@NonNull ConstraintLayout rootView,
@NonNull BottomNavigationView bottomNav, @NonNull ViewPager2 viewPager) {
this.rootView = rootView;
this.bottomNav = bottomNav;
this.viewPager = viewPager;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
return rootView;
}

@NonNull
public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
@Nullable ViewGroup parent, boolean attachToParent) {
// Inflates with attachToRoot false even when asked to attach, so the parent only supplies layout
// parameters and addView attaches it afterwards. A true flag with a null parent throws at that
// addView call.
View root = inflater.inflate(R.layout.activity_main, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ActivityMainBinding bind(@NonNull View rootView) {
// Breaks out with the id of the first required view that is missing.
int id;
missingId: {
id = R.id.bottomNav;
BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
if (bottomNav == null) {
  break missingId;
}

id = R.id.viewPager;
ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
if (viewPager == null) {
  break missingId;
}

// The cast assumes the layout root is a ConstraintLayout; any other root type fails here with
// ClassCastException, not the missing-view error.
return new ActivityMainBinding((ConstraintLayout) rootView, bottomNav, viewPager);
}
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
