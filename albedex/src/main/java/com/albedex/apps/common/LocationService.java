/*
 * Wraps one Baidu LocationClient, gives it the cached default option at construction and guards
 * every start, stop and listener call. Listeners receive the client's location callbacks only
 * after start() runs. setLocationOption stops a running client, so the caller must call start()
 * again for the new option to take effect.
 */
package com.albedex.apps.common;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：封装百度LocationClient，全局一个实例(GlobalApplication.locationService)
 */
public class LocationService {

    private final LocationClient client;
    private LocationClientOption mOption;

    public LocationService(Context context) {
        client = new LocationClient(context);
        client.setLocOption(getDefaultLocationClientOption());
    }

    /**
     * A null listener is rejected with false and nothing is registered.
     */
    public boolean registerListener(BDLocationListener listener) {
        if (listener == null) {
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    /**
     * 设置定位参数，定位中时先停止，下次start()生效
     */
    public boolean setLocationOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        if (client.isStarted()) {
            client.stop();
        }
        client.setLocOption(option);
        return true;
    }

    /**
     * 当前使用的定位参数
     */
    public LocationClientOption getOption() {
        return client.getLocOption();
    }

    /**
     * 默认定位参数：百度经纬度坐标，3秒一次，打开GPS
     */
    public LocationClientOption getDefaultLocationClientOption() {
        // Built once and reused, so every call returns the same object; a caller that changes it
        // also changes what later calls return.
        if (mOption == null) {
            mOption = new LocationClientOption();
            mOption.setCoorType("bd09ll");
            mOption.setScanSpan(3000);
            mOption.setOpenGps(true);
        }
        return mOption;
    }

    public void start() {
        // The isStarted checks make start and stop safe to call repeatedly.
        if (!client.isStarted()) {
            client.start();
        }
    }

    public void stop() {
        if (client.isStarted()) {
            client.stop();
        }
    }
}
