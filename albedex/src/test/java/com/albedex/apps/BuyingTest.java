/*
 * Exercises the buying, paying, wallet and product-card activation screens under Robolectric
 * against the shared Backend store. Each test logs in by creating an account in the store and
 * writing its uid preference, and seeds orders, balance, vouchers or cards there. It then drives
 * the screens through clicks and dialogs and reads back the store's order status and balance.
 * Helpers poll Screen.idle until a condition holds, follow the intent a screen starts, and flatten
 * list rows into their texts. Tests that stop the backend restart it on the same port in a finally
 * block, and PayTask.paid is set only around the clicks that should pay.
 */
package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.albedex.apps.activity.*;
import com.albedex.apps.bean.OrderInfoBean;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.fragment.FinishedFragment;
import com.albedex.apps.fragment.HandlingFragment;
import com.albedex.apps.fragment.UnPaymentFragment;
import com.albedex.apps.fragment.UnUseFragment;
import com.albedex.apps.utils.SharedPrefsUtil;
import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;
import stubs.server.Store;

/** Buying, paying, the wallet and card activation. Product 3 costs 500, product 4 900. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

    /**
     * JUnit builds a new instance per test, so this field holds the store current when the test
     * starts. After a Backend restart the tests call Backend.store() again, because the restarted
     * backend no longer knows this store's users.
     */
    private final Store store = Backend.store();
    private String phone;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void onlyDeclaredScreens() {
        // Starting an activity that is not declared in the manifest then fails the test instead of
        // passing silently.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** As the login leaves it: the uid pref of a fresh account. */
    private int login() {
        // Builds an 11-digit phone from 139 and a number between 10000000 and 99999999, so no
        // padding is needed. The store assigns the uid, which is then written to the preference.
        phone = "139" + (10000000 + new Random().nextInt(90000000));
        int uid = store.addUser(phone, "x");
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "uid", uid);
        return uid;
    }

    private static Intent to(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls up to 100 steps of 100 ms, about 10 s, then asserts once more so that a timeout
        // fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screen.idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitShown(Activity a, int id) {
        waitFor(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private static Intent next(Class<?> screen) {
        // A null intent is compared as null against the class name. If nothing was started, the
        // test fails with a message rather than a NullPointerException.
        Intent intent = Screen.next(5);
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Types into the latest dialog, if input is given, and presses its positive button. */
    private static void dialog(String input) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (input != null) {
            d.getInputEditText().setText(input);
        }
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Types the texts into the fields, in turn. */
    private static void type(Activity a, int[] ids, String... texts) {
        // Stops at the number of texts, so a shorter array leaves the remaining fields as they
        // are; an empty array types nothing.
        for (int i = 0; i < texts.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(texts[i]);
        }
    }

    private static String error(Activity a, int id) {
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    /** The texts of a list's rows, badges included, as its adapter makes them, once it has any. */
    private static List<String> rows(ListView list) {
        // Each row view is built fresh with a null convertView, so the texts reflect the adapter's
        // data rather than a recycled view.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // A view's overlay children are not among its own children. The overlay's internal
            // view group, read by reflection, is therefore walked as well, so texts drawn there
            // are collected too.
            ViewGroup group = (ViewGroup) view, overlay = ReflectionHelpers.getField(group.getOverlay(), "mOverlayViewGroup");
            for (ViewGroup g : Arrays.asList(group, overlay)) {
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i), texts);
                }
            }
        }
    }

    private static ListView orderTab(HomeActivity home, Class<?> tab) {
        // Idles 200 ms after switching to the Order tab, then returns the list of the first
        // fragment of the given class. A missing tab fails with that class as the message.
        click(home, R.id.home_bottom_order_ll);
        Screen.idle(200);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError(tab);
    }

    @Test
    public void orderingAProductFillsInThePartyAndOpensThePaymentOfTheNewOrder() {
        login();
        // Product 3 costs 500. Its details body shows once loaded, and the payment button then
        // leads to order confirmation.
        ProductDetailsActivity details = Screen.open(to(ProductDetailsActivity.class).putExtra("pid", 3));
        waitShown(details, R.id.product_details_body_ll);
        click(details, R.id.product_details_payment_btn);
        ConfirmOrderActivity confirm = Screen.open(next(ConfirmOrderActivity.class));
        waitShown(confirm, R.id.confirm_order_body_ll);
        int[] rows = {R.id.confirm_order_true_name_mrl, R.id.confirm_order_id_card_mrl, R.id.confirm_order_address_mrl,
                R.id.confirm_order_telephone_mrl};
        // Only the first four values are typed into the party rows. The last two, the product name
        // and its price, are only expected to appear on screen.
        List<String> values = Arrays.asList("张三", "110101199001011234", "北京市朝阳区一号", "13800000000", "合同审查", "500.00元");
        for (int i = 0; i < rows.length; i++) {
            click(confirm, rows[i]);
            dialog(values.get(i));
        }
        assertTrue(Screen.texts(confirm).containsAll(values));
        click(confirm, R.id.confirm_order_confirm_btn);
        Intent pay = next(PaymentActivity.class);
        assertEquals(3, pay.getIntExtra("pid", 0));
        // The new order reaches the payment screen by osn and pid, and the store holds it with
        // status 1. The test further down shows that status 1 means unpaid.
        assertEquals(1, store.orderStatus(pay.getStringExtra("osn")));
    }

    @Test
    public void theOrderScreenReportsFailedLoadsAndSubmitsAndSendsUnfilledFieldsEmpty() throws Exception {
        login();
        String httpError = RuntimeEnvironment.getApplication().getString(R.string.login_http_error);
        // An unknown product id hides the loading view and toasts the HTTP error.
        ConfirmOrderActivity unknown = Screen.open(to(ConfirmOrderActivity.class).putExtra("pid", 999));
        waitFor(() -> unknown.findViewById(R.id.confirm_order_loading_ll).getVisibility() == View.GONE);
        assertEquals(httpError, ShadowToast.getTextOfLatestToast());
        // This screen is loaded before the backend stops, so its later submit meets the network
        // failure rather than a load failure.
        ConfirmOrderActivity confirm = Screen.open(to(ConfirmOrderActivity.class).putExtra("pid", 3));
        waitShown(confirm, R.id.confirm_order_body_ll);
        int port = Backend.port();
        Backend.stop();
        try {
            ShadowToast.reset();
            ConfirmOrderActivity offline = Screen.open(to(ConfirmOrderActivity.class).putExtra("pid", 3));
            waitFor(() -> offline.findViewById(R.id.confirm_order_loading_ll).getVisibility() == View.GONE);
            assertEquals(httpError, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            click(confirm, R.id.confirm_order_confirm_btn);
            waitFor(() -> httpError.equals(ShadowToast.getTextOfLatestToast()));
            // After a failed submit, the progress dialog must be closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Backend.start(port);
        }
        // Idles 1100 ms, as AccountTest's click helper does, before clicking the same button
        // again.
        Screen.idle(1100);
        click(confirm, R.id.confirm_order_confirm_btn); // the restarted backend knows no such user
        waitFor(() -> "下单失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Screen.next(1));

        // A user added to the fresh store has no party data, so the rows show the not_input text.
        // Submitting still creates an order, which the test fetches from the store by reflection
        // through byOsn.
        Store fresh = Backend.store();
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "uid", fresh.addUser("13900000001", "x"));
        ConfirmOrderActivity unfilled = Screen.open(to(ConfirmOrderActivity.class).putExtra("pid", 3));
        waitShown(unfilled, R.id.confirm_order_body_ll);
        assertTrue(Screen.texts(unfilled).contains(unfilled.getString(R.string.not_input)));
        click(unfilled, R.id.confirm_order_confirm_btn);
        Object order = ReflectionHelpers.callInstanceMethod(fresh, "byOsn",
                ClassParameter.from(String.class, next(PaymentActivity.class).getStringExtra("osn")));
        // The unfilled party fields are sent as empty strings, not as the not_input placeholder.
        // The tel field carries the account phone, 13900000001.
        for (String party : new String[] {"name", "addr", "card"}) {
            assertEquals(party, "", ReflectionHelpers.getField(order, party));
        }
        assertEquals("13900000001", ReflectionHelpers.getField(order, "tel"));
    }

    @Test
    public void payingAnUnpaidOrderFromTheListChargesTheBalanceAndLeadsOnToItsAppealOrTheOrders() {
        int uid = login();
        // Product 3 costs 500 and the balance is 600. Paying from the balance should therefore
        // leave 100 and move the order to status 2.
        int odid = store.addOrder(uid, 3, 1);
        String osn = store.osn(odid);
        store.credit(uid, 600);
        ListView unpaid = orderTab(Screen.open(to(HomeActivity.class)), UnPaymentFragment.class);
        assertTrue(rows(unpaid).contains("合同审查"));
        // Row 0 is built by the adapter, and its pay button is pressed directly.
        unpaid.getAdapter().getView(0, null, unpaid).findViewById(R.id.un_payment_payment_btn).performClick();
        Intent payIntent = next(PaymentActivity.class);
        assertEquals(3, payIntent.getIntExtra("pid", 0));
        PaymentActivity pay = Screen.open(payIntent);
        waitShown(pay, R.id.payment_body_ll);
        assertTrue(Screen.texts(pay).containsAll(Arrays.asList(osn, "合同审查", "500.00元", "600.00元")));
        // Chooses balance payment, confirms it, then accepts the confirmation dialog.
        click(pay, R.id.payment_balance_mrl);
        click(pay, R.id.payment_confirm_btn);
        dialog(null);
        Intent success = next(PaymentSuccessActivity.class);
        assertEquals(100, store.balance(uid), 0.001);
        assertEquals(2, store.orderStatus(osn));
        // The consume list shows the payment with a space before 元, unlike the order screens.
        assertTrue(rows((ListView) Screen.open(to(ConsumeListActivity.class)).findViewById(R.id.consume_list_lv))
                .containsAll(Arrays.asList("合同审查", "500.00 元")));

        // PaymentSuccessActivity is opened twice from the same intent so that both buttons can be
        // followed. Launching the appeal carries odid, osn and pid; going to the orders opens home
        // on page 3.
        click(Screen.open(success), R.id.success_launch_btn);
        Intent appeal = next(AppealActivity.class);
        assertEquals(odid, appeal.getIntExtra("odid", 0));
        assertEquals(osn, appeal.getStringExtra("osn"));
        assertEquals(3, appeal.getIntExtra("pid", 0));
        click(Screen.open(success), R.id.success_to_order_btn);
        HomeActivity home = Screen.open(next(HomeActivity.class));
        assertEquals(3, ((ViewPager) home.findViewById(R.id.home_viewpager)).getCurrentItem());
    }

    @Test
    public void aShortBalanceOrAlipayLeavesTheOrderUnpaidAndNothingCharged() {
        int uid = login();
        // A balance of 100 cannot cover 500, so the screen refuses before any dialog appears.
        store.credit(uid, 100);
        String osn = store.osn(store.addOrder(uid, 3, 1));
        PaymentActivity pay = Screen.open(to(PaymentActivity.class).putExtra("osn", osn).putExtra("pid", 3));
        waitShown(pay, R.id.payment_body_ll);
        click(pay, R.id.payment_balance_mrl);
        click(pay, R.id.payment_confirm_btn);
        assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Idles 1100 ms before the next clicks on the same screen.
        Screen.idle(1100);
        click(pay, R.id.payment_alipay_mrl);
        click(pay, R.id.payment_confirm_btn);
        dialog(null);
        // With PayTask.paid false the Alipay step fails. No screen starts, the balance stays at
        // 100 and the order stays at status 1.
        assertNull(Screen.next(3));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(100, store.balance(uid), 0.001);
        assertEquals(1, store.orderStatus(osn));
    }

    @Test
    public void anOrderPaidByAlipayLeadsOnToTheAppealOfThatOrder() {
        int odid = store.addOrder(login(), 3, 1);
        PaymentActivity pay = Screen.open(to(PaymentActivity.class).putExtra("osn", store.osn(odid)).putExtra("pid", 3));
        waitShown(pay, R.id.payment_body_ll);
        // PayTask.paid is static, so it is reset in finally. Tests that leave it false expect the
        // Alipay step to fail.
        PayTask.paid = true;
        try {
            click(pay, R.id.payment_alipay_mrl);
            click(pay, R.id.payment_confirm_btn);
            dialog(null);
            click(Screen.open(next(PaymentSuccessActivity.class)), R.id.success_launch_btn);
        } finally {
            PayTask.paid = false;
        }
        assertEquals(odid, next(AppealActivity.class).getIntExtra("odid", 0));
    }

    @Test
    public void aRechargePaidByAlipayShowsItsSuccessAndCloses() {
        login();
        RechargeActivity recharge = Screen.open(to(RechargeActivity.class));
        type(recharge, new int[] {R.id.recharge_et}, "100");
        // The wait for the success dialog sits inside the try, so the payment completes while the
        // flag is still set.
        PayTask.paid = true;
        try {
            click(recharge, R.id.recharge_btn);
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            PayTask.paid = false;
        }
        MaterialDialog success = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The success dialog's positive button closes the recharge screen.
        assertEquals(recharge.getString(R.string.recharge_success), success.getContentView().getText().toString());
        dialog(null);
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void rechargingFromTheUserPageMakesARechargeThatStaysUnpaid() {
        login();
        HomeActivity home = Screen.open(to(HomeActivity.class));
        click(home, R.id.home_bottom_user_ll);
        // The account text shows the phone once the user page has loaded. The recharge screen then
        // shows the phone and a zero balance.
        waitFor(() -> phone.equals(((TextView) home.findViewById(R.id.uesr_account_tv)).getText().toString()));
        click(home, R.id.user_recharge_mrl);
        RechargeActivity recharge = Screen.open(next(RechargeActivity.class));
        assertTrue(Screen.texts(recharge).containsAll(Arrays.asList(phone, "0.00 元")));
        type(recharge, new int[] {R.id.recharge_et}, "100");
        click(recharge, R.id.recharge_btn);
        // Without PayTask.paid the recharge fails. It is still listed, as an unpaid recharge of
        // 100.
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rows((ListView) Screen.open(to(RechargeListActivity.class)).findViewById(R.id.recharge_list_lv))
                .containsAll(Arrays.asList("账户充值", "100.00 元", "未支付")));
    }

    @Test
    public void theWalletShowsTheAccountReloadsOnResumeAndPullAndOpensItsLists() {
        int uid = login();
        store.credit(uid, 300);
        // The three vouchers differ only in their last argument. The page counts 1 张, and the
        // voucher list shows one voucher in each of the three states.
        store.addVoucher(uid, 50, 0);
        store.addVoucher(uid, 20, 1);
        store.addVoucher(uid, 10, 2);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, to(HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        click(home, R.id.home_bottom_user_ll);
        TextView balance = (TextView) home.findViewById(R.id.uesr_balance_tv);
        // The balance shows 300 first. Crediting 200 and resuming shows 500; crediting 100 and
        // pulling shows 600. So both a resume and a pull reload the account.
        waitFor(() -> "300.00 元".equals(balance.getText().toString()));
        assertTrue(Screen.texts(home).containsAll(Arrays.asList(phone, "0.00 元", "300.00 元", "1 张")));
        store.credit(uid, 200);
        controller.pause().resume();
        waitFor(() -> "500.00 元".equals(balance.getText().toString()));
        store.credit(uid, 100);
        View pull = home.findViewById(R.id.user_srl);
        // The events go straight to onTouchEvent: down at y 10, moves to 20 and 400, then up at
        // 400.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            pull.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 0, e[1], 0));
        }
        waitFor(() -> "600.00 元".equals(balance.getText().toString()));

        // The three rows start the consume, recharge and voucher lists.
        click(home, R.id.user_consume_mrl);
        next(ConsumeListActivity.class);
        click(home, R.id.user_recharge_record_mrl);
        next(RechargeListActivity.class);
        click(home, R.id.user_voucher_mrl);
        assertTrue(rows((ListView) Screen.open(next(VoucherListActivity.class)).findViewById(R.id.voucher_list_lv))
                .containsAll(Arrays.asList("未使用", "已使用", "已过期", "50.00元  代金券")));
    }

    private static Fragment tab(HomeActivity home, Class<?> tab) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError(tab);
    }

    /** Pulls the list down, as the user does, and waits for the spinner to stop. */
    private static void pullFails(SwipyRefreshLayout.OnRefreshListener screen, SwipyRefreshLayout srl) {
        // Turns the spinner on first, as a real pull leaves it, then calls the refresh directly
        // and waits until the failed load turns the spinner off.
        srl.setRefreshing(true);
        screen.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> !srl.isRefreshing());
    }

    @Test
    public void failedWalletAndOrderListLoadsStopTheirSpinnersAndShowTheError() throws Exception {
        login();
        String httpError = RuntimeEnvironment.getApplication().getString(R.string.login_http_error);
        int port = Backend.port();
        Backend.stop();
        try {
            // Each list screen is also its own refresh listener. With the backend down, a failed
            // pull must hide the empty view and show the HTTP error in the screen's own text view;
            // the consume and recharge lists share not_recharge_tv.
            Class<?>[] lists = {ConsumeListActivity.class, RechargeListActivity.class, VoucherListActivity.class};
            int[][] ids = {{R.id.consume_list_srl, R.id.not_recharge_tv}, {R.id.recharge_list_srl, R.id.not_recharge_tv},
                    {R.id.voucher_list_srl, R.id.not_voucher_tv}};
            for (int i = 0; i < lists.length; i++) {
                Activity list = Screen.open(to(lists[i]));
                pullFails((SwipyRefreshLayout.OnRefreshListener) list, (SwipyRefreshLayout) list.findViewById(ids[i][0]));
                assertEquals(View.GONE, list.findViewById(android.R.id.empty).getVisibility());
                TextView error = (TextView) list.findViewById(ids[i][1]);
                assertTrue(error.isShown());
                assertEquals(httpError, error.getText().toString());
            }

            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, to(HomeActivity.class)).setup();
            HomeActivity home = controller.get();
            click(home, R.id.home_bottom_order_ll);
            // Each order tab first waits for its initial load to fail and hide the loading view,
            // and then a pull must fail too.
            int[][] tabIds = {{R.id.un_payment_srl, R.id.un_payment_loadding_ll}, {R.id.un_use_srl, R.id.un_use_loadding_ll}};
            Fragment[] tabs = {tab(home, UnPaymentFragment.class), tab(home, UnUseFragment.class)};
            for (int i = 0; i < tabs.length; i++) {
                View loading = tabs[i].getView().findViewById(tabIds[i][1]);
                waitFor(() -> loading.getVisibility() == View.GONE);
                pullFails((SwipyRefreshLayout.OnRefreshListener) tabs[i], (SwipyRefreshLayout) tabs[i].getView().findViewById(tabIds[i][0]));
            }
            // the user leaves while the tabs and the order page's counts load, and the loads then fail
            for (Fragment f : new Fragment[] {tabs[0], tabs[1], tab(home, HandlingFragment.class), tab(home, FinishedFragment.class)}) {
                ((SwipyRefreshLayout.OnRefreshListener) f).onRefresh(SwipyRefreshLayoutDirection.TOP);
            }
            // Resuming asks again, and the screen is destroyed before the answers arrive. The idle
            // second checks that nothing throws when the late failures come in.
            controller.pause().resume();
            controller.pause().stop().destroy();
            Screen.idle(1000);
        } finally {
            Backend.start(port);
        }
    }

    @Test
    public void theOrderTabsKeepTheirPagesOnResumeAfterAFailedLoadMoreAndOpeningAnOrder() throws Exception {
        int uid = login();
        // The 40 orders alternate between status 1 and 2, 20 of each, so the unpaid and unused
        // tabs fill equally.
        for (int i = 0; i < 40; i++) {
            store.addOrder(uid, 3, 1 + i % 2);
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, to(HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        UnPaymentFragment unPaid = (UnPaymentFragment) tab(home, UnPaymentFragment.class);
        UnUseFragment unUse = (UnUseFragment) tab(home, UnUseFragment.class);
        ListView list = orderTab(home, UnUseFragment.class), unPaidList = (ListView) unPaid.getView().findViewById(android.R.id.list);
        // Pages hold 8 orders. The first load shows 8, a BOTTOM refresh appends the next page for
        // 16, and a resume keeps the 16 instead of reloading page one.
        waitFor(() -> list.getAdapter().getCount() == 8 && unPaidList.getAdapter().getCount() == 8);
        unUse.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        unPaid.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> list.getAdapter().getCount() == 16 && unPaidList.getAdapter().getCount() == 16);
        controller.pause().resume();
        Screen.idle(1000);
        assertEquals(16, list.getAdapter().getCount());

        int port = Backend.port();
        Backend.stop();
        try {
            // Loading more with the backend down fails, and the lists keep their 16 rows.
            unUse.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            unPaid.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            Screen.idle(1000);
        } finally {
            Backend.start(port);
        }
        // The restarted backend has a fresh store. The same phone is therefore added again with 40
        // new orders, and the new uid is stored.
        Store fresh = Backend.store();
        int again = fresh.addUser(phone, "x");
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "uid", again);
        for (int i = 0; i < 40; i++) {
            fresh.addOrder(again, 3, 1 + i % 2);
        }
        // Resuming after the failed load-more, and later after opening an order, still keeps 16
        // rows.
        controller.pause().resume();
        Screen.idle(1000);
        assertEquals(16, list.getAdapter().getCount());
        assertEquals(16, unPaidList.getAdapter().getCount());

        list.getAdapter().getView(0, null, list).findViewById(R.id.un_use_mrl).performClick();
        next(ProductDetailsActivity.class);
        controller.pause().resume();
        Screen.idle(1000);
        assertEquals(16, list.getAdapter().getCount());
        // The next page adds the remaining 4 of the 20 (8 + 8 + 4). The set check shows that no
        // order is listed twice.
        unUse.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Screen.idle(1000);
        List<String> osns = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            osns.add(((OrderInfoBean) list.getAdapter().getItem(i)).getOsn());
        }
        assertEquals(20, new HashSet<String>(osns).size());
        assertEquals(20, osns.size());
    }

    /**
     * The activation form fields, in the order the type helper fills them: name, phone, identity
     * number, address.
     */
    private static final int[] FORM = {R.id.submit_activate_name_et, R.id.submit_activate_phone_et,
            R.id.submit_activate_identity_et, R.id.submit_activate_address_et};

    @Test
    public void activatingACardMakesAPaidOrderOfItsProductAndUsesTheCard() {
        login();
        // Adds a card for product 4 with a count of 2.
        store.addCard("ABCD-EFGH-JKLM-NPQR", 4, 2);
        ProductActivateActivity activate = Screen.open(to(ProductActivateActivity.class).putExtra("account", phone));
        EditText code = (EditText) activate.findViewById(R.id.activate_cardno_et);
        // Typing lowercase letters one at a time, the field upper-cases them and inserts a dash
        // after every four, giving the stored card number.
        for (char c : "abcdefghjklmnpqr".toCharArray()) {
            code.append(String.valueOf(c));
        }
        assertEquals("ABCD-EFGH-JKLM-NPQR", code.getText().toString());
        waitShown(activate, R.id.product_activate_rl);
        // A known card shows the account, the product name and its count.
        assertTrue(Screen.texts(activate).containsAll(Arrays.asList(phone, "合同起草", "2份")));
        click(activate, R.id.activate_submit_btn);
        Intent form = next(SubmitActivateActivity.class);
        SubmitActivateActivity submit = Screen.open(form);
        type(submit, FORM, "李四", "13800000001", "110101199001011235", "上海市一号");
        click(submit, R.id.activate_submit_btn);
        waitFor(submit::isFinishing);
        assertEquals("激活成功", ShadowToast.getTextOfLatestToast());
        // Activation creates a paid order, so the product appears on the unused order tab.
        assertTrue(rows(orderTab(Screen.open(to(HomeActivity.class)), UnUseFragment.class)).contains("合同起草"));

        // Submitting the same form again is refused because the card is already used, and the
        // screen stays open.
        SubmitActivateActivity again = Screen.open(form);
        type(again, FORM, "李四", "13800000001", "110101199001011235", "上海市一号");
        click(again, R.id.activate_submit_btn);
        waitFor(() -> "该产品卡已被激活".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void anUnknownCardAndIncompleteFormsAreRefused() {
        login();
        ProductActivateActivity activate = Screen.open(to(ProductActivateActivity.class));
        type(activate, new int[] {R.id.activate_cardno_et}, "WXYZ-2345");
        click(activate, R.id.activate_submit_btn);
        // A number that is too short is refused on click. A complete but unknown number is checked
        // without any click, so its error has to be awaited.
        assertEquals("卡号格式错误", error(activate, R.id.activate_cardno_et));
        type(activate, new int[] {R.id.activate_cardno_et}, "QQQQ-2345-6789-ABCD");
        waitFor(() -> "产品卡不存在".equals(error(activate, R.id.activate_cardno_et)));
        assertFalse(activate.findViewById(R.id.product_activate_rl).getVisibility() == View.VISIBLE);

        SubmitActivateActivity submit = Screen.open(to(SubmitActivateActivity.class).putExtra("code", "QQQQ-2345-6789-ABCD"));
        // Each form fills only its first fields, and type leaves the rest as they were. An empty
        // form gives 必填 on the name; a seven-digit phone is malformed; name, phone and identity
        // number without an address give 必填 on the address. The 1100 ms idles keep the repeated
        // clicks apart.
        String[][] forms = {{}, {"王五", "1380000"}, {"王五", "13800000002", "110101199001011236"}};
        int[] refused = {R.id.submit_activate_name_et, R.id.submit_activate_phone_et, R.id.submit_activate_address_et};
        for (int i = 0; i < forms.length; i++) {
            type(submit, FORM, forms[i]);
            Screen.idle(1100);
            click(submit, R.id.activate_submit_btn);
            assertEquals(i == 1 ? "请输入正确的手机号" : "必填", error(submit, refused[i]));
        }
        Screen.idle(1000);
        // The refused forms end at field errors, and no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());

        RechargeActivity recharge = Screen.open(to(RechargeActivity.class));
        for (String amount : new String[] {"", "0.5", "60000"}) {
            // Each amount is typed and the previous error cleared, so the check sees only the
            // error from this click. Empty, 0.5 and 60000 all get the same range message.
            type(recharge, new int[] {R.id.recharge_et}, amount);
            ((EditText) recharge.findViewById(R.id.recharge_et)).setError(null);
            Screen.idle(1100);
            click(recharge, R.id.recharge_btn);
            assertEquals(amount, "充值金额为10元到50000元", error(recharge, R.id.recharge_et));
        }
    }
}
