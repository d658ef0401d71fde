package com.albedex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.utils.CipherUtil;
import com.albedex.apps.utils.ImageUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Random;

import org.junit.Before;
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
        StandIns.start();
    }

    private Context APP;

    @Before
    public void app() {
        APP = RuntimeEnvironment.getApplication();
    }

    private static String phone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    private static <T extends View> T view(Activity a, int id) {
        return (T) a.findViewById(id);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    private static void click(Activity a, int id) {
        Screen.idle(1100); // NoDoubleClickListener drops clicks closer than 1 s
        a.findViewById(id).performClick();
    }

    private static String toast(String expected) {
        for (int i = 0; i < 50 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) Screen.idle(100);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) view(a, id)).getError();
        return e == null ? null : e.toString();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private int uid() {
        return SharedPrefsUtil.getValue(APP, "uid", 0);
    }

    private static void waitUntilFinishing(Activity a) {
        for (int i = 0; i < 50 && !a.isFinishing(); i++) Screen.idle(100);
        assertTrue(a.isFinishing());
    }

    private LoginActivity login(String phone, String password) {
        LoginActivity login = Screen.open(new Intent(APP, LoginActivity.class));
        type(login, R.id.login_username_et, phone);
        type(login, R.id.login_password_et, password);
        click(login, R.id.login_login_btn);
        return login;
    }

    private static String registered(String password) {
        String phone = phone();
        Backend.store().addUser(phone, CipherUtil.generatePassword(password));
        return phone;
    }

    @Test
    public void registerWithTheSmsCodeAndTheProtocolThenLogsInByItself() throws Exception {
        LoginActivity a = Screen.open(new Intent(APP, LoginActivity.class));
        click(a, R.id.login_register_btn);
        assertEquals(1, ((ViewPager) view(a, R.id.login_vp)).getCurrentItem());
        click(a, R.id.register_get_vcode_btn);
        assertEquals("请输入手机号", error(a, R.id.register_username_et));
        type(a, R.id.register_username_et, "1391234567");
        click(a, R.id.register_get_vcode_btn);
        assertEquals("请输入正确的手机号", error(a, R.id.register_username_et));

        String phone = phone();
        type(a, R.id.register_username_et, phone);
        click(a, R.id.register_get_vcode_btn);
        assertEquals("验证码已发送", toast("验证码已发送"));
        Screen.idle(1000);
        assertFalse(view(a, R.id.register_get_vcode_btn).isEnabled());
        String code = Backend.store().smsCode(phone);

        type(a, R.id.register_password_et, "secret1");
        type(a, R.id.register_vcode_et, code);
        ((CompoundButton) view(a, R.id.register_protocol_cb)).setChecked(false);
        click(a, R.id.register_register_btn);
        assertEquals("请先同意注册协议", toast("请先同意注册协议"));
        click(a, R.id.register_protocol_tv);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ((CompoundButton) view(a, R.id.register_protocol_cb)).setChecked(true);
        type(a, R.id.register_vcode_et, code + "9");
        click(a, R.id.register_register_btn);
        assertEquals("验证码错误", toast("验证码错误"));

        type(a, R.id.register_vcode_et, code);
        click(a, R.id.register_register_btn);
        waitUntilFinishing(a);
        int uid = Backend.store().uid(phone);
        assertTrue(uid > 0);
        assertEquals(uid, uid());
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));
    }

    @Test
    public void loginSavesTheUserStartsPushAndOpensTheOrderAndUserTabs() throws Exception {
        SharedPrefsUtil.putValue(APP, "uid", 0);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ViewPager pager = view(home.get(), R.id.home_viewpager);
        home.get().findViewById(R.id.home_bottom_user_ll).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        String phone = registered("pw123456");
        LoginActivity a = Screen.open(next);
        click(a, R.id.login_login_btn);
        assertEquals("请输入手机号", error(a, R.id.login_username_et));
        type(a, R.id.login_username_et, phone.substring(1));
        click(a, R.id.login_login_btn);
        assertEquals("请输入正确的手机号", error(a, R.id.login_username_et));
        type(a, R.id.login_username_et, phone);
        click(a, R.id.login_login_btn);
        assertEquals("请输入密码", error(a, R.id.login_password_et));
        type(a, R.id.login_password_et, "wrong");
        click(a, R.id.login_login_btn);
        assertEquals("用户名或密码错误", toast("用户名或密码错误"));
        assertFalse(a.isFinishing());

        type(a, R.id.login_password_et, "pw123456");
        click(a, R.id.login_login_btn);
        waitUntilFinishing(a);
        int uid = Backend.store().uid(phone);
        assertEquals(uid, uid());
        MUserinfo saved = DbUtils.create(APP).findFirst(Selector.from(MUserinfo.class).where("uid", "=", uid));
        assertEquals(1, saved.getStatus());
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));

        home.pause().resume();
        home.get().findViewById(R.id.home_bottom_order_ll).performClick();
        assertEquals(3, pager.getCurrentItem());
        home.get().findViewById(R.id.home_bottom_user_ll).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void findPasswordWithTheSmsCodeThenLogInWithTheNewOne() {
        String phone = registered("oldpass");
        FindPwdActivity a = Screen.open(new Intent(APP, FindPwdActivity.class));
        type(a, R.id.find_pwd_username_et, phone);
        click(a, R.id.find_pwd_get_vcode_btn);
        assertEquals("验证码已发送", toast("验证码已发送"));
        String code = Backend.store().smsCode(phone);
        type(a, R.id.find_pwd_vcode_et, code + "9");
        click(a, R.id.find_pwd_confirm_btn);
        assertEquals("验证码错误", toast("验证码错误"));
        type(a, R.id.find_pwd_vcode_et, code);
        click(a, R.id.find_pwd_confirm_btn);
        Intent next = Screen.next(5);
        assertEquals(SettingPwdActivity.class.getName(), next.getComponent().getClassName());

        SettingPwdActivity s = Screen.open(next);
        click(s, R.id.setting_pwd_confirm_btn);
        assertEquals("请输入密码", error(s, R.id.setting_password_et));
        type(s, R.id.setting_password_et, "newpass");
        click(s, R.id.setting_pwd_confirm_btn);
        waitUntilFinishing(s);
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());

        login(phone, "oldpass");
        assertEquals("用户名或密码错误", toast("用户名或密码错误"));
        waitUntilFinishing(login(phone, "newpass"));
    }

    @Test
    public void profileShowsSavesUploadsTheHeadAndVerifiesThePhone() throws Exception {
        String phone = registered("pw");
        int uid = Backend.store().uid(phone);
        SharedPrefsUtil.putValue(APP, "uid", uid);
        UserInfoActivity a = Screen.open(new Intent(APP, UserInfoActivity.class));
        for (String[] row : new String[][] {{"" + R.id.user_info_nickname_mrl, "小王"},
                {"" + R.id.user_info_real_name_mrl, "王小明"}, {"" + R.id.user_info_address_mrl, "上海市南京路1号"}}) {
            click(a, Integer.parseInt(row[0]));
            dialog().getInputEditText().setText(row[1]);
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("保存成功", toast("保存成功"));
            ShadowToast.reset();
        }
        Screen.idle(500);

        click(a, R.id.user_info_head_mrl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals("头像保存成功", toast("头像保存成功"));
        byte[] local = Files.readAllBytes(Paths.get(ImageUtils.getUserHeadName(a, uid)));
        try (InputStream in = new URL(ServiceURL.USER_HEAD_PORTRAIT + uid).openStream()) {
            assertArrayEquals(local, in.readAllBytes());
        }

        click(a, R.id.user_info_phone_mrl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent verify = Screen.next(2);
        assertEquals(VerifyPhoneActivity.class.getName(), verify.getComponent().getClassName());
        VerifyPhoneActivity v = Screen.open(verify);
        String newPhone = phone();
        type(v, R.id.verify_phone_username_et, newPhone.substring(2));
        click(v, R.id.verify_phone_get_vcode_btn);
        assertEquals("请输入正确的手机号", error(v, R.id.verify_phone_username_et));
        type(v, R.id.verify_phone_username_et, newPhone);
        click(v, R.id.verify_phone_get_vcode_btn);
        assertEquals("验证码已发送", toast("验证码已发送"));
        String code = Backend.store().smsCode(newPhone);
        type(v, R.id.verify_phone_vcode_et, code + "9");
        click(v, R.id.verify_phone_confirm_btn);
        assertEquals("验证码错误", toast("验证码错误"));
        type(v, R.id.verify_phone_vcode_et, code);
        click(v, R.id.verify_phone_confirm_btn);
        waitUntilFinishing(v);
        assertEquals("手机验证成功", ShadowToast.getTextOfLatestToast());

        UserInfoActivity again = Screen.open(new Intent(APP, UserInfoActivity.class));
        TextView shownPhone = view(again, R.id.user_info_phone_tv);
        for (int i = 0; i < 50 && !newPhone.equals(shownPhone.getText().toString()); i++) Screen.idle(100);
        assertEquals(newPhone, shownPhone.getText().toString());
        assertEquals("小王", ((TextView) view(again, R.id.user_info_nickname_tv)).getText().toString());
        assertEquals("王小明", ((TextView) view(again, R.id.user_info_real_name_tv)).getText().toString());
        assertEquals("上海市南京路1号", ((TextView) view(again, R.id.user_info_address_tv)).getText().toString());
    }

    @Test
    public void settingsKeepTheSwitchesShareAndLogOutBackToPageZero() throws Exception {
        String phone = registered("pw");
        int uid = Backend.store().uid(phone);
        waitUntilFinishing(login(phone, "pw"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().findViewById(R.id.home_bottom_user_ll).performClick();
        ViewPager pager = view(home.get(), R.id.home_viewpager);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(PushServer.awaitBound(String.valueOf(uid), 5000));

        SettingsActivity s = Screen.open(new Intent(APP, SettingsActivity.class));
        ((com.rey.material.widget.Switch) view(s, R.id.setting_vibration)).setChecked(true);
        ((com.rey.material.widget.Switch) view(s, R.id.setting_voice)).setChecked(true);
        assertTrue(SharedPrefsUtil.getValue(APP, "vibration", false));
        assertTrue(SharedPrefsUtil.getValue(APP, "voice", false));
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(APP, SettingsActivity.class);
        shadowOf((ActivityManager) APP.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        PushServer.deliver(String.valueOf(uid), new PushServer.Message("0", "service", "你好", 0));
        Vibrator vibrator = (Vibrator) APP.getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < 50 && shadowOf(vibrator).getMilliseconds() != 500; i++) Screen.idle(100);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        click(s, R.id.settings_share_mrl);
        Intent share = Screen.next(1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("推荐albedex法律服务"));
        click(s, R.id.settings_clear_cache_mrl);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        click(s, R.id.settings_about_albedex_mrl);
        assertEquals("关于albedex", dialog().getTitleView().getText().toString());
        dialog().dismiss();
        click(s, R.id.settings_change_password_mrl);
        Intent change = Screen.next(1);
        assertEquals(FindPwdActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(1, change.getIntExtra("type", 0));

        click(s, R.id.settings_logout_btn);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(s.isFinishing());
        assertEquals(0, uid());
        assertFalse(SharedPrefsUtil.getValue(APP, "vibration", false));
        assertTrue(DbUtils.create(APP).findAll(Selector.from(MUserinfo.class)).isEmpty());
        boolean bound = true;
        for (int i = 0; i < 50 && bound; i++) {
            Screen.idle(100);
            bound = PushServer.deliver(String.valueOf(uid), new PushServer.Message("0", "service", "?", 0));
        }
        assertFalse(bound);

        home.pause().resume();
        assertEquals(0, pager.getCurrentItem());
        home.get().findViewById(R.id.home_bottom_order_ll).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
