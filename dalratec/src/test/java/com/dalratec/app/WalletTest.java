/*
 * Robolectric tests of the account and wallet screens against the Backend server. login creates a
 * user in Backend's store and sets it on GlobalApplication, as a real login would. Each test then
 * seeds the store (credit, orders, vouchers, cards), opens screens with Screen and polls with
 * shows or idle loops, because the screens load their data asynchronously. Failures are simulated
 * by stopping Backend, which each test restarts on its old port in a finally block.
 */
package com.dalratec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalratec.app.activity.CardActivateActivity;
import com.dalratec.app.activity.ExpenseCalendarActivity;
import com.dalratec.app.activity.HomeActivity;
import com.dalratec.app.activity.RechargeRecordActivity;
import com.dalratec.app.activity.UseVoucherActivity;
import com.dalratec.app.activity.UserActivity;
import com.dalratec.app.activity.VoucherActivity;
import com.dalratec.app.global.ServicesAPI;
import com.dalratec.app.common.SimpleClient;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.GlobalApplication;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.NameValuePair;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import android.content.Intent;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;
import stubs.server.Store;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** A new account, logged in as LoginActivity leaves it. */
    private static MUserinfo login() {
        // "139" plus 10000000..99999998 is always 8 more digits, an 11-digit number; being random,
        // it usually gives a new account on each call, though that is not guaranteed.
        String phone = "139" + (10000000 + new Random().nextInt(89999999));
        MUserinfo user = new MUserinfo();
        // The store's id for the new user is what the other store calls take as the user.
        user.setId(Backend.store().addUser(phone, "pw"));
        user.setAccount(phone);
        GlobalApplication.getInstance().setUser(user);
        return user;
    }

    /**
     * Opens the screen from an explicit intent on the application context.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Screen.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The text of the app's last toast, which CommonTools shows in its own view. */
    private static String toast() {
        // Null until a toast has been shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    private static boolean shows(Activity activity, String text, int seconds) {
        // Checks seconds × 10 times, 100 ms apart: 5 gives up to 50 checks, about 5 s. It returns
        // true as soon as the text appears, and false on timeout; with 0 it checks nothing.
        for (int i = 0; i < seconds * 10; i++) {
            if (Screen.texts(activity).contains(text)) {
                return true;
            }
            Screen.idle(100);
        }
        return false;
    }

    @Test
    public void accountPageShowsTheWalletAndItsRowsOpenTheLogs() throws Exception {
        MUserinfo user = login();
        Store store = Backend.store();
        store.credit(user.getId(), 2000);
        String osn = store.osn(store.addOrder(user.getId(), 3, 1));
        List<NameValuePair> pay = new ArrayList<NameValuePair>();
        pay.add(new BasicNameValuePair("osn", osn));
        pay.add(new BasicNameValuePair("payType", "2"));
        // Pays the order through the server's pay endpoint directly, so its amount counts against
        // the credit before the page loads.
        SimpleClient.doPost(ServicesAPI.SERVER_URL + "/order/appSavePayInfo", pay);
        store.addVoucher(user.getId(), 50, 0);
        store.addVoucher(user.getId(), 20, 1);
        store.addVoucher(user.getId(), 10, 2);

        UserActivity page = open(UserActivity.class);
        // Waits for the balance first; once it is shown, the other figures, read from the same
        // load, are checked at once: 2000 credited, 1500 left and 500 shown beside them.
        assertTrue(shows(page, "余额: 1500.0元", 5));
        assertTrue(Screen.texts(page).contains("500.0元"));
        assertTrue(Screen.texts(page).contains("2000.0元"));
        assertTrue(Screen.texts(page).contains("1张"));

        // The recharge row opens no screen; it only shows this toast.
        page.findViewById(R.id.user_recharge_rl).performClick();
        assertEquals("抱歉，目前充值功能还未开放，尽请期待！", toast());
        page.findViewById(R.id.user_expense_calendar_rl).performClick();
        // Each other row starts one activity, which is opened here and then waited on for its
        // first row.
        Activity consumed = Screen.open(Screen.next(1));
        assertTrue(consumed instanceof ExpenseCalendarActivity);
        assertTrue(shows(consumed, "订单号:" + osn, 5));
        page.findViewById(R.id.user_recharge_record_rl).performClick();
        Activity recharged = Screen.open(Screen.next(1));
        assertTrue(recharged instanceof RechargeRecordActivity);
        assertTrue(shows(recharged, "￥2000.0元", 5));
        page.findViewById(R.id.user_voucher_rl).performClick();
        Activity vouchers = Screen.open(Screen.next(1));
        assertTrue(vouchers instanceof VoucherActivity);
        // The three vouchers, added with different last arguments, must show three different
        // status texts in the list.
        assertTrue(shows(vouchers, "已过期", 5));
        assertTrue(Screen.texts(vouchers).contains("未使用"));
        assertTrue(Screen.texts(vouchers).contains("已使用"));
    }

    @Test
    public void emptyConsumptionAndRechargeLogsShowNoRecords() {
        login();
        ExpenseCalendarActivity log = open(ExpenseCalendarActivity.class);
        // Gives the empty load time to finish; its progress dialog must then be closed and only
        // the no-record view shown.
        Screen.idle(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, log.findViewById(R.id.expense_calendar_not_info).getVisibility());
        assertTrue(Screen.texts(log).contains(log.getString(R.string.no_record)));
        assertFalse(Screen.texts(log).contains("日期: "));
        RechargeRecordActivity recharges = open(RechargeRecordActivity.class);
        Screen.idle(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, recharges.findViewById(R.id.recharge_record_not_info).getVisibility());
    }

    @Test
    public void eachHomeResumeChecksTheVersionAndANewOneIsOfferedAndDownloaded() {
        // With the version as the finally below leaves it, a resume offers no update.
        open(HomeActivity.class);
        Screen.idle(2000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        Backend.store().setApkVersion("1.1");
        // Set to a dummy value so the assertion below proves that the version check on resume
        // rewrites it from the server.
        ServicesAPI.CIM_SERVER_HOST = "unset";
        try {
            open(HomeActivity.class);
            for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Screen.idle(100);
            }
        } finally {
            // Restored before the assertions so that a failed check does not leave later tests
            // with an update offer.
            Backend.store().setApkVersion("1.0");
        }
        assertEquals("127.0.0.1", ServicesAPI.CIM_SERVER_HOST);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getWindow().findViewById(R.id.message_confirm_btn).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits up to 8 s for the failure toast that ends the download.
        for (int i = 0; i < 80 && !"下载新版本失败".equals(toast()); i++) {
            Screen.idle(100);
        }
        // The placeholder file was fetched whole; it is not a signed package, so the code's signature check refuses it.
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals("下载新版本失败", toast());
    }

    @Test
    public void aFailingCardCheckLeavesAnErrorReport() {
        MUserinfo user = login();
        Backend.store().addCard("WXYZ-2345-WXYZ-2345", 99, 1);
        int before = Backend.store().mails().size();
        CardActivateActivity card = open(CardActivateActivity.class);
        // Typed one character at a time, lower case and without dashes, as a user would; the card
        // was stored upper case with dashes.
        for (char c : "wxyz2345wxyz2345".toCharArray()) {
            ((EditText) card.findViewById(R.id.card_cet_cardno)).append(String.valueOf(c));
        }
        card.findViewById(R.id.card_btn_activate).performClick();
        // Waits up to 5 s for the failed check to mail its report.
        for (int i = 0; i < 50 && Backend.store().mails().size() == before; i++) {
            Screen.idle(100);
        }
        List<String> mails = Backend.store().mails();
        assertEquals(before + 1, mails.size());
        String report = mails.get(mails.size() - 1);
        assertTrue(report.contains(user.getAccount()));
        assertTrue(report.contains("/order/findproductCardStatus"));
        assertTrue(report.contains(CardActivateActivity.class.getName()));
        // Lets the failure path finish closing its dialog and showing its toast.
        Screen.idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(card.getString(R.string.not_network), toast());
    }

    @Test
    public void failedLoadsCloseTheirDialogs() throws Exception {
        login();
        int port = Backend.port();
        // With the server down, each screen's load must fail and close its progress dialog within
        // about 3 s (30 × 100 ms).
        Backend.stop();
        List<String> stuck = new ArrayList<String>();
        try {
            for (Class<? extends Activity> screen : Arrays.asList(UserActivity.class, ExpenseCalendarActivity.class,
                    RechargeRecordActivity.class, VoucherActivity.class, UseVoucherActivity.class)) {
                open(screen);
                for (int i = 0; i < 30 && ShadowDialog.getLatestDialog().isShowing(); i++) {
                    Screen.idle(100);
                }
                if (ShadowDialog.getLatestDialog().isShowing()) stuck.add(screen.getSimpleName());
            }
        } finally {
            Backend.start(port);
        }
        // Compared with an empty list, so a failure names every screen whose dialog stayed open.
        assertEquals(new ArrayList<String>(), stuck);
    }
}
