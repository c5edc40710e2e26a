/*
 * Builds a settings screen that reads each stored preference through SettingsUtil, shows it in a
 * control and writes changes back. onCreate applies the stored night mode before inflating the
 * layout. It then wires the static controls and fills four color-swatch grids from PRESET_COLORS.
 * Last it builds the four font-scale rows at runtime. Font preview depends on Float tags holding
 * each TextView's base sp: they are recorded after the rows exist, and on every user drag sizes
 * are reset to those bases before FontCtl.apply rescales them. The scroll offset and the font row
 * being dragged go into the instance state and are restored after the rows are built, with the row
 * taking priority.
 */
package com.elrinor.protectedgallery;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

/**
 * 设置页面：
 * - 预设颜色选择器 → 状态栏背景色
 * - 预设颜色选择器 → 悬浮按钮颜色
 * - 字号 SeekBar × 4（复用 FONT_CATS）
 * - 排序方式（名称/时间、升序/降序）
 * - 行列数（横屏/竖屏分别设置）与间距
 * - 夜间模式（系统/强制亮色/强制暗色）
 * - 九宫格文件名显示开关（图片、视频独立）
 * - 编辑器代码块背景/边框色、编辑器字号
 *
 * 字号：用户拖动 SeekBar 时实时预览（通过 FontCtl.apply 原地重应用），
 * 并用 Tag 记录 TextView 原始 sp 基准值，避免多次拖动后字号叠加放大。
 * 滚动记忆：同时记录滚动 Y 偏移和 FONT_CATS 分组 key，恢复时优先定位到该分组行。
 */
public class SettingsActivity extends AppCompatActivity {

    // 4 个字号项：偏好 key 与标签字符串资源名
    private static final String[][] FONT_CATS = {
        { SettingsUtil.FONT_TITLE,   "settings_font_title"   },
        { SettingsUtil.FONT_BODY,    "settings_font_body"     },
        { SettingsUtil.FONT_SMALL,   "settings_font_small"    },
        { SettingsUtil.FONT_CAPTION, "settings_font_caption"  },
    };

    /**
     * Seek progress 0..FONT_SEEK_MAX maps linearly to scale 0.5 + progress × 0.05, so the range is
     * 0.5..2.0; progress 10 gives 1.0 and progress 30 gives 2.0.
     */
    private static final float FONT_SEEK_MIN_SCALE = 0.5f;
    private static final float FONT_SEEK_STEP      = 0.05f;
    private static final int   FONT_SEEK_MAX       = 30;

    /**
     * Swatch diameter and margin in dp, turned into pixels by dp() when each swatch is created.
     */
    private static final int SWATCH_SIZE_DP   = 38;
    private static final int SWATCH_MARGIN_DP = 6;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SCROLL_Y   = "settings_scroll_y";
    private static final String KEY_SCROLL_CAT = "settings_scroll_cat";

    /**
     * 待恢复的滚动 Y 偏移量（从 savedInstanceState 读取）。
     */
    private int pendingScrollY = 0;
    /**
     * 待恢复的聚焦分组 key（FONT_CATS 首列标识，如 "title"）。
     */
    private String pendingScrollCat = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated under the mode chosen in
        // settings.
        AppCompatDelegate.setDefaultNightMode(mapNightMode(SettingsUtil.getNightMode(this)));
        setContentView(R.layout.activity_settings);

