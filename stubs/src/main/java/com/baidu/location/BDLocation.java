// Stands in for the Baidu location SDK's BDLocation: one fix, as the LocationClient stand-in reports it.
package com.baidu.location;

public class BDLocation {
    /** A good fix. */
    public static final int TypeGpsLocation = 61;
    /** No fix could be had. */
    public static final int TypeServerError = 167;
    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
