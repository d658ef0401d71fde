package com.dalratec.app;

import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;

import com.dalratec.app.activity.GuideActivity;
import com.dalratec.app.activity.HomeActivity;
import com.dalratec.app.activity.WelComeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Screen;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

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
        guideActivity.findViewById(R.id.guide_start).performClick();
        Intent home = Screen.next(1);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        TabActivity homeActivity = Screen.open(home);
        assertEquals(HomeActivity.TAB_INDEX, homeActivity.getTabHost().getCurrentTabTag());

        Screen.open(launch());
        Intent again = Screen.next(3);
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
    }
}
