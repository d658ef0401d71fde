package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.albedex.apps.activity.AppealActivity;
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.activity.EvaluateActivity;
import com.albedex.apps.activity.PaymentActivity;
import com.albedex.apps.activity.UrgeTransActivity;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.albedex.apps.fragment.FinishedFragment;
import com.albedex.apps.fragment.HandlingFragment;
import com.albedex.apps.fragment.OrderFragment;
import com.albedex.apps.fragment.UnPaymentFragment;
import com.albedex.apps.fragment.UnUseFragment;
import com.albedex.apps.utils.SharedPrefsUtil;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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

    /** A new account, logged in as the login screen leaves it: the uid pref. */
    private static int login() {
        int uid = store().addUser("139" + (10000000 + new Random().nextInt(90000000)), "x");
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
        HomeActivity home = Screen.open(new Intent(app(), HomeActivity.class));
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

        // pay hands the osn to the payment screen; close cancels after the dialog
        click(unPaid, 0, R.id.un_payment_payment_btn);
        String osn = started(PaymentActivity.class).getStringExtra("osn");
        assertEquals(1, store().orderStatus(osn));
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
}
