package com.albedex.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.Screen;
import stubs.StandIns;

/**
 * The README's start command, not part of the test run: starts the app from its manifest's launcher activity
 * with the stand-in servers running, follows the screens it opens (tapping through a first run's guide),
 * prints the texts that the last one shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            shown = Screen.open(intent);
            intent = Screen.next(3);
            if (intent == null && shown.getClass().getSimpleName().equals("GuideActivity")) {
                shown.findViewById(shown.getResources().getIdentifier("guide_start_btn", "id", app.getPackageName())).performClick();
                intent = Screen.next(1);
            }
        }
        Screen.idle(2000);
        System.out.println("Shown: " + shown.getClass().getName());
        for (String text : Screen.texts(shown)) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        Screen.screenshot(shown, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
