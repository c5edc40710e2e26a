/*
 * Lets the user change either the user password or the album password, picked by an int intent
 * extra. onCreate wires the views, adapts titles, hints and input limits to the mode, and attaches
 * a save handler. The handler checks the old password against the one AuthUtil holds, validates
 * and confirms the new one, then stores it through AuthUtil. In album mode it first re-encrypts
 * all media through ImageUtil and saves the new password only if that succeeds. Each of the three
 * password fields gets its own show/hide toggle.
 */
package com.elrinor.protectedgallery;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 密码设置页 - 用于修改用户密码或相册密码
 */
public class SetPasswordActivity extends AppCompatActivity {

    /**
     * Intent extra key whose int value must be MODE_USER_PWD or MODE_ALBUM_PWD; any value other
     * than MODE_USER_PWD is handled as album mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_USER_PWD = 0;
    public static final int MODE_ALBUM_PWD = 1;

    private EditText etOldPwd; // 旧密码
    private EditText etNewPwd; // 新密码
    private EditText etConfirmNewPwd; // 确认新密码
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        // A caller that omits the extra gets album mode.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_ALBUM_PWD);

        TextView tvPwdTitle = findViewById(R.id.tvPwdTitle);
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        etOldPwd = findViewById(R.id.etOldPwd);
        etNewPwd = findViewById(R.id.etNewPwd);
        etConfirmNewPwd = findViewById(R.id.etConfirmNewPwd);

        Button btnSave = findViewById(R.id.btnSavePwd);

        ImageView btnToggleOldPwd = findViewById(R.id.btnToggleOldPwd);
        ImageView btnToggleNewPwd = findViewById(R.id.btnToggleNewPwd);
        ImageView btnToggleConfirmNewPwd = findViewById(R.id.btnToggleConfirmNewPwd);
        setupPwdVisibilityToggle(etOldPwd, btnToggleOldPwd);
        setupPwdVisibilityToggle(etNewPwd, btnToggleNewPwd);
        setupPwdVisibilityToggle(etConfirmNewPwd, btnToggleConfirmNewPwd);

        if (mode == MODE_USER_PWD) {
            tvPwdTitle.setText(R.string.change_user_password);
            btnSave.setText(R.string.change_user_password);
            etNewPwd.setHint("新密码(不少于6位)");
        } else {
            tvPwdTitle.setText(R.string.change_album_password);
            btnSave.setText(R.string.change_album_password);
            etNewPwd.setHint("新密码(6位)");
            etConfirmNewPwd.setHint("再次输入新密码(6位)");
            // Only album mode restricts input to digits (still masked) and caps it at 6 characters.
            // User mode keeps the layout's input type with no length cap.
            etNewPwd.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etConfirmNewPwd.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(AuthUtil.ALBUM_PWD_LENGTH);
            etNewPwd.setFilters(new InputFilter[]{lengthFilter});
            etConfirmNewPwd.setFilters(new InputFilter[]{lengthFilter});
        }

        btnSave.setOnClickListener(v -> {
            // Inputs are trimmed, so leading or trailing spaces are never part of a password: "
            // abc123 " is compared and saved as "abc123".
            String oldPwd = etOldPwd.getText().toString().trim();
            String newPwd = etNewPwd.getText().toString().trim();
            String confirmNewPwd = etConfirmNewPwd.getText().toString().trim();

            // The old password is always checked first, against the store that matches the mode,
            // before any format check on the new one.
            String currentPwd = mode == MODE_USER_PWD ? AuthUtil.getUserPassword(this) : AuthUtil.getPassword(this);
            if (!oldPwd.equals(currentPwd)) {
                Toast.makeText(this, "旧密码错误", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mode == MODE_ALBUM_PWD) {
                if (!AuthUtil.isAlbumPasswordValid(newPwd)) {
                    Toast.makeText(this, R.string.album_password_format, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (newPwd.length() < 6) {
                Toast.makeText(this, "新密码至少6位", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!newPwd.equals(confirmNewPwd)) {
                Toast.makeText(this, "两次输入新密码不一致", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mode == MODE_USER_PWD) {
                AuthUtil.updateUserPassword(this, newPwd);
                Toast.makeText(this, R.string.user_password_changed, Toast.LENGTH_SHORT).show();
            } else {
                // Re-encryption runs before the new album password is stored; on false the handler
                // returns early, so updateAlbumPassword is skipped and the stored password stays
                // the old one.
                if (!ImageUtil.reEncryptAllMedia(this, oldPwd, newPwd)) {
                    Toast.makeText(this, "部分文件重加密失败，请核对旧密码", Toast.LENGTH_LONG).show();
                    return;
                }

                AuthUtil.updateAlbumPassword(this, newPwd);
                Toast.makeText(this, R.string.album_password_changed, Toast.LENGTH_SHORT).show();
            }
            // The page closes only after a successful save; every failed check returns first and
            // leaves the inputs in place.
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a status bar colour changed elsewhere is picked up on return.
        SettingsUtil.applyStatusBarColor(this);
    }

    private void setupPwdVisibilityToggle(EditText editText, ImageView toggleBtn) {
        // A one-element array gives the lambda mutable state; each call creates its own, so every
        // field toggles on its own, starting hidden.
        final boolean[] visible = {false};
        toggleBtn.setOnClickListener(v -> {
            visible[0] = !visible[0];
            // The cursor position is saved because the input type is reset below; if there is no
            // selection (-1), the cursor goes to the end of the text.
            int selection = editText.getSelectionStart();
            editText.setInputType(visible[0]
                    ? (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    : (android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
            editText.setSelection(selection >= 0 ? selection : editText.length());
            toggleBtn.setImageResource(visible[0] ? R.drawable.ic_eye_off : R.drawable.ic_eye);
        });
    }
}
