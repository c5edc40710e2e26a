/*
 * Displays a bitmap through one Matrix that maps bitmap pixels to view coordinates, under a fixed,
 * centred circular frame. onSizeChanged lays out the frame and resets the matrix so the image just
 * covers it. Pinch gestures scale around the frame centre and drags translate the image. After
 * each change, clamping keeps the scale between one and six times that cover scale and keeps the
 * frame fully covered. crop inverts the same matrix to find the bitmap pixels under the frame and
 * passes them to AvatarUtil for the circular 256-pixel result.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 头像裁剪取景框：位图由矩阵控制，画面中央固定一个圆形取景框，
 * 取景框之外区域半透明遮罩，双指缩放、单指/多指平移位图，
 * 调整结果通过 {@link #crop()} 输出取景框内的圆形图像。
 */
public class AvatarCropView extends View {

    /** 最大缩放倍数（相对「完整覆盖取景框」的最小比例） */
    private static final float MAX_SCALE_FACTOR = 6f;

    /**
     * The view never recycles this bitmap; its owner decides when it is freed.
     */
    private Bitmap bitmap;
    /**
     * Only uniform scales and translations are ever applied, so MSCALE_X is the whole scale;
     * clampScale and crop rely on this.
     */
    private final Matrix matrix = new Matrix();

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 圆形取景框（视图坐标系） */
    private final RectF cropRect = new RectF();

    /** 位图按取景框最小完整覆盖时的缩放比 */
    private float baseScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public AvatarCropView(Context context) {
        super(context);
        init(context);
    }

