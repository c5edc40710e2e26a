/*
 * Shows one bitmap through a single Matrix: it starts fit-center, then lets the user zoom from
 * that fitted scale up to eight times it and pan while zoomed. Each touch goes through
 * onTouchEvent to a ScaleGestureDetector (pinch, applied by scaleTo), a GestureDetector (double
 * tap, animated by animateScaleTo; single tap, forwarded by performClick) and a pan driven by the
 * finger centroid. Each pinch, double-tap frame or pan ends in clampTranslation, which keeps a
 * larger-than-view image covering that axis and a smaller one centred. setBitmap, reset and
 * onSizeChanged rebuild the shared matrix, baseScale and sizes through fitToView. While not
 * zoomed, drags are released so the parent view can handle them.
 */
package com.elrinor.protectedgallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

/**
 * 图片查看视图：支持双指缩放、双击放大/缩小，放大后可任意方向拖动平移。
 * 此视图仅处理缩放与平移；单击通过 performClick 交由上层处理。
 * 图片按 fit-center 方式居中完整显示。
 */
public class ZoomImageView extends View {

    /**
     * Upper zoom bound as a multiple of baseScale, so the absolute limit follows the fitted scale:
     * with baseScale 0.54 the cap is 4.32.
     */
    private static final float MAX_ZOOM = 8f;
    /**
     * Double-tap target as a multiple of baseScale; onDoubleTap still caps it at getMaxScale.
     */
    private static final float DOUBLE_TAP_ZOOM = 3f;
    private static final long ANIM_DURATION = 250L;
    /** scaleFactor 偏离 1 超过此阈值才认为是真正的缩放手势，过滤慢速拖动误判 */
    private static final float SCALE_FACTOR_THRESHOLD = 0.02f;

    /**
     * The view recycles this bitmap when a different one is passed to setBitmap, so a replaced
     * bitmap must not be used again.
     */
    private Bitmap bitmap;
    /**
     * The only transform from bitmap to view coordinates; only uniform scales and translations are
     * applied, so its horizontal scale entry stands for the zoom.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch array reused by getScale and clampTranslation to read and rewrite matrix entries
     * without allocating on each touch event.
     */
    private final float[] values = new float[9];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Content size without padding, set in onSizeChanged; zero before the first layout, which
     * makes fitToView fall back to an identity matrix.
     */
    private float viewW = 0, viewH = 0;
    private float imgW = 0, imgH = 0;
    /** 适配视图的基础缩放（居中完整显示） */
    private float baseScale = 1f;