        // 从 savedInstanceState 读取上次的滚动记录
        if (savedInstanceState != null) {
            // These pending values are used once, by restoreScrollPosition at the end of
            // buildFontSection, and then cleared.
            pendingScrollY   = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
            pendingScrollCat = savedInstanceState.getString(KEY_SCROLL_CAT);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        initGridCols();
        initGridName();
        initNightMode();
        initSort();

        GridLayout statusColorGrid = findViewById(R.id.statusColorGrid);
        GridLayout fabColorGrid    = findViewById(R.id.fabColorGrid);
        GridLayout codeBgColorGrid = findViewById(R.id.codeBgColorGrid);
        GridLayout codeBorderColorGrid = findViewById(R.id.codeBorderColorGrid);

        // The editor font views are used without null checks, so the layout must contain
        // editorFontSizeSeek and editorFontSizeValue.
        setupEditorFontSizeSeek();

        int curStatusColor = SettingsUtil.getStatusBarColor(this);
        int curFabColor    = SettingsUtil.getFabColor(this);
        // The editor colors are stored as strings, unlike the two int colors above. A string that
        // fails to parse falls back to a fixed color, and a swatch starts highlighted only if the
        // parsed value equals that preset exactly.
        int curCodeBgColor     = parseColor(SettingsUtil.getEditorCodeBlockBg(this));
        int curCodeBorderColor = parseColor(SettingsUtil.getEditorCodeBlockBorder(this));

        for (int color : SettingsUtil.PRESET_COLORS) {
            // getColor turns the preset resource id into an ARGB int. The same int is compared
            // with the stored values, captured by each click listener and stored as the swatch
            // tag, so comparisons stay int against int.
            int c = getColor(color);
            statusColorGrid.addView(createSwatch(c, c == curStatusColor,
                    v -> onStatusColorPicked(statusColorGrid, c)));
            fabColorGrid.addView(createSwatch(c, c == curFabColor,
                    v -> onFabColorPicked(fabColorGrid, c)));
            codeBgColorGrid.addView(createSwatch(c, c == curCodeBgColor,
                    v -> onCodeBgColorPicked(codeBgColorGrid, c)));
            codeBorderColorGrid.addView(createSwatch(c, c == curCodeBorderColor,
                    v -> onCodeBorderColorPicked(codeBorderColorGrid, c)));
        }

        // Built after every other control because it ends by recording base sizes for every
        // TextView under the scroll view and then restoring the scroll position.
        buildFontSection();
    }

    // ── 字号 SeekBar ──────────────────────────────────────────

    /**
     * 构建字号设置区域（4 行 SeekBar）。
     * 同时记录每个 TextView 的原始 sp 基准值（通过 Tag 存储），供 previewFont 重置用。
     */
    private void buildFontSection() {
        android.widget.LinearLayout fontSection = findViewById(R.id.fontSection);
        // Clearing first keeps rows from duplicating if this runs again. findSeekRow also relies
        // on child i being the row for FONT_CATS[i].
        fontSection.removeAllViews();

        for (String[] cat : FONT_CATS) {
            String key = cat[0];
            int labelResId = getResources().getIdentifier(
                cat[1], "string", getPackageName());

            android.widget.LinearLayout row = new android.widget.LinearLayout(this);
            row.setOrientation(android.widget.LinearLayout.VERTICAL);
            android.widget.LinearLayout.LayoutParams rowLp =
                new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.setMargins(0, dp(12), 0, dp(12));
            row.setLayoutParams(rowLp);

            // 标题行（名称 + 百分比）
            android.widget.LinearLayout headerRow = new android.widget.LinearLayout(this);
            headerRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

            TextView label = new TextView(this);
            label.setText(labelResId);
            label.setTextSize(13);
            label.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            android.widget.LinearLayout.LayoutParams labelLp =
                new android.widget.LinearLayout.LayoutParams(
                    0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            label.setLayoutParams(labelLp);
            headerRow.addView(label);

            final TextView percent = new TextView(this);
            percent.setTextSize(13);
            percent.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            android.widget.LinearLayout.LayoutParams percentLp =
                new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            percentLp.setMargins(dp(8), 0, 0, 0);
            percent.setLayoutParams(percentLp);
            headerRow.addView(percent);
            row.addView(headerRow);

            SeekBar bar = new SeekBar(this);
            bar.setMax(FONT_SEEK_MAX);
            // A stored scale becomes a clamped progress value; for example, 1.2 gives round(0.7 /
            // 0.05) = 14, which the label shows as 120%.
            int progress = scaleToProgress(SettingsUtil.getFontScale(this, key));
            // Progress is set before the listener is attached, so the initial value is neither
            // saved nor previewed; that is why the label is filled in by hand on the next line.
            bar.setProgress(progress);
            percent.setText(progressToPercent(progress));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // 百分比 label 始终同步（无论是否用户拖动）
                    percent.setText(progressToPercent(progress));

                    // 用户主动拖动时 → 保存并实时预览
                    if (fromUser) {
                        // Every drag step saves at once so that FontCtl.apply, called through
                        // previewFont, reads the new scale.
                        float scale = progressToScale(progress);
                        SettingsUtil.setFontScale(SettingsActivity.this, key, scale);
                        previewFont();
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // 记下正在调整的字号分组，重建后滚回这一行
                    pendingScrollCat = key;
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // 手指抬起时再存一遍
                    float scale = progressToScale(seekBar.getProgress());
                    // Saves the final position even if the last progress callback was not flagged
                    // fromUser.
                    SettingsUtil.setFontScale(SettingsActivity.this, key, scale);
                }
            });
            android.widget.LinearLayout.LayoutParams barLp =
                new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            barLp.setMargins(0, dp(4), 0, 0);
            bar.setLayoutParams(barLp);
            row.addView(bar);

            fontSection.addView(row);
        }

