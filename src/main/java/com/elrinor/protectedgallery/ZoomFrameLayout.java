/*
 * Adds pinch zoom, double-tap zoom and panning to its first child. Scale and translation live in
 * currentScale, currentTx and currentTy. Pinch (scaleTo), double tap (animateToScale) and drag in
 * onTouchEvent all change them and then call clampTranslation, which bounds or centers the
 * translation and pushes the result to the child through applyTransform. A child that is or
 * contains a SurfaceView is resized and positioned through its layout params; any other child uses
 * view scale and translation. The unscaled child size used in every bound is captured in onMeasure
 * only while the scale is 1.
 */
package com.elrinor.protectedgallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZoomFrameLayout extends FrameLayout {

    /**
     * The first child found at inflate time; when it is null, every gesture and transform method
     * returns early.
     */
    private View target;
    /**
     * Chooses between the layout-param path and the scale/translation path in applyTransform; it
     * is set once in onFinishInflate.
     */
    private boolean targetIsSurfaceView = false;
    /** scale=1 时 target 的测量尺寸 */
    private float origW = 0, origH = 0;

    /** 当前缩放比例 1.0 ~ MAX_ZOOM */
    private float currentScale = 1f;
    /** 当前平移 */
    private float currentTx = 0, currentTy = 0;

    /**
     * 双指缩放阈值：|scaleFactor - 1| >= 此值才应用缩放。
     * 0.02 = 2%，压掉人手抖导致的微小抖动。
     */
    private static final float SCALE_FACTOR_THRESHOLD = 0.02f;

    /**
     * OVERSCROLL_TOLERANCE：允许平移超出内容边界的像素数。
     * 设为 0 → 绝不超出边界。
     */
    private static final float OVERSCROLL_TOLERANCE = 0f;

    /**
     * Upper bound used by both scaleTo and animateToScale; the lower bound is always 1.
     */
    private static final float MAX_ZOOM = 6f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    private static final long ANIM_DURATION = 250;

    /**
     * Margin for isZoomed: a scale of 1.005 still counts as unzoomed, so drags are not consumed
     * and a double tap zooms in.
     */
    private static final float ZOOM_EPSILON = 0.01f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Last averaged pointer position, used to turn ACTION_MOVE events into pan deltas.
     */
    private float lastX = 0, lastY = 0;
    /**
     * At most one animation runs; cancelAnimator is called before any new one so two animators
     * never write the transform fields at once.
     */
    private ValueAnimator animator;

    /** 外部注册的单击监听 */
    private OnSingleTapListener onSingleTapListener;
    public interface OnSingleTapListener { void onSingleTap(); }
    public void setOnSingleTapListener(OnSingleTapListener l) { this.onSingleTapListener = l; }

    public ZoomFrameLayout(@NonNull Context context) { this(context, null); }

    public ZoomFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /** 判断当前是否处于缩放状态 */
    public boolean isZoomed() { return currentScale > 1f + ZOOM_EPSILON; }

    /** 动画还原到初始状态（scale=1, tx=0, ty=0） */
    public void reset() {
        cancelAnimator();
        // If the scale is already 1, animateToScale returns without animating, so any leftover
        // translation is not animated back.
        animateToScale(1f, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * 立即硬重置到无缩放/无平移的固定状态（不带动画），
     * 同时还原 target 的 LayoutParams 与 scale/translation。
     */
    public void resetToInitial() {
        cancelAnimator();
        currentScale = 1f;
        currentTx = 0f;
        currentTy = 0f;
        View v = target;
        if (v == null) return;
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        if (lp != null) {
            // Puts the child back to filling the frame, undoing the enlarged size and margins that
            // the SurfaceView path of applyTransform may have set.
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0; lp.topMargin = 0;
            lp.gravity = Gravity.CENTER;
            v.setLayoutParams(lp);
        }
        v.setScaleX(1f); v.setScaleY(1f);
        v.setTranslationX(0f); v.setTranslationY(0f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only child 0 is ever zoomed; children added after inflation are not picked up.
        target = getChildCount() > 0 ? getChildAt(0) : null;
        detectTargetType();
    }

    /**
     * 按 View 真实类型决策缩放/平移路径：
     *  - target 为 SurfaceView 或包含 SurfaceView → 改 LayoutParams
     *  - 其他 View（含 TextureView）→ 纯 translation+scale
     */
    private void detectTargetType() {
        View v = target;
        if (v == null) { targetIsSurfaceView = false; return; }
        // Decided once here; replacing the child later does not re-run this check.
        targetIsSurfaceView = (v instanceof SurfaceView) || containsSurfaceView(v);
    }

    /** 递归判断 View 是否为 SurfaceView 或包含 SurfaceView 子孙（TextureView 视为否）。 */
    private boolean containsSurfaceView(View v) {
        if (v instanceof SurfaceView) return true;
        // A TextureView subtree stops the search, because a TextureView scales like an ordinary
        // View.
        if (v instanceof TextureView) return false;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (containsSurfaceView(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes are captured only at scale 1. On the SurfaceView path the child is measured at its
        // enlarged size, which would corrupt origW and origH if they were read while zoomed.
        if (currentScale <= 1f + 0.0001f && target != null) {
            origW = target.getMeasuredWidth();
            origH = target.getMeasuredHeight();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimator();
    }

    /** 钳制平移到不越过边界（OVERSCROLL_TOLERANCE 允许 0 容错） */
    private void clampTranslation() {
        // A 0 scale would make every bound meaningless, so nothing is clamped.
        if (target == null || currentScale <= 0f) return;
        float scaledW = origW * currentScale;
        float scaledH = origH * currentScale;
        float vw = getWidth();
        float vh = getHeight();

        float tx = currentTx, ty = currentTy;
        // Content narrower than the frame is centered: origW 800 in a 1000-px frame gives tx =
        // 100.
        if (scaledW <= vw) {
            tx = (vw - scaledW) / 2f;
        } else {
            // Wider content may not leave a gap at either edge: origW 1000 at scale 2 in a 1000-px
            // frame gives tx between -1000 and 0.
            float minX = vw - scaledW - OVERSCROLL_TOLERANCE;
            float maxX = OVERSCROLL_TOLERANCE;
            if (tx < minX) tx = minX;
            if (tx > maxX) tx = maxX;
        }
        if (scaledH <= vh) {
            ty = (vh - scaledH) / 2f;
        } else {
            float minY = vh - scaledH - OVERSCROLL_TOLERANCE;
            float maxY = OVERSCROLL_TOLERANCE;
            if (ty < minY) ty = minY;
            if (ty > maxY) ty = maxY;
        }
        currentTx = tx;
        currentTy = ty;
        applyTransform();
    }

    /** 应用当前变换到 target：普通 View 用 scale + translation，SurfaceView 改 LayoutParams */
    private void applyTransform() {
        if (target == null) return;
        if (!targetIsSurfaceView) {
            // 以左上角为支点，直接设置 scale 与 translation
            target.setPivotX(0);
            target.setPivotY(0);
            target.setScaleX(currentScale);
            target.setScaleY(currentScale);
            target.setTranslationX(currentTx);
            target.setTranslationY(currentTy);
        } else {
            /*
             * SurfaceView 路径：把 LayoutParams 改为放大后的尺寸，并用 margin 定位。
             * SurfaceView 的 setScaleX/Y 不会改变 Surface 的几何尺寸，所以直接放大 View 本身。
             */
            LayoutParams lp = (LayoutParams) target.getLayoutParams();
            if (lp != null) {
                int w = Math.round(origW * currentScale);
                int h = Math.round(origH * currentScale);
                lp.width  = w;
                lp.height = h;
                lp.gravity = Gravity.CENTER;
                // margin 相对居中位置计算
                float origX = (getWidth()  - w) / 2f;
                float origY = (getHeight() - h) / 2f;
                lp.leftMargin = Math.round(currentTx - origX);
                lp.topMargin  = Math.round(currentTy - origY);
                target.setLayoutParams(lp);
            }
        }
    }

    /** 瞬时缩放 + 以焦点为中心 */
    private void scaleTo(float newScale, float fx, float fy) {
        if (target == null || currentScale <= 0f) return;
        float s = newScale;
        if (s < 1f) s = 1f;
        if (s > MAX_ZOOM) s = MAX_ZOOM;
        // Requests that clamp to the current scale, such as pinching in at scale 1, change nothing
        // and skip the re-clamp.
        if (Math.abs(s - currentScale) < 0.0001f) return;

        float ratio = s / currentScale;
        // Keeps the content point under the focus fixed. From scale 1 with tx 0, zooming to 2 at
        // fx 500 gives tx = 500 - 500 * 2 = -500, and that point still maps to x 500.
        float newTx = fx - (fx - currentTx) * ratio;
        float newTy = fy - (fy - currentTy) * ratio;

        currentScale = s;
        currentTx = newTx;
        currentTy = newTy;
        clampTranslation();
    }

    private void animateToScale(float targetScale, float fx, float fy) {
        cancelAnimator();
        if (target == null) return;
        final float startScale = currentScale;
        float endScaleClamped = targetScale;
        if (endScaleClamped < 1f) endScaleClamped = 1f;
        if (endScaleClamped > MAX_ZOOM) endScaleClamped = MAX_ZOOM;
        final float deltaScale = endScaleClamped - startScale;
        // Already at the clamped end scale, so no animator is created and the current translation
        // is kept.
        if (Math.abs(deltaScale) < 0.0001f) return;

        final float startTx = currentTx, startTy = currentTy;
        // The end translation is computed once from the start state. Each frame interpolates scale
        // and translation linearly, and clampTranslation then corrects any frame that would leave
        // a gap.
        final float ratioEnd = endScaleClamped / startScale;
        final float endTx = fx - (fx - startTx) * ratioEnd;
        final float endTy = fy - (fy - startTy) * ratioEnd;
        final float deltaTx = endTx - startTx, deltaTy = endTy - startTy;

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        // The eased fraction f from the DecelerateInterpolator drives all three fields together;
        // clampTranslation applies them to the child on every frame.
        animator.addUpdateListener(anim -> {
            float f = (float) anim.getAnimatedValue();
            currentScale = startScale + deltaScale * f;
            currentTx = startTx + deltaTx * f;
            currentTy = startTy + deltaTy * f;
            clampTranslation();
        });
        animator.start();
    }

    private void cancelAnimator() {
        if (animator != null) {
            // Cancelling leaves the fields at the last frame's values, so a new gesture continues
            // from where the animation stopped.
            animator.cancel();
            animator = null;
        }
    }

    /** 多指平均 X/Y（ACTION_POINTER_UP 时不计正在抬起的手指） */
    private float averageX(MotionEvent e) {
        // On ACTION_POINTER_UP the lifted pointer is left out. With fingers at 100 and 300 and the
        // second lifting, the average is 100, so the next move delta starts from the finger that
        // remains.
        float sum = 0; int n = e.getPointerCount(), up = liftedIndex(e);
        for (int i = 0; i < n; i++) if (i != up) sum += e.getX(i);
        return sum / (up < 0 ? n : n - 1);
    }
    private float averageY(MotionEvent e) {
        float sum = 0; int n = e.getPointerCount(), up = liftedIndex(e);
        for (int i = 0; i < n; i++) if (i != up) sum += e.getY(i);
        return sum / (up < 0 ? n : n - 1);
    }
    private static int liftedIndex(MotionEvent e) {
        // Returns -1 for every other action, so all pointers are averaged.
        return e.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
    }

    private void requestDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean performClick() {
        // Overridden only to delegate, giving the single-tap fallback a click path.
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a child means this view does not take the gesture, so later
        // events of the sequence are not delivered here.
        if (target == null) return false;

        // Both detectors see every event before the manual pan logic, so pinch and double tap are
        // recognised even when a branch below returns early.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = averageX(event);
                lastY = averageY(event);
                // A single finger lets the parent intercept, so an unzoomed swipe can still scroll
                // a scrolling parent.
                requestDisallowIntercept(false);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger claims the gesture so the parent cannot take the pinch away.
                requestDisallowIntercept(true);
                lastX = averageX(event);
                lastY = averageY(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 移除一个手指后重基准，防止平移跳变
                lastX = averageX(event);
                lastY = averageY(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while a pinch is active; the scale listener moves the content
                // then.
                if (!scaleDetector.isInProgress()) {
                    float x = averageX(event);
                    float y = averageY(event);
                    float dx = x - lastX;
                    float dy = y - lastY;
                    lastX = x;
                    lastY = y;

                    // 仅在缩放状态下才平移并阻止父 View 拦截；否则允许父 View 拦截滑动
                    if (target != null && isZoomed()) {
                        requestDisallowIntercept(true);
                        currentTx += dx;
                        currentTy += dy;
                        clampTranslation();
                        return true;
                    } else {
                        // When unzoomed, the parent may intercept again on later moves.
                        requestDisallowIntercept(false);
                    }
                } else {
                    // 缩放中也跟随手指，缩放结束后的首次平移不从旧位置起算
                    lastX = averageX(event);
                    lastY = averageY(event);
                }
                // Returning true keeps this view receiving the rest of the gesture stream.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                requestDisallowIntercept(false);
                break;
        }
        // Consuming ACTION_DOWN is required for the later MOVE and UP events to arrive here.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            if (target == null) return false;
            float scaleFactor = detector.getScaleFactor();
            // Returning false leaves the detector's reference span unchanged, so small changes
            // accumulate until the factor differs from 1 by at least 2 percent.
            if (Math.abs(scaleFactor - 1f) < SCALE_FACTOR_THRESHOLD) {
                return false; // 压掉微小抖动
            }
            // The factor multiplies the current scale; scaleTo clamps it to 1..MAX_ZOOM and keeps
            // the pinch focus fixed.
            scaleTo(currentScale * scaleFactor, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(@NonNull MotionEvent e) {
            if (target == null) return false;
            // Toggles: a zoomed view animates back to 1, otherwise it zooms to 2.5 (under the cap
            // of 6) around the tapped point.
            float targetScale = isZoomed() ? 1f : Math.min(MAX_ZOOM, DOUBLE_TAP_ZOOM);
            animateToScale(targetScale, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
            // Only called once the double-tap timeout has passed, so the first tap of a double tap
            // never reaches the listener.
            if (onSingleTapListener != null) {
                onSingleTapListener.onSingleTap();
                return true;
            }
            // Without a registered listener the tap falls back to the view's normal click
            // handling.
            return ZoomFrameLayout.this.performClick();
        }
    }
}
