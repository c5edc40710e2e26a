/*
 * Robolectric tests that drive the app from its launcher. A first launch opens registration, and a
 * successful registration leads to the PIN screen. From there, either the right PIN or a simulated
 * successful fingerprint reaches the main screen, which opens on its image tab. Each test starts
 * with App.launch() and hands each returned activity to the next helper, so the steps only work in
 * this order. Bad registration input and a wrong PIN must leave the user on the same screen.
 */
package com.elrinor.protectedgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import java.io.File;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** 从启动器开始：注册、PIN 解锁、指纹解锁，进入主页面的图片页。 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartRegistersThenPinOpensImageTab() {
        Activity first = App.launch();
        assertTrue(first instanceof RegisterActivity);

        // App.register returns the activity that follows the register screen. Here it must be the
        // PIN screen, and AuthUtil must already report the entered username.
        Activity password = App.register(first, "tester", App.USER_PWD, App.PIN);
        assertTrue(password instanceof PasswordActivity);
        assertEquals("tester", AuthUtil.getUsername(first));

        App.enterPin(password, App.PIN);
        Activity main = App.follow(password);
        assertTrue(main instanceof MainActivity);

        // Pager page 0 and the bottom bar's image item must agree, which shows the image tab is
        // the one that opens.
        ViewPager2 pager = main.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        assertEquals(R.id.nav_image, nav.getSelectedItemId());
        // 图片页根目录：默认文件夹 hide_images
        assertTrue(new File(main.getFilesDir(), "hide_images").isDirectory());
        // A fresh install lists exactly one entry, the default folder. Its label is read only
        // after App.idle(), once the list has a child row to inspect.
        RecyclerView rv = main.findViewById(R.id.rvContent);
        assertNotNull(rv.getAdapter());
        assertEquals(1, rv.getAdapter().getItemCount());
        App.idle();
        TextView name = rv.getChildAt(0).findViewById(R.id.tvFolderName);
        assertEquals(main.getString(R.string.folder_default_image), name.getText().toString());
    }

    @Test
    public void registerMistakesAreShownAndNothingStored() {
        Activity register = App.launch();
        // An empty username keeps the register screen open and reports the error as the latest
        // toast.
        Activity stay = App.register(register, "", App.USER_PWD, App.PIN);
        assertEquals(register.getString(R.string.username_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(stay.isFinishing());

        // Only the username and confirm fields are retyped before the second attempt. The expected
        // result is the mismatch toast, with AuthUtil still reporting no registration.
        App.type(register, R.id.etUsername, "tester");
        App.type(register, R.id.etUserConfirm, "other123");
        App.click(register, R.id.btnRegister);
        assertEquals(register.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthUtil.isRegistered(register));
    }

    @Test
    public void wrongPinShowsErrorAndClearsDots() {
        Activity password = App.register(App.launch(), "tester", App.USER_PWD, App.PIN);
        // A PIN other than App.PIN keeps the screen open, shows the error hint and resets the dots
        // to 0 filled, so the next attempt starts empty.
        App.enterPin(password, "111111");
        assertFalse(password.isFinishing());
        assertEquals(password.getString(R.string.password_error),
                ((TextView) password.findViewById(R.id.tvHint)).getText().toString());
        assertEquals(0, ((PasswordDotsView) password.findViewById(R.id.dotsView)).getFilled());
    }

    @Test
    public void fingerprintOpensMainScreen() {
        Activity password = App.register(App.launch(), "tester", App.USER_PWD, App.PIN);
        // The shadow of the system BiometricManager is told authentication is possible before the
        // fingerprint key on the keypad is pressed.
        BiometricManager bm = (BiometricManager) password.getSystemService(Context.BIOMETRIC_SERVICE);
        ((ShadowBiometricManager) Shadow.extract(bm)).setCanAuthenticate(true);
        App.click(password, R.id.keyIconLeft);
        // Completes the prompt session opened by the key press as a success. App.idle() then runs
        // before the next started activity is checked.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        App.idle();
        assertTrue(App.follow(password) instanceof MainActivity);
    }
}
