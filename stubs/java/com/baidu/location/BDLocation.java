/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry here):
 * one fix of the device, as Android's LocationManager gave it.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double longitude;
    private final double latitude;

    public BDLocation(Location location) {
        longitude = location.getLongitude();
        latitude = location.getLatitude();
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
