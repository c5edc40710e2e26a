/*
 * Binds the fragment_audio layout: a ConstraintLayout root plus thirty-three descendant views,
 * each exposed as a public final typed field so callers need no ID lookups of their own. Either
 * inflate overload inflates the layout and hands the root to bind. bind looks the IDs up one after
 * another, in alphabetical field order, and constructs the instance only when every one is
 * present. The first absent ID ends the search and is reported by its resource name in a
 * NullPointerException, so no half-filled binding is ever returned.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elrinor.protectedgallery.R;

public final class FragmentAudioBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; typed ConstraintLayout because bind casts the view
   * it is given to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Held as a plain View, so any view class under this ID passes the lookup; the same holds for
   * leftSpacer.
   */
  @NonNull
  public final View bottomSpacer;

  @NonNull
  public final ImageView btnBack;

  /**
   * btnLoopAudio, btnPausePlay and btnStopPlay are ImageButton while the other btn fields are
   * ImageView. An ImageView under one of these three IDs fails the cast in bind. An ImageButton
   * under an ImageView field is accepted, since ImageButton extends ImageView.
   */
  @NonNull
  public final ImageButton btnLoopAudio;

  @NonNull
  public final ImageView btnMore;

  @NonNull
  public final ImageButton btnPausePlay;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final ImageView btnSelCancel;

  @NonNull
  public final ImageView btnSelExport;

  @NonNull
  public final ImageView btnSelSelectAll;

  @NonNull
  public final ImageView btnSort;

  @NonNull
  public final ImageButton btnStopPlay;

  @NonNull
  public final ImageView btnToggleView;

  @NonNull
  public final EditText etSearch;

  /**
   * Material FloatingActionButton; the declared type fixes the class the view under fabAdd must
   * have, or bind throws ClassCastException at that lookup.
   */
  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final ImageView ivSearchClear;

  @NonNull
  public final ImageView ivSearchIcon;

  @NonNull
  public final View leftSpacer;

  /**
   * Containers are bound like any other view. searchBar and titleBar are ConstraintLayouts
   * separate from the root, which is held only in rootView.
   */
  @NonNull
  public final LinearLayout playbackBar;

  @NonNull
  public final LinearLayout playbackHandle;

  @NonNull
  public final LinearLayout rightButtonBar;

  /**
   * Both RecyclerViews are only located here; no adapter is attached, so callers must supply one
   * before either list shows items.
   */
  @NonNull
  public final RecyclerView rvContent;

  @NonNull
  public final RecyclerView rvFolders;

  @NonNull
  public final ConstraintLayout searchBar;

  @NonNull
  public final SeekBar seekBarAudio;

  @NonNull
  public final ConstraintLayout titleBar;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvEmptyContent;

  @NonNull
  public final TextView tvFolderInfo;

  @NonNull
  public final TextView tvPlayingName;

  @NonNull
  public final TextView tvReplayCount;

  @NonNull
  public final TextView tvSelectCount;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTotalTime;

  private FragmentAudioBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomSpacer,
      @NonNull ImageView btnBack, @NonNull ImageButton btnLoopAudio, @NonNull ImageView btnMore,
      @NonNull ImageButton btnPausePlay, @NonNull ImageView btnSearch,
      @NonNull ImageView btnSelCancel, @NonNull ImageView btnSelExport,
      @NonNull ImageView btnSelSelectAll, @NonNull ImageView btnSort,
      @NonNull ImageButton btnStopPlay, @NonNull ImageView btnToggleView,
      @NonNull EditText etSearch, @NonNull FloatingActionButton fabAdd,
      @NonNull ImageView ivSearchClear, @NonNull ImageView ivSearchIcon, @NonNull View leftSpacer,
      @NonNull LinearLayout playbackBar, @NonNull LinearLayout playbackHandle,
      @NonNull LinearLayout rightButtonBar, @NonNull RecyclerView rvContent,
      @NonNull RecyclerView rvFolders, @NonNull ConstraintLayout searchBar,
      @NonNull SeekBar seekBarAudio, @NonNull ConstraintLayout titleBar,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvEmptyContent,
      @NonNull TextView tvFolderInfo, @NonNull TextView tvPlayingName,
      @NonNull TextView tvReplayCount, @NonNull TextView tvSelectCount, @NonNull TextView tvTitle,
      @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.bottomSpacer = bottomSpacer;
    this.btnBack = btnBack;
    this.btnLoopAudio = btnLoopAudio;
    this.btnMore = btnMore;
    this.btnPausePlay = btnPausePlay;
    this.btnSearch = btnSearch;
    this.btnSelCancel = btnSelCancel;
    this.btnSelExport = btnSelExport;
    this.btnSelSelectAll = btnSelSelectAll;
    this.btnSort = btnSort;
    this.btnStopPlay = btnStopPlay;
    this.btnToggleView = btnToggleView;
    this.etSearch = etSearch;
    this.fabAdd = fabAdd;
    this.ivSearchClear = ivSearchClear;
    this.ivSearchIcon = ivSearchIcon;
    this.leftSpacer = leftSpacer;
    this.playbackBar = playbackBar;
    this.playbackHandle = playbackHandle;
    this.rightButtonBar = rightButtonBar;
    this.rvContent = rvContent;
    this.rvFolders = rvFolders;
    this.searchBar = searchBar;
    this.seekBarAudio = seekBarAudio;
    this.titleBar = titleBar;
    this.tvCurrentTime = tvCurrentTime;
    this.tvEmptyContent = tvEmptyContent;
    this.tvFolderInfo = tvFolderInfo;
    this.tvPlayingName = tvPlayingName;
    this.tvReplayCount = tvReplayCount;
    this.tvSelectCount = tvSelectCount;
    this.tvTitle = tvTitle;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off in the inflater call; the parent only supplies layout parameters.
    // The root is added by addView when attachToParent is true, which then requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each step writes id before searching, so a break out of the labeled block leaves id
      // holding the ID that was missing.
      id = R.id.bottomSpacer;
      // findChildViewById searches the root's children and their descendants; its generic result
      // is cast to the declared local type, so a view of an unrelated class under a listed ID
      // throws ClassCastException rather than returning null.
      View bottomSpacer = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpacer == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnLoopAudio;
      ImageButton btnLoopAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnLoopAudio == null) {
        break missingId;
      }

      id = R.id.btnMore;
      ImageView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnPausePlay;
      ImageButton btnPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPausePlay == null) {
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

      id = R.id.btnSelExport;
      ImageView btnSelExport = ViewBindings.findChildViewById(rootView, id);
      if (btnSelExport == null) {
        break missingId;
      }

      id = R.id.btnSelSelectAll;
      ImageView btnSelSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSort;
      ImageView btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.btnStopPlay;
      ImageButton btnStopPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnStopPlay == null) {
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

      id = R.id.playbackBar;
      LinearLayout playbackBar = ViewBindings.findChildViewById(rootView, id);
      if (playbackBar == null) {
        break missingId;
      }

      id = R.id.playbackHandle;
      LinearLayout playbackHandle = ViewBindings.findChildViewById(rootView, id);
      if (playbackHandle == null) {
        break missingId;
      }

      id = R.id.rightButtonBar;
      LinearLayout rightButtonBar = ViewBindings.findChildViewById(rootView, id);
      if (rightButtonBar == null) {
        break missingId;
      }

      // rvContent and rvFolders must each be a RecyclerView or a subclass of it for these casts to
      // succeed.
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

      id = R.id.seekBarAudio;
      SeekBar seekBarAudio = ViewBindings.findChildViewById(rootView, id);
      if (seekBarAudio == null) {
        break missingId;
      }

      id = R.id.titleBar;
      ConstraintLayout titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.tvCurrentTime;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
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

      id = R.id.tvPlayingName;
      TextView tvPlayingName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayingName == null) {
        break missingId;
      }

      id = R.id.tvReplayCount;
      TextView tvReplayCount = ViewBindings.findChildViewById(rootView, id);
      if (tvReplayCount == null) {
        break missingId;
      }

      id = R.id.tvSelectCount;
      TextView tvSelectCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectCount == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // Reached only when all thirty-three lookups returned views; the root cast throws
      // ClassCastException if the layout's top view is not a ConstraintLayout.
      return new FragmentAudioBinding((ConstraintLayout) rootView, bottomSpacer, btnBack,
          btnLoopAudio, btnMore, btnPausePlay, btnSearch, btnSelCancel, btnSelExport,
          btnSelSelectAll, btnSort, btnStopPlay, btnToggleView, etSearch, fabAdd, ivSearchClear,
          ivSearchIcon, leftSpacer, playbackBar, playbackHandle, rightButtonBar, rvContent,
          rvFolders, searchBar, seekBarAudio, titleBar, tvCurrentTime, tvEmptyContent, tvFolderInfo,
          tvPlayingName, tvReplayCount, tvSelectCount, tvTitle, tvTotalTime);
    }
    // id holds the last ID tried, which is the missing one. For example, a layout without
    // tvReplayCount fails at the thirtieth lookup, leaves tvSelectCount, tvTitle and tvTotalTime
    // unchecked, and the message names tvReplayCount's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