        // 构建完成后记录每个 TextView 的原始 sp 基准值（用于 previewFont 重置）
        recordBaseSp();
        // 构建完成后，尝试滚动到上次的位置
        restoreScrollPosition();
    }

    /**
     * 拖动各 SeekBar 时实时预览字号变化。
     *
     * 原理：调用 resetBaseSp() 快速恢复到原始 sp，再调用 FontCtl.apply(activity)
     * 按当前保存的缩放比例重新应用。恢复原始值后重新缩放，
     * 确保不会出现字号叠加放大。
     */
    private void previewFont() {
        // Resetting to the recorded base first means each preview scales from the same starting
        // size. With a 13sp base and scale 1.2, every preview at that scale yields 15.6sp, not
        // 15.6 then 18.72.
        resetBaseSp();
        FontCtl.apply(this);
    }

    /**
     * 遍历 content 视图树，记录每个 TextView 的当前 sp 值到 Tag。
     * 如果 Tag 已存在，跳过。
     * 这样可以避免多次切换字号时 sp 值不断累积。
     */
    private void recordBaseSp() {
        View content = findViewById(R.id.settingsScroll);
        if (content == null) return;
        // scaledDensity converts pixel sizes to sp; a 39px text size at scaledDensity 3 is
        // recorded as 13sp.
        float sd = getResources().getDisplayMetrics().scaledDensity;
        recordBaseSpTraverse(content, sd);
    }

    private void recordBaseSpTraverse(View v, float sd) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // 未记录过 → 以当前 textSize 为基准存下；已记录则保留原基准
            if (tv.getTag(R.id.tag_font_base_sp) == null) {
                float curSp = tv.getTextSize() / sd;
                tv.setTag(R.id.tag_font_base_sp, curSp);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                recordBaseSpTraverse(vg.getChildAt(i), sd);
            }
        }
    }

    /**
     * 清除现有字号系统的缩放 sp（快速重置到原始 sp），但不清除 Tag 存储的基准值。
     * 供 previewFont() 调用：重置 → 重新 apply。
     */
    private void resetBaseSp() {
        View content = findViewById(R.id.settingsScroll);
        if (content == null) return;
        resetBaseSpTraverse(content);
    }

    private void resetBaseSpTraverse(View v) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            Object tag = tv.getTag(R.id.tag_font_base_sp);
            // Views without a Float tag, such as any added after recordBaseSp ran, are left at
            // their current size.
            if (tag instanceof Float) {
                // Set in SP units to match how the base was recorded, so scaledDensity cancels
                // out.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) tag);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                resetBaseSpTraverse(vg.getChildAt(i));
            }
        }
    }

    // ── 滚动恢复 ────────────────────────────────────────────

    /**
     * 滚动到上次保存的位置。
     * 优先使用 pendingScrollCat（字号分组定位），fallback 到 pendingScrollY。
     */
    private void restoreScrollPosition() {
        // 没有任何可定位信息，不滚动
        if (pendingScrollY <= 0 && pendingScrollCat == null) return;
        String cat = pendingScrollCat;
        int y = pendingScrollY;
        // 消费后重置，避免下次意外重入时仍然滚动
        pendingScrollY = 0;
        pendingScrollCat = null;

        // 找到目标字号行
        final View target = (cat != null) ? findSeekRow(cat) : null;
        final View sv = findViewById(R.id.settingsScroll);
        if (sv == null) return;

        // Posted so the scroll happens after layout, when the target has a real width and height
        // and the scroll view has content to move through.
        sv.post(() -> {
            if (target != null) {
                // 用 requestRectangleOnScreen 滚到目标行（自动处理边界）
                target.requestRectangleOnScreen(
                    new android.graphics.Rect(0, 0, target.getWidth(), target.getHeight()),
                    false);
            } else if (y > 0) {
                // The raw offset is used only when no row was found, and only if it is positive.
                sv.setScrollY(y);
            }
        });
    }

    /**
     * 根据 FONT_CATS 里的分组 key 找到对应 SeekBar 所在的行布局（android.widget.LinearLayout）。
     */
    private View findSeekRow(String cat) {
        android.widget.LinearLayout fontSection = findViewById(R.id.fontSection);
        if (fontSection == null) return null;

        int targetIdx = -1;
        // The key's position in FONT_CATS is also its row index, because buildFontSection adds
        // exactly one row per entry, in order, into an emptied section.
        for (int i = 0; i < FONT_CATS.length; i++) {
            if (FONT_CATS[i][0].equals(cat)) { targetIdx = i; break; }
        }
        // Gives null for an unknown key or when the rows are not built, so the caller falls back
        // to the Y offset.
        if (targetIdx < 0 || targetIdx >= fontSection.getChildCount()) return null;
        return fontSection.getChildAt(targetIdx);  // 该行是 android.widget.LinearLayout
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View sv = findViewById(R.id.settingsScroll);
        // Prefers the live scroll offset. The category is written only if a drag started since the
        // last restore, because restoreScrollPosition clears it.
        outState.putInt(KEY_SCROLL_Y, sv != null ? sv.getScrollY() : pendingScrollY);
        if (pendingScrollCat != null) {
            outState.putString(KEY_SCROLL_CAT, pendingScrollCat);
        }
    }

    private int scaleToProgress(float scale) {
        // Rounds to the nearest step and clamps to 0..30: a scale of 1.03 gives round(10.6) = 11,
        // 0.3 gives -4 and is clamped to 0, and 2.5 gives 40 and is clamped to 30.
        return Math.max(0, Math.min(FONT_SEEK_MAX,
            Math.round((scale - FONT_SEEK_MIN_SCALE) / FONT_SEEK_STEP)));
    }

    private float progressToScale(int progress) {
        // Inverse of scaleToProgress; progress 14 gives 0.5 + 0.7 = 1.2, up to float rounding.
        return FONT_SEEK_MIN_SCALE + progress * FONT_SEEK_STEP;
    }

    private String progressToPercent(int progress) {
        // Integer form of progressToScale × 100, so the label shows whole numbers; progress 30
        // shows 200%.
        int pct = 50 + progress * 5;
        return pct + "%";
    }

    private void initGridCols() {
        SeekBar seekPortrait  = findViewById(R.id.seekPortraitCols);
        SeekBar seekLandscape = findViewById(R.id.seekLandscapeCols);
        TextView tvPortrait   = findViewById(R.id.tvPortraitColsValue);
        TextView tvLandscape  = findViewById(R.id.tvLandscapeColsValue);
        if (seekPortrait == null || seekLandscape == null) return;

        // Progress is the column count minus GRID_COLS_MIN, so these bars cover GRID_COLS_MIN
        // through GRID_COLS_MIN + 8.
        seekPortrait.setMax(8);
        seekLandscape.setMax(8);

        int curPortrait  = SettingsUtil.getGridPortraitCols(this);
        int curLandscape = SettingsUtil.getGridLandscapeCols(this);
        // Set before the listeners are attached, so showing the stored value saves nothing.
        seekPortrait.setProgress(curPortrait - SettingsUtil.GRID_COLS_MIN);
        seekLandscape.setProgress(curLandscape - SettingsUtil.GRID_COLS_MIN);
        if (tvPortrait  != null) tvPortrait.setText(String.valueOf(curPortrait));
        if (tvLandscape != null) tvLandscape.setText(String.valueOf(curLandscape));

        seekPortrait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (tvPortrait != null) tvPortrait.setText(String.valueOf(p + SettingsUtil.GRID_COLS_MIN));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // The label follows the finger, but the count is saved only when the finger lifts.
            @Override public void onStopTrackingTouch(SeekBar s) {
                SettingsUtil.setGridPortraitCols(SettingsActivity.this,
                        s.getProgress() + SettingsUtil.GRID_COLS_MIN);
            }
        });

        seekLandscape.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (tvLandscape != null) tvLandscape.setText(String.valueOf(p + SettingsUtil.GRID_COLS_MIN));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                SettingsUtil.setGridLandscapeCols(SettingsActivity.this,
                        s.getProgress() + SettingsUtil.GRID_COLS_MIN);
            }
        });

        SeekBar seekSpacing = findViewById(R.id.seekSpacing);
        TextView tvSpacing   = findViewById(R.id.tvSpacingValue);
        if (seekSpacing != null) {
            // Spacing progress equals the spacing in dp, with no offset.
            seekSpacing.setMax(SettingsUtil.GRID_SPACING_MAX);
            int curSpacing = SettingsUtil.getGridSpacingDp(this);
            seekSpacing.setProgress(curSpacing);
            if (tvSpacing != null) tvSpacing.setText(curSpacing + "dp");
            seekSpacing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    if (tvSpacing != null) tvSpacing.setText(p + "dp");
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {
                    SettingsUtil.setGridSpacingDp(SettingsActivity.this, s.getProgress());
                }
            });
        }
    }

    private void initGridName() {
        android.widget.Switch swImageName = findViewById(R.id.swShowNameImageGrid);
        android.widget.Switch swVideoName = findViewById(R.id.swShowNameVideoGrid);
        if (swImageName == null || swVideoName == null) return;
        swImageName.setChecked(SettingsUtil.isShowNameInImageGrid(this));
        swVideoName.setChecked(SettingsUtil.isShowNameInVideoGrid(this));
        // Each toggle is saved at once; there is no confirmation toast.
        swImageName.setOnCheckedChangeListener((b, c) -> SettingsUtil.setShowNameInImageGrid(this, c));
        swVideoName.setOnCheckedChangeListener((b, c) -> SettingsUtil.setShowNameInVideoGrid(this, c));
    }

    private void initNightMode() {
        RadioGroup rgNight = findViewById(R.id.nightModeGroup);
        if (rgNight == null) return;
        int cur = SettingsUtil.getNightMode(this);
        int checkedId = R.id.radioNightSystem;
        // Any stored value other than light or dark shows the follow-system option.
        if      (cur == SettingsUtil.NIGHT_LIGHT) checkedId = R.id.radioNightLight;
        else if (cur == SettingsUtil.NIGHT_DARK)  checkedId = R.id.radioNightDark;
        rgNight.check(checkedId);
        rgNight.setOnCheckedChangeListener((group, id) -> {
            int mode = SettingsUtil.NIGHT_FOLLOW_SYSTEM;
            if      (id == R.id.radioNightLight) mode = SettingsUtil.NIGHT_LIGHT;
            else if (id == R.id.radioNightDark)  mode = SettingsUtil.NIGHT_DARK;
            SettingsUtil.setNightMode(this, mode);
            AppCompatDelegate.setDefaultNightMode(mapNightMode(mode));
            // Recreating redraws the screen in the new mode; onSaveInstanceState runs first, so
            // the scroll position is carried over.
            recreate();
        });
    }

    private void initSort() {
        RadioGroup rgField = findViewById(R.id.sortFieldGroup);
        RadioGroup rgOrder = findViewById(R.id.sortOrderGroup);
        if (rgField == null || rgOrder == null) return;

        String curField = SettingsUtil.getSortField(this);
        String curOrder = SettingsUtil.getSortOrder(this);

        // Any stored field other than name shows time, and any order other than ascending shows
        // descending.
        rgField.check(SettingsUtil.SORT_FIELD_NAME.equals(curField)
                ? R.id.radioSortName : R.id.radioSortTime);
        rgOrder.check(SettingsUtil.SORT_ORDER_ASC.equals(curOrder)
                ? R.id.radioSortAsc : R.id.radioSortDesc);

        rgField.setOnCheckedChangeListener((g, id) ->
                SettingsUtil.setSortField(this,
                        id == R.id.radioSortName ? SettingsUtil.SORT_FIELD_NAME : SettingsUtil.SORT_FIELD_TIME));

        rgOrder.setOnCheckedChangeListener((g, id) ->
                SettingsUtil.setSortOrder(this,
                        id == R.id.radioSortAsc ? SettingsUtil.SORT_ORDER_ASC : SettingsUtil.SORT_ORDER_DESC));
    }

    private View createSwatch(int color, boolean selected, View.OnClickListener l) {
        View v = new View(this);
        int size = dp(SWATCH_SIZE_DP);
        int margin = dp(SWATCH_MARGIN_DP);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = size;
        lp.height = size;
        lp.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(lp);
        // The tag holds the color so refreshSelection can rebuild each swatch; every child of a
        // swatch grid must carry an Integer tag.
        v.setTag(color);
        v.setBackground(buildSwatchDrawable(color, selected));
        v.setOnClickListener(l);
        return v;
    }

    private android.graphics.drawable.GradientDrawable buildSwatchDrawable(
            int color, boolean selected) {
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(color);
        int neutralColor = ContextCompat.getColor(this, R.color.text_primary);
        // The selected swatch gets a 4dp ring in the text color. The others get a 2dp ring in that
        // color with its alpha replaced by 0x33, about 20 percent opacity.
        if (selected) {
            bg.setStroke(dp(4), neutralColor);
            bg.setAlpha(0xFF);
        } else {
            bg.setStroke(dp(2), neutralColor & 0x33FFFFFF);
        }
        return bg;
    }

    private void refreshSelection(ViewGroup grid, int selectedColor) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // Compares by color value, so if two presets resolve to the same color, both swatches
            // are drawn as selected.
            boolean isSelected = (int) child.getTag() == selectedColor;
            child.setBackground(buildSwatchDrawable((int) child.getTag(), isSelected));
        }
    }

    private void onStatusColorPicked(ViewGroup grid, int newColor) {
        SettingsUtil.saveStatusBarColor(this, newColor);
        refreshSelection(grid, newColor);
        // The status bar color is applied to this screen at once; the other color pickers only
        // save and show a toast.
        SettingsUtil.applyStatusBarColor(this);
    }

    private void onFabColorPicked(ViewGroup grid, int newColor) {
        SettingsUtil.saveFabColor(this, newColor);
        refreshSelection(grid, newColor);
        android.widget.Toast.makeText(this, R.string.settings_saved,
                android.widget.Toast.LENGTH_SHORT).show();
    }

    private void onCodeBgColorPicked(ViewGroup grid, int newColor) {
        // Masking drops the alpha and keeps six hex digits of RGB; 0xFF1E88E5 is stored as
        // "#1E88E5".
        SettingsUtil.setEditorCodeBlockBg(this, String.format("#%06X", 0xFFFFFF & newColor));
        refreshSelection(grid, newColor);
        android.widget.Toast.makeText(this, R.string.settings_saved,
                android.widget.Toast.LENGTH_SHORT).show();
    }

    private void onCodeBorderColorPicked(ViewGroup grid, int newColor) {
        SettingsUtil.setEditorCodeBlockBorder(this, String.format("#%06X", 0xFFFFFF & newColor));
        refreshSelection(grid, newColor);
        android.widget.Toast.makeText(this, R.string.settings_saved,
                android.widget.Toast.LENGTH_SHORT).show();
    }

    private void setupEditorFontSizeSeek() {
        SeekBar seek = findViewById(R.id.editorFontSizeSeek);
        TextView value = findViewById(R.id.editorFontSizeValue);
        int current = SettingsUtil.getEditorFontSize(this);
        // The bar's maximum comes from the layout. Both callbacks clamp to
        // EDITOR_FONT_SIZE_MIN..MAX, so the label and the saved size stay in range even where the
        // bar reaches below the minimum.
        seek.setProgress(current);
        value.setText(String.valueOf(current));

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = Math.max(SettingsUtil.EDITOR_FONT_SIZE_MIN,
                        Math.min(SettingsUtil.EDITOR_FONT_SIZE_MAX, progress));
                value.setText(String.valueOf(size));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int size = Math.max(SettingsUtil.EDITOR_FONT_SIZE_MIN,
                        Math.min(SettingsUtil.EDITOR_FONT_SIZE_MAX, seekBar.getProgress()));
                // Saved only when the finger lifts; the label alone updates while dragging.
                SettingsUtil.setEditorFontSize(SettingsActivity.this, size);
                android.widget.Toast.makeText(SettingsActivity.this, R.string.settings_saved,
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private int parseColor(String colorStr) {
        try {
            // Any exception from parsing is caught and replaced by the fixed fallback color.
            return android.graphics.Color.parseColor(colorStr);
        } catch (Exception e) {
            return android.graphics.Color.parseColor("#FFF9C4");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved status bar color each time the screen returns to the foreground.
        SettingsUtil.applyStatusBarColor(this);
    }

    private int dp(int d) {
        // Adding 0.5 before truncating rounds to the nearest pixel; 38dp at density 2.75 is 104.5
        // + 0.5, which gives 105px.
        return (int) (d * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Maps the stored constants to AppCompat modes; any value other than light or dark follows the
     * system.
     */
    private static int mapNightMode(int mode) {
        switch (mode) {
            case SettingsUtil.NIGHT_LIGHT: return AppCompatDelegate.MODE_NIGHT_NO;
            case SettingsUtil.NIGHT_DARK: return AppCompatDelegate.MODE_NIGHT_YES;
            default: return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }
}
