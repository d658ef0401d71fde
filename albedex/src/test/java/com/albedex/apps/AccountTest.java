/*
 * Drives the account screens end to end under Robolectric: registering, logging in, recovering the
 * password, editing the profile, the settings page and logging out, plus loads that fail. Each
 * test seeds or reads the shared Backend store (users, SMS codes, uids). It then checks what the
 * app keeps afterwards: the uid preference, the MUserinfo table, and whether PushServer holds a
 * binding for the uid. The static helpers find views by id. The waiting helpers poll Screen.idle
 * in 100 ms steps, at most 50 of them, before asserting, because the app answers asynchronously.
 */
package com.albedex.apps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.albedex.apps.activity.FindPwdActivity;
import com.albedex.apps.activity.LoginActivity;
import com.albedex.apps.activity.SettingPwdActivity;
import com.albedex.apps.activity.SettingsActivity;
import com.albedex.apps.activity.UserInfoActivity;
import com.albedex.apps.activity.VerifyPhoneActivity;
import com.albedex.apps.bean.MUserinfo;
import com.albedex.apps.cim.client.android.CIMPushManager;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.utils.CipherUtil;
import com.albedex.apps.utils.ImageUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.rey.material.widget.Switch;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Screen;
import stubs.StandIns;
import stubs.push.PushServer;
import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once per class, before the first test. All tests then share Backend.store(), so
        // each test makes its own random phone rather than reusing a fixed account.
        StandIns.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an 11-digit number from 139 and a random value below 100000000, zero-padded to eight
     * digits; for example 4321 gives 13900004321. The randomness keeps accounts made by different
     * tests apart in the shared store.
     */
    private static String phone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /**
     * Adds an account to the backend store with the password passed through
     * CipherUtil.generatePassword, so the screens can then log in with the plain password. Returns
     * the phone that identifies the account.
     */
    private static String user(String password) {
        String phone = phone();
        Backend.store().addUser(phone, CipherUtil.generatePassword(password));
        return phone;
    }

    private static int uid() {
        // Reads the uid kept in the app's preferences. 0, the default, is what the tests expect
        // when nobody is logged in, as after logout.
        return SharedPrefsUtil.getValue(app(), "uid", 0);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling before every click rather than after it keeps even back-to-back clicks in a test more
     * than 1 s apart.
     */
    private static void click(Activity a, int id) {
        Screen.idle(1100); // NoDoubleClickListener drops a click within 1 s of the last
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void error(Activity a, int id, String expected) {
        // String.valueOf turns a missing error into the text null. A field that shows no error
        // therefore fails with a readable mismatch rather than a NullPointerException.
        assertEquals(expected, String.valueOf(((EditText) a.findViewById(id)).getError()));
    }

    private static void toast(String expected) {
        // Polls the latest toast for up to 50 steps of 100 ms, about 5 s, because the text arrives
        // after an asynchronous answer. Only the latest toast counts, so a test that expects the
        // same text twice must reset ShadowToast between checks.
        for (int i = 0; i < 50 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) Screen.idle(100);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    private static MaterialDialog dialog() {
        // Casts the most recently shown dialog. Callers open it first with a click; a dialog of
        // another type at that moment would fail the cast.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void finished(Activity a) {
        // Uses the same 5 s poll as toast, for screens that close only after a server answer.
        for (int i = 0; i < 50 && !a.isFinishing(); i++) Screen.idle(100);
        assertTrue(a.isFinishing());
    }

    private static LoginActivity login(String phone, String password) {
        // Returns as soon as the login button is clicked. Callers then check a toast or call
        // finished themselves.
        LoginActivity a = Screen.open(new Intent(app(), LoginActivity.class));
        type(a, R.id.login_username_et, phone);
        type(a, R.id.login_password_et, password);
        click(a, R.id.login_login_btn);
        return a;
    }

    @Test
    public void registerWithTheSmsCodeAndTheProtocolThenLogsInByItself() throws Exception {
        LoginActivity a = Screen.open(new Intent(app(), LoginActivity.class));
        click(a, R.id.login_register_btn);
        // The register button swaps the login pager to its second page, index 1.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.login_vp)).getCurrentItem());
        click(a, R.id.register_get_vcode_btn);
        error(a, R.id.register_username_et, "请输入手机号");
        // Ten digits fill the field, so the number is rejected as malformed rather than as empty.
        type(a, R.id.register_username_et, "1391234567");
        click(a, R.id.register_get_vcode_btn);
        error(a, R.id.register_username_et, "请输入正确的手机号");

        String phone = phone();
        type(a, R.id.register_username_et, phone);
        click(a, R.id.register_get_vcode_btn);
        toast("验证码已发送");
        // Once the code is sent the button stays disabled. One idle second later it is checked
        // while the countdown is still running.
        Screen.idle(1000);
        assertFalse(a.findViewById(R.id.register_get_vcode_btn).isEnabled()); // the 60 s countdown
        // The code is read back from the backend store, which records the code issued for this
        // phone.
        String code = Backend.store().smsCode(phone);
        type(a, R.id.register_password_et, "secret1");
        type(a, R.id.register_vcode_et, code);
        CompoundButton protocol = (CompoundButton) a.findViewById(R.id.register_protocol_cb);
        protocol.setChecked(false);
        click(a, R.id.register_register_btn);
        toast("请先同意注册协议");
        protocol.setChecked(true);
        // Appending a digit makes the code certain to differ from the stored one, so the backend
        // answers with the wrong-code toast.
        type(a, R.id.register_vcode_et, code + "9");
        click(a, R.id.register_register_btn);
        toast("验证码错误");

        type(a, R.id.register_vcode_et, code);
        click(a, R.id.register_register_btn);
        // A successful registration closes the screen and also logs in. The backend's uid for the
        // phone is saved in the preferences, and the push server gets a binding under that uid, as
        // a string, within 5 s.
        finished(a);
        int uid = Backend.store().uid(phone);
        assertTrue(uid > 0);
        assertEquals(uid, uid());
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));
    }

    @Test
    public void loginSavesTheUserStartsPushAndOpensTheOrderAndUserTabs() throws Exception {
        // With no uid stored, the User tab of the home screen starts LoginActivity instead of
        // switching pages. That started intent is then reused to open the login screen.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ViewPager pager = (ViewPager) home.get().findViewById(R.id.home_viewpager);
        home.get().findViewById(R.id.home_bottom_user_ll).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        String phone = user("pw123456");
        LoginActivity a = Screen.open(next);
        click(a, R.id.login_login_btn);
        error(a, R.id.login_username_et, "请输入手机号");
        // Dropping the first digit leaves ten digits, which the screen rejects as a malformed
        // number.
        type(a, R.id.login_username_et, phone.substring(1));
        click(a, R.id.login_login_btn);
        error(a, R.id.login_username_et, "请输入正确的手机号");
        type(a, R.id.login_username_et, phone);
        click(a, R.id.login_login_btn);
        error(a, R.id.login_password_et, "请输入密码");
        type(a, R.id.login_password_et, "wrong");
        click(a, R.id.login_login_btn);
        toast("用户名或密码错误");
        assertFalse(a.isFinishing());

        type(a, R.id.login_password_et, "pw123456");
        click(a, R.id.login_login_btn);
        finished(a);
        int uid = Backend.store().uid(phone);
        assertEquals(uid, uid());
        // Login also stores the user row locally, and the test expects the row for this uid to
        // hold status 1.
        MUserinfo saved = DbUtils.create(app()).findFirst(Selector.from(MUserinfo.class).where("uid", "=", uid));
        assertEquals(1, saved.getStatus());
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));

        // The assertions rely on this order: home is paused and resumed before the clicks.
        // Afterwards the Order and User tabs move the pager to pages 3 and 4, and no LoginActivity
        // is started.
        home.pause().resume();
        home.get().findViewById(R.id.home_bottom_order_ll).performClick();
        assertEquals(3, pager.getCurrentItem());
        home.get().findViewById(R.id.home_bottom_user_ll).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void findPasswordWithTheSmsCodeThenLogInWithTheNewOne() {
        String phone = user("oldpass");
        FindPwdActivity a = Screen.open(new Intent(app(), FindPwdActivity.class));
        type(a, R.id.find_pwd_username_et, phone);
        click(a, R.id.find_pwd_get_vcode_btn);
        toast("验证码已发送");
        String code = Backend.store().smsCode(phone);
        type(a, R.id.find_pwd_vcode_et, code + "9");
        click(a, R.id.find_pwd_confirm_btn);
        toast("验证码错误");
        type(a, R.id.find_pwd_vcode_et, code);
        click(a, R.id.find_pwd_confirm_btn);
        // The right code leads on to SettingPwdActivity, where the new password is set.
        Intent next = Screen.next(5);
        assertEquals(SettingPwdActivity.class.getName(), next.getComponent().getClassName());

        SettingPwdActivity s = Screen.open(next);
        click(s, R.id.setting_pwd_confirm_btn);
        error(s, R.id.setting_password_et, "请输入密码");
        type(s, R.id.setting_password_et, "newpass");
        click(s, R.id.setting_pwd_confirm_btn);
        // Setting the password closes the screen and shows the success toast.
        finished(s);
        toast("密码设置成功");

        // Logging in again shows that the old password no longer works and the new one does. login
        // returns at once, so each attempt is checked separately.
        login(phone, "oldpass");
        toast("用户名或密码错误");
        finished(login(phone, "newpass"));
    }

    @Test
    public void profileShowsSavesUploadsTheHeadAndVerifiesThePhone() throws Exception {
        // The uid preference is written directly, so the profile opens as this user without going
        // through the login screen.
        int uid = Backend.store().uid(user("pw"));
        SharedPrefsUtil.putValue(app(), "uid", uid);
        UserInfoActivity a = Screen.open(new Intent(app(), UserInfoActivity.class));
        int[] rows = {R.id.user_info_nickname_mrl, R.id.user_info_real_name_mrl, R.id.user_info_address_mrl};
        String[] values = {"小王", "王小明", "上海市南京路1号"};
        // Each row opens an input dialog, and its positive button saves the value. The toast is
        // reset after each save because all three saves show the same text; a leftover toast would
        // let the next check pass before the next save has answered.
        for (int i = 0; i < 3; i++) {
            click(a, rows[i]);
            dialog().getInputEditText().setText(values[i]);
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            toast("保存成功");
            ShadowToast.reset();
        }

        // Changing the head involves two results in a row. The positive button starts an
        // ACTION_GET_CONTENT picker; the picked content URI leads to a second activity started for
        // a result, whose answer carries a 150 by 150 bitmap in the data extra.
        click(a, R.id.user_info_head_mrl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        toast("头像保存成功");
        // The head read back from USER_HEAD_PORTRAIT plus the uid must match, byte for byte, the
        // file the app wrote at ImageUtils.getUserHeadName.
        try (InputStream in = new URL(ServiceURL.USER_HEAD_PORTRAIT + uid).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get(ImageUtils.getUserHeadName(a, uid))), in.readAllBytes());
        }

        // The phone row asks for confirmation and then opens VerifyPhoneActivity. That screen runs
        // the same send, wrong-code and right-code steps as registration, here with a new random
        // number.
        click(a, R.id.user_info_phone_mrl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        VerifyPhoneActivity v = Screen.open(Screen.next(2));
        String phone = phone();
        type(v, R.id.verify_phone_username_et, phone);
        click(v, R.id.verify_phone_get_vcode_btn);
        toast("验证码已发送");
        String code = Backend.store().smsCode(phone);
        type(v, R.id.verify_phone_vcode_et, code + "9");
        click(v, R.id.verify_phone_confirm_btn);
        toast("验证码错误");
        type(v, R.id.verify_phone_vcode_et, code);
        click(v, R.id.verify_phone_confirm_btn);
        finished(v);
        toast("手机验证成功");

        // A fresh profile screen loads asynchronously. The test therefore waits for the new phone
        // to appear before checking that the three saved values came back too.
        UserInfoActivity again = Screen.open(new Intent(app(), UserInfoActivity.class));
        for (int i = 0; i < 50 && !phone.equals(text(again, R.id.user_info_phone_tv)); i++) Screen.idle(100);
        assertEquals(phone, text(again, R.id.user_info_phone_tv));
        assertEquals(values[0], text(again, R.id.user_info_nickname_tv));
        assertEquals(values[1], text(again, R.id.user_info_real_name_tv));
        assertEquals(values[2], text(again, R.id.user_info_address_tv));
    }

    @Test
    public void settingsKeepTheSwitchesShareAndLogOutBackToPageZero() throws Exception {
        String phone = user("pw");
        int uid = Backend.store().uid(phone);
        finished(login(phone, "pw"));
        // Home is built after the login has finished, so the User tab switches to page 4 at once.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.home_bottom_user_ll).performClick();
        ViewPager pager = (ViewPager) home.get().findViewById(R.id.home_viewpager);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));

        // Rows on the user page start screens, and Screen.next returns the intent each one
        // started: first the profile, then the settings screen.
        click(home.get(), R.id.user_personal_center_head_mrl);
        assertEquals(UserInfoActivity.class.getName(), Screen.next(1).getComponent().getClassName());
        click(home.get(), R.id.user_settings_mrl);
        SettingsActivity s = Screen.open(Screen.next(1));
        ((Switch) s.findViewById(R.id.setting_vibration)).setChecked(true);
        assertTrue(SharedPrefsUtil.getValue(app(), "vibration", false));
        // ActivityManager is made to report SettingsActivity as the top activity before the push
        // message arrives. With the preference on, a 500 ms vibration is then expected, and the
        // test polls for it for up to 5 s.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), SettingsActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        PushServer.deliver(String.valueOf(uid), new PushServer.Message("0", "service", "你好", 0));
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < 50 && shadowOf(vibrator).getMilliseconds() != 500; i++) Screen.idle(100);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        click(s, R.id.settings_share_mrl);
        // Share starts a chooser. The actual send intent sits in the chooser's EXTRA_INTENT extra
        // and carries the recommendation text.
        Intent send = Screen.next(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("推荐albedex法律服务"));
        click(s, R.id.settings_clear_cache_mrl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        toast("清除缓存成功");
        click(s, R.id.settings_about_albedex_mrl);
        assertEquals("关于albedex", dialog().getTitleView().getText().toString());
        dialog().dismiss();
        // Changing the password reuses FindPwdActivity under a different title.
        click(s, R.id.settings_change_password_mrl);
        Intent change = Screen.next(1);
        assertEquals(FindPwdActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("修改密码", text(Screen.open(change), R.id.find_pwd_title_tv));

        // Confirming logout closes settings at once and clears the uid, the vibration preference
        // and every MUserinfo row.
        click(s, R.id.settings_logout_btn);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(s.isFinishing());
        assertEquals(0, uid());
        assertFalse(SharedPrefsUtil.getValue(app(), "vibration", false));
        assertTrue(DbUtils.create(app()).findAll(Selector.from(MUserinfo.class)).isEmpty());
        // The unbinding is awaited rather than assumed. The test keeps delivering a message until
        // deliver reports no binding for the uid, up to 50 tries 100 ms apart.
        boolean bound = true;
        for (int i = 0; i < 50 && bound; i++) {
            Screen.idle(100);
            bound = PushServer.deliver(String.valueOf(uid), new PushServer.Message("0", "service", "?", 0));
        }
        assertFalse(bound);

        // After logout, a resumed home is back on page 0, and the Order tab sends the user to
        // LoginActivity.
        home.pause().resume();
        assertEquals(0, pager.getCurrentItem());
        home.get().findViewById(R.id.home_bottom_order_ll).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A finger pulling the view down. */
    private static void pull(View v) {
        // Six touch points on the same x of 50, 20 ms apart: DOWN at y 10, MOVEs to 60, 200, 500
        // and 900, and UP at 900. Together they form an 890 px downward drag dispatched to the
        // view.
        int[] ys = {10, 60, 200, 500, 900, 900};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 50, ys[i], 0));
        }
    }

    @Test
    public void failedProfileLoadsStopTheirSpinnersAndClosedScreensIgnoreLateCountdownsAndAnswers() throws Exception {
        // Starts the countdown, then destroys the login screen and idles 1.5 s so its ticks fall
        // after the destroy. The test passes only if nothing throws.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.login_register_btn);
        type(login.get(), R.id.register_username_et, phone());
        click(login.get(), R.id.register_get_vcode_btn);
        toast("验证码已发送");
        login.pause().stop().destroy();
        Screen.idle(1500); // the countdown would tick on the closed register page

        String phone = user("pw");
        SharedPrefsUtil.putValue(app(), "uid", Backend.store().uid(phone));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        try {
            home.get().findViewById(R.id.home_bottom_user_ll).performClick();
            // The account text, whose view id is spelled uesr, shows the phone once the user page
            // has loaded.
            for (int i = 0; i < 50 && !phone.equals(text(home.get(), R.id.uesr_account_tv)); i++) Screen.idle(100);
            UserInfoActivity info = Screen.open(new Intent(app(), UserInfoActivity.class));
            Screen.idle(1000);
            SwipyRefreshLayout user = (SwipyRefreshLayout) home.get().findViewById(R.id.user_srl);
            SwipyRefreshLayout profile = (SwipyRefreshLayout) info.findViewById(R.id.user_info_srl);
            // The port is kept so the backend restarts where the app still sends its requests. The
            // finally block makes that restart happen even when an assertion fails.
            int port = Backend.port();
            Backend.stop();
            try {
                // With the backend down, both pulls fail, and each layout must stop its refresh
                // spinner within 1.5 s.
                pull(user);
                pull(profile);
                Screen.idle(1500);
                assertFalse(user.isRefreshing());
                assertFalse(profile.isRefreshing());

                SharedPrefsUtil.putValue(app(), "uid", 0); // a guest's profile loads nothing, then a save fails
                UserInfoActivity guest = Screen.open(new Intent(app(), UserInfoActivity.class));
                click(guest, R.id.user_info_nickname_mrl);
                dialog().getInputEditText().setText("小王");
                dialog().getActionButton(DialogAction.POSITIVE).performClick();
                toast(app().getString(R.string.login_http_error));
            } finally {
                Backend.start(port);
            }
            home.pause().resume(); // the User page asks again and is closed before the answer comes
            home.pause().stop().destroy();
            Screen.idle(1500);
        } finally {
            // Stops push and then joins each thread named cim-push, up to 5 s apiece. This ends
            // the push work the test started before the next test runs.
            CIMPushManager.stop(app());
            for (Thread push : Thread.getAllStackTraces().keySet()) {
                if (push.getName().equals("cim-push")) push.join(5000);
            }
        }
    }
}
