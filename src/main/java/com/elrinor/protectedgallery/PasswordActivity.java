/*
 * Unlock screen for the gallery: a digit keypad, a row of dots and a hint line collect a password,
 * and a fingerprint key offers biometric unlock instead. Typed digits build up in a buffer that
 * the dots mirror. Reaching the expected length, or pressing confirm, hands the buffer to
 * AuthUtil.login; a failure clears the buffer and dots and shows an error hint. Success on either
 * path goes through enterAppAfterAuth, which opens the main screen, or the registration screen if
 * no registration exists, and finishes this activity.
 */
package com.elrinor.protectedgallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.Executor;

public class PasswordActivity extends AppCompatActivity {

    /**
     * Caps how many digits the buffer accepts and how many dots are drawn.
     */
    private static final int PWD_LEN = AuthUtil.ALBUM_PWD_LENGTH;

    private PasswordDotsView dotsView;
    private ImageView btnPwdBackspace;
    private TextView tvHint;
    private PasswordKeyboardView keyboardView;

    /**
     * Digits typed so far; its length is pushed to dotsView after every change, and appendDigit
     * keeps it at most PWD_LEN characters long.
     */
    private final StringBuilder inputBuffer = new StringBuilder();

    /**
     * Built once in onCreate and reused on every fingerprint key press.
     */
    private BiometricPrompt biometricPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView so an unregistered user is sent to registration without
        // inflating this layout; the return is needed because finish() does not stop the rest of
        // onCreate from running.
        if (!AuthUtil.isRegistered(this)) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_password);

        dotsView = findViewById(R.id.dotsView);
        btnPwdBackspace = findViewById(R.id.btnPwdBackspace);
        tvHint = findViewById(R.id.tvHint);
        keyboardView = findViewById(R.id.keyboardView);

        // 横屏单独处理 navigationBars 显示冲突
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 给键盘底部补一点 margin，避免被导航栏挡住
            keyboardView.post(() -> {
                // Runs inside post so the view is attached and root insets exist; before
                // attachment this can be null, which the check below covers.
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(keyboardView);
                if (insets != null) {
                    int bottomSystem = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                    if (bottomSystem > 0) {
                        // The margin is set to the system bar's bottom inset, so the keyboard sits
                        // just above the navigation bar in landscape; the cast assumes the parent
                        // layout supplies margin params.
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) keyboardView.getLayoutParams();
                        lp.bottomMargin = bottomSystem;
                        keyboardView.setLayoutParams(lp);
                    }
                }
            });
        }

        // setLength rebuilds the dot row to match the password length, then clear draws every dot
        // empty.
        dotsView.setLength(PWD_LEN);
        dotsView.clear();

        btnPwdBackspace.setOnClickListener(v -> backspace());
        // A long press wipes the whole entry; returning true consumes the event, so no backspace
        // click follows it.
        btnPwdBackspace.setOnLongClickListener(v -> {
            clearInput();
            return true;
        });

        // 登录页：左侧指纹 + 右侧确认
        keyboardView.setLeftIcon(R.drawable.ic_fingerprint,
                getString(R.string.pwd_keyboard_fingerprint_desc));
        keyboardView.setRightIcon(R.drawable.ic_check_white,
                getString(R.string.pwd_keyboard_confirm_desc));

        keyboardView.setOnKeyListener(new PasswordKeyboardView.OnKeyListener() {
            @Override public void onNumber(int number) { appendDigit(number); }
            @Override public void onBackspace() { backspace(); }
            @Override public void onLeftIcon() { tryBiometricLogin(); }
            @Override public void onConfirm() { tryConfirm(); }
        });

        // 右下角是确认
        keyboardView.rebindRightAsConfirm();

        // BiometricPrompt 初始化
        Executor executor = ContextCompat.getMainExecutor(this);
        // Callbacks arrive on the main executor, so they can update tvHint directly;
        // onAuthenticationFailed is a rejected attempt while the prompt stays open, and
        // onAuthenticationError shows the system's own message.
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                onBiometricSuccess();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                if (tvHint != null) {
                    tvHint.setText(errString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (tvHint != null) {
                    tvHint.setText(R.string.password_error);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsUtil.applyStatusBarColor(this);
    }

    private void appendDigit(int digit) {
        // Digits past PWD_LEN are ignored, so the dots never need more slots than were built.
        if (inputBuffer.length() >= PWD_LEN) return;
        inputBuffer.append(digit);
        dotsView.setFilled(inputBuffer.length());

        // 输入后将提示文字清空
        if (tvHint != null && !TextUtils.isEmpty(tvHint.getText())) {
            tvHint.setText("");
        }

        // Auto-verifies as soon as enough digits are typed; for example, if PWD_LEN were 6 and the
        // stored password had 4 characters, expectedLength gives 6 and verification starts on the
        // sixth digit.
        if (inputBuffer.length() >= expectedLength()) {
            tryVerify();
        }
    }

    private int expectedLength() {
        // Takes the larger of the length of AuthUtil.getPassword's result and PWD_LEN, so the
        // required length is never below PWD_LEN.
        return Math.max(AuthUtil.getPassword(this).length(), PWD_LEN);
    }

    private void backspace() {
        // Nothing to delete on an empty buffer.
        if (inputBuffer.length() == 0) return;
        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
        dotsView.setFilled(inputBuffer.length());
    }

    private void clearInput() {
        // Skips the redraw and hint reset when nothing has been typed.
        if (inputBuffer.length() == 0) return;
        inputBuffer.setLength(0);
        dotsView.clear();
        if (tvHint != null && !TextUtils.isEmpty(tvHint.getText())) {
            tvHint.setText("");
        }
    }

    private void tryConfirm() {
        int expectedLen = expectedLength();
        // The empty and too-short cases only show a toast and keep the input, so the user can keep
        // typing.
        if (inputBuffer.length() == 0) {
            Toast.makeText(this, R.string.pwd_confirm_hint_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (inputBuffer.length() < expectedLen) {
            Toast.makeText(this,
                    getString(R.string.pwd_confirm_hint_short, expectedLen),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        tryVerify();
    }

    private void tryBiometricLogin() {
        BiometricManager bm = BiometricManager.from(this);

        int authenticators;
        boolean allowDeviceCredential;

        // On Android 11 and up the prompt accepts a weak biometric or the screen lock credential;
        // below that it accepts strong or weak biometrics only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            allowDeviceCredential = true;
        } else {
            authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK;
            allowDeviceCredential = false;
        }

        // Capability is checked first, so the user gets a toast with a reason instead of a prompt
        // that cannot succeed.
        int canAuth = bm.canAuthenticate(authenticators);

        // 不能认证：统一给提示
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            int msgRes;
            switch (canAuth) {
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    msgRes = R.string.pwd_biometric_no_hardware;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    msgRes = R.string.pwd_biometric_not_enrolled;
                    break;
                default:
                    msgRes = R.string.pwd_biometric_unavailable;
                    break;
            }
            Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show();
            return;
        }

        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.pwd_biometric_title))
                .setSubtitle(getString(R.string.pwd_biometric_subtitle))
                .setAllowedAuthenticators(authenticators);

        // BiometricPrompt requires negative button text when device credential is not allowed and
        // forbids it when it is; build() throws otherwise.
        if (!allowDeviceCredential) {
            builder.setNegativeButtonText(getString(R.string.pwd_biometric_negative));
        }

        biometricPrompt.authenticate(builder.build());
    }

    private int getBiometricCapability() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.BIOMETRIC_WEAK;
    }

    private void onBiometricSuccess() {
        // Registration is checked again because a biometric success says nothing about whether an
        // app password exists.
        if (!AuthUtil.isRegistered(this)) {
            tvHint.setText(R.string.password_error);
            return;
        }
        enterAppAfterAuth();
    }

    private void tryVerify() {
        String pwd = inputBuffer.toString();
        // AuthUtil.login decides whether the typed digits match.
        if (AuthUtil.login(this, pwd)) {
            enterAppAfterAuth();
        } else {
            if (tvHint != null) tvHint.setText(R.string.password_error);
            // A wrong password resets both dots and buffer, so the next attempt starts from empty.
            dotsView.clear();
            inputBuffer.setLength(0);
        }
    }

    private void enterAppAfterAuth() {
        Intent intent;
        // Picks the main screen only when a registration exists; otherwise it goes to
        // registration.
        if (AuthUtil.isRegistered(this)) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, RegisterActivity.class);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back from the next screen
        // does not return to the lock.
        finish();
    }
}
