package com.dalratec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalratec.app.activity.AccountSecurityActivity;
import com.dalratec.app.activity.AdvisoryActivity;
import com.dalratec.app.activity.FindPwdSettingActivity;
import com.dalratec.app.activity.FindPwdVerifyActivity;
import com.dalratec.app.activity.HomeActivity;
import com.dalratec.app.activity.LoginActivity;
import com.dalratec.app.activity.RegistActivity;
import com.dalratec.app.activity.RegistProtocolActivity;
import com.dalratec.app.activity.UserInfoActivity;
import com.dalratec.app.activity.UserPhoneVerifyActivity;
import com.dalratec.app.biz.UserBizImpl;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;
import stubs.server.Store;

/** Issue 16: register, log in, find/change password, profile, phone, security settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final GlobalApplication gapp = (GlobalApplication) app;
    private final Store store = Backend.store();

    private static String phone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Screen.idle(100);
        }
        assertTrue(done.call());
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    private static void toast(final String text) throws Exception {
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

    private static void dialogClick(int id) {
        ShadowDialog.getLatestDialog().getWindow().findViewById(id).performClick();
    }

    private static String opened(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** A user of the stand-in backend, set as the app's logged-in user and saved like a login saves it. */
    private int loggedIn(String phone, String password) {
        int uid = store.addUser(phone, CipherUtil.generatePassword(password));
        MUserinfo user = new MUserinfo();
        user.setId(uid);
        user.setAccount(phone);
        user.setPassword(CipherUtil.generatePassword(password));
        user.setStatus(1);
        gapp.setUser(user);
        return uid;
    }

    private int savedRows(String column, String value) {
        Cursor c = new MUserinfoDAOImpl(app).query(null, column + "=?", new String[] {value}, null, null, null);
        return c.getCount();
    }

    @Test
    public void registerGetsACodeAgreesToTheProtocolLogsInAndOpensTheAskedTab() throws Exception {
        Activity login = Screen.open(new Intent(app, LoginActivity.class).putExtra("tabName", HomeActivity.TAB_CHAT)
                .putExtra("login_is_open", true).putExtra("logout", true));
        click(login, R.id.login_btn_regist);
        Intent regist = Screen.next(1);
        assertEquals(RegistActivity.class.getName(), opened(regist));
        Activity r = Screen.open(regist);

        click(r, R.id.regist_btn_verify_code);
        toast("请填写手机号码");
        String phone = phone();
        type(r, R.id.regist_cet_username, phone);
        click(r, R.id.regist_btn_verify_code);
        toast("获取成功，短信验证码已发出。");
        String code = store.smsCode(phone);
        assertNotNull(code);
        Screen.idle(1000);
        assertTrue(text(r, R.id.regist_btn_verify_code).endsWith("秒后可重新发送"));
        assertFalse(r.findViewById(R.id.regist_btn_verify_code).isClickable());

        click(r, R.id.regist_btn_regist_pro);
        Activity protocol = Screen.open(Screen.next(1));
        assertTrue(protocol instanceof RegistProtocolActivity);
        assertTrue(Screen.texts(protocol).contains(app.getString(R.string.regist_protocol_text)));

        click(r, R.id.regist_btn_regist);
        toast("请填写密码");
        type(r, R.id.regist_cet_password, "secret1");
        type(r, R.id.regist_cet_verify_code, "1" + code);
        ((CompoundButton) r.findViewById(R.id.regist_cb_pro)).setChecked(false);
        assertFalse(r.findViewById(R.id.regist_btn_regist).isClickable());
        click(r, R.id.regist_btn_regist);
        toast("请同意示例应用注册协议");
        ((CompoundButton) r.findViewById(R.id.regist_cb_pro)).setChecked(true);
        click(r, R.id.regist_btn_regist);
        toast("验证码错误");
        assertEquals(0, store.uid(phone));

        type(r, R.id.regist_cet_verify_code, code);
        click(r, R.id.regist_btn_regist);
        Intent home = Screen.next(5);
        assertEquals(HomeActivity.class.getName(), opened(home));
        int uid = store.uid(phone);
        assertTrue(uid != 0);
        assertEquals(uid, gapp.getUser_2().getId().intValue());
        assertEquals(1, savedRows("account", phone));
        TabActivity tabs = Screen.open(home);
        assertEquals(HomeActivity.TAB_CHAT, tabs.getTabHost().getCurrentTabTag());
    }

    @Test
    public void userTabAsksForALoginWhichShowsTheServersAnswerAndLaterStartsLogInAgainFromTheSavedAccount()
            throws Exception {
        String phone = phone();
        int uid = store.addUser(phone, CipherUtil.generatePassword("secret1"));
        TabActivity home = Screen.open(new Intent(app, HomeActivity.class));
        click(home, R.id.home_tab_user);
        Intent loginIntent = Screen.next(2);
        assertEquals(LoginActivity.class.getName(), opened(loginIntent));
        Activity login = Screen.open(loginIntent);

        click(login, R.id.login_btn_login);
        toast("请填写用户名");
        type(login, R.id.login_cet_username, phone);
        click(login, R.id.login_btn_login);
        toast("请填写密码");
        type(login, R.id.login_cet_password, "wrong");
        click(login, R.id.login_btn_login);
        toast("用户名或密码错误");
        assertNull(gapp.getUser_2());
        assertFalse(login.isFinishing());

        type(login, R.id.login_cet_password, "secret1");
        click(login, R.id.login_btn_login);
        Intent back = Screen.next(5);
        assertEquals(HomeActivity.class.getName(), opened(back));
        assertEquals(uid, gapp.getUser_2().getId().intValue());
        assertEquals(1, savedRows("account", phone));
        assertTrue(stubs.push.PushServer.awaitBound(String.valueOf(uid), 5000));
        home = Screen.open(back);
        assertEquals(HomeActivity.TAB_USER, home.getTabHost().getCurrentTabTag());

        // The next start: no user in memory, no cookies; the user radio logs in from the saved account.
        gapp.logout();
        CookieManager.getInstance().removeAllCookie();
        home = Screen.open(new Intent(app, HomeActivity.class));
        click(home, R.id.home_tab_user);
        assertNull(shadowOf((android.app.Application) app).getNextStartedActivity());
        assertEquals(HomeActivity.TAB_USER, home.getTabHost().getCurrentTabTag());
        assertEquals(uid, gapp.getUser_2().getId().intValue());
        until(() -> String.valueOf(CookieManager.getInstance().getCookie(ServicesAPI.SERVER_URL)).contains("USERID=" + uid));
    }
}
