/*
 * Binds a list of encrypted image files to rows in a RecyclerView, showing each file's name
 * without extension, its size in readable units and its modification date. Each row's thumbnail is
 * decrypted on a four-thread pool and handed back through a main-thread Handler. A selection mode,
 * optionally single-choice, keeps a set of chosen File objects. Row taps toggle that set, and
 * selectAll, clearSelection and setSelectionMode also change it, each reporting the new count to
 * an optional listener. Note badges come from a set of base names supplied by the host, and
 * destroy() stops the decoding pool once the list is no longer used.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表模式适配器。
 * - 左：解密缩略图
 * - 中：文件名（无后缀）+ 大小 + 修改日期
 * - 进入选择模式：点击条目切换勾选；非选择模式下长按交给上层处理
 * - 已关联笔记的条目会展示便签角标
 */
public class ListPhotoAdapter extends RecyclerView.Adapter<ListPhotoAdapter.VH> {

    /**
     * One formatter is shared by every row and is used only inside onBindViewHolder.
     */
    private static final SimpleDateFormat DATE_FMT =
            new SimpleDateFormat("yyyy年M月d日", Locale.getDefault());

    private final List<File> dataList;
    private final OnItemClickListener listener;
    private final String password;
    /**
     * Four worker threads decrypt thumbnails in parallel, and queued tasks run in submission
     * order; the pool is shut down only by destroy().
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until setNoteBaseNames is called, and passed as-is to EncFileAdapter.bindNoteBadge for
     * each row.
     */
    private Set<String> noteBaseNames = null;
    private EncFileAdapter.OnNoteClickListener noteListener;

    /**
     * The selected set holds File objects, so membership follows File.equals, which compares
     * paths; the set is emptied whenever selection mode is turned off.
     */
    private boolean selectionMode = false;
    private boolean singleSelection = false;
    private final Set<File> selected = new HashSet<>();
    private OnSelectionChangeListener selectionChangeListener;

