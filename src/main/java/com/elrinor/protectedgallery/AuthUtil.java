/*
 * Stores the account name, account login password and album password in the private "config"
 * SharedPreferences file and checks them by plain string comparison. A non-empty username marks
 * the app as registered, and register refuses to run again once one exists. Until they are
 * written, the album password reads as 123456 and the login password falls back to the album
 * password. login compares input only against the album password, while isAlbumPasswordValid
 * checks the format without touching storage.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 账号与密码工具类。
 *
 * <p>相册密码为 6 位数字，默认初始密码 123456；账号登录密码可与相册密码不同。</p>
 */
public class AuthUtil {

    /**
     * AvatarUtil opens the same "config" file for its avatar version, so key names here must not
     * collide with its keys.
     */
    private static final String PREFS = "config";
    private static final String KEY_PASSWORD = "album_password";
    /** 用户名（登录账号），为空表示尚未注册 */
    private static final String KEY_USERNAME = "username";
    /** 账号登录密码：注册时设置，可与相册密码不同 */
    private static final String KEY_USER_PASSWORD = "user_password";
    private static final String DEFAULT_PASSWORD = "123456";

    /** 相册密码固定为 6 位数字 */
    public static final int ALBUM_PWD_LENGTH = 6;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 是否已完成注册（已设置用户名） */
    public static boolean isRegistered(Context context) {
        // The empty default makes a missing key and a stored empty username both count as
        // unregistered.
        return !sp(context).getString(KEY_USERNAME, "").isEmpty();
    }

    /** 当前登录用户名；未注册时为空串 */
    public static String getUsername(Context context) {
        return sp(context).getString(KEY_USERNAME, "");
    }

    /** 校验相册密码格式：必须为 6 位纯数字 */
    public static boolean isAlbumPasswordValid(String password) {
        if (password == null || password.length() != ALBUM_PWD_LENGTH) {
            return false;
        }
        // Character.isDigit also accepts non-ASCII decimal digits, so six such characters pass
        // this check as well as "012345".
        for (int i = 0; i < password.length(); i++) {
            if (!Character.isDigit(password.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 相册密码 */
    public static String getPassword(Context context) {
        return sp(context).getString(KEY_PASSWORD, DEFAULT_PASSWORD);
    }

    /** 账号登录密码；未设置时退回相册密码 */
    public static String getUserPassword(Context context) {
        // The null default tells "never stored" apart from a stored empty string, which is
        // returned as is rather than falling back.
        String v = sp(context).getString(KEY_USER_PASSWORD, null);
        return v != null ? v : getPassword(context);
    }

    /**
     * 注册账号：设置用户名、登录密码和相册密码（此处不做格式校验）。
     *
     * @return 是否注册成功；已注册则返回 false（拒绝重复注册）
     */
    public static boolean register(Context context, String username,
                                    String userPassword, String albumPassword) {
        if (isRegistered(context)) {
            return false;
        }
        // apply updates the in-memory map at once and writes to disk in the background, so an
        // isRegistered call right after this returns true.
        sp(context).edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_USER_PASSWORD, userPassword)
                .putString(KEY_PASSWORD, albumPassword)
                .apply();
        return true;
    }

    /** 校验输入是否与当前相册密码一致 */
    public static boolean login(Context context, String input) {
        // Null input is rejected; before any album password is stored, "123456" matches the
        // default.
        return input != null && input.equals(getPassword(context));
    }

    /** 更新账号登录密码 */
    public static void updateUserPassword(Context context, String newPwd) {
        // No format or null check is done here, matching register.
        sp(context).edit().putString(KEY_USER_PASSWORD, newPwd).apply();
    }

    /** 更新相册密码 */
    public static void updateAlbumPassword(Context context, String newPwd) {
        sp(context).edit().putString(KEY_PASSWORD, newPwd).apply();
    }
}
