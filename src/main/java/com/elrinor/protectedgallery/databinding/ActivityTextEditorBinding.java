/*
 * Binds the text editor layout's root, its three image buttons, its WebView and its title EditText
 * to typed fields. inflate builds the view tree from R.layout.activity_text_editor and passes it
 * to bind. bind looks up each id in order and either constructs the binding or throws a
 * NullPointerException naming the first view it did not find.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivityTextEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnEditorClose;

  @NonNull
  public final ImageButton btnEditorDone;

  @NonNull
  public final ImageButton btnEditorShare;

  /**
   * Held only as a plain WebView reference. Any settings, clients or content it needs are applied
   * by callers, since this class just stores it.
   */
  @NonNull
  public final WebView editorWebView;

  @NonNull
  public final EditText etEditorTitle;

  private ActivityTextEditorBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnEditorClose, @NonNull ImageButton btnEditorDone,
      @NonNull ImageButton btnEditorShare, @NonNull WebView editorWebView,
      @NonNull EditText etEditorTitle) {
    this.rootView = rootView;
    this.btnEditorClose = btnEditorClose;
    this.btnEditorDone = btnEditorDone;
    this.btnEditorShare = btnEditorShare;
    this.editorWebView = editorWebView;
    this.etEditorTitle = etEditorTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTextEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTextEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, so the inflater returns the new root rather than parent,
    // which is what bind requires.
    View root = inflater.inflate(R.layout.activity_text_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTextEditorBinding bind(@NonNull View rootView) {
    // id is updated before each lookup so the error path below can report which of the five views
    // was absent.
    int id;
    missingId: {
      id = R.id.btnEditorClose;
      ImageButton btnEditorClose = ViewBindings.findChildViewById(rootView, id);
      if (btnEditorClose == null) {
        break missingId;
      }

      id = R.id.btnEditorDone;
      ImageButton btnEditorDone = ViewBindings.findChildViewById(rootView, id);
      if (btnEditorDone == null) {
        break missingId;
      }

      id = R.id.btnEditorShare;
      ImageButton btnEditorShare = ViewBindings.findChildViewById(rootView, id);
      if (btnEditorShare == null) {
        break missingId;
      }

      id = R.id.editorWebView;
      WebView editorWebView = ViewBindings.findChildViewById(rootView, id);
      if (editorWebView == null) {
        break missingId;
      }

      id = R.id.etEditorTitle;
      EditText etEditorTitle = ViewBindings.findChildViewById(rootView, id);
      if (etEditorTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. Otherwise ClassCastException is
      // thrown here, after all lookups have already succeeded.
      return new ActivityTextEditorBinding((LinearLayout) rootView, btnEditorClose, btnEditorDone,
          btnEditorShare, editorWebView, etEditorTitle);
    }
    // For example, a layout without the title field passes the first four checks and breaks with
    // id equal to R.id.etEditorTitle, so the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
