/*
 * Drives the home, category list, product details and search screens under Robolectric against
 * services that StandIns.start() brings up once per class. It checks what each screen lists, which
 * screen a tap starts and with which extras, and how loads behave while the backend is stopped.
 * The helpers poll until a condition holds, read adapter counts, click views of freshly built rows
 * and consume started intents one at a time. Tests that stop the backend restart it on the same
 * port in a finally block, so later tests still reach it even after a failed assertion.
 */
package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.albedex.apps.activity.ClassifyListsActivity;
import com.albedex.apps.activity.ConfirmOrderActivity;
import com.albedex.apps.activity.EvaluateListActivity;
import com.albedex.apps.activity.LoginActivity;
import com.albedex.apps.activity.ProductDetailsActivity;
import com.albedex.apps.activity.SearchActivity;
import com.albedex.apps.common.ui.swipyrefreshlayout.SwipyRefreshLayout;
import com.albedex.apps.utils.SharedPrefsUtil;

import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @BeforeClass
    public static void standIns() throws Exception {
        // Runs once, before the first test of the class, not before each test.
        StandIns.start();
    }

    @Before
    public void onlyDeclaredScreensOpen() {
        // With activity checks on, starting a screen that the manifest does not declare fails the
        // test instead of passing silently, so each opened(...) check sees a real target.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void until(BooleanSupplier done) {
        // Polls at most 80 times with 100 ms of idling each, which gives a condition roughly 8 s;
        // the final assert checks it once more, so a condition that turns true during the last
        // idle still passes.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            Screen.idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int count(Activity a, int id) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
        // An adapter that is not set yet counts as 0, so a poll can begin before the screen has
        // loaded anything.
        return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    /** Taps view {@code id} of row {@code row} of the list {@code list}. */
    private static void tapRow(Activity a, int list, int row, int id) {
        AdapterView<?> v = (AdapterView<?>) a.findViewById(list);
        // Builds a new row view from the adapter instead of using the on-screen child, so the
        // click reaches whatever listener getView attaches to the inner view, and the row need not
        // be scrolled into view.
        v.getAdapter().getView(row, null, v).findViewById(id).performClick();
    }

    /** The screen that {@code a} opened, which must be {@code type}. */
    private static Intent opened(Activity a, Class<?> type) {
        // Consumes the next recorded start, so successive calls check successive starts; if
        // nothing was started, i is null and the next line throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** A finger pulling the list down. */
    private static void pull(View v) {
        // Six samples: a press at y 10, moves to 60, 200, 500 and 900, and a release at 900, which
        // makes an 890 px downward drag at x 50 with events 20 ms apart.
        int[] ys = {10, 60, 200, 500, 900, 900};
        for (int i = 0; i < ys.length; i++) {
            // The first sample is the press, the last is the release and the ones between are
            // moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 50, ys[i], 0));
        }
    }

    private static HomeActivity home() {
        // Each call opens a new HomeActivity, so a test can compare a fresh screen with one it
        // opened earlier.
        return Screen.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @Test
    public void enterpriseProductsComeFromTheCacheWhenTheBackendIsDownAndAPullReloadsThem() throws Exception {
        int port = Backend.port();
        // The backend is down before the first home screen loads, so nothing has been saved yet
        // and the hot list must stay empty.
        Backend.stop();
        // Declared outside the try so the same screen can be reused once the backend is back.
        HomeActivity home;
        View srl;
        try {
            home = home();
            srl = home.findViewById(R.id.enterprise_srl);
            pull(srl);
            Screen.idle(1000);
            assertEquals(0, count(home, R.id.enterprise_hot_lv));
        } finally {
            // Restarts on the same port even if an assertion above failed.
            Backend.start(port);
        }
        // A second pull on the same screen, now with the backend up, must fill both lists: 3 hot
        // products and 3 category tiles.
        pull(srl);
        until(() -> count(home, R.id.enterprise_hot_lv) == 3 && count(home, R.id.enterprise_product_classify_gv) == 3);
        List<String> texts = Screen.texts(home);
        // Two expected names must appear in the screen's text and a third must not.
        assertTrue(texts.contains("公司设立") && texts.contains("商标注册申请") && !texts.contains("婚姻家庭"));

        // With the backend stopped again, a new HomeActivity can only show tiles and products kept
        // from the earlier successful load.
        Backend.stop();
        try {
            HomeActivity again = home();
            Screen.idle(1000);
            assertEquals(3, count(again, R.id.enterprise_product_classify_gv));
            assertTrue(Screen.texts(again).contains("公司注册代办"));
            // Row 0 of the hot list must open product details for pid 1.
            tapRow(again, R.id.enterprise_hot_lv, 0, R.id.hot_ll);
            assertEquals(1, opened(again, ProductDetailsActivity.class).getIntExtra("pid", 0));
            // The toolbar is found through the root view. Search is triggered twice, once by its
            // action_to_search item and once by action_search through the shadow's menu click, and
            // each must start SearchActivity.
            Toolbar toolbar = (Toolbar) again.findViewById(R.id.enterprise_srl).getRootView().findViewById(R.id.toolbar);
            toolbar.getMenu().performIdentifierAction(R.id.action_to_search, 0);
            opened(again, SearchActivity.class);
            shadowOf(again).clickMenuItem(R.id.action_search);
            opened(again, SearchActivity.class);
        } finally {
            Backend.start(port);
        }
    }

    @Test
    public void aPersonCategoryTileOpensItsProductsAmongTheTabsOfThatType() {
        HomeActivity home = home();
        // Tapping the person bottom tab must move the pager to page 1.
        home.findViewById(R.id.home_bottom_person_ll).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_viewpager)).getCurrentItem());
        until(() -> count(home, R.id.person_hot_lv) == 3 && count(home, R.id.person_product_classify_gv) == 3);
        assertTrue(Screen.texts(home).contains("离婚诉讼代理"));
        // Taps the tile at position 1 of the person category grid, which must open the category
        // lists for cid 5.
        tapRow(home, R.id.person_product_classify_gv, 1, R.id.enterprise_mrl);
        Intent tile = opened(home, ClassifyListsActivity.class);
        assertEquals(5, tile.getIntExtra("cid", 0));

        ClassifyListsActivity lists = Screen.open(tile);
        ViewPager pager = (ViewPager) lists.findViewById(R.id.classify_viewpager);
        // The lists screen has 3 tabs and starts on the tapped category, whose list shows that
        // category's product and not an enterprise one.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("劳动用工", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        until(() -> Screen.texts(lists).contains("工伤赔偿咨询"));
        assertFalse(Screen.texts(lists).contains("公司注册代办"));
        shadowOf(lists).clickMenuItem(R.id.action_to_search);
        opened(lists, SearchActivity.class);
        // Back must finish the screen.
        lists.onBackPressed();
        assertTrue(lists.isFinishing());
    }

    @Test
    public void productDetailsShowTheProductAndItsReviewsAndBuyingNeedsALogin() throws Exception {
        // A fresh account on each run: 10000000 + nextInt(90000000) spans 10000000 to 99999999, so
        // the name is 139 followed by eight digits.
        int uid = Backend.store().addUser("139" + (10000000 + new Random().nextInt(90000000)), "x");
        int odid = Backend.store().addOrder(uid, 3, 4);
        // Posts a review for the new order straight to the backend over HTTP, so the reviews list
        // below has an entry to show.
        new URL(System.getProperty("server.url") + "/order/orderDiscuss?odid=" + odid
                + "&score1=4&score2=4&score3=4&score4=4&content=%E5%BE%88%E4%B8%93%E4%B8%9A").openStream().close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class);
        ProductDetailsActivity details = Screen.open(intent.putExtra("pid", 3).putExtra("name", "合同审查"));
        // The body becomes visible only once the product has loaded.
        until(() -> details.findViewById(R.id.product_details_body_ll).getVisibility() == View.VISIBLE);
        List<String> texts = Screen.texts(details);
        assertTrue(texts.toString(), texts.contains("500.00 元/份") && texts.contains("产品分类：合同服务"));
        ImageView image = (ImageView) details.findViewById(R.id.product_details_iv);
        // Waits until the picture has been decoded into a bitmap 32 px wide.
        until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32);

        details.findViewById(R.id.product_details_evaluate_mrl).performClick();
        // The reviews screen is started from details and then opened in turn, and it must come to
        // show the posted review.
        EvaluateListActivity reviews = Screen.open(opened(details, EvaluateListActivity.class));
        until(() -> Screen.texts(reviews).contains("很专业"));

        // With no uid stored, buying sends the user to login.
        details.findViewById(R.id.product_details_payment_btn).performClick();
        opened(details, LoginActivity.class);
        SharedPrefsUtil.putValue(details, "uid", uid);
        // More than a second passes before the same button is tapped again, as the search test
        // also does before each search tap.
        Screen.idle(1100);
        details.findViewById(R.id.product_details_payment_btn).performClick();
        // Once a uid is stored, the same button opens order confirmation for pid 3.
        assertEquals(3, opened(details, ConfirmOrderActivity.class).getIntExtra("pid", 0));
    }

    @Test
    public void searchSuggestsTitlesListsResultsAndOpensOneButRefusesAnEmptyKeyword() {
        SearchActivity search = Screen.open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        View results = search.findViewById(R.id.search_result_ll), loading = search.findViewById(R.id.search_loading_ll);
        EditText field = (EditText) search.findViewById(R.id.search_met);
        // A keyword made only of spaces must start no search, so neither the results view nor the
        // loading view shows.
        field.setText("   ");
        search.findViewById(R.id.search_btn).performClick();
        Screen.idle(500);
        assertTrue(results.getVisibility() != View.VISIBLE && loading.getVisibility() != View.VISIBLE);

        field.setText("合同");
        // Typing alone, without tapping search, brings up a suggestion list of 3 titles.
        until(() -> search.findViewById(R.id.search_keyword_ll).getVisibility() == View.VISIBLE
                && count(search, R.id.search_keyword_list_lv) == 3);
        assertTrue(Screen.texts(search).contains("房屋买卖合同审查"));
        Screen.idle(1100);
        search.findViewById(R.id.search_btn).performClick();
        until(() -> results.getVisibility() == View.VISIBLE && count(search, R.id.search_result_list_lv) == 3);
        // Row 2 of the 3 results opens product 11.
        tapRow(search, R.id.search_result_list_lv, 2, R.id.classify_mrl);
        assertEquals(11, opened(search, ProductDetailsActivity.class).getIntExtra("pid", 0));

        field.setText("没有这种产品");
        Screen.idle(1100);
        search.findViewById(R.id.search_btn).performClick();
        until(() -> search.findViewById(R.id.search_not_result_ll).getVisibility() == View.VISIBLE);
        // The unmatched search started nothing; the earlier start was already consumed by
        // opened().
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void anUnknownProductAndFailedLoadsEndTheirSpinnersAndLoadingViewsWithAnError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class);
        // For a pid the backend does not know, the loading view must end, no body shows and a
        // network-error toast appears.
        ProductDetailsActivity unknown = Screen.open(new Intent(intent).putExtra("pid", 99999));
        until(() -> unknown.findViewById(R.id.product_details_loadding_ll).getVisibility() == View.GONE);
        assertTrue(unknown.findViewById(R.id.product_details_body_ll).getVisibility() != View.VISIBLE);
        assertEquals("网络错误，请稍后重试", ShadowToast.getTextOfLatestToast());

        // Each of the following screens first loads successfully, so it has something to refresh
        // once the backend goes away.
        ProductDetailsActivity details = Screen.open(new Intent(intent).putExtra("pid", 3));
        until(() -> details.findViewById(R.id.product_details_body_ll).getVisibility() == View.VISIBLE);
        HomeActivity home = home(); // saves the categories that the lists' tabs are made of
        until(() -> count(home, R.id.person_product_classify_gv) == 3);
        ClassifyListsActivity lists = Screen.open(new Intent(RuntimeEnvironment.getApplication(), ClassifyListsActivity.class)
                .putExtra("cid", 5).putExtra("type", 2));
        until(() -> Screen.texts(lists).contains("工伤赔偿咨询"));
        SearchActivity search = Screen.open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        int port = Backend.port();
        // With the backend down, every action below must fail: two pulls, a search and a new
        // reviews screen.
        Backend.stop();
        try {
            SwipyRefreshLayout detailsSrl = (SwipyRefreshLayout) details.findViewById(R.id.product_details_srl);
            SwipyRefreshLayout listSrl = (SwipyRefreshLayout) lists.findViewById(R.id.classify_list_srl);
            pull(detailsSrl);
            pull(listSrl);
            ((EditText) search.findViewById(R.id.search_met)).setText("合同");
            Screen.idle(1100);
            search.findViewById(R.id.search_btn).performClick();
            EvaluateListActivity reviews = Screen.open(new Intent(RuntimeEnvironment.getApplication(), EvaluateListActivity.class)
                    .putExtra("pid", 3));
            Screen.idle(1500);
            // After 1.5 s every spinner has stopped and the search loading view is gone, so none
            // of these failures leaves a screen spinning.
            assertFalse(detailsSrl.isRefreshing());
            assertFalse(listSrl.isRefreshing());
            assertFalse(((SwipyRefreshLayout) reviews.findViewById(R.id.evaluate_list_srl)).isRefreshing());
            assertEquals(View.GONE, search.findViewById(R.id.search_loading_ll).getVisibility());
        } finally {
            Backend.start(port);
        }
    }
}
