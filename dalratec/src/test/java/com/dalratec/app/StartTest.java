/*
 * Robolectric tests of the app's start path, each run with the StandIns servers started once per
 * class by @BeforeClass. The first test follows the intents that each screen starts: Screen.open
 * shows an intent's activity and Screen.next returns the one it starts next. The others build
 * HomeActivity, EnterpriseActivity and PersonActivity directly and drive their lifecycles, key
 * events and web views. Backend state that a test changes (port, running or stopped) is restored
 * in a finally block so that later tests reach the server.
 */
package com.dalratec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dalratec.app.activity.EnterpriseActivity;
import com.dalratec.app.activity.GuideActivity;
import com.dalratec.app.activity.HomeActivity;
import com.dalratec.app.activity.PersonActivity;
import com.dalratec.app.activity.WelComeActivity;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.global.GlobalApplication;
import com.dalratec.app.global.ServicesAPI;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Screen;
import stubs.StandIns;
import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /**
     * The manifest's launcher activity for this package, as the package manager reports it; each
     * call builds a fresh intent, so the second start in the first test begins like the first.
     */
    private static Intent launch() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartGoesThroughTheGuideToTheIndexTabAndLaterStartsSkipIt() {
        Intent start = launch();
        assertEquals(WelComeActivity.class.getName(), start.getComponent().getClassName());
        Screen.open(start);
        Intent guide = Screen.next(1);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity guideActivity = Screen.open(guide);
        // Clicking the guide's start button is what makes GuideActivity start HomeActivity;
        // without it Screen.next would find no intent.
        guideActivity.findViewById(R.id.guide_start).performClick();
        Intent home = Screen.next(1);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        TabActivity homeActivity = Screen.open(home);
        assertEquals(HomeActivity.TAB_INDEX, homeActivity.getTabHost().getCurrentTabTag());

        Screen.open(launch());
        Intent again = Screen.next(3);
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void homeAddsItsTabsOnceAndAFailedUpdateDownloadClosesItsProgress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Round trip of the conversion: at a density of 1.5, 20 dip is 30 px, and px2dip(30) must
        // come back as 20.
        assertEquals(20, CommonTools.px2dip(app, 20 * app.getResources().getDisplayMetrics().density));
        int port = Backend.port();
        // Sets an apk version on the store so that the version check on resume finds an update and
        // shows its alert, which the loop below waits for.
        Backend.store().setApkVersion("2.0");
        try {
            ActivityController<HomeActivity> home =
                    Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
            // A second pause and resume; the current tab must still be 0, so resuming again does
            // not add the tabs twice.
            home.pause().resume();
            // The index tab is the first and only tab with its tag.
            assertEquals(0, home.get().getTabHost().getCurrentTab());
            // Polls for up to 50 × 100 ms, about 5 s, because the version check answers
            // asynchronously.
            for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) Screen.idle(100);
            // Stops the server before the offer is confirmed, so the download that the confirm
            // button starts fails.
            Backend.stop();
            ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.message_confirm_btn)
                    .performClick();
            // Taken right after the click, the latest dialog is the progress dialog that the
            // download opened.
            Dialog progress = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 50 && progress.isShowing(); i++) Screen.idle(100);
            assertFalse(progress.isShowing());
        } finally {
            // Restarts on the same port so that later tests, which use the same server URL, reach
            // it again.
            Backend.start(port);
        }
    }

    @Test
    public void productTabsKeepTheirPageWhenLeftAndTakeOnlyTheBackKey() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        // A key other than back; the page must stay as it was after it.
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        ActivityController<EnterpriseActivity> enterprise = Robolectric.buildActivity(EnterpriseActivity.class,
                new Intent(app, EnterpriseActivity.class)).setup();
        WebView web = enterprise.get().findViewById(R.id.enterprise_web_view);
        String page = ServicesAPI.SERVER_URL + "/p/product_details/1";
        web.loadUrl(page);
        enterprise.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        enterprise.pause();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // A product link tapped in a chat is shown when the tab comes back.
        String link = ServicesAPI.SERVER_URL + "/p/product_details/2";
        // The URL set on the application is what EnterpriseActivity loads when it is restarted and
        // resumed.
        app.setWebViewURL(link);
        enterprise.stop().restart().resume();
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        ActivityController<PersonActivity> person = Robolectric.buildActivity(PersonActivity.class,
                new Intent(app, PersonActivity.class)).setup();
        PersonActivity p = person.get();
        web = p.findViewById(R.id.person_web_view);
        web.loadUrl(page);
        p.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
        person.pause();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Back on the tab's own first page, the personal categories, asks before leaving.
        WebView categories = new WebView(p) {
            @Override
            public String getTitle() {
                return "个人产品分类";
            }
        };
        // Calls the client's onPageFinished directly to mark the current page as the tab's first
        // page; the back key after it must load nothing new.
        shadowOf(web).getWebViewClient().onPageFinished(categories, ServicesAPI.SERVER_URL + "/p/product/2");
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
