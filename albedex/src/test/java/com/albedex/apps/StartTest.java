package com.albedex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.albedex.apps.activity.GuideActivity;
import com.albedex.apps.activity.WelcomeActivity;
import com.albedex.apps.utils.SharedPrefsUtil;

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
public class StartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
        // The first test expects exactly these two values to be saved under latitude and
        // longitude, so changing them means changing its asserts.
        System.setProperty("location.latitude", "31.23");
        System.setProperty("location.longitude", "121.47");
    }

    private static Intent launch() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartGoesThroughTheGuideToTheProductsAndLaterStartsSkipIt() {
        Intent start = launch();
        assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
        Screen.open(start);
        Intent guide = Screen.next(1);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity guideActivity = Screen.open(guide);
        guideActivity.findViewById(R.id.guide_start_btn).performClick();
        Intent home = Screen.next(1);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity homeActivity = Screen.open(home);
        ListView hot = (ListView) homeActivity.findViewById(R.id.enterprise_hot_lv);
        // Polls up to 60 times, idling 100 each time, until the hot list has rows; if it stays
        // empty the loop just ends and the text assert fails.
        for (int i = 0; i < 60 && hot.getAdapter().getCount() == 0; i++) {
            Screen.idle(100);
        }
        assertEquals(0, ((ViewPager) homeActivity.findViewById(R.id.home_viewpager)).getCurrentItem());
        assertTrue(Screen.texts(homeActivity).contains("公司注册代办"));
        assertEquals("31.23", SharedPrefsUtil.getValue(homeActivity, "latitude", ""));
        assertEquals("121.47", SharedPrefsUtil.getValue(homeActivity, "longitude", ""));

        // App state from the first start is kept within this test, so this launch is expected to
        // lead straight to HomeActivity.
        Screen.open(launch());
        Intent again = Screen.next(5);
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void withTheBackendDownWelcomeSaysSoAndStays() throws Exception {
        // Stores welcome as 1 before launching, so this start is not a first start.
        SharedPrefsUtil.putValue(RuntimeEnvironment.getApplication(), "welcome", 1);
        int port = Backend.port();
        Backend.stop();
        try {
            Screen.open(launch());
            assertNull(Screen.next(3));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("服务器出现故障"));
        } finally {
            // Runs even when an assert fails, bringing the backend back on its old port for later
            // tests.
            Backend.start(port);
        }
    }
}
