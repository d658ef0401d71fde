package com.dalratec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.dalratec.app.activity.*;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.cim.nio.mutual.Message;
import com.dalratec.app.common.CipherUtil;
import com.dalratec.app.dao.impl.MUserinfoDAOImpl;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.entity.ResultVO;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.Screen;
import stubs.StandIns;
import stubs.push.PushServer;
import stubs.server.Backend;
import stubs.server.Store;

/** Register, log in, find/change password, profile, phone, security settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * The application under test is the app's GlobalApplication, so these two fields refer to one
     * object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final GlobalApplication gapp = (GlobalApplication) app;
    private final Store store = Backend.store();

    /**
     * Builds an 11-digit number: "139" followed by a random value below 100000000, padded to eight
     * digits. For example, 42 gives 13900000042. A fresh number per use makes it unlikely that two
     * tests meet the same account in the shared store.
     */
    private static String phone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /**
     * Checks up to 100 times, idling for 100 between tries, then asserts one last check. A
     * condition that never becomes true therefore fails the test instead of returning quietly.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) Screen.idle(100);
        assertTrue(done.call());
    }

    /**
     * Reads the text of the latest toast from its R.id.toast_message view; returns null when no
     * toast has been recorded since the last reset.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /**
     * Waits for this exact text, then resets the toast record so the next wait cannot be satisfied
     * by the same toast.
     */
    private static void toast(String text) throws Exception {
        until(() -> text.equals(toast()));
        ShadowToast.reset();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A failed request's message, and its loading dialog closed. */
    private static void failed(String text) throws Exception {
        // The message is checked first; the dialog check then reads whatever dialog was shown
        // last, which throws if none exists.
        toast(text);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Looks the view up in the window of the most recently shown dialog; throws if no dialog has
     * been shown.
     */
    private static TextView inDialog(int id) {
        return (TextView) ShadowDialog.getLatestDialog().getWindow().findViewById(id);
    }

    /** A backend user, set as the app's user and saved as a login saves it. */
    private int loggedIn(String phone, String password) {
        // The backend and the local row both keep the password as CipherUtil.generatePassword
        // returns it, not as plain text.
        int uid = store.addUser(phone, CipherUtil.generatePassword(password));
        MUserinfo user = new MUserinfo();
        user.setId(uid);
        user.setAccount(phone);
        user.setPassword(CipherUtil.generatePassword(password));
        gapp.setUser(user);
        // Only id, account and password are written to the local user row.
        ContentValues row = new ContentValues();
        row.put("id", uid);
        row.put("account", phone);
        row.put("password", user.getPassword());
        new MUserinfoDAOImpl(app).add(row);
        return uid;
    }

    private int saved(String column, String value) {
        // Counts local user rows whose column equals the value. The tests expect 0 after logout
        // and 1 after a login or registration.
        return new MUserinfoDAOImpl(app).query(null, column + "=?", new String[] {value}, null, null, null).getCount();
    }

    private static String status(String phone, String password) throws Exception {
        // Logs in through the business layer, bypassing the screens, and returns the status of the
        // "result" entry. These tests expect "success" or "error".
        return ((ResultVO) new UserBizImpl().login(phone, CipherUtil.generatePassword(password)).get("result")).getStatus();
    }

    @Test
    public void register() throws Exception {
        // The extras ask the login screen to come back to the chat tab; the home screen checked at
        // the end shows that tab.
        Activity login = Screen.open(new Intent(app, LoginActivity.class).putExtra("tabName", HomeActivity.TAB_CHAT)
                .putExtra("login_is_open", true).putExtra("logout", true));
        click(login, R.id.login_btn_regist);
        Activity r = Screen.open(Screen.next(1));
        assertTrue(r instanceof RegistActivity);

        // Asking for a code with no phone number typed is refused with a toast.
        click(r, R.id.regist_btn_verify_code);
        toast("请填写手机号码");
        String phone = phone();
        type(r, R.id.regist_cet_username, phone);
        click(r, R.id.regist_btn_verify_code);
        toast("获取成功，短信验证码已发出。");
        // After a second the code button shows a countdown instead of its label.
        Screen.idle(1000);
        assertTrue(text(r, R.id.regist_btn_verify_code).endsWith("秒后可重新发送"));

        click(r, R.id.regist_btn_regist_pro);
        Activity protocol = Screen.open(Screen.next(1));
        assertTrue(Screen.texts(protocol).contains(app.getString(R.string.regist_protocol_text)));

        click(r, R.id.regist_btn_regist);
        toast("请填写密码");
        type(r, R.id.regist_cet_password, "secret1");
        // Prefixing 1 gives a code one digit longer than the SMS code, so it cannot match.
        type(r, R.id.regist_cet_verify_code, "1" + store.smsCode(phone));
        ((CompoundButton) r.findViewById(R.id.regist_cb_pro)).setChecked(false);
        // Unticking the agreement makes the button unclickable. performClick below still runs its
        // listener, which shows the agreement toast.
        assertFalse(r.findViewById(R.id.regist_btn_regist).isClickable());
        click(r, R.id.regist_btn_regist);
        toast("请同意示例应用注册协议");
        ((CompoundButton) r.findViewById(R.id.regist_cb_pro)).setChecked(true);
        click(r, R.id.regist_btn_regist);
        toast("验证码错误");
        // A rejected code creates no backend user, so the store returns 0 for the number.
        assertEquals(0, store.uid(phone));

        type(r, R.id.regist_cet_verify_code, store.smsCode(phone));
        click(r, R.id.regist_btn_regist);
        // The correct code registers and logs in before home is started. The new uid becomes the
        // app's user, and one local row is saved.
        Intent home = Screen.next(5);
        assertEquals(store.uid(phone), gapp.getLoginUser().getId().intValue());
        assertEquals(1, saved("account", phone));
        assertEquals(HomeActivity.TAB_CHAT, ((TabActivity) Screen.open(home)).getTabHost().getCurrentTabTag());
    }

    @Test
    public void logIn() throws Exception {
        String phone = phone();
        // This user exists only on the backend; the app holds no login yet.
        int uid = store.addUser(phone, CipherUtil.generatePassword("secret1"));
        TabActivity home = Screen.open(new Intent(app, HomeActivity.class));
        // With nobody logged in, the user tab starts the login screen.
        click(home, R.id.home_tab_user);
        Activity login = Screen.open(Screen.next(2));
        assertTrue(login instanceof LoginActivity);

        click(login, R.id.login_btn_login);
        toast("请填写用户名");
        type(login, R.id.login_cet_username, phone);
        click(login, R.id.login_btn_login);
        toast("请填写密码");
        type(login, R.id.login_cet_password, "wrong");
        click(login, R.id.login_btn_login);
        toast("用户名或密码错误");
        // A wrong password leaves the app without a user.
        assertNull(gapp.getLoginUser());

        type(login, R.id.login_cet_password, "secret1");
        click(login, R.id.login_btn_login);
        // After a successful login, home comes back on the user tab and the push connection binds
        // the uid within five seconds.
        home = Screen.open(Screen.next(5));
        assertEquals(HomeActivity.TAB_USER, home.getTabHost().getCurrentTabTag());
        assertEquals(uid, gapp.getLoginUser().getId().intValue());
        assertEquals(1, saved("account", phone));
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));

        // The next start: no user in memory and no cookies; the user radio logs in from the saved account.
        gapp.logout();
        CookieManager.getInstance().removeAllCookie();
        home = Screen.open(new Intent(app, HomeActivity.class));
        click(home, R.id.home_tab_user);
        // With a saved account, no login screen starts. The background login shows up as a USERID
        // cookie for the server URL.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(HomeActivity.TAB_USER, home.getTabHost().getCurrentTabTag());
        // String.valueOf turns a missing cookie into "null", so the wait keeps polling instead of
        // throwing.
        until(() -> String.valueOf(CookieManager.getInstance().getCookie(ServicesAPI.SERVER_URL)).contains("USERID=" + uid));
    }

    @Test
    public void changePassword() throws Exception {
        String phone = phone();
        // The user logs in with old1 so the old password can later be shown as rejected.
        loggedIn(phone, "old1");
        Activity security = Screen.open(new Intent(app, AccountSecurityActivity.class));
        click(security, R.id.account_security_change_pwd_rl);
        Activity verify = Screen.open(Screen.next(1));
        // The verify screen opens in its change-password form with the account's phone already
        // filled in.
        assertEquals("修改密码", text(verify, R.id.find_pwd_verify_title_tv));
        assertEquals(phone, text(verify, R.id.find_pwd_verify_cet_username));

        // Pressing next without a code is refused. The code request below needs no typed phone
        // because the field is prefilled.
        click(verify, R.id.find_pwd_verify_btn_next);
        toast("请填写验证码");
        click(verify, R.id.find_pwd_verify_btn_verify_code);
        toast("获取成功，短信验证码已发出。");
        type(verify, R.id.find_pwd_verify_cet_verify_code, "1" + store.smsCode(phone));
        click(verify, R.id.find_pwd_verify_btn_next);
        toast("验证码错误");
        // A wrong code starts no next screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        type(verify, R.id.find_pwd_verify_cet_verify_code, store.smsCode(phone));
        click(verify, R.id.find_pwd_verify_btn_next);
        Activity setting = Screen.open(Screen.next(3));
        assertTrue(setting instanceof FindPwdSettingActivity);

        click(setting, R.id.find_pwd_setting_btn_confirm);
        toast("请填写新密码");
        type(setting, R.id.find_pwd_setting_cet_new_pwd, "new2");
        click(setting, R.id.find_pwd_setting_btn_confirm);
        // Confirming returns to home and asks for the user tab. The backend then accepts the new
        // password only.
        Intent home = Screen.next(5);
        assertEquals(HomeActivity.TAB_USER, home.getStringExtra("tabName"));
        assertEquals("success", status(phone, "new2"));
        assertEquals("error", status(phone, "old1"));
        // The saved account, from which the next start logs in, has the new password.
        assertEquals(1, saved("password", CipherUtil.generatePassword("new2")));
    }

    @Test
    public void profile() throws Exception {
        String phone = phone();
        int uid = loggedIn(phone, "secret1");
        UserInfoActivity info = Screen.open(new Intent(app, UserInfoActivity.class));
        // Waits for the profile load's dialog to close before editing.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(info, R.id.user_info_nickname_rl);
        type(info, R.id.user_info_nickname_cet, "Alice");
        // Any edit shows the save action. Leaving with unsaved edits asks first, and cancel keeps
        // the screen open.
        assertTrue(info.findViewById(R.id.user_info_save_tv).isShown());
        click(info, R.id.user_info_btn_back);
        assertEquals("你是否放弃对资料的修改?", inDialog(R.id.message_content_tv).getText().toString());
        inDialog(R.id.message_cancle_btn).performClick();
        assertFalse(info.isFinishing());
        click(info, R.id.user_info_save_tv);
        toast("保存成功");

        // A second screen is driven by a controller so that pause and resume can be called on it.
        ActivityController<UserInfoActivity> controller =
                Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)).setup();
        UserInfoActivity again = controller.get();
        // The second screen shows the nickname saved on the backend.
        until(() -> "Alice".equals(text(again, R.id.user_info_nickname_tv)));
        click(again, R.id.user_info_nickname_rl);
        type(again, R.id.user_info_nickname_cet, "Bob");
        click(again, R.id.user_info_address_rl);
        type(again, R.id.user_info_address_cet, "Somewhere");
        // Back from the picker or the phone screen reloads the profile; the unsaved edits stay.
        controller.pause().resume();
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bob", text(again, R.id.user_info_nickname_tv));
        assertEquals("Somewhere", text(again, R.id.user_info_address_tv));
        click(again, R.id.user_info_btn_back);
        // Confirming the prompt drops the edits and finishes the screen.
        inDialog(R.id.message_confirm_btn).performClick();
        assertTrue(again.isFinishing());

        // The head picture goes through a gallery pick, then the crop action; the bitmap returned
        // by the crop is uploaded.
        click(info, R.id.user_info_head_rl);
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A 150x150 solid-colour bitmap is returned as the crop's "data" extra.
        Bitmap picture = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFCC3333);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        toast("头像上传成功");
        // The file the app wrote to its cache dir, named phone_uid.png, must match byte for byte
        // what the backend now serves for the uid.
        byte[] sent = Files.readAllBytes(new File(app.getCacheDir(), phone + "_" + uid + ".png").toPath());
        try (InputStream in = new URL(ServicesAPI.SERVER_URL + "/p/user_head_portrait/" + uid).openStream()) {
            assertArrayEquals(sent, in.readAllBytes());
        }

        // A cookie is set so that logout can be seen clearing it.
        CookieManager.getInstance().setCookie(ServicesAPI.SERVER_URL, "USERID=" + uid);
        // Drops the starts recorded for the picker and the crop, so the next start read is the
        // logout's.
        shadowOf(app).clearNextStartedActivities();
        click(info, R.id.user_info_logout_btn);
        inDialog(R.id.message_confirm_btn).performClick();
        // Logout opens the login screen. It also clears the app user, the local row and the server
        // cookie.
        assertEquals(LoginActivity.class.getName(), Screen.next(1).getComponent().getClassName());
        assertNull(gapp.getLoginUser());
        assertEquals(0, saved("account", phone));
        assertNull(CookieManager.getInstance().getCookie(ServicesAPI.SERVER_URL));
    }

    @Test
    public void verifyPhone() throws Exception {
        // A second random number is verified, not the account's own.
        loggedIn(phone(), "secret1");
        UserInfoActivity info = Screen.open(new Intent(app, UserInfoActivity.class));
        click(info, R.id.user_info_phone_rl);
        Activity p = Screen.open(Screen.next(1));
        assertTrue(p instanceof UserPhoneVerifyActivity);
        click(p, R.id.user_phone_verify_btn_next);
        toast("请填写手机号码");
        String tel = phone();
        type(p, R.id.user_phone_verify_cet_username, tel);
        click(p, R.id.user_phone_verify_btn_verify_code);
        toast("获取成功，短信验证码已发出。");
        // The wrong code is again one digit longer than the real one; the screen stays open after
        // it.
        type(p, R.id.user_phone_verify_cet_verify_code, "1" + store.smsCode(tel));
        click(p, R.id.user_phone_verify_btn_next);
        toast("验证码错误");
        assertFalse(p.isFinishing());
        type(p, R.id.user_phone_verify_cet_verify_code, store.smsCode(tel));
        click(p, R.id.user_phone_verify_btn_next);
        toast("手机号验证成功!");
        // On success the screen finishes, and a newly opened profile shows the verified number.
        assertTrue(p.isFinishing());
        UserInfoActivity again = Screen.open(new Intent(app, UserInfoActivity.class));
        until(() -> tel.equals(text(again, R.id.user_info_phone_tv)));
    }

    @Test
    public void securitySettings() throws Exception {
        loggedIn(phone(), "secret1");
        Activity security = Screen.open(new Intent(app, AccountSecurityActivity.class));
        // The update row shows the app version 1.0.
        assertEquals("检查更新 1.0", text(security, R.id.account_security_checked_update_tv));
        CompoundButton voice = security.findViewById(R.id.hint_voice_switch);
        CompoundButton vibration = security.findViewById(R.id.vibration_switch);
        // Both switches start on, and turning them off persists to a newly opened settings screen.
        assertTrue(voice.isChecked() && vibration.isChecked());
        voice.setChecked(false);
        vibration.setChecked(false);
        security = Screen.open(new Intent(app, AccountSecurityActivity.class));
        voice = security.findViewById(R.id.hint_voice_switch);
        vibration = security.findViewById(R.id.vibration_switch);
        assertFalse(voice.isChecked() || vibration.isChecked());

        // The chat reads the switches: off is silent, on sounds and vibrates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        int[] sounds = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The push message is parsed from JSON. SupportNonPublicField lets fastjson fill fields
        // that have no public setter.
        Message message = JSON.parseObject("{\"type\":\"0\",\"sender\":\"1\",\"content\":\"hi\",\"odid\":0}",
                Message.class, Feature.SupportNonPublicField);
        AdvisoryActivity chat = Screen.open(new Intent(app, AdvisoryActivity.class).putExtra("return", "return"));
        // The count is reset after the chat opens, so only the message's own sound is counted.
        sounds[0] = 0;
        chat.onMessageReceived(message);
        assertEquals(0, sounds[0]);
        assertFalse(shadowOf(vibrator).isVibrating());
        // These are the second settings screen's switches, toggled back on while the chat stays
        // open.
        voice.setChecked(true);
        vibration.setChecked(true);
        Screen.idle(500);
        sounds[0] = 0;
        chat.onMessageReceived(message);
        // With the switches on, exactly one player is created and the vibrator runs.
        assertEquals(1, sounds[0]);
        assertTrue(shadowOf(vibrator).isVibrating());

        // While the backend reports 1.0 the app is up to date. At 2.0 an update dialog titled with
        // the new version appears.
        click(security, R.id.account_security_checked_update_rl);
        toast("当前版本(1.0)为最新版本");
        store.setApkVersion("2.0");
        try {
            click(security, R.id.account_security_checked_update_rl);
            until(() -> ShadowDialog.getLatestDialog() != null && inDialog(R.id.message_title_tv) != null);
            assertEquals("版本更新 v2.0", inDialog(R.id.message_title_tv).getText().toString());
        } finally {
            // Restores 1.0 even if an assertion failed, leaving the store as this test found it.
            store.setApkVersion("1.0");
        }
    }

    @Test
    public void failedAccountRequestsCloseTheirDialogsAndSaySo() throws Exception {
        String phone = phone();
        int uid = loggedIn(phone, "old1");
        // A reset whose code the server refuses keeps the user and the saved password, and says why.
        Activity setting = Screen.open(new Intent(app, FindPwdSettingActivity.class)
                .putExtra("phoneNumber", phone).putExtra("vcode", "0"));
        type(setting, R.id.find_pwd_setting_cet_new_pwd, "new2");
        click(setting, R.id.find_pwd_setting_btn_confirm);
        // The refusal shows the server's message and closes the dialog. The user and the saved
        // password stay unchanged.
        failed("验证码错误");
        assertEquals(uid, gapp.getLoginUser().getId().intValue());
        assertEquals(1, saved("password", CipherUtil.generatePassword("old1")));

        // A normal registration runs up to the server's answer.
        Activity r = Screen.open(new Intent(app, RegistActivity.class));
        String newPhone = phone();
        type(r, R.id.regist_cet_username, newPhone);
        click(r, R.id.regist_btn_verify_code);
        toast("获取成功，短信验证码已发出。");
        type(r, R.id.regist_cet_password, "secret1");
        type(r, R.id.regist_cet_verify_code, store.smsCode(newPhone));
        click(r, R.id.regist_btn_regist);
        // The backend stops once the registration is answered, before the login that follows it.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        // The port is kept so the restart in finally listens on the same one.
        int port = Backend.port();
        Backend.stop();
        try {
            // Every request below fails to connect. Each must show the no-network message and
            // close its dialog.
            String error = app.getString(R.string.not_network);
            // The first failure is the login that follows the registration.
            failed(error);
            click(r, R.id.regist_btn_verify_code);
            failed(error);
            click(r, R.id.regist_btn_regist);
            failed(error);
            click(setting, R.id.find_pwd_setting_btn_confirm);
            failed(error);
            Activity verify = Screen.open(new Intent(app, FindPwdVerifyActivity.class));
            click(verify, R.id.find_pwd_verify_btn_verify_code);
            failed(error);
            // A one-character code gets past the empty-code check, so the request is actually
            // attempted.
            type(verify, R.id.find_pwd_verify_cet_verify_code, "1");
            click(verify, R.id.find_pwd_verify_btn_next);
            failed(error);
            Activity p = Screen.open(new Intent(app, UserPhoneVerifyActivity.class));
            type(p, R.id.user_phone_verify_cet_username, newPhone);
            click(p, R.id.user_phone_verify_btn_verify_code);
            failed(error);
            type(p, R.id.user_phone_verify_cet_verify_code, "1");
            click(p, R.id.user_phone_verify_btn_next);
            failed(error);
            UserInfoActivity info = Screen.open(new Intent(app, UserInfoActivity.class));
            until(() -> !ShadowDialog.getLatestDialog().isShowing());
            click(info, R.id.user_info_nickname_rl);
            type(info, R.id.user_info_nickname_cet, "Bob");
            click(info, R.id.user_info_save_tv);
            // A failed profile save shows its own message, not the network one.
            failed("保存失败");
        } finally {
            Backend.start(port);
        }
    }
}
