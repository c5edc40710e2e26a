/*
 * Row of equally spaced dots showing how many password characters have been entered. setLength
 * rebuilds the row and resets the count; setFilled gives the first N dots the filled background
 * and the rest the empty one, clamping N to 0..length.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PasswordDotsView extends LinearLayout {

    private ImageView[] dots;
    /**
     * Default of 6 is also the fallback for invalid lengths.
     */
    private int length = 6;
    private int filled = 0;

    public PasswordDotsView(Context context) {
        super(context);
        init();
    }

    public PasswordDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordDotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setLength(6);
    }

    public void setLength(int len) {
        // Non-positive lengths fall back to 6, so the dots array is never empty.
        if (len <= 0) len = 6;
        this.length = len;
        this.filled = 0;

        removeAllViews();
        dots = new ImageView[length];

        int size = dp(10);
        int margin = dp(8);

        // One shared params object; 10dp dots with 8dp on each side leave 16dp between
        // neighbouring dots.
        LayoutParams lp = new LayoutParams(size, size);
        lp.leftMargin = margin;
        lp.rightMargin = margin;

        for (int i = 0; i < length; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.bg_password_dot_empty);
            dot.setImageDrawable(null);
            addView(dot);
            dots[i] = dot;
        }
    }

    public void setFilled(int filled) {
        // Guards against a call before any dots have been built.
        if (dots == null) return;
        // Out-of-range values are clamped: with length 6, setFilled(9) fills all six and
        // setFilled(-1) fills none.
        if (filled < 0) filled = 0;
        if (filled > length) filled = length;
        this.filled = filled;

        for (int i = 0; i < dots.length; i++) {
            ImageView dot = dots[i];
            if (i < filled) {
                dot.setBackgroundResource(R.drawable.bg_password_dot_filled);
            } else {
                dot.setBackgroundResource(R.drawable.bg_password_dot_empty);
            }
        }
    }

    public int getFilled() {
        return filled;
    }

    public int getLength() {
        return length;
    }

    public void clear() {
        setFilled(0);
    }

    private int dp(int dp) {
        // Converts dp to pixels; at density 2.0, dp(10) gives 20px.
        float d = getResources().getDisplayMetrics().density;
        return Math.round(dp * d);
    }
}
