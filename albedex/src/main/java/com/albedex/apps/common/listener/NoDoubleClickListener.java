/*
 * Forwards a click to onNoDoubleClick only if more than 1000 ms of elapsed realtime have passed
 * since the last forwarded click.
 */
package com.albedex.apps.common.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击：间隔内的再次点击被忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    private static final int MIN_CLICK_DELAY_TIME = 1000;

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        // Ignored clicks leave lastClickTime unchanged, so steady tapping still gets one click
        // through roughly every second.
        if (lastClickTime == 0 || currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