    /**
     * Previous pointer centroid; ACTION_MOVE turns the change from it into a pan delta.
     */
    private float lastX = 0, lastY = 0;
    private boolean dragging = false;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * Running double-tap animation or null; cancelled by setBitmap, reset, fitToView, detach and a
     * new double tap so its listener stops writing the matrix.
     */
    private ValueAnimator animator;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Replaces the image and refits it. An earlier, different, unrecycled bitmap is recycled here,
     * while passing the same bitmap again keeps it. Null zeroes the sizes, so fitToView resets the
     * matrix and onTouchEvent ignores touches.
     */
    public void setBitmap(Bitmap bmp) {
        cancelAnimator();
        if (bitmap != null && bitmap != bmp && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = bmp;
        if (bmp != null) {
            imgW = bmp.getWidth();
            imgH = bmp.getHeight();
        } else {
            imgW = 0;
            imgH = 0;
        }
        dragging = false;
        fitToView();
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isZoomed() {
        // The 1% margin absorbs float error after zooming back to baseScale: with baseScale 0.54
        // the view counts as zoomed only above about 0.5454.
        return getScale() > baseScale * 1.01f;
    }

    /** 是否正处于双指缩放手势中，用于上层屏蔽翻页等冲突操作 */
    public boolean isScaleInProgress() {
        return scaleDetector.isInProgress();
    }

    /**
     * Drops any zoom and pan and returns to the fitted, centred layout.
     */
    public void reset() {
        cancelAnimator();
        dragging = false;
        fitToView();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding is removed so fitting and clamping use the content area; refitting on every size
        // change discards the current zoom.
        viewW = w - getPaddingLeft() - getPaddingRight();
        viewH = h - getPaddingTop() - getPaddingBottom();
        fitToView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The recycled check skips drawing a bitmap that has already been recycled, which Canvas
        // would reject.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animation so its update listener no longer changes the matrix after the view
        // leaves the window.
        cancelAnimator();
    }

    private void fitToView() {
        cancelAnimator();
        // Until both image and view sizes are positive, the matrix is identity and baseScale is 1.
        if (imgW <= 0 || imgH <= 0 || viewW <= 0 || viewH <= 0) {
            matrix.reset();
            baseScale = 1f;
            return;
        }
        // 使用 FIT_CENTER（min）：图片完整显示不裁剪
        float scale = Math.min(viewW / imgW, viewH / imgH);
        // Example: view 1080×1920, image 2000×1000 gives min(0.54, 1.92) = 0.54, a 1080×540 image
        // shifted down by (1920 − 540) / 2 = 690.
        baseScale = scale;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewW - imgW * scale) / 2f, (viewH - imgH * scale) / 2f);
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private float getMinScale() {
        return baseScale;
    }

    private float getMaxScale() {
        return baseScale * MAX_ZOOM;
    }

    /**
     * 约束平移：图片覆盖视口时不留空隙（任意方向可拖动），图片小于视口时保持居中。
     */
    private void clampTranslation() {
        // Works on the current matrix after any scale or pan, and rewrites only the two
        // translation entries.
        matrix.getValues(values);
        float s = values[Matrix.MSCALE_X];
        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];

        float scaledW = imgW * s;
        float scaledH = imgH * s;

        // 横向：图片宽于视口时限制平移范围，不露出空白；否则居中
        float newTx;
        if (scaledW <= viewW) {
            newTx = (viewW - scaledW) / 2f;
        } else {
            // Keeps the left edge at or left of 0 and the right edge at or right of viewW: viewW
            // 1000, scaledW 3000 and tx −2500 clamp to −2000.
            newTx = Math.min(0f, Math.max(viewW - scaledW, tx));
        }

        // 竖向同理
        float newTy;
        if (scaledH <= viewH) {
            newTy = (viewH - scaledH) / 2f;
        } else {
            newTy = Math.min(0f, Math.max(viewH - scaledH, ty));
        }

        values[Matrix.MTRANS_X] = newTx;
        values[Matrix.MTRANS_Y] = newTy;
        matrix.setValues(values);
    }

    /** 围绕 (focusX, focusY) 缩放到目标比例 */
    private void scaleTo(float newScale, float focusX, float focusY) {
        float curScale = getScale();
        // A zero scale would make the relative factor a division by zero.
        if (curScale <= 0) return;
        // postScale multiplies the current scale, so the clamped target becomes a ratio: current
        // 2.0 and requested 5.0 with a cap of 4.32 give factor 2.16.
        float clamped = Math.max(getMinScale(), Math.min(getMaxScale(), newScale));
        float factor = clamped / curScale;
        matrix.postScale(factor, factor, focusX, focusY);
        clampTranslation();
        invalidate();
    }

