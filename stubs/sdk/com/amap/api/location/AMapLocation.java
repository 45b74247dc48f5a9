// Stand-in for AMap's AMapLocation (com.amap.api.location): a position fix with an error code (0 = a fix); not the vendor's code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    /** No permission to read the device's position. */
    public static final int ERROR_CODE_NO_PERMISSION = 12;
    /** The device has no GPS fix. */
    public static final int ERROR_CODE_NO_FIX = 4;
    private int errorCode;
    private String errorInfo = "success";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
