package com.albedex.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.albedex.apps.activity.AppealActivity;
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.activity.EvaluateActivity;
import com.albedex.apps.activity.EvaluateListActivity;
import com.albedex.apps.activity.FileManagerActivity;
import com.albedex.apps.activity.PaymentActivity;
import com.albedex.apps.activity.UrgeTransActivity;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.fragment.FileListFragment;
import com.albedex.apps.fragment.FinishedFragment;
import com.albedex.apps.fragment.HandlingFragment;
import com.albedex.apps.fragment.OrderFragment;
import com.albedex.apps.fragment.UnPaymentFragment;
import com.albedex.apps.fragment.UnUseFragment;
import com.albedex.apps.utils.FileUtils;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.dd.CircularProgressButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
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
import org.robolectric.util.ReflectionHelpers;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private static Store store() {
        return Backend.store();
    }

    private static String phone;

    /** A new account, logged in as the login screen leaves it: the uid pref. */
    private static int login() {
        phone = "139" + (10000000 + new Random().nextInt(90000000));
        int uid = store().addUser(phone, "x");
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "uid", uid);
        return uid;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** Waits until the list holds n rows. */
    private static ListView await(ListView lv, int n) {
        for (int i = 0; i < 80 && lv.getAdapter().getCount() != n; i++) Screen.idle(100);
        assertEquals(n, lv.getAdapter().getCount());
        return lv;
    }

    /** Clicks the view with this id in row i, as the list shows it. */
    private static void click(ListView lv, int i, int id) {
        lv.getAdapter().getView(i, null, lv).findViewById(id).performClick();
    }

    private static String badge(OrderFragment f, String name) {
        return ((TextView) ReflectionHelpers.getField(f, name)).getText().toString();
    }

    private static Intent started(Class<?> type) {
        Intent intent = Screen.next(3);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void orderPageCountsTheTabsOpensTheFirstFilledOnePagesAndEachTabOpensItsScreens() {
        int uid = login();
        for (int i = 0; i < 9; i++) store().addOrder(uid, 3, 1);
        int unUse = store().addOrder(uid, 1, 2);
        int handling = store().addOrder(uid, 3, 3);
        int evaluate = store().addOrder(uid, 4, 4);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.home_bottom_order_ll).performClick();
        OrderFragment order = fragment(home, OrderFragment.class);
        ListView unPaid = await(list(fragment(home, UnPaymentFragment.class)), 8);
        assertEquals("9", badge(order, "mUnPaymentBadgeView"));
        assertEquals("1", badge(order, "mUnUseBadgeView"));
        assertEquals("1", badge(order, "mHandlingBadgeView"));
        assertEquals("1", badge(order, "mFinishedBadgeView"));
        ViewPager tabs = (ViewPager) order.getView().findViewById(R.id.order_viewpager);
        assertEquals(0, tabs.getCurrentItem());

        // pulling up loads the ninth
        fragment(home, UnPaymentFragment.class).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        await(unPaid, 9);

        // pay hands the osn to the payment screen, and back on the tab all loaded rows stay; close cancels
        click(unPaid, 0, R.id.un_payment_payment_btn);
        String osn = started(PaymentActivity.class).getStringExtra("osn");
        assertEquals(1, store().orderStatus(osn));
        controller.pause().resume();
        Screen.idle(1000);
        await(unPaid, 9);
        click(unPaid, 0, R.id.un_payment_close_btn);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        for (int i = 0; i < 50 && store().orderStatus(osn) != 0; i++) Screen.idle(100);
        assertEquals(0, store().orderStatus(osn));
        await(unPaid, 8);

        ListView unUsed = await(list(fragment(home, UnUseFragment.class)), 1);
        click(unUsed, 0, R.id.un_use_launch_btn);
        Intent appeal = started(AppealActivity.class);
        assertEquals(unUse, appeal.getIntExtra("odid", 0));
        assertEquals(1, appeal.getIntExtra("pid", 0));

        ListView handled = await(list(fragment(home, HandlingFragment.class)), 1);
        click(handled, 0, R.id.handling_mrl);
        assertEquals(handling, started(ChatActivity.class).getIntExtra("odid", 0));
        click(handled, 0, R.id.handling_edit_appeal_btn);
        assertEquals(1, started(AppealActivity.class).getIntExtra("type", 0));
        click(handled, 0, R.id.handling_urge_trans_btn);
        assertEquals(handling, started(UrgeTransActivity.class).getIntExtra("odid", 0));

        ListView finished = await(list(fragment(home, FinishedFragment.class)), 1);
        click(finished, 0, R.id.finished_evaluate_btn);
        Intent evaluateIntent = started(EvaluateActivity.class);
        assertEquals(evaluate, evaluateIntent.getIntExtra("odid", 0));
        assertEquals(4, evaluateIntent.getIntExtra("pid", 0));
    }

    @Test
    public void appealShowsTheQuestionRefusesAnEmptyAnswerSubmitsToTheChatAndEditsIt() {
        int odid = store().addOrder(login(), 1, 2);
        Intent intent = new Intent(app(), AppealActivity.class).putExtra("odid", odid).putExtra("pid", 1)
                .putExtra("osn", store().osn(odid)).putExtra("name", "公司注册代办");
        AppealActivity appeal = Screen.open(intent);
        TextView question = (TextView) appeal.findViewById(R.id.appeal_info_tv);
        for (int i = 0; i < 50 && question.length() == 0; i++) Screen.idle(100);
        assertTrue(question.getText().toString().contains("注册资本"));
        appeal.findViewById(R.id.appeal_confirm_btn).performClick();
        assertEquals("请填写诉求信息", ((EditText) appeal.findViewById(R.id.appeal_info_et)).getError().toString());
        assertNull(Screen.next(1.1));
        ((EditText) appeal.findViewById(R.id.appeal_info_et)).setText("拟设甲公司，资本十万");
        appeal.findViewById(R.id.appeal_confirm_btn).performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(odid, chat.getIntExtra("odid", 0));
        assertEquals(3, store().orderStatus(store().osn(odid)));

        AppealActivity edit = Screen.open(intent.putExtra("type", 1));
        EditText answer = (EditText) edit.findViewById(R.id.appeal_info_et);
        for (int i = 0; i < 50 && answer.length() == 0; i++) Screen.idle(100);
        assertEquals("拟设甲公司，资本十万", answer.getText().toString());
        answer.setText("拟设乙公司");
        edit.findViewById(R.id.appeal_confirm_btn).performClick();
        for (int i = 0; i < 50 && !edit.isFinishing(); i++) Screen.idle(100);
        assertEquals("诉求修改成功", ShadowToast.getTextOfLatestToast());
        EditText again = (EditText) Screen.<AppealActivity>open(intent).findViewById(R.id.appeal_info_et);
        for (int i = 0; i < 50 && again.length() == 0; i++) Screen.idle(100);
        assertEquals("拟设乙公司", again.getText().toString());
    }

    @Test
    public void evaluationGoesToTheReviewsAndTheEvaluatedOrderOpensItsChatFromTheFinishedTab() {
        int odid = store().addOrder(login(), 5, 4);
        EvaluateActivity evaluate = Screen.open(new Intent(app(), EvaluateActivity.class).putExtra("odid", odid)
                .putExtra("pid", 5).putExtra("name", "商标注册申请"));
        View stars = evaluate.findViewById(R.id.evaluate_rb2);
        float star = stars.getResources().getDisplayMetrics().density * 32;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, star * 2.5f, 5, 0));
        assertEquals("一般", ((TextView) evaluate.findViewById(R.id.evaluate_tv2)).getText().toString());
        ((EditText) evaluate.findViewById(R.id.evaluate_et)).setText("办得很快");
        evaluate.findViewById(R.id.evaluate_confirm_btn).performClick();
        for (int i = 0; i < 50 && !evaluate.isFinishing(); i++) Screen.idle(100);
        assertTrue(evaluate.isFinishing());
        EvaluateListActivity reviews = Screen.open(new Intent(app(), EvaluateListActivity.class).putExtra("pid", 5));
        for (int i = 0; i < 50 && !Screen.texts(reviews).contains("办得很快"); i++) Screen.idle(100);
        assertTrue(Screen.texts(reviews).contains("办得很快"));

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.home_bottom_order_ll).performClick();
        ListView finished = await(list(fragment(home, FinishedFragment.class)), 1);
        ViewPager tabs = (ViewPager) fragment(home, OrderFragment.class).getView().findViewById(R.id.order_viewpager);
        assertEquals(3, tabs.getCurrentItem());
        Button button = (Button) finished.getAdapter().getView(0, null, finished).findViewById(R.id.finished_evaluate_btn);
        assertEquals("查看办理信息", button.getText().toString());
        button.performClick();
        assertEquals("finished", started(ChatActivity.class).getStringExtra("finished"));
        controller.pause().resume();
        Screen.idle(2000);
        assertEquals(3, tabs.getCurrentItem());
    }

    @Test
    public void urgingSendsACodeStartsTheCountdownAndOnlyThatCodeUrges() {
        int odid = store().addOrder(login(), 3, 3);
        UrgeTransActivity urge = Screen.open(new Intent(app(), UrgeTransActivity.class).putExtra("odid", odid));
        Button get = (Button) urge.findViewById(R.id.urge_trans_get_vcode_btn);
        get.performClick();
        for (int i = 0; i < 50 && store().smsCode(phone) == null; i++) Screen.idle(100);
        Screen.idle(1100);
        assertFalse(get.isEnabled());
        assertTrue(get.getText().toString().endsWith("秒后重新获取"));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        EditText code = (EditText) urge.findViewById(R.id.urge_trans_vcode_et);
        code.setText("000000".equals(store().smsCode(phone)) ? "111111" : "000000");
        urge.findViewById(R.id.urge_trans_comfirm_btn).performClick();
        for (int i = 0; i < 50 && !"验证码错误".equals(ShadowToast.getTextOfLatestToast()); i++) Screen.idle(100);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(urge.isFinishing());
        Screen.idle(1100);
        code.setText(store().smsCode(phone));
        urge.findViewById(R.id.urge_trans_comfirm_btn).performClick();
        for (int i = 0; i < 50 && !urge.isFinishing(); i++) Screen.idle(100);
        assertEquals("催办成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesListDownloadOpenAndAFileWalkedToInTheSelectorUploads() throws Exception {
        int odid = store().addOrder(login(), 3, 3);
        byte[] data = "结案报告".getBytes("UTF-8");
        store().addFinalFile(odid, "报告.pdf", data, true);
        FileManagerActivity files = Screen.open(new Intent(app(), FileManagerActivity.class).putExtra("odid", odid));
        List<Fragment> tabs = files.getSupportFragmentManager().getFragments();
        ListView uploads = (ListView) tabs.get(0).getView().findViewById(R.id.file_list_lv);
        ListView delivered = (ListView) tabs.get(1).getView().findViewById(R.id.file_list_lv);
        await(delivered, 1);
        assertEquals(0, uploads.getAdapter().getCount());
        View row = delivered.getAdapter().getView(0, null, delivered);
        assertEquals("报告.pdf", ((TextView) row.findViewById(R.id.file_name_tv)).getText().toString());
        CircularProgressButton button = (CircularProgressButton) row.findViewById(R.id.file_cb);
        button.performClick();
        for (int i = 0; i < 50 && button.getProgress() != 100; i++) Screen.idle(100);
        assertEquals(100, button.getProgress());
        File saved = new File(FileUtils.getFilePath(files) + "报告.pdf");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        button.performClick();
        Intent open = Screen.next(1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(saved.getAbsolutePath(), open.getData().getPath());

        File dir = new File(Environment.getExternalStorageDirectory(), "材料");
        dir.mkdirs();
        Files.write(new File(dir, "申请书.doc").toPath(), data);
        shadowOf(files).clickMenuItem(R.id.action_upload);
        Screen.idle(100);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        choose(dialog, "材料/");
        assertEquals(dir.getAbsolutePath(), dialog.getTitleView().getText().toString());
        choose(dialog, "申请书.doc");
        for (int i = 0; i < 50 && !"文件上传成功".equals(ShadowToast.getTextOfLatestToast()); i++) Screen.idle(100);
        assertEquals("文件上传成功", ShadowToast.getTextOfLatestToast());
        ((FileListFragment) tabs.get(0)).onRefresh(SwipyRefreshLayoutDirection.TOP);
        await(uploads, 1);
        assertEquals("申请书.doc", ((TextView) uploads.getAdapter().getView(0, null, uploads)
                .findViewById(R.id.file_name_tv)).getText().toString());
    }

    /** Taps the dialog's list item that shows this text. */
    private static void choose(MaterialDialog dialog, String text) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                Screen.idle(100);
                return;
            }
        }
        throw new AssertionError(text);
    }
}
