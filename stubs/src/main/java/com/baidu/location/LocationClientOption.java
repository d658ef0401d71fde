// Stands in for the Baidu location SDK's LocationClientOption: the stand-in client reports one fixed fix, so no setting changes it.
package com.baidu.location;

public class LocationClientOption {

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
    }

    public void setOpenGps(boolean openGps) {
    }
}
