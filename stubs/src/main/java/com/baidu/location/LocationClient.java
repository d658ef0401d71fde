// Stands in for the Baidu location SDK's LocationClient: on start it reports one fix, read from the system properties location.latitude and location.longitude.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    /** Reports the fix to the listeners on the main thread, unless stopped first. A property that is no number reports TypeServerError. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        main.post(() -> {
            if (!started) {
                return;
            }
            BDLocation location;
            try {
                location = new BDLocation(BDLocation.TypeGpsLocation, Double.parseDouble(System.getProperty("location.latitude", "0")),
                        Double.parseDouble(System.getProperty("location.longitude", "0")));
            } catch (NumberFormatException e) {
                location = new BDLocation(BDLocation.TypeServerError, 0, 0);
            }
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        });
    }

    public void stop() {
        started = false;
    }
}
