/*
 * Stores and reads the app's user settings in one private SharedPreferences file through static
 * getter and setter pairs, where each pair shares one key. Many pairs normalize on both sides:
 * color strings fall back to defaults when empty, and font size, slide interval and grid values
 * are clamped into fixed ranges. Sort choices collapse to one of two known strings, so a bad
 * stored value still reads back as a legal one. Writes use apply(), which updates the in-memory
 * copy at once and persists later. applyStatusBarColor joins the stored status bar color with
 * isLightColor to choose status bar icon contrast, and migrateImportDefaults writes explicit
 * import defaults once, guarded by a flag.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

/**
 * 设置工具类，管理用户偏好设置
 */
public class SettingsUtil {

    /**
     * Every accessor opens the preferences file under this name, so all keys below share one
     * namespace and must stay distinct; changing the name would leave previously saved settings
     * unread.
     */
    private static final String PREFS_NAME = "config";

    // ===== 预设色板 =====
    public static final int[] PRESET_COLORS = {
            R.color.cfg_blue_gray,
            R.color.cfg_green,
            R.color.cfg_blue,
            R.color.cfg_dark_blue,
            R.color.cfg_orange,
            R.color.cfg_purple,
            R.color.cfg_teal,
            R.color.cfg_gray,
            R.color.cfg_red,
            R.color.cfg_deep_red,
            R.color.cfg_pink,
            R.color.cfg_deep_purple,
            R.color.cfg_indigo,
            R.color.cfg_light_blue,
            R.color.cfg_cyan,
            R.color.cfg_light_green,
            R.color.cfg_lime,
            R.color.cfg_amber,
            R.color.cfg_deep_orange,
            R.color.cfg_brown,
            R.color.cfg_black,
            R.color.cfg_white_gray,
    };

    /**
     * The entry at index i names the color at the same index in PRESET_COLORS; only the first
     * eight colors have a name here.
     */
    public static final int[] PRESET_NAMES = {
            R.string.color_blue_gray,
            R.string.color_green,
            R.string.color_blue,
            R.string.color_dark_blue,
            R.string.color_orange,
            R.string.color_purple,
            R.string.color_teal,
            R.string.color_gray,
    };

    /**
     * Choices for the import maximum side in pixels; 1920 is also the value getImportMaxSide falls
     * back to.
     */
    public static final int[] PRESET_MAX_SIDES = {1280, 1600, 1920, 2560, 3840};

    // ===== 编辑器代码块默认样式 =====
    public static final String DEFAULT_CODE_BG = "#FFF9C4";   // 浅黄背景
    public static final String DEFAULT_CODE_BORDER = "#4CAF50"; // 绿色边线
    /**
     * The getter clamps even this fallback, so it must stay within
     * EDITOR_FONT_SIZE_MIN..EDITOR_FONT_SIZE_MAX or it would never be returned as is.
     */
    public static final int DEFAULT_EDITOR_FONT_SIZE = 14;
    /**
     * Both bounds are inclusive: 10 and 32 are stored and returned unchanged.
     */
    public static final int EDITOR_FONT_SIZE_MIN = 10;
    public static final int EDITOR_FONT_SIZE_MAX = 32;
    /**
     * Grid defaults also pass through clampGridCols or clampGridSpacing on read, so they must lie
     * inside the ranges defined just below.
     */
    public static final int DEFAULT_GRID_PORTRAIT_COLS = 3;
    public static final int DEFAULT_GRID_LANDSCAPE_COLS = 6;
    public static final int DEFAULT_GRID_SPACING_DP = 3;
    /**
     * Inclusive bounds used by clampGridCols and clampGridSpacing.
     */
    public static final int GRID_COLS_MIN = 2;
    public static final int GRID_COLS_MAX = 10;
    public static final int GRID_SPACING_MIN = 0;
    public static final int GRID_SPACING_MAX = 16;
    /**
     * Default seconds for the slide interval; it sits inside the 1..10 range the getter and setter
     * enforce.
     */
    private static final int DEFAULT_IMAGE_SLIDE_INTERVAL = 3;