    public AvatarCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (bitmap == null) {
                            return false;
                        }
                        float factor = detector.getScaleFactor();
                        float cx = cropRect.centerX();
                        float cy = cropRect.centerY();
                        // Scaling around the frame centre rather than the finger focus keeps the
                        // image point under the centre fixed; the clamps then undo any overshoot.
                        matrix.postScale(factor, factor, cx, cy);
                        clampScale();
                        clampTranslate();
                        invalidate();
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        if (bitmap == null) {
                            return false;
                        }
                        // distanceX and distanceY are the previous position minus the current one,
                        // so negating them makes the image follow the finger.
                        matrix.postTranslate(-distanceX, -distanceY);
                        clampTranslate();
                        invalidate();
                        return true;
                    }
                });

        // 取景框外的暗色遮罩
        maskPaint.setColor(0xB3000000);
        // 取景框边线 / 三分线
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f);
        gridPaint.setColor(0x66FFFFFF);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
    }

    /** 设置待裁剪位图 */
    public void setBitmap(Bitmap bm) {
        // The matrix is fitted only in onSizeChanged, so a bitmap set before the first layout
        // starts at cover scale, while a later one keeps the current matrix.
        this.bitmap = bm;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCropRect();
        resetMatrix();
    }

    /** 计算取景框：宽高较小者的 78%，居中 */
    private void updateCropRect() {
        int vw = getWidth();
        int vh = getHeight();
        // For a 1080 by 1920 view the frame side is 842.4 at left 118.8 and top 538.8.
        float size = Math.min(vw, vh) * 0.78f;
        float left = (vw - size) / 2f;
        float top = (vh - size) / 2f;
        cropRect.set(left, top, left + size, top + size);
    }

    /** 位图缩放至刚好完整覆盖取景框，居中摆放 */
    private void resetMatrix() {
        matrix.reset();
        // Without a bitmap or a measured size there is nothing to fit, so the matrix is left as
        // identity.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        // Taking the larger ratio makes both sides cover the frame. A 4000 by 3000 bitmap in the
        // 842.4 frame gives max(0.2106, 0.2808) = 0.2808 and shows 1123.2 by 842.4, with tx = 540
        // - 561.6 = -21.6.
        float scale = Math.max(cropRect.width() / bitmap.getWidth(),
                cropRect.height() / bitmap.getHeight());
        baseScale = scale;
        matrix.postScale(scale, scale);
        float tx = cropRect.centerX() - bitmap.getWidth() * scale / 2f;
        float ty = cropRect.centerY() - bitmap.getHeight() * scale / 2f;
        matrix.postTranslate(tx, ty);
        invalidate();
    }

    /** 将当前缩放倍数限制在 [baseScale, baseScale * MAX] 内 */
    private void clampScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float min = baseScale;
        float max = baseScale * MAX_SCALE_FACTOR;
        float target;
        if (scale < min) {
            target = min;
        } else if (scale > max) {
            target = max;
        } else {
            target = scale;
        }
        // The tolerance avoids rescaling for tiny float differences on every gesture step.
        if (Math.abs(target - scale) > 0.0001f) {
            float factor = target / scale;
            // Rescaling around the centre can uncover an edge, so callers always run
            // clampTranslate after this.
            matrix.postScale(factor, factor, cropRect.centerX(), cropRect.centerY());
        }
    }

    /** 约束平移：图像始终完整覆盖取景框，不出现空白边 */
    private void clampTranslate() {
        if (bitmap == null) {
            return;
        }
        RectF display = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(display);
        float dx = 0f;
        float dy = 0f;
        // At cover scale one axis exactly equals the frame, so this branch keeps that axis centred
        // and it cannot be panned; in the example above, the vertical axis is locked.
        if (display.width() <= cropRect.width()) {
            dx = cropRect.centerX() - display.centerX();
        } else if (display.left > cropRect.left) {
            dx = cropRect.left - display.left;
        } else if (display.right < cropRect.right) {
            dx = cropRect.right - display.right;
        }
        if (display.height() <= cropRect.height()) {
            dy = cropRect.centerY() - display.centerY();
        } else if (display.top > cropRect.top) {
            dy = cropRect.top - display.top;
        } else if (display.bottom < cropRect.bottom) {
            dy = cropRect.bottom - display.bottom;
        }
        if (dx != 0f || dy != 0f) {
            matrix.postTranslate(dx, dy);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // 1) 位图（受矩阵控制）
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        int w = getWidth();
        int h = getHeight();
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        float r = cropRect.width() / 2f;

        // 2) 取景框外遮罩（离屏层挖空圆形区域）
        int layer = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        maskPaint.setXfermode(null);
        canvas.drawRect(0, 0, w, h, maskPaint);
        // CLEAR sets the mask alpha to zero inside the circle; restoreToCount then composites the
        // holed mask over the bitmap.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(cx, cy, r, maskPaint);
        maskPaint.setXfermode(null);
        canvas.restoreToCount(layer);

        // 3) 取景框边线
        borderPaint.setStrokeWidth(2f);
        canvas.drawCircle(cx, cy, r, borderPaint);

        // 4) 三分辅助线（取景框内）
        float third = cropRect.width() / 3f;
        gridPaint.setStrokeWidth(1f);
        canvas.drawLine(cropRect.left + third, cropRect.top,
                cropRect.left + third, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left + 2f * third, cropRect.top,
                cropRect.left + 2f * third, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + third,
                cropRect.right, cropRect.top + third, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + 2f * third,
                cropRect.right, cropRect.top + 2f * third, gridPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with no bitmap means the view receives no further events of that
        // gesture.
        if (bitmap == null) {
            return false;
        }
        // Both detectors see every event; the scale detector does not stop a two-finger drag from
        // also scrolling.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A final clamp on release catches any offset left by mixed scale and scroll steps.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            clampScale();
            clampTranslate();
            invalidate();
        }
        return true;
    }

    /**
     * 按当前矩阵裁剪取景框内的图像，返回圆形背景透明的头像。
     *
     * @return 256px 圆形头像；图片未加载或无法裁剪时返回 null
     */
    public Bitmap crop() {
        if (bitmap == null) {
            return null;
        }
        Matrix inverse = new Matrix();
        // Inversion fails only for a singular matrix, such as one with a zero scale.
        if (!matrix.invert(inverse)) {
            return null;
        }
        // 把取景框（视图坐标）映射回位图坐标系
        RectF crop = new RectF();
        // In the 4000 by 3000 example, left is (118.8 + 21.6) / 0.2808 = 500 and top is (538.8 -
        // 538.8) / 0.2808 = 0, with a side of 842.4 / 0.2808 = 3000, giving columns 500 to 3500.
        inverse.mapRect(crop, cropRect);
        // Clamping to the bitmap bounds absorbs float error that would put the region slightly
        // outside the pixels and make createBitmap throw.
        float left = Math.max(0f, crop.left);
        float top = Math.max(0f, crop.top);
        float right = Math.min(bitmap.getWidth(), crop.right);
        float bottom = Math.min(bitmap.getHeight(), crop.bottom);
        int width = Math.round(right - left);
        int height = Math.round(bottom - top);
        if (width <= 0 || height <= 0) {
            return null;
        }
        // After clamping, the region may be slightly non-square; cropCircle centre-crops it to a
        // square before scaling.
        Bitmap subject = Bitmap.createBitmap(bitmap, (int) left, (int) top, width, height);
        return AvatarUtil.cropCircle(subject, AvatarUtil.AVATAR_SIZE);
    }
}