    /**
     * Animates the absolute scale from the current value to the clamped target around a fixed
     * focus, and returns at once when it is already there.
     */
    private void animateScaleTo(float targetScale, float focusX, float focusY) {
        cancelAnimator();
        float startScale = getScale();
        float endScale = Math.max(getMinScale(), Math.min(getMaxScale(), targetScale));
        if (Math.abs(endScale - startScale) < 0.0001f) return;

        animator = ValueAnimator.ofFloat(startScale, endScale);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each frame divides the animated value by the live matrix scale, so the incremental
        // postScale lands exactly on it even after clampTranslation moved the image.
        animator.addUpdateListener(a -> {
            float cur = getScale();
            if (cur <= 0) return;
            float animatedScale = (float) a.getAnimatedValue();
            float factor = animatedScale / cur;
            matrix.postScale(factor, factor, focusX, focusY);
            clampTranslation();
            invalidate();
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Does nothing while the view has no parent.
     */
    private void requestDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The touch point is the centroid of all pointers. lastX/lastY are re-seeded whenever the
     * pointer count changes, so the centroid jump is not applied as a pan. On ACTION_POINTER_UP
     * the lifting pointer is left out, so the seed is the centroid of the fingers that stay.
     */
    private float averageX(MotionEvent event) {
        int n = event.getPointerCount();
        int up = liftedIndex(event);
        float sum = 0;
        for (int i = 0; i < n; i++) {
            if (i != up) sum += event.getX(i);
        }
        // On a pointer-up the divisor is the remaining count: fingers at x 100 and 300 with index
        // 1 lifting give 100, not 200.
        return sum / (up < 0 ? n : n - 1);
    }

    private float averageY(MotionEvent event) {
        int n = event.getPointerCount();
        int up = liftedIndex(event);
        float sum = 0;
        for (int i = 0; i < n; i++) {
            if (i != up) sum += event.getY(i);
        }
        return sum / (up < 0 ? n : n - 1);
    }

    /** ACTION_POINTER_UP 时正在抬起的手指下标，否则 -1 */
    private static int liftedIndex(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a bitmap nothing is consumed, so the parent receives the whole gesture.
        if (bitmap == null) return false;

        // Both detectors see the event before the switch, so isInProgress and the zoom state below
        // already include this event's pinch or double tap.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = averageX(ev);
                lastY = averageY(ev);
                dragging = false;
                // 还原决策权给父容器（上层可能禁用过）
                requestDisallowIntercept(false);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 双指开始：显式告诉父容器不要拦截，交给 ScaleGestureDetector
                requestDisallowIntercept(true);
                dragging = false;
                lastX = averageX(ev);
                lastY = averageY(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // 双指正在缩放时不做平移，避免 scale 结束时 move 事件把放大抵消掉
                if (scaleDetector.isInProgress()) {
                    // 仍跟随手指，缩放结束后的首次平移不从旧位置起算
                    lastX = averageX(ev);
                    lastY = averageY(ev);
                    break;
                }
                float cx = averageX(ev);
                float cy = averageY(ev);
                float dx = cx - lastX;
                float dy = cy - lastY;
                lastX = cx;
                lastY = cy;
                // 仅在已经放大时才接管拖动手势；未放大时让上层（翻页 / 界面隐藏）处理
                if (isZoomed()) {
                    requestDisallowIntercept(true);
                    // The raw centroid delta is applied first, then clampTranslation limits it to
                    // the image bounds.
                    matrix.postTranslate(dx, dy);
                    clampTranslation();
                    invalidate();
                    dragging = true;
                } else {
                    // 未放大，放行给上层
                    requestDisallowIntercept(false);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastX = averageX(ev);
                lastY = averageY(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                requestDisallowIntercept(false);
                break;
        }
        // Consuming every event while a bitmap is set keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    /**
     * Pinch handler: multiplies the current scale by the detector's step factor and zooms around
     * the pinch focus through scaleTo, which enforces the limits.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // 过滤过小的缩放变化（< 2%），避免慢速无意行为触发状态混乱
            if (Math.abs(factor - 1f) < SCALE_FACTOR_THRESHOLD) {
                // An unhandled event makes ScaleGestureDetector keep accumulating from the last
                // handled span, so a slow pinch still zooms once its total change passes 2%.
                return false;
            }
            float newScale = getScale() * factor;
            scaleTo(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // 单击：不在此处理，交给上层界面视图处理器
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // 双击：在 baseScale ~ baseScale*DOUBLE_TAP_ZOOM 之间切换
            float targetScale;
            if (isZoomed()) {
                targetScale = getMinScale();
            } else {
                // With baseScale 0.54 the target is 1.62, below the 4.32 cap.
                targetScale = Math.min(getMaxScale(), baseScale * DOUBLE_TAP_ZOOM);
            }
            // Zooms around the tap point, so the tapped spot stays under the finger.
            animateScaleTo(targetScale, e.getX(), e.getY());
            return true;
        }
    }
}
