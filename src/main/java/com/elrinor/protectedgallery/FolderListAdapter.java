/*
 * Feeds a RecyclerView of square folder cards. submit replaces the backing list, and
 * onBindViewHolder fills each card's name, subtitle and click handlers, then starts a cover load
 * in the background. Video covers go through ImageUtil.ensureVideoCover; image covers are
 * decrypted by MemoryThumbUtil on a four-thread pool, using the password read from the "config"
 * preferences when the adapter is built. Each result is posted to the main thread and shown only
 * if the holder still maps to an item with the same cover file. destroy shuts the pool down with
 * shutdownNow.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.VH> {

    /**
     * Called when the whole card is tapped, with the item that was bound when the listener was
     * set.
     */
    public interface OnItemClick {
        void onClick(FolderItem item);
    }

    /**
     * Called when the menu button is tapped; the tapped button view is passed as anchorView.
     */
    public interface OnMenuClick {
        void onMenu(FolderItem item, View anchorView);
    }

    /**
     * Row model, also used by FolderListLinearAdapter. name, dir and isDefault are fixed, but the
     * count and cover fields are mutable and only read at bind time, so a change shows only after
     * the adapter is notified.
     */
    public static class FolderItem {
        public final String name;           // 显示名
        public final File dir;
        public final boolean isDefault;

        /**
         * Used for the subtitle only when countText is null; zero or less shows the folder_empty
         * text.
         */
        public int imageCount = 0;
        /**
         * When non-null, replaces the count-based subtitle.
         */
        public String countText = null;

        /**
         * Null means no cover load is started and the card keeps the folder icon.
         */
        public File coverFile = null;
        /**
         * Selects the ImageUtil video-cover path instead of decoding an encrypted image thumbnail.
         */
        public boolean coverIsVideo = false;

        public FolderItem(String name, File dir, boolean isDefault) {
            this.name = name;
            this.dir = dir;
            this.isDefault = isDefault;
        }
    }

    /**
     * Async cover callbacks look items up here by position, so the list must only change on the
     * main thread.
     */
    private final List<FolderItem> data = new ArrayList<>();
    private final OnItemClick listener;
    private final OnMenuClick menuListener;

    /**
     * Read once at construction, so a password saved to preferences later is not seen by an
     * existing adapter.
     */
    private final String password;
    /**
     * Shared by all image cover loads and also handed to ImageUtil for video covers; at most four
     * run at once and the rest queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Carries decoded thumbnails back to the main thread, where views and data may be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FolderListAdapter(OnItemClick listener, OnMenuClick menuListener) {
        this.listener = listener;
        this.menuListener = menuListener;
        // AppGlobals.getContext must already be usable when the adapter is constructed.
        android.content.SharedPreferences sp = AppGlobals.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        this.password = sp.getString("album_password", "123456");
    }

    /**
     * A null list clears everything. Loads still in flight for old items are dropped on delivery
     * if their cover file no longer matches.
     */
    public void submit(List<FolderItem> list) {
        data.clear();
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_card, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The height is fixed before content is bound, so the card stays square whether or not a
        // cover arrives.
        enforceCardRatio(holder.itemView);
        FolderItem item = data.get(position);
        Context ctx = holder.itemView.getContext();

        // 显示名
        holder.tvName.setText(item.name);

        // 子文本：优先 countText，否则按图片数量
        if (item.countText != null) {
            holder.tvSub.setText(item.countText);
        } else if (item.imageCount > 0) {
            // For example, imageCount 12 formats folder_photo_count with 12.
            holder.tvSub.setText(ctx.getString(R.string.folder_photo_count, item.imageCount));
        } else {
            holder.tvSub.setText(ctx.getString(R.string.folder_empty));
        }

        // 点击整卡
        holder.itemView.setOnClickListener(v -> {
            // The lambda captures the item bound now; each bind replaces the listener, so a
            // recycled card never reports an older item.
            if (listener != null) listener.onClick(item);
        });

        // 菜单按钮
        holder.btnMenu.setOnClickListener(v -> {
            if (menuListener != null) menuListener.onMenu(item, v);
        });

        // 默认：显示文件夹图标；隐藏封面
        holder.ivFolderIcon.setVisibility(View.VISIBLE);
        // Holders are reused, so without this reset a recycled card would show the previous
        // folder's cover until a new load arrives, or for good if this item has no cover.
        holder.ivCover.setVisibility(View.GONE);
        holder.ivCover.setImageBitmap(null);

        // 设置封面（异步加载缩略图以避免主线程 I/O 导致卡顿）
        File coverFile = item.coverFile;
        if (coverFile == null) return;

        if (item.coverIsVideo) {
            // 视频封面通过 ImageUtil 加载
            ImageUtil.ensureVideoCover(ctx, coverFile, executor, mainHandler, bmp -> {
                if (bmp == null) return;
                // While the thumbnail was being made, the holder may have been removed or the list
                // may have shrunk; in either case nothing is shown.
                int adapterPos = holder.getBindingAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= data.size()) return;
                FolderItem curr = data.get(adapterPos);
                if (curr.coverFile == null) return;
                // Matching on cover files rather than positions rejects a bitmap meant for another
                // folder. For example, if a holder bound to A is rebound to B before A's cover
                // arrives, curr.coverFile is B's and A's bitmap is dropped.
                if (curr.coverFile.equals(coverFile)) {
                    holder.ivFolderIcon.setVisibility(View.GONE);
                    holder.ivCover.setVisibility(View.VISIBLE);
                    holder.ivCover.setImageBitmap(bmp);
                }
            });
        } else {
            // 图片通过 MemoryThumbUtil 从加密文件加载缩略图
            executor.execute(() -> {
                Bitmap thumb = null;
                try {
                    // 512 is passed as MemoryThumbUtil's size argument. Any exception leaves thumb
                    // null, so the card keeps its folder icon.
                    thumb = MemoryThumbUtil.getThumbFromEncFile(coverFile, password, 512);
                } catch (Exception ignored) {
                }
                if (thumb == null) return;
                // A final copy is needed so the posted lambda can capture it.
                final Bitmap fthumb = thumb;
                mainHandler.post(() -> {
                    // The same stale-holder checks as the video path, run on the main thread after
                    // decoding.
                    int adapterPos = holder.getBindingAdapterPosition();
                    if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= data.size()) return;
                    FolderItem curr = data.get(adapterPos);
                    if (curr.coverFile == null) return;
                    if (curr.coverFile.equals(coverFile)) {
                        holder.ivFolderIcon.setVisibility(View.GONE);
                        holder.ivCover.setVisibility(View.VISIBLE);
                        holder.ivCover.setImageBitmap(fthumb);
                    }
                });
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivFolderIcon;
        ImageView ivCover;
        TextView tvName;
        TextView tvSub;
        ImageView btnMenu;

        VH(@NonNull View itemView) {
            super(itemView);
            ivFolderIcon = itemView.findViewById(R.id.ivFolderIcon);
            ivCover = itemView.findViewById(R.id.ivCover);
            tvName = itemView.findViewById(R.id.tvFolderName);
            tvSub = itemView.findViewById(R.id.tvFolderSub);
            btnMenu = itemView.findViewById(R.id.btnFolderMenu);
        }
    }

        // Force each card view to be roughly square (1 x 1). Scale height according to number of columns.
        private void enforceCardRatio(View v) {
                // Walks up the parents to find the RecyclerView. A freshly inflated view may not
                // be attached yet, so rv can be null or zero wide, and the screen width is then
                // used instead.
                RecyclerView rv = null;
                ViewParent parent = v.getParent();
                while (parent != null) {
                        if (parent instanceof RecyclerView) { rv = (RecyclerView) parent; break; }
                        parent = parent.getParent();
                }
                int recyclerWidth = 0;
                if (rv != null) recyclerWidth = rv.getWidth();
                if (recyclerWidth <= 0) recyclerWidth = v.getResources().getDisplayMetrics().widthPixels;

                // Assume 3 columns. Compute item width and set height to same (1 x 1)
                int columns = 3;
                // Example: a width of 1080 px gives an item width of 360 and a height of 360; with
                // a factor of 1.00, rounding leaves itemWidth unchanged.
                int itemWidth = recyclerWidth / columns;
                int heightPx = (int) (itemWidth * 1.00f + 0.5f);

                ViewGroup.LayoutParams lp = v.getLayoutParams();
                if (lp == null) return;
                // setLayoutParams is called only when the height differs, so binding a card that
                // is already sized does not request another layout.
                if (lp.height != heightPx) {
                        lp.height = heightPx;
                        v.setLayoutParams(lp);
                }
        }

        /**
         * Stops queued cover loads and interrupts running ones; the adapter should not be bound
         * again afterwards.
         */
        public void destroy() { executor.shutdownNow(); }
}
