/*
 * Drives the order screens of the app end to end under Robolectric against a stub backend. Each
 * test makes a fresh account through login(), seeds orders and files in the backend's store, then
 * opens activities and fragments and taps their views. It checks both what the screens show and
 * what the store records. until() polls a condition between Screen.idle(100) calls, and started()
 * checks which activity the app launched next. Tests that stop the backend read its port first and
 * restart it on that port in a finally block, so the tests after them still reach it.
 */
package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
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
import com.albedex.apps.common.ServiceURL;
import com.albedex.apps.common.ui.BadgeView;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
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
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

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

    /**
     * Phone number of the account made by the latest login(); the urging test needs it to read the
     * SMS code the store recorded for that account.
     */
    private static String phone;

    /**
     * Runs once, before any test in the class, so every test finds the stubs already running.
     */
    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    private static Store store() {
        return Backend.store();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new account, logged in as the login screen leaves it: the uid pref. */
    private static int login() {
        phone = "139" + (10000000 + new Random().nextInt(90000000));
        int uid = store().addUser(phone, "x");
        // The uid is stored in the shared prefs under "uid". The activities built afterwards act
        // as this user without going through the login screen.
        SharedPrefsUtil.putValue(app(), "uid", uid);
        return uid;
    }

    /** Lets the app run until the condition holds (at most 8 s), and asserts it. */
    private static void until(BooleanSupplier done) {
        // Allows at most 80 rounds of 100 ms, about 8 s, and stops early once the condition holds.
        // The final assert checks the condition once more, so a timeout fails the test rather than
        // passing silently.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) Screen.idle(100);
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        // Returns the first attached fragment of the requested class. If the home screen has none,
        // it fails with the class's simple name.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    private static ListView list(Fragment f, int id, int rows) {
        // Looking up the list and waiting for its row count are done together. A wrong count fails
        // through until(), and a count that later changes is caught by the next call.
        ListView lv = (ListView) f.getView().findViewById(id);
        until(() -> lv.getAdapter().getCount() == rows);
        return lv;
    }

    private static View row(AbsListView lv, int i) {
        // A null convertView makes the adapter inflate a fresh row. The tests that check recycling
        // instead pass an existing row to getView.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String badge(OrderFragment f, String name) {
        // The badge views are private fields of OrderFragment, so they are read by field name
        // through reflection.
        return ((TextView) ReflectionHelpers.getField(f, name)).getText().toString();
    }

    private static Intent started(Class<?> type) {
        // The argument 3 is handed to Screen.next. The check fails if the next intent the app
        // starts targets a different activity class.
        Intent intent = Screen.next(3);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void orderPageCountsTheTabsOpensTheFirstFilledOnePagesAndEachTabOpensItsScreens() {
        // In this test the last addOrder argument picks the tab: nine orders with 1 fill the
        // unpaid tab, and 2, 3 and 4 each put one order on the other three tabs, giving badges "9
        // 1 1 1".
        int uid = login();
        for (int i = 0; i < 9; i++) store().addOrder(uid, 3, 1);
        int unUse = store().addOrder(uid, 1, 2), handling = store().addOrder(uid, 3, 3), done = store().addOrder(uid, 4, 4);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.home_bottom_order_ll).performClick();
        OrderFragment order = fragment(home, OrderFragment.class);
        UnPaymentFragment unPayment = fragment(home, UnPaymentFragment.class);
        // The unpaid tab first loads only 8 of its 9 orders, so a page holds 8 rows. The ninth row
        // appears only after the pull-up at 147.
        ListView unPaid = list(unPayment, android.R.id.list, 8);
        assertEquals("9 1 1 1", badge(order, "mUnPaymentBadgeView") + " " + badge(order, "mUnUseBadgeView") + " "
                + badge(order, "mHandlingBadgeView") + " " + badge(order, "mFinishedBadgeView"));
        ViewPager tabs = (ViewPager) order.getView().findViewById(R.id.order_viewpager);
        // The first tab that has orders, here the unpaid one at index 0, is the one shown. The
        // evaluation test expects index 3 when only a finished order exists.
        assertEquals(0, tabs.getCurrentItem());
        unPayment.onRefresh(SwipyRefreshLayoutDirection.BOTTOM); // pulled up
        list(unPayment, android.R.id.list, 9);

        // pay hands the osn on; back on the tab all loaded rows stay; close cancels after the dialog
        row(unPaid, 0).findViewById(R.id.un_payment_payment_btn).performClick();
        String osn = started(PaymentActivity.class).getStringExtra("osn");
        // Pausing and resuming stands for returning from the payment screen. After it the tab must
        // still hold all 9 rows rather than reloading just the first page of 8.
        controller.pause().resume();
        Screen.idle(1000);
        list(unPayment, android.R.id.list, 9);
        row(unPaid, 0).findViewById(R.id.un_payment_close_btn).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Closing an order takes effect only after the dialog's positive button is pressed. The
        // store then reports status 0 for that osn, and the list drops back to 8 rows.
        until(() -> store().orderStatus(osn) == 0);
        list(unPayment, android.R.id.list, 8);

        row(list(fragment(home, UnUseFragment.class), android.R.id.list, 1), 0).findViewById(R.id.un_use_launch_btn).performClick();
        assertEquals(unUse, started(AppealActivity.class).getIntExtra("odid", 0));

        ListView handled = list(fragment(home, HandlingFragment.class), android.R.id.list, 1);
        row(handled, 0).findViewById(R.id.handling_mrl).performClick();
        assertEquals(handling, started(ChatActivity.class).getIntExtra("odid", 0));
        row(handled, 0).findViewById(R.id.handling_edit_appeal_btn).performClick();
        // The edit-appeal button opens AppealActivity with type 1, the same extra the appeal test
        // uses to open the editing mode.
        assertEquals(1, started(AppealActivity.class).getIntExtra("type", 0));
        row(handled, 0).findViewById(R.id.handling_urge_trans_btn).performClick();
        assertEquals(handling, started(UrgeTransActivity.class).getIntExtra("odid", 0));

        row(list(fragment(home, FinishedFragment.class), android.R.id.list, 1), 0).findViewById(R.id.finished_evaluate_btn).performClick();
        assertEquals(done, started(EvaluateActivity.class).getIntExtra("odid", 0));
    }

    @Test
    public void appealShowsTheQuestionRefusesAnEmptyAnswerSubmitsToTheChatAndEditsIt() {
        int odid = store().addOrder(login(), 1, 2);
        Intent intent = new Intent(app(), AppealActivity.class).putExtra("odid", odid).putExtra("pid", 1)
                .putExtra("osn", store().osn(odid)).putExtra("name", "公司注册代办");
        AppealActivity appeal = Screen.open(intent);
        // The question text comes from the backend, so the test waits until it contains the
        // expected phrase before answering.
        until(() -> text(appeal.getWindow().getDecorView(), R.id.appeal_info_tv).contains("注册资本"));
        EditText answer = (EditText) appeal.findViewById(R.id.appeal_info_et);
        appeal.findViewById(R.id.appeal_confirm_btn).performClick();
        assertEquals("请填写诉求信息", answer.getError().toString());
        // An empty answer only sets an error on the field. Screen.next returns null here because
        // nothing is started within the wait.
        assertNull(Screen.next(1.1));
        answer.setText("拟设甲公司");
        appeal.findViewById(R.id.appeal_confirm_btn).performClick();
        assertEquals(odid, started(ChatActivity.class).getIntExtra("odid", 0));
        // A submitted appeal moves the order to status 3 in the store and opens the chat for the
        // same odid.
        assertEquals(3, store().orderStatus(store().osn(odid)));

        // putExtra changes the shared intent, so the reopen at 198 also carries type 1.
        AppealActivity edit = Screen.open(intent.putExtra("type", 1));
        until(() -> text(edit.getWindow().getDecorView(), R.id.appeal_info_et).equals("拟设甲公司"));
        ((EditText) edit.findViewById(R.id.appeal_info_et)).setText("拟设乙公司");
        edit.findViewById(R.id.appeal_confirm_btn).performClick();
        until(edit::isFinishing);
        assertEquals("诉求修改成功", ShadowToast.getTextOfLatestToast());
        AppealActivity again = Screen.open(intent);
        // The reopened screen loads the answer from the backend. It must show the edited text,
        // which proves the edit reached the store and not just the finished screen.
        until(() -> text(again.getWindow().getDecorView(), R.id.appeal_info_et).equals("拟设乙公司"));
    }

    @Test
    public void evaluationGoesToTheReviewsAndTheEvaluatedOrderOpensItsChatFromTheFinishedTab() {
        int odid = store().addOrder(login(), 5, 4);
        EvaluateActivity evaluate = Screen.open(new Intent(app(), EvaluateActivity.class).putExtra("odid", odid)
                .putExtra("pid", 5).putExtra("name", "商标注册申请"));
        View stars = evaluate.findViewById(R.id.evaluate_rb2);
        // Each star is taken as 32 dp wide. With density d, x = 2.5 × 32 × d falls in the middle
        // of the third star, and the test expects the label the app shows for that rating.
        float star = stars.getResources().getDisplayMetrics().density * 32;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, star * 2.5f, 5, 0));
        assertEquals("一般", text(evaluate.getWindow().getDecorView(), R.id.evaluate_tv2));
        ((EditText) evaluate.findViewById(R.id.evaluate_et)).setText("办得很快");
        evaluate.findViewById(R.id.evaluate_confirm_btn).performClick();
        until(evaluate::isFinishing);
        EvaluateListActivity reviews = Screen.open(new Intent(app(), EvaluateListActivity.class).putExtra("pid", 5));
        // The review list for pid 5 must contain the comment just submitted, which shows the
        // evaluation reached the backend.
        until(() -> Screen.texts(reviews).contains("办得很快"));

        // the evaluated order's chat view, and back on the Finished tab
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.home_bottom_order_ll).performClick();
        View row = row(list(fragment(home, FinishedFragment.class), android.R.id.list, 1), 0);
        ViewPager tabs = (ViewPager) fragment(home, OrderFragment.class).getView().findViewById(R.id.order_viewpager);
        // The new account's only order is finished, so the first filled tab is index 3.
        assertEquals(3, tabs.getCurrentItem());
        // Once evaluated, the row's button shows a different label. It then opens ChatActivity
        // with the "finished" extra instead of EvaluateActivity.
        assertEquals("查看办理信息", text(row, R.id.finished_evaluate_btn));
        row.findViewById(R.id.finished_evaluate_btn).performClick();
        assertEquals("finished", started(ChatActivity.class).getStringExtra("finished"));
        controller.pause().resume();
        Screen.idle(2000);
        // After returning from the chat, the pager must stay on the Finished tab and not jump back
        // to the first one.
        assertEquals(3, tabs.getCurrentItem());
    }

    @Test
    public void urgingSendsACodeStartsTheCountdownAndOnlyThatCodeUrges() {
        int odid = store().addOrder(login(), 3, 3);
        UrgeTransActivity urge = Screen.open(new Intent(app(), UrgeTransActivity.class).putExtra("odid", odid));
        View get = urge.findViewById(R.id.urge_trans_get_vcode_btn);
        get.performClick();
        until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        Screen.idle(1100);
        // After 1.1 s the get-code button is disabled and shows a countdown label. text() works
        // here because findViewById on a view whose id matches returns that view itself.
        assertTrue(!get.isEnabled() && text(get, R.id.urge_trans_get_vcode_btn).endsWith("秒后重新获取"));
        EditText code = (EditText) urge.findViewById(R.id.urge_trans_vcode_et);
        // Chooses a code that is surely wrong: "111111" if the store's real code is "000000",
        // otherwise "000000".
        code.setText("000000".equals(store().smsCode(phone)) ? "111111" : "000000");
        urge.findViewById(R.id.urge_trans_comfirm_btn).performClick();
        until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        Screen.idle(1100);
        // A wrong code leaves the screen open, so the user can enter the right one without
        // requesting another.
        assertTrue(!urge.isFinishing());
        // smsCode(phone) returns the code the backend recorded as sent to this account at 237.
        code.setText(store().smsCode(phone));
        urge.findViewById(R.id.urge_trans_comfirm_btn).performClick();
        until(urge::isFinishing);
        assertEquals("催办成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesListDownloadOpenAndAFileWalkedToInTheSelectorUploads() throws Exception {
        int odid = store().addOrder(login(), 3, 3);
        byte[] data = "结案报告".getBytes("UTF-8");
        // The true flag makes the file downloadable. The second file test adds one with false and
        // expects its download to fail.
        store().addFinalFile(odid, "报告.pdf", data, true);
        ChatActivity chat = Screen.open(new Intent(app(), ChatActivity.class).putExtra("odid", odid));
        chat.findViewById(R.id.chat_add_btn).performClick();
        GridView more = (GridView) chat.findViewById(R.id.chat_more_gv);
        // The fourth item of the chat's more-actions grid opens the file manager for this order.
        more.performItemClick(row(more, 3), 3, 3);
        Intent manager = started(FileManagerActivity.class);
        assertEquals(odid, manager.getIntExtra("odid", 0));
        FileManagerActivity files = Screen.open(manager);
        List<Fragment> tabs = files.getSupportFragmentManager().getFragments();
        // Tab index 1 lists the delivered file. Tab index 0 stays empty until the upload later in
        // this test.
        View row = row(list(tabs.get(1), R.id.file_list_lv, 1), 0);
        list(tabs.get(0), R.id.file_list_lv, 0);
        assertEquals("报告.pdf", text(row, R.id.file_name_tv));
        CircularProgressButton button = (CircularProgressButton) row.findViewById(R.id.file_cb);
        button.performClick();
        // Reaching progress 100 marks the download as complete, and the file is then checked byte
        // for byte against what the store holds.
        until(() -> button.getProgress() == 100);
        File saved = new File(FileUtils.getFilePath(files) + "报告.pdf");
        assertEquals("结案报告", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // A second click on a downloaded file does not download it again. It starts an intent
        // whose data path is the saved file.
        button.performClick();
        assertEquals(saved.getAbsolutePath(), Screen.next(1).getData().getPath());

        File dir = new File(Environment.getExternalStorageDirectory(), "材料");
        // The folder and file are written to the Robolectric external storage, so the selector
        // dialog has a real directory to walk into.
        dir.mkdirs();
        Files.write(new File(dir, "申请书.doc").toPath(), data);
        shadowOf(files).clickMenuItem(R.id.action_upload);
        Screen.idle(100);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picking the folder entry moves the selector into it, which the dialog title then shows
        // as the folder's absolute path.
        choose(dialog, "材料/");
        assertEquals(dir.getAbsolutePath(), dialog.getTitleView().getText().toString());
        choose(dialog, "申请书.doc");
        until(() -> "文件上传成功".equals(ShadowToast.getTextOfLatestToast()));
        ((FileListFragment) tabs.get(0)).onRefresh(SwipyRefreshLayoutDirection.TOP); // pulled down
        assertEquals("申请书.doc", text(row(list(tabs.get(0), R.id.file_list_lv, 1), 0), R.id.file_name_tv));
    }

    @Test
    public void refusedOrFailedAppealAndEvaluationRequestsCloseTheirDialogsSaySoAndKeepTheScreen() throws Exception {
        // The evaluated order is still in status 3. The backend refuses evaluations for it, which
        // gives the first refusal to check.
        int uid = login(), odid = store().addOrder(uid, 1, 2), unfinished = store().addOrder(uid, 5, 3);
        Intent intent = new Intent(app(), AppealActivity.class).putExtra("odid", odid).putExtra("pid", 1)
                .putExtra("osn", store().osn(odid)).putExtra("name", "公司注册代办");
        AppealActivity appeal = Screen.open(intent), edit = Screen.open(new Intent(intent).putExtra("type", 1));
        // Both appeal screens, the new one and the editing one, must finish loading before they
        // are submitted.
        until(() -> appeal.findViewById(R.id.appeal_body_ll).isShown() && edit.findViewById(R.id.appeal_body_ll).isShown());
        EvaluateActivity evaluate = Screen.open(new Intent(app(), EvaluateActivity.class).putExtra("odid", unfinished)
                .putExtra("pid", 5).putExtra("name", "商标注册申请"));
        ((EditText) evaluate.findViewById(R.id.evaluate_et)).setText("办得很快");
        evaluate.findViewById(R.id.evaluate_confirm_btn).performClick();
        refused(evaluate, "订单尚未完成");
        for (AppealActivity a : new AppealActivity[] {appeal, edit}) {
            ((EditText) a.findViewById(R.id.appeal_info_et)).setText(" "); // the server wants a real answer
            a.findViewById(R.id.appeal_confirm_btn).performClick();
            refused(a, "请填写案件材料");
        }
        int port = Backend.port();
        // While the backend is down, every submit and load on these screens must end in the
        // network-error toast instead of closing the screen.
        Backend.stop();
        try {
            for (AppealActivity a : new AppealActivity[] {appeal, edit}) {
                ((EditText) a.findViewById(R.id.appeal_info_et)).setText("拟设甲公司");
                a.findViewById(R.id.appeal_confirm_btn).performClick();
                refused(a, "网络错误，请稍后重试");
            }
            evaluate.findViewById(R.id.evaluate_confirm_btn).performClick();
            refused(evaluate, "网络错误，请稍后重试");
            for (int type = 0; type < 2; type++) {
                // Type 0 opens a new appeal and type 1 edits one. Both first loads must fail with
                // the network-error toast and hide their loading layout.
                AppealActivity down = Screen.open(new Intent(intent).putExtra("type", type));
                until(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
                assertTrue(!down.findViewById(R.id.appeal_loading_ll).isShown());
                // Resetting the toast lets the second round wait for its own toast instead of
                // matching the first round's.
                ShadowToast.reset();
            }
        } finally {
            Backend.start(port);
        }
    }

    /** The request was refused or failed: the screen says why, closes its dialog and stays open for another try. */
    private static void refused(Activity screen, String message) {
        until(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // Waits 1.5 s after the toast, which gives a screen that would wrongly finish or keep its
        // dialog time to do so.
        Screen.idle(1500);
        assertTrue(!screen.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
        // Clearing the toast stops the next refused() or until() call from matching this message.
        ShadowToast.reset();
    }

    @Test
    public void fileRowsShowTheirOwnStateFailedDownloadsAndUploadsSaySoAndRefreshedListsStopTheirSpinner() throws Exception {
        int odid = store().addOrder(login(), 3, 3);
        byte[] data = "判决书".getBytes("UTF-8");
        store().addFinalFile(odid, "判决书.pdf", data, true);
        store().addFinalFile(odid, "意见书.doc", data, false); // still under review: not to be downloaded
        FileManagerActivity files = Screen.open(new Intent(app(), FileManagerActivity.class).putExtra("odid", odid));
        File saved = new File(FileUtils.getFilePath(files) + "判决书.pdf");
        // Writing the file where downloads are saved makes the app treat it as already downloaded,
        // so its row starts at progress 100.
        Files.write(saved.toPath(), data); // downloaded before
        FileListFragment delivered = (FileListFragment) files.getSupportFragmentManager().getFragments().get(1);
        ListView lv = list(delivered, R.id.file_list_lv, 2);
        View row = row(lv, 0);
        CircularProgressButton button = (CircularProgressButton) row.findViewById(R.id.file_cb);
        assertEquals(100, button.getProgress());
        // Passing row as convertView makes the adapter reuse the same view for the second file.
        // Its progress must drop to 0, with no leftover state from the first file.
        lv.getAdapter().getView(1, row, lv); // the row recycled for the file not downloaded
        assertEquals(0, button.getProgress());
        button.performClick();
        until(() -> "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed download the button is back at 0, so the user can tap it again.
        assertEquals(0, button.getProgress()); // can be tried again
        ShadowToast.reset();

        SwipyRefreshLayout srl = (SwipyRefreshLayout) delivered.getView().findViewById(R.id.file_list_srl);
        int port = Backend.port();
        Backend.stop();
        try {
            // Calling onFolderSelection directly uploads the given file the way the selector
            // would. With the backend down it must report the upload failed.
            files.onFolderSelection(saved);
            until(() -> "文件上传失败".equals(ShadowToast.getTextOfLatestToast()));
            srl.setRefreshing(true); // pulled down
            delivered.onRefresh(SwipyRefreshLayoutDirection.TOP);
            // The spinner must stop even when the refresh fails. Otherwise the list would stay
            // stuck in its refreshing state.
            until(() -> !srl.isRefreshing() && "网络错误，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.start(port);
        }
        // The backend restarted on the same port no longer has the files seeded above, so the
        // refresh yields zero rows. The empty view is then shown in place of the list.
        srl.setRefreshing(true); // the restarted backend knows no files: the list empties
        delivered.onRefresh(SwipyRefreshLayoutDirection.TOP);
        until(() -> !srl.isRefreshing());
        assertEquals(0, lv.getCount());
        assertTrue(delivered.getView().findViewById(android.R.id.empty).isShown() && !lv.isShown());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledOrderRowsKeepOnlyTheirOwnBadgeAndButtonsAndFailedTabLoadsStopTheirSpinners() throws Exception {
        int uid = login();
        store().addOrder(uid, 3, 3);
        int asked = store().addOrder(uid, 5, 3), evaluated = store().addOrder(uid, 3, 4);
        store().addOrder(uid, 5, 4);
        // Posting a discussion directly to the backend marks this finished order as evaluated
        // before the home screen loads.
        new URL(ServiceURL.ORDER_DISCUSS + "?odid=" + evaluated + "&content=ok").openStream().close();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.home_bottom_order_ll).performClick();
        HandlingFragment handling = fragment(home, HandlingFragment.class);
        ListView handled = list(handling, android.R.id.list, 2);
        // showMessageHint adds a message badge for the order with odid asked, which is row 0 of
        // the handling list.
        handling.showMessageHint(asked, "请补充材料", System.currentTimeMillis());
        View row = row(handled, 0);
        // The badges are kept in a private map keyed by odid, read here through reflection to get
        // this order's badge.
        BadgeView badge = ((Map<Integer, BadgeView>) ReflectionHelpers.getField(handling, "badgeViewMap")).get(asked);
        assertNotNull(badge.getParent());
        handled.getAdapter().getView(1, row, handled); // recycled for the order without messages
        // Reusing the row for the order without messages must detach the badge, and drawing row 0
        // again must attach it back.
        assertNull(badge.getParent());
        handled.getAdapter().getView(0, row, handled);
        assertNotNull(badge.getParent());

        FinishedFragment finished = fragment(home, FinishedFragment.class);
        ListView done = list(finished, android.R.id.list, 2);
        View item = row(done, 0); // the order to evaluate
        // The row built for the unevaluated order is reused for the evaluated one. Its click then
        // starts no activity within half a second.
        done.getAdapter().getView(1, item, done); // recycled for the evaluated one
        item.findViewById(R.id.finished_mrl).performClick();
        assertNull(Screen.next(0.5));
        done.getAdapter().getView(0, item, done);
        // Drawing row 0 again into the same view restores its own evaluate label, so no state is
        // left over from the evaluated order.
        assertEquals("评价", text(item, R.id.finished_evaluate_btn));

        int port = Backend.port();
        Backend.stop();
        try {
            for (Fragment f : new Fragment[] {handling, finished}) {
                SwipyRefreshLayout srl = (SwipyRefreshLayout) f.getView().findViewById(f == handling ? R.id.handling_srl : R.id.finished_srl);
                srl.setRefreshing(true); // pulled up
                ((SwipyRefreshLayout.OnRefreshListener) f).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
                until(() -> !srl.isRefreshing());
                // A failed load of the next page must leave the page counter at 1. Otherwise a
                // later pull-up would skip a page.
                assertEquals(1, (int) ReflectionHelpers.getField(f, "mPage"));
            }
            // A home screen built while the backend is down must hide the loading layouts of both
            // tabs once their first loads fail.
            HomeActivity down = Robolectric.buildActivity(HomeActivity.class).setup().get(); // first loads fail
            down.findViewById(R.id.home_bottom_order_ll).performClick();
            until(() -> !fragment(down, HandlingFragment.class).getView().findViewById(R.id.handling_loadding_ll).isShown()
                    && !fragment(down, FinishedFragment.class).getView().findViewById(R.id.finished_loadding_ll).isShown());
        } finally {
            Backend.start(port);
        }
    }

    /** Taps the dialog's list item that shows this text. */
    private static void choose(MaterialDialog dialog, String text) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared as strings. A folder entry therefore has to be given with its
            // trailing slash, as in "材料/".
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(row(items, i), i, i);
                Screen.idle(100);
                return;
            }
        }
        // No item with this text was found, so the test fails and names the missing entry.
        throw new AssertionError(text);
    }
}
