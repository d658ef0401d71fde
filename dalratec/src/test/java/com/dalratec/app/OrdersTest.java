/*
 * Robolectric end-to-end tests for the order screens, driven against a local backend stub whose
 * store seeds users, cards, orders, vouchers, chat answers and files, and is later queried to
 * check the results. Each test logs in a fresh random user, opens screens from intents or from the
 * intents that earlier screens start, types and clicks like a user, then polls until the toast,
 * dialog or list state it expects shows up. The helpers share the one GlobalApplication instance
 * and the latest toast and dialog that Robolectric records. So a check on a toast or dialog only
 * holds while no later step has replaced it.
 */
package com.dalratec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalratec.app.activity.ChatActivity;
import com.dalratec.app.activity.EditAppealActivity;
import com.dalratec.app.activity.EvaluateActivity;
import com.dalratec.app.activity.HomeActivity;
import com.dalratec.app.activity.OrderActivity;
import com.dalratec.app.adapter.ChatMsgViewAdapter;
import com.dalratec.app.biz.UserBizImpl;
import com.dalratec.app.common.CipherUtil;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.common.ui.listview.XListView;
import com.dalratec.app.entity.MUserinfo;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;

/**
 * Each test runs in a fresh Robolectric application, but the backend stub started once in standIns
 * keeps its store across tests, so every test seeds its own rows under its own user.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The phone and user id come from the current test's login and are reused to seed that user's
     * orders, vouchers and promo code.
     */
    private String phone;
    private int uid;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * A fresh process (no chat rows left in the shared adapter by earlier tests' chats, which Robolectric never
     * closes), logged in as the login screen does it: the server's login, then the user held by GlobalApplication.
     */
    @Before
    public void login() throws Exception {
        ChatMsgViewAdapter.destroy();
        // nextInt(90000000) gives 0..89999999, so the suffix runs from 10000000 to 99999999 and
        // the phone is always 11 digits, e.g. 13910000000 to 13999999999; the random suffix keeps
        // users apart in the shared store.
        phone = "139" + (10000000 + new Random().nextInt(90000000));
        // The same generated password is stored and then sent to login, so the server's check
        // compares like with like.
        String password = CipherUtil.generatePassword("secret1");
        uid = Backend.store().addUser(phone, password);
        // The login result is a map, and its "muserinfo" entry is the user object the screens read
        // from GlobalApplication.
        GlobalApplication.getInstance().setUser((MUserinfo) new UserBizImpl().login(phone, password).get("muserinfo"));
    }

    /**
     * Opens HomeActivity on the tab named by tag, then opens the activity behind that tab's
     * content intent, so the caller gets the tab's own screen rather than the host.
     */
    private static <T extends Activity> T tab(String tag) {
        TabActivity home = Screen.open(new Intent(GlobalApplication.getInstance(), HomeActivity.class).putExtra("tabName", tag));
        return Screen.open(shadowOf(shadowOf(home.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
    }

    /**
     * Every order screen here reads the order id from the "odid" extra.
     */
    private static Intent open(Class<?> screen, int odid) {
        return new Intent(GlobalApplication.getInstance(), screen).putExtra("odid", odid);
    }

    /** The order chat's top-right menu, then its item; returns the screen that opens. */
    private static Activity menu(int odid, int item) {
        // Opens the order's chat screen and clicks its more button; the menu that appears is the
        // latest dialog, whose item is clicked next.
        click(Screen.open(open(ChatActivity.class, odid)), R.id.chat_head_more_btn);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return Screen.open(Screen.next(1));
    }

    /**
     * Appends one character at a time so any text watcher on the field sees each keystroke, as
     * with real typing; setText is used instead where one replacement is wanted.
     */
    private static void type(Activity a, int id, String text) {
        for (char c : text.toCharArray()) ((EditText) a.findViewById(id)).append(String.valueOf(c));
    }

    private static void click(Activity a, int id) {
        // Asserting performClick's result fails the test at once if the view has no click
        // listener, instead of silently doing nothing.
        assertTrue(a.findViewById(id).performClick());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message view inside the latest custom toast, or null if no toast has been shown in
     * this test.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /**
     * Polls up to 100 times with 100 ms idles, about 10 s in all, then checks once more so a
     * condition that never came true fails the test.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) Screen.idle(100);
        assertTrue(done.call());
    }

    /**
     * Waits until the latest toast carries exactly this text; an older toast with other text does
     * not count.
     */
    private static void until(String toast) throws Exception {
        until(() -> toast.equals(toast()));
    }

    private static void confirm() throws Exception {
        // Waits for a showing dialog that has a confirm button, because the dialog appears only
        // after the screen reacts to the preceding click.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message_confirm_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.message_confirm_btn).performClick();
    }

    private static View row(ListView list, int position, int id) {
        // Adapter position 0 is skipped, so data row 0 is adapter position 1; a fresh view is
        // built each call rather than read from the screen.
        return list.getAdapter().getView(position + 1, null, list).findViewById(id);
    }

    private static int rows(ListView list) {
        // Two adapter slots are not data rows, so an adapter count of 5 means 3 rows; -1 for a
        // missing list or adapter never equals an expected count.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount() - 2;
    }

    private static Fragment fragment(OrderActivity orders, int page) {
        // The fragment for a page is taken from the pager's adapter, and the page index matches
        // the tab index in order_tabs.
        return ((FragmentPagerAdapter) ((ViewPager) orders.findViewById(R.id.order_pager)).getAdapter()).getItem(page);
    }

    private static ListView page(OrderActivity orders, int page, int list, int count) throws Exception {
        ((RadioGroup) orders.findViewById(R.id.order_tabs)).getChildAt(page).performClick();
        // Clicking the tab alone does not mean the page is loaded, so the wait below needs both
        // the fragment's view and the exact row count.
        Fragment f = fragment(orders, page);
        until(() -> f.getView() != null && rows((ListView) f.getView().findViewById(list)) == count);
        return (ListView) f.getView().findViewById(list);
    }

    private static String card(int pid, int count) {
        // The code is three fixed groups plus a random four-digit group from 1000 to 9999, so each
        // test activates a card unused by others.
        String code = "ab12-cd34-ef56-" + (1000 + new Random().nextInt(9000));
        // pid is the product and count is the quantity that the payment screen shows as "x" plus
        // the count.
        Backend.store().addCard(code, pid, count);
        return code;
    }

    /** The user tab's activation row, then the code typed key by key; returns the screen that opens next. */
    private static Activity activate(String code) throws Exception {
        click(tab(HomeActivity.TAB_USER), R.id.user_activate_rl);
        // The card screen is the next intent started after the activation row is clicked.
        Activity card = Screen.open(Screen.next(1));
        // The dashes are left out when typing; the assert after it shows that the field puts them
        // back itself.
        type(card, R.id.card_cet_cardno, code.replace("-", ""));
        assertEquals(code, text(card, R.id.card_cet_cardno));
        click(card, R.id.card_btn_activate);
        // Screen.next returns null when activation starts no screen, as for an unknown or used
        // card; the card screen is then returned so the caller can check its toast.
        Intent next = Screen.next(5);
        if (next == null) return card;
        // The card number passed on is the upper-cased code, so a lower-case code typed here
        // arrives upper-cased.
        assertEquals(code.toUpperCase(), next.getStringExtra("cardno"));
        Activity payment = Screen.open(next);
        // The product name is filled in only after the payment screen loads, so an empty name
        // means the load hasn't finished.
        until(() -> text(payment, R.id.payment_product_name_tv).length() > 0);
        return payment;
    }

    @Test
    public void activatingACard() throws Exception {
        // Product 7 at quantity 2 gives the subtotal of 6000.0 checked below, which is 3000.0
        // each.
        Activity payment = activate(card(7, 2));
        assertEquals("离婚诉讼代理", text(payment, R.id.payment_product_name_tv));
        assertEquals("x2", text(payment, R.id.payment_count_tv));
        assertEquals("小计:￥6000.0元", text(payment, R.id.payment_bottom_total_tv));
        assertEquals(phone, text(payment, R.id.payment_phone_tv));
        click(payment, R.id.payment_name_rl);
        type(payment, R.id.payment_name_cet, "张三");
        click(payment, R.id.payment_identity_code_rl);
        type(payment, R.id.payment_identity_code_cet, "110101199001011234");
        click(payment, R.id.payment_bottom_submit_btn);
        // Submitting asks for confirmation first; the order is placed only after the confirm
        // button is clicked.
        confirm();
        Intent appeal = Screen.next(1);
        assertEquals(EditAppealActivity.class.getName(), appeal.getComponent().getClassName());
        assertEquals(7, appeal.getIntExtra("pid", 0));
        assertEquals("离婚诉讼代理", appeal.getStringExtra("proName"));
        // After payment the seeded order has status 2, the same status the order-list test seeds
        // for the purchased page.
        assertEquals(2, Backend.store().orderStatus(appeal.getStringExtra("osn")));

        // An unknown code starts no payment screen, so activate returns the card screen and the
        // outcome shows only as a toast.
        activate("zzzz-9999-zzzz-9999");
        until("产品卡不存在");
        // The orders tab is opened before the second activation so that its pager is alive to show
        // the switch checked after submit.
        OrderActivity orders = tab(HomeActivity.TAB_ORDER);
        String code = card(10, 1);
        Activity other = activate(code);
        click(other, R.id.payment_bottom_submit_btn);
        // Submitting product 10 needs no confirm dialog here; the payment screen closes itself and
        // the orders pager moves to page 1.
        until(other::isFinishing);
        assertEquals(1, ((ViewPager) orders.findViewById(R.id.order_pager)).getCurrentItem());
        // Activating the same code again is refused with the already-activated toast.
        activate(code);
        until("该产品卡已被激活");
    }

    @Test
    public void promoCodeAndVoucher() throws Exception {
        String code = card(8, 1);
        // The promo code is "P" plus the user's phone and is worth 100 off.
        Backend.store().addPromoCode("P" + phone, 100);
        // Two vouchers, 50 and 30, so the list below has two rows and the choice between them is
        // checked.
        Backend.store().addVoucher(uid, 50, 0);
        Backend.store().addVoucher(uid, 30, 0);
        Activity payment = activate(code);
        // Product 8 at quantity 1 costs 700.0 before any discount.
        assertEquals("小计:￥700.0元", text(payment, R.id.payment_bottom_total_tv));
        click(payment, R.id.payment_promo_code_rl);
        Activity sale = Screen.open(Screen.next(1));
        type(sale, R.id.sale_cet_username, "WRONG");
        click(sale, R.id.sale_btn_login);
        until("输入的优惠码有误!");
        ((EditText) sale.findViewById(R.id.sale_cet_username)).setText("P" + phone);
        click(sale, R.id.sale_btn_login);
        // A valid promo code opens a new payment screen, whose subtotal drops by 100 from 700.0 to
        // 600.0.
        Activity promo = Screen.open(Screen.next(5));
        until(() -> "小计:￥600.0元".equals(text(promo, R.id.payment_bottom_total_tv)));
        click(promo, R.id.payment_member_discount_rl);
        Activity vouchers = Screen.open(Screen.next(1));
        ListView list = (ListView) vouchers.findViewById(R.id.use_voucher_list);
        until(() -> rows(list) == 2);
        // The row order of the two vouchers is not fixed, so fifty is 0 if row 0 shows the 50
        // voucher and 1 otherwise.
        int fifty = "代金券: 50.0元".equals(((TextView) row(list, 0, R.id.user_voucher_price_tv)).getText().toString()) ? 0 : 1;
        // Clicking the other voucher first and then the 50 one checks that the choice is
        // exclusive: only the last clicked radio stays checked.
        row(list, 1 - fifty, R.id.use_voucher_body_rl).performClick();
        row(list, fifty, R.id.use_voucher_body_rl).performClick();
        assertTrue(((RadioButton) row(list, fifty, R.id.use_voucher_radio_btn)).isChecked());
        assertFalse(((RadioButton) row(list, 1 - fifty, R.id.use_voucher_radio_btn)).isChecked());
        click(vouchers, R.id.use_voucher_submit_btn);
        Activity voucher = Screen.open(Screen.next(1));
        // The 50 voucher on top of the 100 promo gives 700 − 100 − 50 = 550.0, and the promo line
        // still shows its own −100.0.
        until(() -> "小计:￥550.0元".equals(text(voucher, R.id.payment_bottom_total_tv)));
        assertEquals("-￥100.0元", text(voucher, R.id.payment_promo_code_tv));
        click(voucher, R.id.payment_bottom_submit_btn);
        confirm();
        assertEquals(EditAppealActivity.class.getName(), Screen.next(1).getComponent().getClassName());
        // The promo and voucher path also uses up the card, so a second activation is refused.
        activate(code);
        until("该产品卡已被激活");
    }

    @Test
    public void unpaidOrders() throws Exception {
        // Three orders with status 1, one per product, fill the unpaid page with three rows.
        for (int pid : new int[] {3, 4, 5}) Backend.store().addOrder(uid, pid, 1);
        OrderActivity orders = tab(HomeActivity.TAB_ORDER);
        ListView list = page(orders, 0, R.id.fragment_in_processed_list, 3);
        String[] osn = new String[3];
        for (int i = 0; i < 3; i++) osn[i] = ((TextView) row(list, i, R.id.in_processed_order_osn_tv)).getText().toString().substring(4);
        row(list, 0, R.id.in_processed_buy_btn).performClick();
        // Buy goes straight to payment with no confirmation dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent pay = Screen.next(1);
        assertEquals(ServicesAPI.SERVER_URL + "/order/orderPay/" + osn[0], pay.getStringExtra("URL"));
        // The payment screen loads exactly the URL passed in its "URL" extra into its web view.
        assertEquals(pay.getStringExtra("URL"), shadowOf((WebView) Screen.open(pay).findViewById(R.id.to_payment_webview)).getLastLoadedUrl());
        // Opening the payment page does not change the order, so it stays unpaid with status 1.
        assertEquals(1, Backend.store().orderStatus(osn[0]));
        // both confirmed before the first cancellation's answer arrives
        row(list, 1, R.id.in_processed_close_iv).performClick();
        confirm();
        row(list, 2, R.id.in_processed_close_iv).performClick();
        confirm();
        // Once both cancellations finish only the first order is left, and the store marks both
        // cancelled orders with status 0.
        until(() -> rows(list) == 1);
        assertEquals("订单号:" + osn[0], ((TextView) row(list, 0, R.id.in_processed_order_osn_tv)).getText().toString());
        assertEquals(0, Backend.store().orderStatus(osn[1]));
        assertEquals(0, Backend.store().orderStatus(osn[2]));
        Backend.store().addOrder(uid, 4, 1);
        ((XListView.IXListViewListener) fragment(orders, 0)).onRefresh();
        until(() -> rows(list) == 2);
    }

    @Test
    public void purchasedInProgressAndToEvaluateOrders() throws Exception {
        // addOrder returns the new order id; statuses 2, 3 and 4 put these orders on pages 1, 2
        // and 3.
        int bought = Backend.store().addOrder(uid, 7, 2), talked = Backend.store().addOrder(uid, 9, 3);
        // Only the talked order gets a chat answer, so its chat list has one entry and the silent
        // order's has none.
        Backend.store().addChatAnswer(uid, talked, "已收到");
        int silent = Backend.store().addOrder(uid, 12, 3), done = Backend.store().addOrder(uid, 3, 4);
        OrderActivity orders = tab(HomeActivity.TAB_ORDER);
        row(page(orders, 1, R.id.fragment_in_processed_list, 1), 0, R.id.purchased_buy_btn).performClick();
        Intent appeal = Screen.next(1);
        assertEquals(EditAppealActivity.class.getName(), appeal.getComponent().getClassName());
        assertEquals(bought, appeal.getIntExtra("odid", 0));
        ListView handling = page(orders, 2, R.id.fragment_obligation_list, 2);
        ListAdapter chats = handling.getAdapter();
        // A view built for position 1 is then rebound to positions 2 and 1; it must show the same
        // content and time as a fresh view for that position.
        View reused = chats.getView(1, null, handling);
        for (int position : new int[] {2, 1}) {
            View fresh = chats.getView(position, null, handling);
            chats.getView(position, reused, handling);
            for (int id : new int[] {R.id.obligation_content_tv, R.id.obligation_time_tv}) {
                assertEquals(((TextView) fresh.findViewById(id)).getText(), ((TextView) reused.findViewById(id)).getText());
            }
        }
        for (int position = 2; position > 0; position--) {
            // Positions 2 then 1 are clicked; the row order is not assumed, so each chat intent's
            // order id decides which chat count to expect.
            handling.performItemClick(null, position, position);
            Intent chat = Screen.next(5);
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            boolean first = chat.getIntExtra("odid", 0) == talked;
            assertEquals(first ? talked : silent, chat.getIntExtra("odid", 0));
            assertEquals(first ? 1 : 0, GlobalApplication.getInstance().getChatList().size());
        }
        row(page(orders, 3, R.id.fragment_to_evaluate_list, 1), 0, R.id.to_evaluate_buy_btn).performClick();
        Intent evaluate = Screen.next(1);
        assertEquals(EvaluateActivity.class.getName(), evaluate.getComponent().getClassName());
        // The to-evaluate page's button opens evaluation for the status-4 order.
        assertEquals(done, evaluate.getIntExtra("odid", 0));
    }

    @Test
    public void appeal() throws Exception {
        int odid = Backend.store().addOrder(uid, 7, 2);
        String osn = Backend.store().osn(odid);
        // These extras match the ones the payment screen passes on when it opens
        // EditAppealActivity in the card tests.
        Activity ask = Screen.open(open(EditAppealActivity.class, odid).putExtra("pid", 7).putExtra("proName", "离婚诉讼代理")
                .putExtra("osn", osn));
        // The question text arrives from the server after the screen opens, so it is awaited
        // before anything is clicked.
        until(() -> text(ask, R.id.edit_appeal_question_tv).contains("婚姻状况"));
        assertEquals("《离婚诉讼代理》案件材料", text(ask, R.id.edit_appeal_title_tv));
        click(ask, R.id.edit_appeal_transaction_btn);
        // Submitting an empty answer is refused with a toast and leaves no dialog showing.
        until("请填写案件材料");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(ask, R.id.edit_appeal_answer_et, "已婚五年");
        click(ask, R.id.edit_appeal_transaction_btn);
        Intent chat = Screen.next(5);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(odid, chat.getIntExtra("odid", 0));
        // A submitted appeal moves the order to status 3, the in-progress status.
        assertEquals(3, Backend.store().orderStatus(osn));
        Activity edit = menu(odid, R.id.chat_top_right_dialog_edit_appeal);
        // Reopened from the chat menu, the appeal screen loads the saved answer, which shows the
        // first submit was stored.
        until(() -> "已婚五年".equals(text(edit, R.id.edit_appeal_answer_et)));
        ((EditText) edit.findViewById(R.id.edit_appeal_answer_et)).setText("已婚六年");
        click(edit, R.id.edit_appeal_transaction_btn);
        // Editing an existing appeal closes the screen instead of opening a chat.
        until(edit::isFinishing);
        Activity again = menu(odid, R.id.chat_top_right_dialog_edit_appeal);
        until(() -> "已婚六年".equals(text(again, R.id.edit_appeal_answer_et)));

        for (int type = 0; type < 2; type++) {
            // Both type values are tried on an order id of 0 with osn "none"; each time the load's
            // dialog must close and the submit must end with the order-not-found toast.
            Activity refused = Screen.open(open(EditAppealActivity.class, 0).putExtra("pid", 7).putExtra("osn", "none").putExtra("type", type));
            until(() -> !ShadowDialog.getLatestDialog().isShowing());
            type(refused, R.id.edit_appeal_answer_et, "已婚");
            click(refused, R.id.edit_appeal_transaction_btn);
            until(() -> !ShadowDialog.getLatestDialog().isShowing());
            until("订单不存在");
        }
    }

    private static Activity evaluate(int odid) {
        // An empty image array is passed so the screen has a proImage extra without real image
        // data.
        Activity evaluate = Screen.open(open(EvaluateActivity.class, odid).putExtra("proImage", new byte[0]));
        // All four ratings start at 4 so a test can clear one and check that rating alone.
        for (int id : new int[] {R.id.speed_rb, R.id.level_rb, R.id.quality_rb, R.id.manner_rb}) {
            ((RatingBar) evaluate.findViewById(id)).setRating(4);
        }
        return evaluate;
    }

    @Test
    public void evaluation() throws Exception {
        int odid = Backend.store().addOrder(uid, 3, 4);
        Activity evaluate = evaluate(odid);
        ((RatingBar) evaluate.findViewById(R.id.quality_rb)).setRating(0);
        click(evaluate, R.id.evaluate_publish_btn);
        assertEquals("请对交物质量进行评分!", toast());
        ((RatingBar) evaluate.findViewById(R.id.quality_rb)).setRating(5);
        type(evaluate, R.id.evaluate_et, "很专业");
        click(evaluate, R.id.evaluate_publish_btn);
        until("评价成功");
        // A successful evaluation closes the screen.
        assertTrue(evaluate.isFinishing());
        // A second evaluation of the same order, from a fresh screen, is refused by the server.
        click(evaluate(odid), R.id.evaluate_publish_btn);
        until("订单已评价");
    }

    @Test
    public void failedLoadsAndSendsCloseTheirDialogs() throws Exception {
        // The port is kept so the backend restarts on the same address that the app already uses.
        int port = Backend.port();
        Backend.stop();
        // Failures are gathered rather than asserted at once, so every stuck case shows up in the
        // one final assert after the backend is back.
        List<String> stuck = new ArrayList<String>();
        try {
            OrderActivity orders = Screen.open(new Intent(GlobalApplication.getInstance(), OrderActivity.class));
            // Pages 0 and 1 both use the in-processed list id; each fragment has its own view, so
            // the lookups don't clash.
            int[] lists = {R.id.fragment_in_processed_list, R.id.fragment_in_processed_list, R.id.fragment_obligation_list,
                    R.id.fragment_to_evaluate_list};
            for (int page = 0; page < 4; page++) {
                ((RadioGroup) orders.findViewById(R.id.order_tabs)).getChildAt(page).performClick();
                Fragment f = fragment(orders, page);
                int list = lists[page];
                // the failed load's refresh shows the empty text in place of the list
                if (stuck(() -> f.getView() != null && f.getView().findViewById(list).getVisibility() == View.GONE)) {
                    stuck.add("page " + page);
                }
            }
            // each failed load or send says so
            String failed = GlobalApplication.getInstance().getString(R.string.not_network);
            for (int type = 0; type < 2; type++) {
                // The toast count is read before each screen opens so the check below needs
                // exactly one new toast for the load and one more for the send.
                int shown = ShadowToast.shownToastCount();
                Activity appeal = Screen.open(open(EditAppealActivity.class, 1).putExtra("pid", 7).putExtra("type", type));
                if (stuck(() -> ShadowToast.shownToastCount() == shown + 1 && failed.equals(toast()))) stuck.add("appeal " + type);
                type(appeal, R.id.edit_appeal_answer_et, "已婚");
                click(appeal, R.id.edit_appeal_transaction_btn);
                if (stuck(() -> ShadowToast.shownToastCount() == shown + 2 && failed.equals(toast()))) stuck.add("appeal send " + type);
            }
            int shown = ShadowToast.shownToastCount();
            click(evaluate(1), R.id.evaluate_publish_btn);
            if (stuck(() -> ShadowToast.shownToastCount() == shown + 1 && failed.equals(toast()))) stuck.add("evaluation");
        } finally {
            // Restarting in finally keeps the backend up for later tests even when this one
            // throws.
            Backend.start(port);
        }
        assertEquals(new ArrayList<String>(), stuck);
    }

    /** Waits up to 3 s for done and the latest dialog closed; true if they don't come. */
    private static boolean stuck(Callable<Boolean> done) throws Exception {
        // Both parts are needed: the expected result and the latest dialog closed; 30 idles of 100
        // ms give the 3 s limit.
        for (int i = 0; i < 30 && !(done.call() && !ShadowDialog.getLatestDialog().isShowing()); i++) Screen.idle(100);
        return !(done.call() && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void urging() throws Exception {
        // Product 9 with status 3 is an in-progress order, and urging is reached from its chat
        // menu.
        Activity urge = menu(Backend.store().addOrder(uid, 9, 3), R.id.chat_top_right_dialog_urge_transaction);
        click(urge, R.id.urge_transaction_verify_btn_verify_code);
        until("获取成功，短信验证码已发出。");
        // After one second the code button shows a countdown instead of its normal label.
        Screen.idle(1000);
        assertTrue(text(urge, R.id.urge_transaction_verify_btn_verify_code).endsWith("秒后可重新发送"));
        // A seven-digit code is typed so the server rejects it before the real code is entered.
        type(urge, R.id.urge_transaction_verify_cet_verify_code, "1234567");
        click(urge, R.id.urge_transaction_verify_btn_confirm);
        until("验证码错误");
        ((EditText) urge.findViewById(R.id.urge_transaction_verify_cet_verify_code)).setText(Backend.store().smsCode(phone));
        click(urge, R.id.urge_transaction_verify_btn_confirm);
        until("催办成功，请等待律师回复！");
        assertTrue(urge.isFinishing());
    }

    @Test
    public void files() throws Exception {
        int odid = Backend.store().addOrder(uid, 9, 3);
        // The last argument differs between the two files; the draft row shows the pending mark
        // instead of a download button, as the asserts below check.
        Backend.store().addFinalFile(odid, "judgement.pdf", "%PDF".getBytes(), true);
        Backend.store().addFinalFile(odid, "draft.doc", "%PDF".getBytes(), false);
        Activity files = menu(odid, R.id.chat_top_right_dialog_file);
        click(files, R.id.file_delivery_tv);
        ListView delivered = (ListView) files.findViewById(R.id.file_delivery_list);
        until(() -> rows(delivered) == 2);
        // Row 1 is expected to be the draft and row 0 the judgement, so this relies on the list
        // keeping the order in which the files were added.
        assertEquals(View.GONE, row(delivered, 1, R.id.file_list_item_download).getVisibility());
        assertEquals(View.VISIBLE, row(delivered, 1, R.id.file_list_item_check_pending).getVisibility());
        row(delivered, 0, R.id.file_list_item_download).performClick();
        Activity download = Screen.open(Screen.next(1));
        click(download, R.id.file_download_btn);
        until(() -> download.findViewById(R.id.file_download_view).getVisibility() == View.VISIBLE);
        // The download is written under the app's file path with the file's own name, and its
        // bytes must match what the store holds.
        File saved = new File(CommonTools.getFilePath(GlobalApplication.getInstance()), "judgement.pdf");
        assertEquals("%PDF", new String(Files.readAllBytes(saved.toPath())));
        click(download, R.id.file_download_view);
        // Opening the downloaded file starts an intent whose data path is the saved file.
        assertEquals(saved.getAbsolutePath(), Screen.next(1).getData().getPath());

        // The file picker is expected to list external storage when it is mounted and the app's
        // files dir otherwise, so the test file goes to the same place.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : GlobalApplication.getInstance().getFilesDir();
        Files.write(new File(dir, "evidence.txt").toPath(), "receipt".getBytes());
        click(files, R.id.file_top_upload_btn);
        Intent choose = Screen.next(1);
        Activity select = Screen.open(choose);
        ListView chosen = (ListView) select.findViewById(R.id.file_select_list);
        for (int i = 0; i < chosen.getCount(); i++) {
            // Every list entry is compared by name, so only the entry named evidence.txt is
            // clicked.
            if ("evidence.txt".equals(chosen.getItemAtPosition(i))) chosen.performItemClick(null, i, i);
        }
        until(select::isFinishing);
        // Robolectric does not deliver a finished activity's result, so the picker's code and
        // intent are handed back to the files screen here.
        shadowOf(files).receiveResult(choose, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        click(files, R.id.file_data_tv);
        ListView data = (ListView) files.findViewById(R.id.file_data_list);
        // The uploaded file appears as the only row in the data list.
        until(() -> rows(data) == 1);
        assertEquals("evidence.txt", ((TextView) row(data, 0, R.id.file_list_item_tv)).getText().toString());
    }
}
