/*
 * Wraps a Baidu LocationClient. Every fix goes first to the static MainActivity.locationcheck,
 * when non-null, and then to the current callback, if one is set. startMonitor and stopMonitor
 * begin and end the updates.
 */
package com.privovia.workersign.utils.baiduUtils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.privovia.workersign.MainActivity;

/**
 * 百度定位：启动、停止定位，把每次定位结果交给回调
 */
public class LocationUtil {

    public interface BaiduLocationCallBack {
        void doBaiduLocation(BDLocation location);
    }

    private final LocationClient mLocationClient;
    private BaiduLocationCallBack mBaiduLocationCallBack;

    public LocationUtil(Context context) {
        // Built on the application context, so the client does not hold the activity that created
        // it.
        mLocationClient = new LocationClient(context.getApplicationContext());
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null) {
                    MainActivity.locationcheck = location;
                }
                // The callback is read at each fix, so it can be swapped or set to null at any
                // time. A null location is still passed on.
                if (mBaiduLocationCallBack != null) {
                    mBaiduLocationCallBack.doBaiduLocation(location);
                }
            }
        });
    }

    public void setmBaiduLocationCallBack(BaiduLocationCallBack callBack) {
        mBaiduLocationCallBack = callBack;
    }

    public void startMonitor() {
        mLocationClient.start();
    }

    public void stopMonitor() {
        mLocationClient.stop();
    }
}
