/*
 * Shows vault files as RecyclerView rows in either a list or a grid layout, keeps a multi-select
 * set, and offers static helpers for display names, companion notes and renaming. The host fills
 * the adapter with setFiles and picks a layout with setMode; setCoverLoader, setNoteBaseNames and
 * setSystemFileIconMode are optional. onBindViewHolder then chooses the icon source, draws the
 * selection mask and binds the note badge. Most state setters call notifyDataSetChanged, but
 * toggleSelected does not, so the host must refresh the row itself. A companion note is a
 * ".md.file.enc" or ".txt.file.enc" file whose lowercased ImageUtil.displayNameNoExt base matches
 * a media file.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Vault 受保护内容列表 Adapter（列表 / 表格两种模式），支持多选。
 */
public class EncFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is a shared static formatter with the default locale, used only while binding list
     * rows; the month and day have no leading zeros.
     */
    private static final SimpleDateFormat DATE_FMT =
            new SimpleDateFormat("yyyy年M月d日", Locale.getDefault());

    /**
     * Divides by 1024 until the value drops below 1024 or reaches GB. For example, 1536 gives "1.5
     * KB", 500 gives "500 B", and zero or negative gives "0 B". Anything larger stays in GB, so 2
     * TiB shows "2048.0 GB".
     */
    private static String formatSize(long byteCount) {
        if (byteCount <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        double size = byteCount;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? String.format(Locale.getDefault(), "%.0f %s", size, units[unit])
                : String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /** 列模式：列表 / 表格 */
    public static final int MODE_LIST = 0;
    /**
     * The public mode selects one layout for the whole adapter, and it maps one-to-one onto the
     * private view types below.
     */
    public static final int MODE_GRID = 1;

    private static final int TYPE_LIST = 0;
    private static final int TYPE_GRID = 1;

    /** 点击事件回调 */
    public interface OnFileClickListener {
        void onFileClick(File f);
        /** 非多选模式下长按某个文件时回调 */
        default void onFileLongClick(File f) {}
    }

    /** 封面 & 时长加载器 */
    public interface CoverLoader {
        void loadCover(File f, ImageView target);
        default void loadDuration(File f, TextView target) {}
    }

    /** 笔记徽标点击回调 */
    public interface OnNoteClickListener {
        void onNoteClick(File f);
    }

    /**
     * This is the adapter's own copy; setFiles replaces its contents rather than keeping the
     * caller's list.
     */
    private final List<File> files = new ArrayList<>();
    private final OnFileClickListener listener;
    private int mode = MODE_LIST;

    /** 多选状态 */
    private boolean selectionMode = false;
    /**
     * Selection is keyed by File equality, which compares paths. The binding code only draws it
     * while selectionMode is on.
     */
    private final Set<File> selected = new HashSet<>();

    /** 封面 / 时长加载器；可为 null */
    private CoverLoader coverLoader;

    /** 使用系统中打开该类型文件的应用图标作为文件图标（无则回退到 file.png）。 */
    private boolean systemFileIconMode = false;

    /** 笔记徽标点击回调 */
    private OnNoteClickListener noteListener;

    /** 已有笔记的文件基名（小写）集合；为 null 时隐藏笔记徽标 */
    private Set<String> noteBaseNames = null;

    /**
     * Skips the full rebind when the flag is unchanged.
     */
    public void setSystemFileIconMode(boolean enabled) {
        if (systemFileIconMode == enabled) return;
        systemFileIconMode = enabled;
        notifyDataSetChanged();
    }

    /**
     * The set is kept by reference and must hold lowercased base names, as produced by
     * companionNoteBaseNames; null hides every badge.
     */
    public void setNoteBaseNames(Set<String> noteBaseNames) {
        this.noteBaseNames = noteBaseNames;
        notifyDataSetChanged();
    }

    /**
     * A row captures the listener when it is bound, so rows already on screen keep the old one
     * until they are rebound.
     */
    public void setOnNoteClickListener(OnNoteClickListener l) {
        this.noteListener = l;
    }

    public EncFileAdapter(OnFileClickListener listener) {
        this.listener = listener;
    }

    /** 新数据加入（全量） */
    public void setFiles(List<File> newFiles) {
        // Copies the caller's list so that later changes to it do not reach the adapter.
        files.clear();
        files.addAll(newFiles);
        // 清理已不存在的选中项
        if (selectionMode) {
            // Drops selections whose files are no longer in the new list.
            selected.retainAll(files);
        }
        notifyDataSetChanged();
    }

    /** 进入 / 退出多选模式 */
    public void setSelectionMode(boolean on) {
        selectionMode = on;
        // Switching on keeps any existing selection; switching off empties it.
        if (!on) selected.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() { return selectionMode; }

    /** 切换当前项选中状态；返回当前是否被选中 */
    public boolean toggleSelected(File f) {
        // This does not notify the adapter, so the caller has to rebind the row to update its mask
        // and check mark.
        if (selected.contains(f)) {
            selected.remove(f);
            return false;
        } else {
            selected.add(f);
            return true;
        }
    }

    public boolean isSelected(File f) { return selected.contains(f); }

    /**
     * Returns the live internal set, so changes the caller makes to it change the adapter's
     * selection.
     */
    public Set<File> getSelected() { return selected; }

    public int getSelectedCount() { return selected.size(); }

    /** 全选 */
    public void selectAll() {
        // This does not turn selectionMode on, and marks only appear while it is on.
        selected.addAll(files);
        notifyDataSetChanged();
    }

    /** 清除选择并退出多选模式 */
    public void clearSelection() {
        selected.clear();
        selectionMode = false;
        notifyDataSetChanged();
    }

    /** 取消全选（保持多选模式，只清空已选）。 */
    public void deselectAll() {
        selected.clear();
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    public int getMode() { return mode; }

    public void setCoverLoader(CoverLoader loader) {
        this.coverLoader = loader;
    }

    /** 去掉 .enc 及 .aud / .vid / .file 后的显示文件名（保留原始扩展名） */
    public static String displayName(File f) {
        // Example: "photo.JPG.vid.enc" loses ".enc" and then ".vid", giving "photo.JPG". A name
        // like ".vid" would strip to an empty string, so the raw name is returned instead.
        String name = f.getName();
        if (name.toLowerCase().endsWith(".enc")) {
            name = name.substring(0, name.length() - ".enc".length());
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".aud") || lower.endsWith(".vid") || lower.endsWith(".file")) {
            int dot = name.lastIndexOf('.');
            name = name.substring(0, dot);
        }
        return name.isEmpty() ? f.getName() : name;
    }

    public static String realExtension(File f) {
        // Takes the lowercased text after the last dot of the display name, so "photo.JPG.vid.enc"
        // gives "jpg". It returns an empty string when there is no dot or the dot is last.
        String name = displayName(f);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot >= name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isRichTextNote(File f) {
        // The suffix match ignores case, so "Memo.MD.FILE.ENC" also counts as a rich-text note.
        String lower = f.getName().toLowerCase(Locale.ROOT);
        return lower.endsWith(".txt.file.enc") || lower.endsWith(".md.file.enc");
    }

    public static boolean canOpenInEditor(File f) {
        return isRichTextNote(f);
    }

    public static Set<String> companionNoteBaseNames(File folder) {
        Set<String> out = new HashSet<>();
        // Returns an empty set when the folder is null, is not a directory, or cannot be listed.
        if (folder == null || !folder.isDirectory()) return out;
        File[] children = folder.listFiles();
        if (children == null) return out;
        for (File child : children) {
            if (isRichTextNote(child)) {
                out.add(ImageUtil.displayNameNoExt(child.getName()).toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    public static List<File> withoutCompanionNotes(List<File> input) {
        // The first pass collects base names of non-note files. The second pass drops notes that
        // share one of those bases, so standalone notes stay and null entries are skipped.
        Set<String> noteBaseNames = new HashSet<>();
        for (File f : input) {
            if (f == null || isRichTextNote(f)) continue;
            noteBaseNames.add(ImageUtil.displayNameNoExt(f.getName()).toLowerCase(Locale.ROOT));
        }
        List<File> out = new ArrayList<>();
        for (File f : input) {
            if (f == null) continue;
            if (isRichTextNote(f)) {
                String base = ImageUtil.displayNameNoExt(f.getName()).toLowerCase(Locale.ROOT);
                if (noteBaseNames.contains(base)) continue;
            }
            out.add(f);
        }
        return out;
    }

    public static File findCompanionNote(File mediaFile) {
        File parent = mediaFile.getParentFile();
        if (parent == null) return null;
        // The .md name is tried before the .txt name, and both are built from the lowercased base.
        String base = ImageUtil.displayNameNoExt(mediaFile.getName()).toLowerCase(Locale.ROOT);
        File md = new File(parent, base + ".md.file.enc");
        if (md.exists()) return md;
        File txt = new File(parent, base + ".txt.file.enc");
        if (txt.exists()) return txt;
        return null;
    }

    public static boolean renameFileWithCompanion(File oldFile, File newFile) {
        // The companion is looked up before the rename, because the lookup depends on the old
        // name.
        File companion = findCompanionNote(oldFile);
        // Returns true once the main file has moved. If the companion's target already exists or
        // its rename fails, that is only logged. The companion keeps its .txt or .md type under
        // the new base name.
        if (!oldFile.renameTo(newFile)) return false;
        if (companion != null && companion.exists()) {
            String newBase = ImageUtil.displayNameNoExt(newFile.getName()).toLowerCase(Locale.ROOT);
            File newCompanion = companion.getName().toLowerCase(Locale.ROOT).endsWith(".txt.file.enc")
                    ? new File(newFile.getParentFile(), newBase + ".txt.file.enc")
                    : new File(newFile.getParentFile(), newBase + ".md.file.enc");
            if (newCompanion.exists()) {
                Log.w("EncFileAdapter", "skip rename companion, target exists: " + newCompanion);
            } else if (!companion.renameTo(newCompanion)) {
                Log.w("EncFileAdapter", "rename companion note failed: " + companion);
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------
    // RecyclerView.Adapter
    // ---------------------------------------------------------------------

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same view type, so changing the mode needs a full rebind to
        // swap layouts.
        return (mode == MODE_GRID) ? TYPE_GRID : TYPE_LIST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GRID) {
            View v = inf.inflate(R.layout.item_enc_file_grid, parent, false);
            return new GridVH(v);
        } else {
            View v = inf.inflate(R.layout.item_enc_file, parent, false);
            return new ListVH(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Click handlers are set again on every bind so that they capture this position's file and
        // the current selectionMode branch.
        final File f = files.get(position);

        // 通用点击 / 长按逻辑
        holder.itemView.setOnClickListener(v -> {
            // In selection mode the tap takes the host's long-press path, which toggles the row
            // and refreshes the host's "N selected" title and button tints.
            if (selectionMode) {
                if (listener != null) listener.onFileLongClick(f);
            } else {
                if (listener != null) listener.onFileClick(f);
            }
        });
        // Outside selection mode the long press is consumed only when a listener exists. In
        // selection mode it is always consumed and otherwise ignored.
        holder.itemView.setOnLongClickListener(v -> {
            if (!selectionMode) {
                if (listener != null) {
                    listener.onFileLongClick(f);
                    return true;
                }
            }
            return selectionMode;
        });

        // A file left in the set after selection mode ends is never drawn as checked.
        boolean checked = selectionMode && selected.contains(f);

        if (holder instanceof GridVH) {
            GridVH vh = (GridVH) holder;
            vh.tvName.setText(displayName(f));
            vh.tvName.setVisibility(SettingsUtil.isShowNameInVideoGrid(vh.tvName.getContext())
                    ? View.VISIBLE : View.GONE);
            // Both badges are reset on every bind so a recycled view does not keep the previous
            // row's state; loadDuration may show the duration again.
            vh.tvDuration.setVisibility(View.GONE);
            vh.tvExtBadge.setVisibility(View.GONE);

            if (systemFileIconMode) {
                applySystemFileIcon(vh.ivIcon, f);
                // The system icon replaces the cover, but the duration is still requested.
                if (coverLoader != null) coverLoader.loadDuration(f, vh.tvDuration);
            } else if (coverLoader != null) {
                vh.ivIcon.setTag(f);
                vh.ivIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                vh.ivIcon.setImageTintList(null);
                // The old bitmap is cleared so a recycled view does not show the previous file's
                // cover while loadCover runs.
                vh.ivIcon.setImageBitmap(null);
                coverLoader.loadCover(f, vh.ivIcon);
                coverLoader.loadDuration(f, vh.tvDuration);
            } else {
                vh.ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                vh.ivIcon.setImageResource(R.drawable.ic_file_white);
                vh.ivIcon.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(vh.ivIcon.getContext(), R.color.cfg_blue_gray)));
            }

            vh.vMask.setVisibility(checked ? View.VISIBLE : View.GONE);
            vh.ivCheck.setVisibility(checked ? View.VISIBLE : View.GONE);
            bindNoteBadge(vh.ivNoteBadge, f, noteBaseNames, noteListener);
        } else if (holder instanceof ListVH) {
            ListVH vh = (ListVH) holder;
            vh.tvName.setText(displayName(f));
            // File.length is the size of the stored file on disk.
            vh.tvSize.setText(formatSize(f.length()));
            vh.tvDate.setText(DATE_FMT.format(new Date(f.lastModified())));
            vh.tvExtBadge.setVisibility(View.GONE);
            vh.tvDuration.setVisibility(View.GONE);

            // The list branch picks its icon source in the same order as the grid branch.
            if (systemFileIconMode) {
                applySystemFileIcon(vh.ivIcon, f);
                if (coverLoader != null) coverLoader.loadDuration(f, vh.tvDuration);
            } else if (coverLoader != null) {
                vh.ivIcon.setTag(f);
                vh.ivIcon.setImageTintList(null);
                vh.ivIcon.setImageBitmap(null);
                coverLoader.loadCover(f, vh.ivIcon);
                coverLoader.loadDuration(f, vh.tvDuration);
            } else {
                vh.ivIcon.setImageResource(R.drawable.ic_file_gray);
                vh.ivIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                vh.ivIcon.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(vh.ivIcon.getContext(), R.color.cfg_blue_gray)));
            }

            vh.vMask.setVisibility(checked ? View.VISIBLE : View.GONE);
            vh.ivCheck.setVisibility(checked ? View.VISIBLE : View.GONE);
            bindNoteBadge(vh.ivNoteBadge, f, noteBaseNames, noteListener);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /** 统一绑定笔记徽标（所有视图模式共用） */
    public static void bindNoteBadge(ImageView iv, File f, Set<String> noteBases,
                                     OnNoteClickListener listener) {
        // A null set hides the badge and removes its click handler so a recycled view does not
        // keep a stale handler.
        if (noteBases == null) {
            iv.setVisibility(View.GONE);
            iv.setOnClickListener(null);
            return;
        }
        // Any non-null set shows the badge; green marks a file whose base name has a note, and the
        // default background marks one without.
        boolean has = noteBases.contains(ImageUtil.displayNameNoExt(f.getName()).toLowerCase(Locale.ROOT));
        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(R.drawable.ic_text_file);
        iv.setBackgroundResource(has ? R.drawable.bg_note_badge_green : R.drawable.bg_note_badge);
        // 统一使用白色图标（无论是否有笔记）
        iv.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // A null listener leaves the badge visible, but clicking it does nothing.
        iv.setOnClickListener(v -> {
            if (listener != null) listener.onNoteClick(f);
        });
    }

    private static void applySystemFileIcon(ImageView iv, File f) {
        Context context = iv.getContext();
        // Notes never look up a system handler icon and go straight to the local fallback.
        Drawable icon = isRichTextNote(f) ? null : systemFileIcon(context, realExtension(f));
        iv.setTag(f);
        iv.setImageTintList(null);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (icon != null) {
            iv.setImageDrawable(icon);
            return;
        }
        // The asset "file.png" is used first, and the bundled white file drawable is used if that
        // asset cannot be loaded.
        Bitmap fileCover = ImageUtil.loadAssetCover(context, "file.png");
        if (fileCover != null) {
            iv.setImageBitmap(fileCover);
        } else {
            iv.setImageResource(R.drawable.ic_file_white);
        }
    }

    private static Drawable systemFileIcon(Context context, String extension) {
        // Maps the extension to a MIME type and asks PackageManager for the default ACTION_VIEW
        // handler. If there is none, it uses the first matching activity. It returns null for an
        // empty extension or MIME type, a null context, no handler, or any exception.
        if (TextUtils.isEmpty(extension) || context == null) return null;
        try {
            PackageManager pm = context.getPackageManager();
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
            if (TextUtils.isEmpty(mimeType)) return null;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimeType);
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                return resolveInfo.activityInfo.loadIcon(pm);
            }
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (activities != null && !activities.isEmpty()) {
                return activities.get(0).loadIcon(pm);
            }
        } catch (Exception ignored) {
            // 无法解析 MIME 或系统组件异常时让上层使用本地兜底图标。
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // ViewHolders
    // ---------------------------------------------------------------------

    static class ListVH extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName, tvSize, tvDate, tvDuration, tvExtBadge;
        View vMask;
        ImageView ivCheck;
        ImageView ivNoteBadge;

        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        ListVH(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvFileName);
            tvSize = itemView.findViewById(R.id.tvFileSize);
            tvDate = itemView.findViewById(R.id.tvFileDate);
            tvDuration = itemView.findViewById(R.id.tvFileDuration);
            tvExtBadge = itemView.findViewById(R.id.tvExtBadge);
            ivIcon = itemView.findViewById(R.id.ivFileIcon);
            vMask = itemView.findViewById(R.id.vMask);
            ivCheck = itemView.findViewById(R.id.ivCheck);
            ivNoteBadge = itemView.findViewById(R.id.ivNoteBadge);
        }
    }

    static class GridVH extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName, tvDuration, tvExtBadge;
        View vMask;
        ImageView ivCheck;
        ImageView ivNoteBadge;

        /**
         * The grid holder has no size or date views, so only the name, duration and badges are
         * bound.
         */
        GridVH(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvGridName);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvExtBadge = itemView.findViewById(R.id.tvExtBadge);
            ivIcon = itemView.findViewById(R.id.ivGridIcon);
            vMask = itemView.findViewById(R.id.vMask);
            ivCheck = itemView.findViewById(R.id.ivCheck);
            ivNoteBadge = itemView.findViewById(R.id.ivNoteBadge);
        }
    }
}
