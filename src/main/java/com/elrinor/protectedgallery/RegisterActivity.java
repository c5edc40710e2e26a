/*
 * Collects a username, a login password and a length-limited album password, each password entered
 * twice. It validates them in a fixed order and passes them to AuthUtil.register. If an account
 * already exists, the form is skipped and the password screen opens instead. After a successful
 * registration it also opens that screen and finishes, so Back does not return here.
 */
package com.elrinor.protectedgallery;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class RegisterActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etUserPassword;
    private EditText etUserConfirm;
    private EditText etAlbumPassword;
    private EditText etAlbumConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a registered user never sees the form.
        if (AuthUtil.isRegistered(this)) {
            startActivity(new Intent(this, PasswordActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_register);

        etUsername = findViewById(R.id.etUsername);
        etUserPassword = findViewById(R.id.etUserPassword);
        etUserConfirm = findViewById(R.id.etUserConfirm);
        etAlbumPassword = findViewById(R.id.etAlbumPassword);
        etAlbumConfirm = findViewById(R.id.etAlbumConfirm);

        // 相册密码输入长度限制为 6 位
        etAlbumPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AuthUtil.ALBUM_PWD_LENGTH)});
        etAlbumConfirm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AuthUtil.ALBUM_PWD_LENGTH)});

        Button btnRegister = findViewById(R.id.btnRegister);
        TextView tvGoLogin = findViewById(R.id.tvGoLogin);

        btnRegister.setOnClickListener(v -> doRegister());

        tvGoLogin.setVisibility(View.GONE);
    }

    private void doRegister() {
        // Every field is trimmed, so leading or trailing spaces never become part of a password.
        String username = etUsername.getText().toString().trim();
        String userPwd = etUserPassword.getText().toString().trim();
        String userConfirm = etUserConfirm.getText().toString().trim();
        String albumPwd = etAlbumPassword.getText().toString().trim();
        String albumConfirm = etAlbumConfirm.getText().toString().trim();

        // Checks stop at the first failure and show one toast; for example, an empty username is
        // reported even when the passwords also mismatch.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, R.string.username_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Counted after trimming: "  abc12  " becomes "abc12", five characters, and is rejected.
        if (userPwd.length() < 6) {
            Toast.makeText(this, R.string.user_password_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!userPwd.equals(userConfirm)) {
            Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!AuthUtil.isAlbumPasswordValid(albumPwd)) {
            Toast.makeText(this, R.string.album_password_format, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!albumPwd.equals(albumConfirm)) {
            Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_SHORT).show();
            return;
        }

        // 登录密码与相册密码不能相同
        if (userPwd.equals(albumPwd)) {
            Toast.makeText(this, R.string.register_pwd_same_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The activity moves on only when the result is true; on false the fields keep their
        // contents for another try.
        boolean ok = AuthUtil.register(this, username, userPwd, albumPwd);
        if (ok) {
            Toast.makeText(this, R.string.register_success, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, PasswordActivity.class));
            finish();
        } else {
            Toast.makeText(this, R.string.register_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume so that a color changed on another screen shows on return.
        SettingsUtil.applyStatusBarColor(this);
    }
}
