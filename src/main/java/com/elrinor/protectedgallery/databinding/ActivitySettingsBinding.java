/*
 * Gives typed, non-null access to the views of the settings layout, so a screen can read and wire
 * its sort, night-mode, grid, color and font controls without doing its own lookups. A caller
 * either calls inflate, which inflates R.layout.activity_settings and hands the result to bind, or
 * calls bind directly on a view tree it already has. bind looks up every required id in a fixed
 * order and reaches the private constructor only when all of them are present. Otherwise it throws
 * a NullPointerException naming the first id it could not find. Once built, an instance holds no
 * other state, and getRoot returns the LinearLayout that contains every other field.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to LinearLayout, so the layout's
   * top-level element must be one, or construction fails with ClassCastException before this is
   * set.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final GridLayout codeBgColorGrid;

  @NonNull
  public final GridLayout codeBorderColorGrid;

  /**
   * Held as a plain SeekBar reference. Its range and starting progress come from the layout or
   * from callers, because this class never changes them.
   */
  @NonNull
  public final SeekBar editorFontSizeSeek;

  @NonNull
  public final TextView editorFontSizeValue;

  @NonNull
  public final GridLayout fabColorGrid;

  @NonNull
  public final LinearLayout fontSection;

  @NonNull
  public final RadioGroup nightModeGroup;

  /**
   * The radio buttons are stored in addition to their RadioGroups, so a caller can check or read
   * an option by reference rather than by id.
   */
  @NonNull
  public final RadioButton radioNightDark;

  @NonNull
  public final RadioButton radioNightLight;

  @NonNull
  public final RadioButton radioNightSystem;

  @NonNull
  public final RadioButton radioSortAsc;

  @NonNull
  public final RadioButton radioSortDesc;

  @NonNull
  public final RadioButton radioSortName;

  @NonNull
  public final RadioButton radioSortTime;

  @NonNull
  public final LinearLayout rowShowNameImageGrid;

  @NonNull
  public final LinearLayout rowShowNameVideoGrid;

  @NonNull
  public final SeekBar seekLandscapeCols;

  @NonNull
  public final SeekBar seekPortraitCols;

  @NonNull
  public final SeekBar seekSpacing;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final RadioGroup sortFieldGroup;

  @NonNull
  public final RadioGroup sortOrderGroup;

  @NonNull
  public final GridLayout statusColorGrid;

  @NonNull
  public final Switch swShowNameImageGrid;

  @NonNull
  public final Switch swShowNameVideoGrid;

  @NonNull
  public final TextView tvLandscapeColsValue;

  @NonNull
  public final TextView tvPortraitColsValue;

  @NonNull
  public final TextView tvSpacingValue;

  /**
   * Only bind calls this, and only after every argument has passed its null check. It stores the
   * references exactly as given, without copying or inspecting them.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull GridLayout codeBgColorGrid, @NonNull GridLayout codeBorderColorGrid,
      @NonNull SeekBar editorFontSizeSeek, @NonNull TextView editorFontSizeValue,
      @NonNull GridLayout fabColorGrid, @NonNull LinearLayout fontSection,
      @NonNull RadioGroup nightModeGroup, @NonNull RadioButton radioNightDark,
      @NonNull RadioButton radioNightLight, @NonNull RadioButton radioNightSystem,
      @NonNull RadioButton radioSortAsc, @NonNull RadioButton radioSortDesc,
      @NonNull RadioButton radioSortName, @NonNull RadioButton radioSortTime,
      @NonNull LinearLayout rowShowNameImageGrid, @NonNull LinearLayout rowShowNameVideoGrid,
      @NonNull SeekBar seekLandscapeCols, @NonNull SeekBar seekPortraitCols,
      @NonNull SeekBar seekSpacing, @NonNull ScrollView settingsScroll,
      @NonNull RadioGroup sortFieldGroup, @NonNull RadioGroup sortOrderGroup,
      @NonNull GridLayout statusColorGrid, @NonNull Switch swShowNameImageGrid,
      @NonNull Switch swShowNameVideoGrid, @NonNull TextView tvLandscapeColsValue,
      @NonNull TextView tvPortraitColsValue, @NonNull TextView tvSpacingValue) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.codeBgColorGrid = codeBgColorGrid;
    this.codeBorderColorGrid = codeBorderColorGrid;
    this.editorFontSizeSeek = editorFontSizeSeek;
    this.editorFontSizeValue = editorFontSizeValue;
    this.fabColorGrid = fabColorGrid;
    this.fontSection = fontSection;
    this.nightModeGroup = nightModeGroup;
    this.radioNightDark = radioNightDark;
    this.radioNightLight = radioNightLight;
    this.radioNightSystem = radioNightSystem;
    this.radioSortAsc = radioSortAsc;
    this.radioSortDesc = radioSortDesc;
    this.radioSortName = radioSortName;
    this.radioSortTime = radioSortTime;
    this.rowShowNameImageGrid = rowShowNameImageGrid;
    this.rowShowNameVideoGrid = rowShowNameVideoGrid;
    this.seekLandscapeCols = seekLandscapeCols;
    this.seekPortraitCols = seekPortraitCols;
    this.seekSpacing = seekSpacing;
    this.settingsScroll = settingsScroll;
    this.sortFieldGroup = sortFieldGroup;
    this.sortOrderGroup = sortOrderGroup;
    this.statusColorGrid = statusColorGrid;
    this.swShowNameImageGrid = swShowNameImageGrid;
    this.swShowNameVideoGrid = swShowNameVideoGrid;
    this.tvLandscapeColsValue = tvLandscapeColsValue;
    this.tvPortraitColsValue = tvPortraitColsValue;
    this.tvSpacingValue = tvSpacingValue;
  }

  /**
   * Satisfies ViewBinding. The return type is narrowed from View to LinearLayout, so callers can
   * use LinearLayout methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attachment. The returned root is
   * left for the caller to place.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, the inflater uses it to build layout parameters for the root. The root
   * is added to parent only if attachToParent is true, and that case requires parent to be
   * non-null.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, because inflating with attach set to true would return
    // the parent instead of the new root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching after inflation keeps the root reference in hand while still placing it under
    // parent, so both paths give bind the same view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a tree inflated elsewhere, for example one set as an activity's content from the same
   * layout. rootView must be the layout's LinearLayout root, not one of its children, because each
   * id is searched for beneath it.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Holds the id currently being searched for. It is set before each lookup so that, after a
    // break, it names the view that was not found.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call to the single error
    // path at the end, instead of repeating the throw after each check.
    missingId: {
      id = R.id.btnBack;
      // ViewBindings.findChildViewById searches the children of rootView and their descendants by
      // id. It returns null when nothing matches or when rootView is not a ViewGroup.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.codeBgColorGrid;
      GridLayout codeBgColorGrid = ViewBindings.findChildViewById(rootView, id);
      if (codeBgColorGrid == null) {
        break missingId;
      }

      id = R.id.codeBorderColorGrid;
      GridLayout codeBorderColorGrid = ViewBindings.findChildViewById(rootView, id);
      if (codeBorderColorGrid == null) {
        break missingId;
      }

      id = R.id.editorFontSizeSeek;
      SeekBar editorFontSizeSeek = ViewBindings.findChildViewById(rootView, id);
      if (editorFontSizeSeek == null) {
        break missingId;
      }

      id = R.id.editorFontSizeValue;
      TextView editorFontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (editorFontSizeValue == null) {
        break missingId;
      }

      id = R.id.fabColorGrid;
      GridLayout fabColorGrid = ViewBindings.findChildViewById(rootView, id);
      if (fabColorGrid == null) {
        break missingId;
      }

      id = R.id.fontSection;
      LinearLayout fontSection = ViewBindings.findChildViewById(rootView, id);
      if (fontSection == null) {
        break missingId;
      }

      id = R.id.nightModeGroup;
      RadioGroup nightModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (nightModeGroup == null) {
        break missingId;
      }

      id = R.id.radioNightDark;
      RadioButton radioNightDark = ViewBindings.findChildViewById(rootView, id);
      if (radioNightDark == null) {
        break missingId;
      }

      id = R.id.radioNightLight;
      RadioButton radioNightLight = ViewBindings.findChildViewById(rootView, id);
      if (radioNightLight == null) {
        break missingId;
      }

      id = R.id.radioNightSystem;
      RadioButton radioNightSystem = ViewBindings.findChildViewById(rootView, id);
      if (radioNightSystem == null) {
        break missingId;
      }

      id = R.id.radioSortAsc;
      RadioButton radioSortAsc = ViewBindings.findChildViewById(rootView, id);
      if (radioSortAsc == null) {
        break missingId;
      }

      id = R.id.radioSortDesc;
      RadioButton radioSortDesc = ViewBindings.findChildViewById(rootView, id);
      if (radioSortDesc == null) {
        break missingId;
      }

      id = R.id.radioSortName;
      RadioButton radioSortName = ViewBindings.findChildViewById(rootView, id);
      if (radioSortName == null) {
        break missingId;
      }

      id = R.id.radioSortTime;
      RadioButton radioSortTime = ViewBindings.findChildViewById(rootView, id);
      if (radioSortTime == null) {
        break missingId;
      }

      id = R.id.rowShowNameImageGrid;
      LinearLayout rowShowNameImageGrid = ViewBindings.findChildViewById(rootView, id);
      if (rowShowNameImageGrid == null) {
        break missingId;
      }

      id = R.id.rowShowNameVideoGrid;
      LinearLayout rowShowNameVideoGrid = ViewBindings.findChildViewById(rootView, id);
      if (rowShowNameVideoGrid == null) {
        break missingId;
      }

      id = R.id.seekLandscapeCols;
      SeekBar seekLandscapeCols = ViewBindings.findChildViewById(rootView, id);
      if (seekLandscapeCols == null) {
        break missingId;
      }

      id = R.id.seekPortraitCols;
      SeekBar seekPortraitCols = ViewBindings.findChildViewById(rootView, id);
      if (seekPortraitCols == null) {
        break missingId;
      }

      id = R.id.seekSpacing;
      SeekBar seekSpacing = ViewBindings.findChildViewById(rootView, id);
      if (seekSpacing == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.sortFieldGroup;
      RadioGroup sortFieldGroup = ViewBindings.findChildViewById(rootView, id);
      if (sortFieldGroup == null) {
        break missingId;
      }

      id = R.id.sortOrderGroup;
      RadioGroup sortOrderGroup = ViewBindings.findChildViewById(rootView, id);
      if (sortOrderGroup == null) {
        break missingId;
      }

      id = R.id.statusColorGrid;
      GridLayout statusColorGrid = ViewBindings.findChildViewById(rootView, id);
      if (statusColorGrid == null) {
        break missingId;
      }

      id = R.id.swShowNameImageGrid;
      Switch swShowNameImageGrid = ViewBindings.findChildViewById(rootView, id);
      if (swShowNameImageGrid == null) {
        break missingId;
      }

      id = R.id.swShowNameVideoGrid;
      Switch swShowNameVideoGrid = ViewBindings.findChildViewById(rootView, id);
      if (swShowNameVideoGrid == null) {
        break missingId;
      }

      id = R.id.tvLandscapeColsValue;
      TextView tvLandscapeColsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvLandscapeColsValue == null) {
        break missingId;
      }

      id = R.id.tvPortraitColsValue;
      TextView tvPortraitColsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPortraitColsValue == null) {
        break missingId;
      }

      id = R.id.tvSpacingValue;
      TextView tvSpacingValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpacingValue == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The argument order must match the constructor's
      // parameter order, since many neighbours share a type (RadioButton, SeekBar, TextView) and a
      // swap would still compile.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, codeBgColorGrid,
          codeBorderColorGrid, editorFontSizeSeek, editorFontSizeValue, fabColorGrid, fontSection,
          nightModeGroup, radioNightDark, radioNightLight, radioNightSystem, radioSortAsc,
          radioSortDesc, radioSortName, radioSortTime, rowShowNameImageGrid, rowShowNameVideoGrid,
          seekLandscapeCols, seekPortraitCols, seekSpacing, settingsScroll, sortFieldGroup,
          sortOrderGroup, statusColorGrid, swShowNameImageGrid, swShowNameVideoGrid,
          tvLandscapeColsValue, tvPortraitColsValue, tvSpacingValue);
    }
    // Example: if btnBack and codeBgColorGrid are found but codeBorderColorGrid is not, id still
    // holds R.id.codeBorderColorGrid here. getResourceName then turns it into a name of the form
    // package:id/codeBorderColorGrid for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null makes a layout that lacks any required view fail at
    // binding time rather than at the first use of that field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