    /** 进入/退出选择模式或选中数量变化时回调 */
    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount);
    }

    public interface OnItemClickListener {
        void onItemClick(File file);
        void onItemLongClick(File file);
    }

    /**
     * The album password is read once here, so a password changed later reaches this adapter only
     * when a new adapter is built.
     */
    public ListPhotoAdapter(List<File> dataList, OnItemClickListener listener) {
        this.dataList = dataList;
        this.listener = listener;
        SharedPreferences sp = AppGlobals.getContext()
                .getSharedPreferences("config", Context.MODE_PRIVATE);
        this.password = sp.getString("album_password", "123456");
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches GB; bytes show as a whole
     * number and larger units with one decimal. Example: 1536 becomes 1.5, giving "1.5 KB"; 500
     * gives "500 B"; zero or a negative value gives "0 B".
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        double v = bytes;
        int i = 0;
        while (v >= 1024 && i < units.length - 1) { v /= 1024; i++; }
        if (i == 0) return String.format(Locale.getDefault(), "%.0f %s", v, units[i]);
        return String.format(Locale.getDefault(), "%.1f %s", v, units[i]);
    }

    // ============ 选择模式 ============

    public void setSelectionMode(boolean isSelectionMode) {
        // Leaving selection mode drops all choices, the full rebind hides or shows every row's
        // mask, and the listener then gets the count, which is 0 after leaving.
        this.selectionMode = isSelectionMode;
        if (!isSelectionMode) selected.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /** 注册选择变化回调 */
    public void setOnSelectionChangeListener(OnSelectionChangeListener l) {
        this.selectionChangeListener = l;
    }

    private void notifySelectionChanged() {
        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionChanged(selected.size());
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /** 单选模式：每次 toggle 后会自动清空已选集合，只保留最后一次的选择 */
    public void setSingleSelection(boolean single) {
        // Switching to single choice trims a multi-selection to one element in HashSet iteration
        // order and then refreshes; with zero or one selected, nothing is redrawn or reported.
        this.singleSelection = single;
        if (single && selected.size() > 1) {
            File keep = selected.iterator().hasNext() ? selected.iterator().next() : null;
            selected.clear();
            if (keep != null) selected.add(keep);
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    /** @return true 表示 toggle 后是选中态；false 表示取消选中 */
    public boolean toggleSelected(@NonNull File file) {
        // Only the set is changed here: no row is rebound and no listener is called, so callers
        // must do both, as the row tap handler does. In single mode a new choice first clears the
        // previous one.
        if (selected.contains(file)) {
            selected.remove(file);
            return false;
        } else {
            if (singleSelection) selected.clear();
            selected.add(file);
            return true;
        }
    }

    public boolean isSelected(@NonNull File file) {
        return selected.contains(file);
    }

    /**
     * Returns the live internal set, so changes made through it skip the refresh and listener
     * calls.
     */
    public Set<File> getSelected() {
        return selected;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Adds every file in dataList and keeps any selected entries not in it; the mask shows only if
     * selection mode is already on.
     */
    public void selectAll() {
        selected.addAll(dataList);
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    // ============ 便签角标 ============

    public void setNoteBaseNames(Set<String> noteBaseNames) {
        // Every row is rebound so each badge reflects the new set.
        this.noteBaseNames = noteBaseNames;
        notifyDataSetChanged();
    }

    public void setOnNoteClickListener(EncFileAdapter.OnNoteClickListener l) {
        this.noteListener = l;
    }

    // ============ Adapter ============

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo_list, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Each bind reinstalls the click handlers and restarts thumbnail decoding for this row's
        // File, so the handlers act on the file last bound to the holder.
        File encFile = dataList.get(position);

        // 防止复用时旧图闪烁
        holder.ivThumb.setImageBitmap(null);

        // 文件名（不含后缀，便于阅读）
        holder.tvName.setText(ImageUtil.displayNameNoExt(encFile.getName()));
        // 文件大小
        holder.tvSize.setText(formatSize(encFile.length()));
        // 修改日期
        holder.tvDate.setText(DATE_FMT.format(new Date(encFile.lastModified())));

        // In selection mode a tap toggles the file, redraws just this row and reports the new
        // count; otherwise the tap goes to the host listener, if one is set.
        holder.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                toggleSelected(encFile);
                notifyItemChanged(holder.getBindingAdapterPosition());
                notifySelectionChanged();
            } else if (listener != null) {
                listener.onItemClick(encFile);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            // 仅在非选择模式下把长按交给上层
            if (!selectionMode) {
                if (listener != null) listener.onItemLongClick(encFile);
            }
            // Returning true consumes the long press in both modes, so no tap is delivered after
            // it.
            return true;
        });

        // 选择模式下的选中状态渲染
        boolean isSel = selectionMode && selected.contains(encFile);
        // The mask and check mark appear only while selection mode is on, even if the set still
        // holds this file.
        holder.vMask.setVisibility(isSel ? View.VISIBLE : View.GONE);
        holder.ivCheck.setVisibility(isSel ? View.VISIBLE : View.GONE);

        // 便签角标
        EncFileAdapter.bindNoteBadge(holder.ivNoteBadge, encFile, noteBaseNames, noteListener);

        // 异步解密缩略图
        final int pos = holder.getBindingAdapterPosition();
        // The position is recorded at bind time, and the result is applied only if the holder
        // still reports that position. A decode that finishes after the row was rebound to a
        // different position therefore leaves its image alone.
        executor.execute(() -> {
            Bitmap thumb = null;
            try {
                // Decrypts with the stored password and a size argument of 256; an
                // AesDecryptException leaves thumb null, so the posted call clears the image.
                thumb = MemoryThumbUtil.getThumbFromEncFile(encFile, password, 256);
            } catch (MemoryThumbUtil.AesDecryptException e) {
                // 解密失败：显示默认空
            }
            final Bitmap finalThumb = thumb;
            mainHandler.post(() -> {
                if (holder.getBindingAdapterPosition() == pos) {
                    holder.ivThumb.setImageBitmap(finalThumb);
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * After shutdown the executor rejects new tasks, so call this only once no further binds will
     * happen.
     */
    public void destroy() {
        executor.shutdown();
    }

    /**
     * Looks up the row's child views once from item_photo_list so that each bind reuses them.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvName;
        TextView tvSize;
        TextView tvDate;
        View vMask;
        ImageView ivCheck;
        ImageView ivNoteBadge;
        VH(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            tvName = itemView.findViewById(R.id.tvFileName);
            tvSize = itemView.findViewById(R.id.tvFileSize);
            tvDate = itemView.findViewById(R.id.tvFileDate);
            vMask = itemView.findViewById(R.id.vMask);
            ivCheck = itemView.findViewById(R.id.ivCheck);
            ivNoteBadge = itemView.findViewById(R.id.ivNoteBadge);
        }
    }
}
