/*
 * Lists folders for the user to pick, where a null entry stands for the default folder and is
 * labelled with the given string resource. setSelected stores the current choice and rebinds; each
 * row then draws a selected or plain background and icon tint. Clicks pass the row's folder,
 * possibly null, to the listener, and the host is expected to call setSelected to move the
 * highlight.
 */
package com.elrinor.protectedgallery;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

/** 文件夹选择列表适配器；null 项表示默认文件夹。 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.VH> {

    public interface OnFolderClickListener { void onFolderClick(File folder); }

    /**
     * The caller's list is kept by reference, so changes to it appear only after the adapter is
     * notified.
     */
    private final List<File> folders;
    private final int defaultNameRes;
    private final OnFolderClickListener listener;
    private File selected;

    public FolderAdapter(List<File> folders, int defaultNameRes, OnFolderClickListener listener) {
        this.folders = folders;
        this.defaultNameRes = defaultNameRes;
        this.listener = listener;
    }

    public void setSelected(File f) {
        this.selected = f;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        File f = folders.get(position);
        boolean isNull = f == null;
        // The null row is highlighted when nothing is selected. Other rows match by File.equals,
        // which compares paths.
        boolean isSel = isNull ? (selected == null) : f.equals(selected);

        holder.tvName.setText(isNull
                ? holder.itemView.getContext().getString(defaultNameRes)
                : f.getName());

        holder.itemView.setBackground(ContextCompat.getDrawable(holder.itemView.getContext(),
                isSel ? R.drawable.bg_folder_item_selected : R.drawable.bg_folder_item));
        // 选中为绿色，未选中为琥珀色
        holder.ivIcon.setColorFilter(isSel ? 0xFF4CAF50 : 0xFFFFB300, PorterDuff.Mode.SRC_IN);

        holder.itemView.setOnClickListener(v -> {
            // The folder may be null, meaning the default folder.
            if (listener != null) listener.onFolderClick(f);
        });
    }

    @Override
    public int getItemCount() { return folders.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        VH(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivFolderIcon);
            tvName = itemView.findViewById(R.id.tvFolderName);
        }
    }
}