    /**
     * Returns the stored color string without parsing it; a missing key gives DEFAULT_CODE_BG.
     */
    public static String getEditorCodeBlockBg(Context context) {
        String color = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("editor_code_block_bg", DEFAULT_CODE_BG);
        // getString returns a stored empty string as is rather than the default, so this check
        // also maps "" to the default.
        return TextUtils.isEmpty(color) ? DEFAULT_CODE_BG : color;
    }

    /**
     * TextUtils.isEmpty treats null as empty, so null or "" is stored as DEFAULT_CODE_BG and the
     * key is never written empty through this method.
     */
    public static void setEditorCodeBlockBg(Context context, String color) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("editor_code_block_bg",
                        TextUtils.isEmpty(color) ? DEFAULT_CODE_BG : color).apply();
    }

    /**
     * Same fallback rule as the background color, using DEFAULT_CODE_BORDER.
     */
    public static String getEditorCodeBlockBorder(Context context) {
        String color = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("editor_code_block_border", DEFAULT_CODE_BORDER);
        return TextUtils.isEmpty(color) ? DEFAULT_CODE_BORDER : color;
    }

    /**
     * Null or empty input is stored as DEFAULT_CODE_BORDER.
     */
    public static void setEditorCodeBlockBorder(Context context, String color) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("editor_code_block_border",
                        TextUtils.isEmpty(color) ? DEFAULT_CODE_BORDER : color).apply();
    }

    /**
     * Clamps the stored value into 10..32 on read, so a value written by another path still comes
     * back in range: stored 40 returns 32, stored 5 returns 10.
     */
    public static int getEditorFontSize(Context context) {
        int size = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("editor_font_size", DEFAULT_EDITOR_FONT_SIZE);
        if (size < EDITOR_FONT_SIZE_MIN) size = EDITOR_FONT_SIZE_MIN;
        if (size > EDITOR_FONT_SIZE_MAX) size = EDITOR_FONT_SIZE_MAX;
        return size;
    }

    /**
     * Clamps before storing, so setting 0 saves 10 and setting 100 saves 32.
     */
    public static void setEditorFontSize(Context context, int size) {
        if (size < EDITOR_FONT_SIZE_MIN) size = EDITOR_FONT_SIZE_MIN;
        if (size > EDITOR_FONT_SIZE_MAX) size = EDITOR_FONT_SIZE_MAX;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("editor_font_size", size).apply();
    }

    // ===== 状态栏颜色 =====
    private static final String KEY_STATUS_BAR_COLOR = "status_bar_color";

    /**
     * Returns an ARGB int; when nothing is saved the default is resolved from the cfg_blue_gray
     * resource on every call rather than stored.
     */
    public static int getStatusBarColor(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_STATUS_BAR_COLOR, context.getResources().getColor(R.color.cfg_blue_gray));
    }

    // ===== 悬浮按钮颜色 =====
    private static final String KEY_FAB_COLOR = "fab_color";

    /**
     * Same pattern as the status bar color, defaulting to the cfg_green resource.
     */
    public static int getFabColor(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_FAB_COLOR, context.getResources().getColor(R.color.cfg_green));
    }

    /**
     * Stores the color int as given, with no range or alpha check.
     */
    public static void saveStatusBarColor(Context context, int color) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_STATUS_BAR_COLOR, color).apply();
    }

    /**
     * Stores the color int as given, with no range or alpha check.
     */
    public static void saveFabColor(Context context, int color) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_FAB_COLOR, color).apply();
    }

    // ===== 界面模式（MODE_GRID / MODE_LIST） =====
    public static final String MODE_GRID = "grid";
    /**
     * The two layout values the getters below default to and that the save methods are expected to
     * receive.
     */
    public static final String MODE_LIST = "list";

    /**
     * One key per page, so each page remembers its own grid or list choice independently.
     */
    private static final String KEY_LAYOUT_IMAGE = "layout_image_mode";
    private static final String KEY_LAYOUT_AUDIO = "layout_audio_mode";
    private static final String KEY_LAYOUT_VIDEO = "layout_video_mode";
    private static final String KEY_LAYOUT_FILE = "layout_file_mode";
    private static final String KEY_LAYOUT_TRASH = "layout_trash_mode";

    /**
     * Returns whatever string was saved, unchecked against MODE_GRID or MODE_LIST; a missing key
     * gives MODE_GRID.
     */
    public static String getLayoutModeImage(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAYOUT_IMAGE, MODE_GRID);
    }

    public static String getLayoutModeAudio(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAYOUT_AUDIO, MODE_GRID);
    }

    public static String getLayoutModeVideo(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAYOUT_VIDEO, MODE_GRID);
    }

    public static String getLayoutModeFile(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAYOUT_FILE, MODE_GRID);
    }

    public static String getLayoutModeTrash(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAYOUT_TRASH, MODE_GRID);
    }

    /**
     * Saves the mode as given; SharedPreferences treats a null value in putString as removing the
     * key, so the getter would then fall back to MODE_GRID.
     */
    public static void saveLayoutModeImage(Context context, String mode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAYOUT_IMAGE, mode).apply();
    }

    public static void saveLayoutModeAudio(Context context, String mode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAYOUT_AUDIO, mode).apply();
    }

    public static void saveLayoutModeVideo(Context context, String mode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAYOUT_VIDEO, mode).apply();
    }

    public static void saveLayoutModeFile(Context context, String mode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAYOUT_FILE, mode).apply();
    }

    public static void saveLayoutModeTrash(Context context, String mode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAYOUT_TRASH, mode).apply();
    }

    // ===== 图片导入选项 =====
    private static final String KEY_DELETE_SOURCE_ON_IMPORT = "delete_source_on_import";
    private static final String KEY_COMPRESS_IMAGE_ON_IMPORT = "compress_image_on_import";
    private static final String KEY_RESIZE_IMAGE_ON_IMPORT = "resize_image_on_import";
    private static final String KEY_IMPORT_MAX_SIDE = "import_max_side";
    /**
     * Flag recording that migrateImportDefaults has run; once true, later calls return at once.
     */
    private static final String KEY_IMPORT_DEFAULTS_MIGRATED = "import_defaults_migrated_v1";

    /** 导入后是否删除原图 */
    public static boolean isDeleteSourceOnImport(Context context) {
        // Defaults to true when the key is missing.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DELETE_SOURCE_ON_IMPORT, true);
    }

    public static void setDeleteSourceOnImport(Context context, boolean delete) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DELETE_SOURCE_ON_IMPORT, delete).apply();
    }

    /** 导入时是否压缩图片 */
    public static boolean isCompressImageOnImport(Context context) {
        // Defaults to true when the key is missing.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_COMPRESS_IMAGE_ON_IMPORT, true);
    }

    public static void setCompressImageOnImport(Context context, boolean compress) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_COMPRESS_IMAGE_ON_IMPORT, compress).apply();
    }

    /** 导入时是否启用尺寸缩放 */
    public static boolean isResizeImageOnImport(Context context) {
        // Defaults to false, and migrateImportDefaults does not write this key.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_RESIZE_IMAGE_ON_IMPORT, false);
    }

    public static void setResizeImageOnImport(Context context, boolean resize) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_RESIZE_IMAGE_ON_IMPORT, resize).apply();
    }

    /** 图片导入最大边长（px） */
    public static int getImportMaxSide(Context context) {
        // Falls back to 1920 both when the key is missing and when the stored value is zero or
        // negative; there is no upper bound, so any positive value passes through.
        int v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_IMPORT_MAX_SIDE, 1920);
        return v > 0 ? v : 1920;
    }

    /**
     * Stores the value unchecked; a saved 0 or -5 reads back as 1920.
     */
    public static void setImportMaxSide(Context context, int maxSide) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_IMPORT_MAX_SIDE, maxSide).apply();
    }

    /**
     * 图片导入默认值第一次运行迁移。
     */
    public static void migrateImportDefaults(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returning early on the flag makes repeated calls do nothing after the first successful
        // run.
        if (prefs.getBoolean(KEY_IMPORT_DEFAULTS_MIGRATED, false)) return;
        SharedPreferences.Editor ed = prefs.edit();
        // Only missing keys are filled, so a value the user already saved, including false, is
        // kept.
        if (!prefs.contains(KEY_DELETE_SOURCE_ON_IMPORT)) {
            ed.putBoolean(KEY_DELETE_SOURCE_ON_IMPORT, true);
        }
        if (!prefs.contains(KEY_COMPRESS_IMAGE_ON_IMPORT)) {
            ed.putBoolean(KEY_COMPRESS_IMAGE_ON_IMPORT, true);
        }
        // The flag goes into the same editor as the defaults, so they are applied together in one
        // apply().
        ed.putBoolean(KEY_IMPORT_DEFAULTS_MIGRATED, true);
        ed.apply();
    }

    // ===== 播放设置：内置播放器开关 =====
    private static final String KEY_PLAY_INTERNAL = "play_internal";

    /** 是否使用内置播放器 */
    public static boolean isPlayInternal(Context context) {
        // Defaults to true when the key is missing.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PLAY_INTERNAL, true);
    }

    public static void setPlayInternal(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PLAY_INTERNAL, enabled).apply();
    }

    /** 图片轮播间隔（秒），范围 1-10 */
    public static int getImageSlideInterval(Context context) {
        // Clamps into 1..10 seconds on read: stored 0 returns 1, stored 15 returns 10. The key is
        // a literal repeated in the setter, so both must change together.
        int v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("image_slide_interval", DEFAULT_IMAGE_SLIDE_INTERVAL);
        if (v < 1) v = 1;
        if (v > 10) v = 10;
        return v;
    }

    /**
     * Clamps before storing, so -2 saves 1 and 30 saves 10.
     */
    public static void setImageSlideInterval(Context context, int seconds) {
        if (seconds < 1) seconds = 1;
        if (seconds > 10) seconds = 10;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("image_slide_interval", seconds).apply();
    }

    // ===== 导航记忆 =====
    private static final String KEY_LAST_PAGE = "last_nav_page";

    /** 获取上次浏览的页面索引 */
    public static int getLastNavPage(Context context) {
        // Returns the saved index unchecked, defaulting to 0; it is not bounded against any page
        // count here.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_LAST_PAGE, 0);
    }

    /** 保存当前浏览的页面索引 */
    public static void saveLastNavPage(Context context, int pageIndex) {
        // Stores the index as given, without a range check.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_LAST_PAGE, pageIndex).apply();
    }

    // ===== 工具方法 =====
    public static void applyStatusBarColor(Activity activity) {
        // A null activity is ignored rather than throwing.
        if (activity == null) return;
        // The activity serves as the Context for reading the stored color.
        int color = getStatusBarColor(activity);
        activity.getWindow().setStatusBarColor(color);
        // 设置状态栏图标颜色（亮/暗）
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // A light background sets LIGHT_STATUS_BAR so the system draws dark icons; otherwise the
        // bit is cleared so icons stay light. Using |= and &= ~ changes only that bit and keeps
        // the other visibility flags.
        if (isLightColor(color)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // Writes the merged flags back; without this the icon contrast would not change.
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * 判断颜色是否为亮色系（用于决定状态栏文字颜色）
     */
    public static boolean isLightColor(int color) {
        // Weighted brightness from 0 to 1, ignoring alpha. Example: DEFAULT_CODE_BG #FFF9C4 gives
        // (0.299*255 + 0.587*249 + 0.114*196) / 255 ≈ 0.96, which is light. DEFAULT_CODE_BORDER
        // #4CAF50 gives (0.299*76 + 0.587*175 + 0.114*80) / 255 ≈ 0.53, which is dark.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // The comparison is strict, so a luminance of exactly 0.6 counts as dark.
        return luminance > 0.6;
    }

    // ===== 备份目录 =====
    private static final String KEY_BACKUP_TREE_URI = "backup_tree_uri";

    /**
     * A null context is ignored, and a null uri is stored as "" so that getBackupTreeUri maps it
     * back to null.
     */
    public static void saveBackupTreeUri(Context context, String uri) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_BACKUP_TREE_URI, uri == null ? "" : uri).apply();
    }

    /**
     * Returns null for a null context, a missing key or an empty stored string, so callers only
     * need to check for null.
     */
    public static String getBackupTreeUri(Context context) {
        if (context == null) return null;
        String uri = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_BACKUP_TREE_URI, "");
        return uri == null || uri.isEmpty() ? null : uri;
    }

    // ===== 字号分级（标题/正文/小字/说明）=====
    public static final String FONT_TITLE = "title";
    /**
     * Group names are joined to PREFIX_FONT to form per-group keys.
     */
    public static final String FONT_BODY = "body";
    public static final String FONT_SMALL = "small";
    public static final String FONT_CAPTION = "caption";

    /**
     * Key prefix, so the title group is saved under "font_scale_title".
     */
    private static final String PREFIX_FONT = "font_scale_";

    // 每级缩放倍率：0.85, 1.0, 1.25, 1.5
    public static final float[] FONT_LEVELS = {0.85f, 1.0f, 1.25f, 1.5f};

    /**
     * Any group string forms a key without validation; a missing key gives 1.0. The value is not
     * checked against FONT_LEVELS.
     */
    public static float getFontScale(Context context, String group) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getFloat(PREFIX_FONT + group, 1.0f);
    }

    /**
     * Stores the scale as given, without snapping it to FONT_LEVELS.
     */
    public static void setFontScale(Context context, String group, float scale) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putFloat(PREFIX_FONT + group, scale).apply();
    }

    /** 根据 sp 大小分类字号等级 */
    public static String classifyFont(float sp) {
        // Each threshold is an inclusive lower bound: 17 or more is title, 13 up to under 17 is
        // body, 9 up to under 13 is small, and below 9 is caption. For example, 11 sp is small and
        // 8.5 sp is caption.
        if (sp >= 17) return FONT_TITLE;
        if (sp >= 13) return FONT_BODY;
        if (sp >= 9) return FONT_SMALL;
        return FONT_CAPTION;
    }

    /** 基础 sp 值（缩放前） */
    public static final float FONT_BASE_TITLE = 17f;
    public static final float FONT_BASE_BODY = 13f;
    public static final float FONT_BASE_SMALL = 11f;
    public static final float FONT_BASE_CAPTION = 9f;

    // ===== 图片墙/视频墙布局参数 =====
    private static final String KEY_GRID_PORTRAIT_COLS = "grid_portrait_cols";
    /**
     * Portrait and landscape column counts use separate keys, so each orientation keeps its own
     * count.
     */
    private static final String KEY_GRID_LANDSCAPE_COLS = "grid_landscape_cols";
    private static final String KEY_GRID_SPACING_DP = "grid_spacing_dp";

    /**
     * Clamps the stored count into 2..10, so a stored 12 returns 10.
     */
    public static int getGridPortraitCols(Context context) {
        return clampGridCols(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_GRID_PORTRAIT_COLS, DEFAULT_GRID_PORTRAIT_COLS));
    }

    public static int getGridLandscapeCols(Context context) {
        return clampGridCols(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_GRID_LANDSCAPE_COLS, DEFAULT_GRID_LANDSCAPE_COLS));
    }

    /**
     * Clamps before storing, so setting 1 saves 2.
     */
    public static void setGridPortraitCols(Context context, int cols) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_GRID_PORTRAIT_COLS, clampGridCols(cols)).apply();
    }

    /**
     * Clamps before storing, like the portrait setter.
     */
    public static void setGridLandscapeCols(Context context, int cols) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_GRID_LANDSCAPE_COLS, clampGridCols(cols)).apply();
    }

    /**
     * Clamps the stored spacing into 0..16 dp, so a stored -1 returns 0 and 20 returns 16.
     */
    public static int getGridSpacingDp(Context context) {
        return clampGridSpacing(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_GRID_SPACING_DP, DEFAULT_GRID_SPACING_DP));
    }

    /**
     * Clamps before storing.
     */
    public static void setGridSpacingDp(Context context, int spacing) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_GRID_SPACING_DP, clampGridSpacing(spacing)).apply();
    }

    /**
     * Used on both read and write, so column counts stay within 2..10 inclusive either way.
     */
    private static int clampGridCols(int v) {
        if (v < GRID_COLS_MIN) return GRID_COLS_MIN;
        if (v > GRID_COLS_MAX) return GRID_COLS_MAX;
        return v;
    }

    /**
     * Keeps spacing within 0..16 inclusive.
     */
    private static int clampGridSpacing(int v) {
        if (v < GRID_SPACING_MIN) return GRID_SPACING_MIN;
        if (v > GRID_SPACING_MAX) return GRID_SPACING_MAX;
        return v;
    }

    // ===== 排序设置 =====
    public static final String SORT_FIELD_TIME = "time";
    /**
     * Field and order values shared with SortDialog and SortUtil, which compare against these
     * exact strings.
     */
    public static final String SORT_FIELD_NAME = "name";
    public static final String SORT_ORDER_DESC = "desc";
    public static final String SORT_ORDER_ASC = "asc";

    private static final String KEY_SORT_FIELD = "sort_field";
    private static final String KEY_SORT_ORDER = "sort_order";

    /**
     * Any stored value other than SORT_FIELD_NAME, including unknown or corrupt strings, reads as
     * SORT_FIELD_TIME.
     */
    public static String getSortField(Context context) {
        String v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SORT_FIELD, SORT_FIELD_TIME);
        return SORT_FIELD_NAME.equals(v) ? SORT_FIELD_NAME : SORT_FIELD_TIME;
    }

    /**
     * Normalizes the same way as the getter, so null or an unknown field saves SORT_FIELD_TIME.
     */
    public static void setSortField(Context context, String field) {
        String v = SORT_FIELD_NAME.equals(field) ? SORT_FIELD_NAME : SORT_FIELD_TIME;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SORT_FIELD, v).apply();
    }

    /**
     * Only SORT_ORDER_ASC survives; anything else reads as SORT_ORDER_DESC, so descending is the
     * default.
     */
    public static String getSortOrder(Context context) {
        String v = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SORT_ORDER, SORT_ORDER_DESC);
        return SORT_ORDER_ASC.equals(v) ? SORT_ORDER_ASC : SORT_ORDER_DESC;
    }

    /**
     * Null or unknown input saves SORT_ORDER_DESC.
     */
    public static void setSortOrder(Context context, String order) {
        String v = SORT_ORDER_ASC.equals(order) ? SORT_ORDER_ASC : SORT_ORDER_DESC;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SORT_ORDER, v).apply();
    }

    // ===== 图片墙/视频墙显示文件名开关 =====
    private static final String KEY_SHOW_NAME_IMAGE_GRID = "show_name_image_grid";
    /**
     * The image grid and the video grid each have their own switch.
     */
    private static final String KEY_SHOW_NAME_VIDEO_GRID = "show_name_video_grid";

    /**
     * Defaults to true when the key is missing.
     */
    public static boolean isShowNameInImageGrid(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_NAME_IMAGE_GRID, true);
    }

    public static void setShowNameInImageGrid(Context context, boolean show) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SHOW_NAME_IMAGE_GRID, show).apply();
    }

    /**
     * Defaults to true when the key is missing.
     */
    public static boolean isShowNameInVideoGrid(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_NAME_VIDEO_GRID, true);
    }

    public static void setShowNameInVideoGrid(Context context, boolean show) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SHOW_NAME_VIDEO_GRID, show).apply();
    }

    // ===== 夜间模式 =====
    /** 夜间模式：跟随系统 */
    public static final int NIGHT_FOLLOW_SYSTEM = 0;
    /** 夜间模式：始终浅色 */
    public static final int NIGHT_LIGHT = 1;
    /** 夜间模式：始终深色 */
    public static final int NIGHT_DARK = 2;
    /**
     * Holds one of NIGHT_FOLLOW_SYSTEM, NIGHT_LIGHT or NIGHT_DARK when written through
     * setNightMode.
     */
    private static final String KEY_NIGHT_MODE = "night_mode";

    /**
     * Returns the stored int unchecked; only the setter validates, so a value written by another
     * path comes back as is.
     */
    public static int getNightMode(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_NIGHT_MODE, NIGHT_FOLLOW_SYSTEM);
    }

    public static void setNightMode(Context context, int mode) {
        // Any value outside 0..2 is replaced with NIGHT_FOLLOW_SYSTEM, so setting 5 saves 0.
        if (mode < NIGHT_FOLLOW_SYSTEM || mode > NIGHT_DARK) {
            mode = NIGHT_FOLLOW_SYSTEM;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_NIGHT_MODE, mode).apply();
    }
}
