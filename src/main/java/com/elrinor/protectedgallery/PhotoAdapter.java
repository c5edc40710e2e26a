/*
 * Binds a list of encrypted image files to grid cells and decrypts each thumbnail on a four-thread
 * pool, posting the bitmap back through a main-thread handler. A click either goes to the item
 * listener or, in selection mode, toggles the file in a shared selected set and reports the set's
 * size to a selection listener. The same set drives the mask and check overlays drawn on bind.
 * Note badges come from a base-name set that can be supplied after construction. Call destroy when
 * the adapter is discarded so the pool stops.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {

    private final List<File> dataList;
    private final OnItemClickListener listener;
    /**
     * Read once in the constructor, so a password saved later is not used until a new adapter is
     * built.
     */
    private final String password;

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ===== 笔记标识 =====
    private Set<String> noteBaseNames = null;
    private EncFileAdapter.OnNoteClickListener noteListener;

    // ===== 多选相关 =====
    private boolean selectionMode = false;
    private boolean singleSelection = false;

    private final Set<File> selected = new HashSet<>();

    private OnSelectionChangeListener selectionChangeListener;

    public PhotoAdapter(List<File> dataList, OnItemClickListener listener) {
        this.dataList = dataList;
        this.listener = listener;

        SharedPreferences sp = AppGlobals.getContext()
                .getSharedPreferences("config", Context.MODE_PRIVATE);
        this.password = sp.getString("album_password", "123456");
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        // Leaving selection mode drops every selection, so re-entering it starts from an empty
        // set.
        if (!mode) selected.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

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

    public void setSingleSelection(boolean single) {
        this.singleSelection = single;
        if (singleSelection && selected.size() > 1) {

            // A HashSet has no order, so the file kept is whichever one the iterator yields first,
            // not necessarily the one picked first.
            File keep = null;
            for (File f : selected) { keep = f; break; }
            selected.clear();
            if (keep != null) selected.add(keep);
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    /**
     * Changes only the set: callers must refresh the views and the selection listener themselves,
     * as the click handler does. Returns true when the file ends up selected.
     */
    public boolean toggleSelected(File f) {
        if (selected.contains(f)) {
            selected.remove(f);
            return false;
        } else {
            if (singleSelection) {
                selected.clear();
            }
            selected.add(f);
            return true;
        }
    }

    public boolean isSelected(File f) {
        return selected.contains(f);
    }

    /**
     * Returns the live set, so any change a caller makes to it changes what the adapter shows and
     * counts.
     */
    public Set<File> getSelected() {
        return selected;
    }

    public int getSelectedCount() {
        return selected.size();
    }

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

    /** 设置笔记 baseName 集合并刷新 */
    public void setNoteBaseNames(Set<String> baseNames) {
        this.noteBaseNames = baseNames;
        notifyDataSetChanged();
    }

    public void setOnNoteClickListener(EncFileAdapter.OnNoteClickListener l) {
        this.noteListener = l;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gallery, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final File file = dataList.get(position);

        // Clears the bitmap left from the cell's previous file so it does not show while the new
        // thumbnail decodes.
        holder.ivThumb.setImageBitmap(null);
        holder.tvFileName.setText(ImageUtil.displayNameNoExt(file.getName()));
        holder.tvFileName.setVisibility(
                SettingsUtil.isShowNameInImageGrid(holder.itemView.getContext()) ? View.VISIBLE : View.GONE);

        // 点击（兼容选择模式）
        holder.itemView.setOnClickListener(v -> {
            if (selectionMode) {
                toggleSelected(file);
                notifyItemChanged(holder.getBindingAdapterPosition());
                notifySelectionChanged();
            } else {
                if (listener != null) listener.onItemClick(file);
            }
        });

        // 长按
        holder.itemView.setOnLongClickListener(v -> {
            if (!selectionMode) {
                if (listener != null) listener.onItemLongClick(file);
            }
            return true;
        });

        // 同步选中状态
        boolean sel = selectionMode && selected.contains(file);
        holder.vMask.setVisibility(sel ? View.VISIBLE : View.GONE);
        holder.ivCheck.setVisibility(sel ? View.VISIBLE : View.GONE);

        // 笔记徽标
        EncFileAdapter.bindNoteBadge(holder.ivNoteBadge, file, noteBaseNames, noteListener);

        // Captured at bind time. The decoded bitmap is applied only if the holder still sits at
        // this position, so a recycled cell never gets another file's thumbnail.
        final int posSnap = holder.getBindingAdapterPosition();

        executor.execute(() -> {

            Bitmap bmp;
            try {
                bmp = MemoryThumbUtil.getThumbFromEncFile(file, password, 256);
            } catch (MemoryThumbUtil.AesDecryptException e) {
                // A failed decrypt gives null, which leaves the cell blank because the image was
                // cleared above.
                bmp = null;
            }

            final Bitmap finalBmp = bmp;

            mainHandler.post(() -> {
                if (holder.getBindingAdapterPosition() == posSnap) {
                    holder.ivThumb.setImageBitmap(finalBmp);
                }
            });
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Decodes already queued still run. A bind after this call submits to the stopped pool and
     * throws RejectedExecutionException.
     */
    public void destroy() {
        executor.shutdown();
    }

    public interface OnItemClickListener {
        void onItemClick(File file);
        void onItemLongClick(File file);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int count);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivThumb;
        View vMask;
        ImageView ivCheck;
        TextView tvFileName;
        ImageView ivNoteBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.ivThumb);
            vMask = itemView.findViewById(R.id.vMask);
            ivCheck = itemView.findViewById(R.id.ivCheck);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            ivNoteBadge = itemView.findViewById(R.id.ivNoteBadge);
        }
    }
}
