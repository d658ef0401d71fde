package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
import com.albedex.apps.activity.AppealActivity;
import com.albedex.apps.activity.ConfirmOrderActivity;
import com.albedex.apps.activity.ConsumeListActivity;
import com.albedex.apps.activity.PaymentActivity;
import com.albedex.apps.activity.PaymentSuccessActivity;
import com.albedex.apps.activity.ProductActivateActivity;
import com.albedex.apps.activity.ProductDetailsActivity;
import com.albedex.apps.activity.RechargeActivity;
import com.albedex.apps.activity.RechargeListActivity;
import com.albedex.apps.activity.SubmitActivateActivity;
import com.albedex.apps.activity.VoucherListActivity;
import com.albedex.apps.fragment.UnPaymentFragment;
import com.albedex.apps.fragment.UnUseFragment;
import com.albedex.apps.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.Arrays;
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

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;
import stubs.server.Store;

/** Buying, paying, the wallet and card activation (issue 10). Product 3 costs 500, product 4 900. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Store store = Backend.store();
    private String phone;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void onlyDeclaredScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** As the login leaves it: the uid pref of a fresh account. */
    private int login() {
        phone = "139" + (10000000 + new Random().nextInt(90000000));
        int uid = store.addUser(phone, "x");
        SharedPrefsUtil.putValue(app, "uid", uid);
        return uid;
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Screen.idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Intent next(Class<?> screen) {
        Intent intent = Screen.next(5);
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Types into the text of the latest dialog and presses its positive button. */
    private static void dialog(String input) {
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        if (input != null) {
            d.getInputEditText().setText(input);
        }
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /** The texts of a list's rows, badges included, as its adapter makes them. */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
            ViewGroup overlay = ReflectionHelpers.getField(group.getOverlay(), "mOverlayViewGroup");
            for (int i = 0; i < overlay.getChildCount(); i++) {
                collect(overlay.getChildAt(i), texts);
            }
        }
    }

    private static ListView list(Activity a, int id) {
        final ListView list = (ListView) a.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static ListView orderList(HomeActivity home, Class<?> tab) {
        home.findViewById(R.id.home_bottom_order_ll).performClick();
        Screen.idle(200);
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                final ListView list = (ListView) f.getView().findViewById(android.R.id.list);
                waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
                return list;
            }
        }
        throw new AssertionError(tab + " not shown");
    }

    private PaymentActivity payment(String osn) {
        final PaymentActivity pay = Screen.open(new Intent(app, PaymentActivity.class).putExtra("osn", osn).putExtra("pid", 3));
        waitFor(() -> shown(pay, R.id.payment_body_ll));
        return pay;
    }

    @Test
    public void orderingAProductFillsInThePartyAndOpensThePaymentOfTheNewOrder() {
        login();
        final ProductDetailsActivity details = Screen.open(new Intent(app, ProductDetailsActivity.class).putExtra("pid", 3));
        waitFor(() -> shown(details, R.id.product_details_body_ll));
        details.findViewById(R.id.product_details_payment_btn).performClick();
        final ConfirmOrderActivity confirm = Screen.open(next(ConfirmOrderActivity.class));
        waitFor(() -> shown(confirm, R.id.confirm_order_body_ll));
        int[] rows = {R.id.confirm_order_true_name_mrl, R.id.confirm_order_id_card_mrl, R.id.confirm_order_address_mrl,
                R.id.confirm_order_telephone_mrl};
        String[] values = {"张三", "110101199001011234", "北京市朝阳区一号", "13800000000"};
        for (int i = 0; i < rows.length; i++) {
            confirm.findViewById(rows[i]).performClick();
            dialog(values[i]);
        }
        List<String> texts = Screen.texts(confirm);
        assertTrue(texts.toString(), texts.contains("合同审查") && texts.contains("500.00元"));
        for (String v : values) {
            assertTrue(texts.contains(v));
        }
        confirm.findViewById(R.id.confirm_order_confirm_btn).performClick();
        Intent pay = next(PaymentActivity.class);
        assertEquals(3, pay.getIntExtra("pid", 0));
        assertEquals(1, store.orderStatus(pay.getStringExtra("osn")));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void payingAnUnpaidOrderFromTheListChargesTheBalanceAndLeadsOnToItsAppealOrTheOrders() {
        int uid = login();
        int odid = store.addOrder(uid, 3, 1);
        String osn = store.osn(odid);
        store.credit(uid, 600);
        HomeActivity home = Screen.open(new Intent(app, HomeActivity.class));
        ListView unpaid = orderList(home, UnPaymentFragment.class);
        unpaid.getAdapter().getView(0, null, unpaid).findViewById(R.id.un_payment_payment_btn).performClick();
        Intent payIntent = next(PaymentActivity.class);
        assertEquals(osn, payIntent.getStringExtra("osn"));
        assertEquals(3, payIntent.getIntExtra("pid", 0));
        final PaymentActivity pay = Screen.open(payIntent);
        waitFor(() -> shown(pay, R.id.payment_body_ll));
        assertTrue(Screen.texts(pay).containsAll(Arrays.asList(osn, "合同审查", "500.00元", "600.00元")));
        pay.findViewById(R.id.payment_balance_mrl).performClick();
        pay.findViewById(R.id.payment_confirm_btn).performClick();
        dialog(null);
        Intent success = next(PaymentSuccessActivity.class);
        assertEquals(100, store.balance(uid), 0.001);
        assertEquals(2, store.orderStatus(osn));

        Screen.open(success).findViewById(R.id.success_launch_btn).performClick();
        Intent appeal = next(AppealActivity.class);
        assertEquals(odid, appeal.getIntExtra("odid", 0));
        assertEquals(osn, appeal.getStringExtra("osn"));
        assertEquals(3, appeal.getIntExtra("pid", 0));

        Screen.open(success).findViewById(R.id.success_to_order_btn).performClick();
        HomeActivity back = Screen.open(next(HomeActivity.class));
        assertEquals(3, ((ViewPager) back.findViewById(R.id.home_viewpager)).getCurrentItem());

        List<String> consumed = rows(list(Screen.open(new Intent(app, ConsumeListActivity.class)), R.id.consume_list_lv));
        assertTrue(consumed.toString(), consumed.contains("合同审查") && consumed.contains("500.00 元"));
    }

    @Test
    public void payingByAlipayLeavesTheOrderUnpaid() {
        int uid = login();
        String osn = store.osn(store.addOrder(uid, 3, 1));
        PaymentActivity pay = payment(osn);
        pay.findViewById(R.id.payment_alipay_mrl).performClick();
        pay.findViewById(R.id.payment_confirm_btn).performClick();
        dialog(null);
        assertNull(Screen.next(3));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.orderStatus(osn));
    }

    @Test
    public void aBalanceShortOfThePriceIsNotCharged() {
        int uid = login();
        store.credit(uid, 100);
        String osn = store.osn(store.addOrder(uid, 3, 1));
        PaymentActivity pay = payment(osn);
        pay.findViewById(R.id.payment_balance_mrl).performClick();
        pay.findViewById(R.id.payment_confirm_btn).performClick();
        assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(Screen.next(1));
        assertEquals(100, store.balance(uid), 0.001);
        assertEquals(1, store.orderStatus(osn));
    }

    @Test
    public void rechargingFromTheUserPageMakesARechargeThatStaysUnpaid() {
        login();
        HomeActivity home = Screen.open(new Intent(app, HomeActivity.class));
        home.findViewById(R.id.home_bottom_user_ll).performClick();
        final TextView account = (TextView) home.findViewById(R.id.uesr_account_tv);
        waitFor(() -> phone.equals(account.getText().toString()));
        home.findViewById(R.id.user_recharge_mrl).performClick();
        RechargeActivity recharge = Screen.open(next(RechargeActivity.class));
        assertTrue(Screen.texts(recharge).containsAll(Arrays.asList(phone, "0.00 元")));
        type(recharge, R.id.recharge_et, "100");
        recharge.findViewById(R.id.recharge_btn).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        List<String> recharges = rows(list(Screen.open(new Intent(app, RechargeListActivity.class)), R.id.recharge_list_lv));
        assertTrue(recharges.toString(), recharges.containsAll(Arrays.asList("账户充值", "100.00 元", "未支付")));
    }

    @Test
    public void theWalletShowsTheAccountReloadsOnResumeAndPullAndOpensItsLists() {
        int uid = login();
        store.credit(uid, 300);
        store.addVoucher(uid, 50, 0);
        store.addVoucher(uid, 20, 1);
        store.addVoucher(uid, 10, 2);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.home_bottom_user_ll).performClick();
        final TextView balance = (TextView) home.findViewById(R.id.uesr_balance_tv);
        waitFor(() -> "300.00 元".equals(balance.getText().toString()));
        assertEquals(phone, ((TextView) home.findViewById(R.id.uesr_account_tv)).getText().toString());
        assertEquals("0.00 元", ((TextView) home.findViewById(R.id.user_consume_tv)).getText().toString());
        assertEquals("300.00 元", ((TextView) home.findViewById(R.id.user_recharge_record_tv)).getText().toString());
        assertEquals("1 张", ((TextView) home.findViewById(R.id.user_voucher_tv)).getText().toString());

        store.credit(uid, 200);
        controller.pause().resume();
        waitFor(() -> "500.00 元".equals(balance.getText().toString()));
        store.credit(uid, 100);
        View pull = home.findViewById(R.id.user_srl);
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            pull.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 0, e[1], 0));
        }
        waitFor(() -> "600.00 元".equals(balance.getText().toString()));

        home.findViewById(R.id.user_consume_mrl).performClick();
        next(ConsumeListActivity.class);
        home.findViewById(R.id.user_recharge_record_mrl).performClick();
        next(RechargeListActivity.class);
        home.findViewById(R.id.user_voucher_mrl).performClick();
        List<String> vouchers = rows(list(Screen.open(next(VoucherListActivity.class)), R.id.voucher_list_lv));
        assertTrue(vouchers.toString(), vouchers.containsAll(Arrays.asList("未使用", "已使用", "已过期", "50.00元  代金券")));
    }

    @Test
    public void activatingACardMakesAPaidOrderOfItsProductAndUsesTheCard() {
        login();
        store.addCard("ABCD-EFGH-JKLM-NPQR", 4, 2);
        final ProductActivateActivity activate = Screen.open(new Intent(app, ProductActivateActivity.class).putExtra("account", phone));
        EditText code = (EditText) activate.findViewById(R.id.activate_cardno_et);
        for (char c : "abcdefghjklmnpqr".toCharArray()) {
            code.append(String.valueOf(c));
        }
        assertEquals("ABCD-EFGH-JKLM-NPQR", code.getText().toString());
        waitFor(() -> shown(activate, R.id.product_activate_rl));
        assertTrue(Screen.texts(activate).containsAll(Arrays.asList(phone, "合同起草", "2份")));
        activate.findViewById(R.id.activate_submit_btn).performClick();
        final SubmitActivateActivity submit = Screen.open(next(SubmitActivateActivity.class));
        type(submit, R.id.submit_activate_name_et, "李四");
        type(submit, R.id.submit_activate_phone_et, "13800000001");
        type(submit, R.id.submit_activate_identity_et, "110101199001011235");
        type(submit, R.id.submit_activate_address_et, "上海市一号");
        submit.findViewById(R.id.activate_submit_btn).performClick();
        waitFor(submit::isFinishing);
        assertEquals("激活成功", ShadowToast.getTextOfLatestToast());

        HomeActivity home = Screen.open(new Intent(app, HomeActivity.class));
        assertTrue(rows(orderList(home, UnUseFragment.class)).contains("合同起草"));
    }

    @Test
    public void unknownAndUsedCardsAndIncompleteFormsAreRefused() {
        login();
        store.addCard("WXYZ-2345-6789-ABCD", 5, 1);
        final ProductActivateActivity activate = Screen.open(new Intent(app, ProductActivateActivity.class));
        type(activate, R.id.activate_cardno_et, "WXYZ-2345");
        activate.findViewById(R.id.activate_submit_btn).performClick();
        assertEquals("卡号格式错误", error(activate, R.id.activate_cardno_et));
        type(activate, R.id.activate_cardno_et, "QQQQ-2345-6789-ABCD");
        waitFor(() -> "产品卡不存在".equals(String.valueOf(error(activate, R.id.activate_cardno_et))));
        assertFalse(shown(activate, R.id.product_activate_rl));

        Intent form = new Intent(app, SubmitActivateActivity.class).putExtra("pid", 5).putExtra("code", "WXYZ-2345-6789-ABCD");
        SubmitActivateActivity submit = Screen.open(form);
        submit.findViewById(R.id.activate_submit_btn).performClick();
        assertEquals("必填", error(submit, R.id.submit_activate_name_et));
        type(submit, R.id.submit_activate_name_et, "王五");
        type(submit, R.id.submit_activate_phone_et, "1380000");
        Screen.idle(1100);
        submit.findViewById(R.id.activate_submit_btn).performClick();
        assertEquals("请输入正确的手机号", error(submit, R.id.submit_activate_phone_et));
        type(submit, R.id.submit_activate_phone_et, "13800000002");
        type(submit, R.id.submit_activate_identity_et, "110101199001011236");
        Screen.idle(1100);
        submit.findViewById(R.id.activate_submit_btn).performClick();
        assertEquals("必填", error(submit, R.id.submit_activate_address_et));
        Screen.idle(1000);
        assertFalse(submit.isFinishing());

        final SubmitActivateActivity first = Screen.open(form), second = Screen.open(form);
        for (SubmitActivateActivity s : Arrays.asList(first, second)) {
            type(s, R.id.submit_activate_name_et, "王五");
            type(s, R.id.submit_activate_phone_et, "13800000002");
            type(s, R.id.submit_activate_identity_et, "110101199001011236");
            type(s, R.id.submit_activate_address_et, "广州市一号");
        }
        first.findViewById(R.id.activate_submit_btn).performClick();
        waitFor(first::isFinishing);
        second.findViewById(R.id.activate_submit_btn).performClick();
        waitFor(() -> "该产品卡已被激活".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(second.isFinishing());

        RechargeActivity recharge = Screen.open(new Intent(app, RechargeActivity.class));
        for (String amount : new String[] {"", "0.5", "60000"}) {
            type(recharge, R.id.recharge_et, amount);
            ((EditText) recharge.findViewById(R.id.recharge_et)).setError(null);
            Screen.idle(1100);
            recharge.findViewById(R.id.recharge_btn).performClick();
            assertEquals(amount, "充值金额为10元到50000元", error(recharge, R.id.recharge_et));
        }
    }
}
