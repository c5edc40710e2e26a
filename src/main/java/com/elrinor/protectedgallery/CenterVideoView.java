/*
 * A VideoView that takes exactly the size it is given when both measure specs are EXACTLY and its
 * layout params set a positive width and height; in every other case it measures as VideoView
 * does.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

public class CenterVideoView extends VideoView {
    public CenterVideoView(Context context) { super(context); }
    public CenterVideoView(Context context, AttributeSet attrs) { super(context, attrs); }
    public CenterVideoView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // 如果布局参数要求精确且有固定宽高，直接使用给定的尺寸
        if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY && lp != null && lp.width > 0 && lp.height > 0) {
            // Since lp.width and lp.height must be above 0, MATCH_PARENT (-1) and WRAP_CONTENT
            // (-2) are excluded, and only explicit pixel sizes take this path.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            return;
        }
        // 否则使用默认测量
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
