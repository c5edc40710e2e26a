/*
 * Binds folders as single-row list items from item_folder_row, using FolderListAdapter.FolderItem
 * as the model, with the same subtitle rules and cover flow as the card adapter but without
 * resizing rows. Video covers come from ImageUtil.ensureVideoCover and image covers from
 * MemoryThumbUtil on a four-thread pool, both delivered through a main-thread handler and shown
 * only if the holder still maps to the same cover file. Unlike the card adapter, it exposes its
 * backing list through getData and passes 256 as the thumbnail size. destroy shuts the pool down.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Linear list adapter supporting optional cover thumbnails.
 */
public class FolderListLinearAdapter extends RecyclerView.Adapter<FolderListLinearAdapter.VH> {

    /**
     * These callbacks have the same shape as FolderListAdapter's but are separate types; the menu
     * callback gets the tapped button as anchorView.
     */
    public interface OnItemClick { void onClick(FolderListAdapter.FolderItem item); }
    public interface OnMenuClick { void onMenu(FolderListAdapter.FolderItem item, View anchorView); }

    /**
     * Looked up by position from async callbacks, so changes must happen on the main thread.
     */
    private final List<FolderListAdapter.FolderItem> data = new ArrayList<>();
    private final OnItemClick listener;
    private final OnMenuClick menuListener;
    /**
     * Read once in the constructor; later preference changes are not seen by this adapter.
     */
    private final String password;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FolderListLinearAdapter(OnItemClick listener, OnMenuClick menuListener) {
        this.listener = listener;
        this.menuListener = menuListener;
        android.content.SharedPreferences sp = AppGlobals.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        this.password = sp.getString("album_password", "123456");
    }

    /**
     * A null list empties the adapter; the whole list is redrawn.
     */
    public void submit(List<FolderListAdapter.FolderItem> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy; editing it without notifying the adapter leaves
     * RecyclerView's positions out of step.
     */
    public List<FolderListAdapter.FolderItem> getData() { return data; }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        FolderListAdapter.FolderItem item = data.get(position);
        Context ctx = h.itemView.getContext();

        h.tvName.setText(item.name);

        // countText takes precedence; otherwise a positive imageCount is formatted, for example 5
        // into folder_photo_count, and zero or less shows folder_empty.
        if (item.countText != null) {
            h.tvSub.setText(item.countText);
        } else if (item.imageCount > 0) {
            h.tvSub.setText(ctx.getString(R.string.folder_photo_count, item.imageCount));
        } else {
            h.tvSub.setText(ctx.getString(R.string.folder_empty));
        }

        // Both lambdas capture this bind's item and are replaced on each rebind.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onClick(item); });
        h.btnMenu.setOnClickListener(v -> { if (menuListener != null) menuListener.onMenu(item, v); });

        // defaults
        h.ivRowIcon.setVisibility(View.VISIBLE);
        // Required because rows are recycled: without it, a previous folder's cover would linger
        // on a row with no cover or a slow one.
        h.ivRowCover.setVisibility(View.GONE);
        h.ivRowCover.setImageBitmap(null);

        File coverFile = item.coverFile;
        // No cover file means the row keeps its icon and nothing is loaded.
        if (coverFile == null) return;

        if (item.coverIsVideo) {
            ImageUtil.ensureVideoCover(ctx, coverFile, executor, mainHandler, bmp -> {
                if (bmp == null) return;
                // Drops the bitmap if the row was detached or the list shrank while it was
                // loading.
                int adapterPos = h.getBindingAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= data.size()) return;
                FolderListAdapter.FolderItem curr = data.get(adapterPos);
                if (curr.coverFile == null) return;
                // Comparing cover files rejects a result for a folder that has since been rebound
                // to this row at the same position.
                if (curr.coverFile.equals(coverFile)) {
                    h.ivRowIcon.setVisibility(View.GONE);
                    h.ivRowCover.setVisibility(View.VISIBLE);
                    h.ivRowCover.setImageBitmap(bmp);
                }
            });
        } else {
            executor.execute(() -> {
                Bitmap thumb = null;
                try {
                    // 256 is passed as the size argument, half of the card adapter's 512. Any
                    // exception leaves thumb null and the icon stays.
                    thumb = MemoryThumbUtil.getThumbFromEncFile(coverFile, password, 256);
                } catch (Exception ignored) {}
                if (thumb == null) return;
                final Bitmap fthumb = thumb;
                mainHandler.post(() -> {
                    // Re-checks on the main thread that the holder still belongs to an item with
                    // this cover before it swaps the icon for the thumbnail.
                    int adapterPos = h.getBindingAdapterPosition();
                    if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= data.size()) return;
                    FolderListAdapter.FolderItem curr = data.get(adapterPos);
                    if (curr.coverFile == null) return;
                    if (curr.coverFile.equals(coverFile)) {
                        h.ivRowIcon.setVisibility(View.GONE);
                        h.ivRowCover.setVisibility(View.VISIBLE);
                        h.ivRowCover.setImageBitmap(fthumb);
                    }
                });
            });
        }
    }

    @Override
    public int getItemCount() { return data.size(); }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivRowIcon;
        ImageView ivRowCover;
        TextView tvName;
        TextView tvSub;
        ImageView btnMenu;

        VH(@NonNull View v) {
            super(v);
            ivRowIcon = v.findViewById(R.id.ivRowIcon);
            ivRowCover = v.findViewById(R.id.ivRowCover);
            tvName = v.findViewById(R.id.tvRowName);
            tvSub = v.findViewById(R.id.tvRowSub);
            btnMenu = v.findViewById(R.id.btnRowMenu);
        }
    }

    // Destroy executor
    public void destroy() { executor.shutdownNow(); }
}
