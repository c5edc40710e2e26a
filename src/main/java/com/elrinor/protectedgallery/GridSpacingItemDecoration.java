/*
 * Gives grid cells horizontal offsets that split spacing evenly across columns, plus top spacing
 * on every row after the first and no bottom spacing. The column is position modulo spanCount, so
 * each item is taken to fill one span.
 */
package com.elrinor.protectedgallery;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public void setSpacing(int spacing) { this.spacing = spacing; }
    public int getSpacing() { return spacing; }
    /**
     * Clamped to at least 1 because it is used as a divisor.
     */
    public void setSpanCount(int spanCount) { this.spanCount = Math.max(1, spanCount); }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;

        int column = position % spanCount;

        if (includeEdge) {
            // Example with spacing 12 and 3 columns: left/right are 12/4, 8/8 and 4/12, so each
            // inner gap is 4 + 8 = 12, the same as the edges.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
        } else {
            // With the same numbers, left/right are 0/8, 4/4 and 8/0: outer edges get nothing and
            // each inner gap is 12.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }

        // 第一行不加顶部间距，其余行加
        outRect.top = position < spanCount ? 0 : spacing;
        // 底部不加
        outRect.bottom = 0;
    }
}
