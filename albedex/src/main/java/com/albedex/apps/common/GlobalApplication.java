/*
 * Application object created at process start that records itself in a static field and builds
 * app-wide services: the shared LocationService, the vibrator, the Baidu map SDK and Bugly crash
 * reporting. It also holds state that outlives any one screen: the advisory chat message list and
 * a head bitmap, read and replaced through the getters and setters.
 */
package com.albedex.apps.common;

import android.app.Application;
import android.app.Service;
import android.graphics.Bitmap;
import android.os.Vibrator;

import com.baidu.mapapi.SDKInitializer;
import com.albedex.apps.bean.ChatMessage;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class GlobalApplication extends Application {

    private static GlobalApplication mInstance = null;
    public LocationService locationService;
    public Vibrator mVibrator;

    private List<ChatMessage> mAdvisoryDatas;

    private Bitmap mHeadBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        /***
         * 初始化定位sdk
         */
        locationService = new LocationService(getApplicationContext());
        mVibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
        // Initialised with the application context, so the SDK is tied to the process and not to
        // any screen.
        SDKInitializer.initialize(getApplicationContext());

        // 设置了bugly.url时，崩溃报告发往该地址
        if (System.getProperty("bugly.url") != null) {
            CrashReport.setServerUrl(System.getProperty("bugly.url"));
        }

        // 在bugly后台申请的appId
        CrashReport.initCrashReport(this, "BUGLY_APP_ID", false);
    }

    /**
     * Creates the list on first use, so callers get an empty list instead of null unless
     * setmAdvisoryDatas was passed null.
     */
    public List<ChatMessage> getmAdvisoryDatas() {
        if(mAdvisoryDatas == null) {
            mAdvisoryDatas = new ArrayList<ChatMessage>();
        }
        return mAdvisoryDatas;
    }

    public void setmAdvisoryDatas(List<ChatMessage> mAdvisoryDatas) {
        this.mAdvisoryDatas = mAdvisoryDatas;
    }

    /**
     * Empties the list in place, so any code holding the same reference also sees it empty; does
     * nothing if no list was ever created.
     */
    public void clearDatas() {
        if (mAdvisoryDatas != null) {
            mAdvisoryDatas.clear();
        }
    }

    public Bitmap getmHeadBitmap() {
        return mHeadBitmap;
    }

    public void setmHeadBitmap(Bitmap mHeadBitmap) {
        this.mHeadBitmap = mHeadBitmap;
    }
}
