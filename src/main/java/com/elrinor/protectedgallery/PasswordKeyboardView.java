/*
 * Numeric keypad view inflated from a layout: ten digit keys plus a left and a right function key,
 * each giving haptic feedback and forwarding the press to an OnKeyListener. The right key starts
 * as backspace, and rebindRightAsConfirm switches it to confirm. setLeftIcon and setRightIcon
 * change a key's icon and accessibility description. Presses made while no listener is set are
 * dropped.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class PasswordKeyboardView extends LinearLayout {

    public interface OnKeyListener {
        /**
         * 数字键回调
         */
        void onNumber(int number);

        /**
         * 退格键回调
         */
        void onBackspace();

        /**
         * 左下角功能键回调，指纹
         */
        void onLeftIcon();

        /**
         * 右下角功能键回调，确认
         */
        void onConfirm();
    }

    /**
     * Indexed by digit value, with key0 at slot 0, so the loop index is the number passed to
     * onNumber.
     */
    private final FrameLayout[] numKeys = new FrameLayout[10];

    // 左侧可配置功能键
    private final FrameLayout keyIconLeft;
    private final ImageView     ivIconLeft;

    // 右侧功能键（退格 / 确认 共用）
    private final FrameLayout keyIconRight;
    private final ImageView     ivIconRight;

    private OnKeyListener listener;

    /**
     * This constructor does all of the setup; the other two delegate to it.
     */
    public PasswordKeyboardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // attachToRoot is true, so the keys become children of this view and findViewById below
        // can find them.
        LayoutInflater.from(context).inflate(R.layout.view_password_keyboard, this, true);

        numKeys[1] = findViewById(R.id.key1);
        numKeys[2] = findViewById(R.id.key2);
        numKeys[3] = findViewById(R.id.key3);
        numKeys[4] = findViewById(R.id.key4);
        numKeys[5] = findViewById(R.id.key5);
        numKeys[6] = findViewById(R.id.key6);
        numKeys[7] = findViewById(R.id.key7);
        numKeys[8] = findViewById(R.id.key8);
        numKeys[9] = findViewById(R.id.key9);
        numKeys[0] = findViewById(R.id.key0);

        keyIconLeft = findViewById(R.id.keyIconLeft);
        ivIconLeft = findViewById(R.id.ivIconLeft);

        keyIconRight = findViewById(R.id.keyIconRight);
        ivIconRight = findViewById(R.id.ivIconRight);

        for (int i = 0; i < numKeys.length; i++) {
            FrameLayout key = numKeys[i];
            // Any key the layout lacks is skipped instead of failing.
            if (key != null) {
                // A final copy of the index is needed for the lambda to capture.
                final int num = i;
                key.setOnClickListener(v -> {
                    vibrate(v);
                    if (listener != null) listener.onNumber(num);
                });
            }
        }

        // 左侧功能键
        keyIconLeft.setOnClickListener(v -> {
            vibrate(v);
            if (listener != null) listener.onLeftIcon();
        });

        // 右侧功能键默认绑定为退格
        keyIconRight.setOnClickListener(v -> {
            vibrate(v);
            if (listener != null) listener.onBackspace();
        });
    }

    public PasswordKeyboardView(Context context) {
        this(context, null);
    }

    public PasswordKeyboardView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void enableBackspaceLongPress(boolean enable) {
        // 长按右侧键触发退格
        if (keyIconRight == null) return;

        if (enable) {
            // A long press is consumed and calls onBackspace once, with no haptic feedback;
            // passing false removes the handler.
            keyIconRight.setOnLongClickListener(v -> {
                if (listener != null) listener.onBackspace();
                return true;
            });
        } else {
            keyIconRight.setOnLongClickListener(null);
        }
    }

    /**
     * 设置左下角按钮图标和无障碍描述
     */
    public void setLeftIcon(int iconRes, String contentDesc) {
        if (ivIconLeft != null) ivIconLeft.setImageResource(iconRes);
        if (keyIconLeft != null) keyIconLeft.setContentDescription(contentDesc);
    }

    /**
     * 设置右下角按钮图标和无障碍描述
     */
    public void setRightIcon(int iconRes, String contentDesc) {
        if (ivIconRight != null) ivIconRight.setImageResource(iconRes);
        if (keyIconRight != null) keyIconRight.setContentDescription(contentDesc);
    }

    public void setLeftIconVisible(boolean visible) {
        if (keyIconLeft != null) {
            // INVISIBLE keeps the key's space, so the rest of the grid does not shift, and
            // setClickable(false) stops presses while it is hidden.
            keyIconLeft.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            keyIconLeft.setClickable(visible);
        }
    }

    /**
     * 将右下角按钮重新绑定为“确认”动作
     */
    public void rebindRightAsConfirm() {
        if (keyIconRight == null) return;
        // Only the click listener is replaced; a long-press handler added by
        // enableBackspaceLongPress stays and still calls onBackspace.
        keyIconRight.setOnClickListener(v -> {
            vibrate(v);
            if (listener != null) listener.onConfirm();
        });
    }

    private void vibrate(View v) {
        try {
            // Any Throwable from haptics is swallowed, so a key press always reaches the listener.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } catch (Throwable ignored) {
            // 震动反馈失败时静默忽略，不影响功能
        }
    }

    /**
     * Passing null stops all key events from being forwarded.
     */
    public void setOnKeyListener(OnKeyListener listener) {
        this.listener = listener;
    }
}
