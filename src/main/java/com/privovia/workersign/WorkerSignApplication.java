/*
 * Process-wide startup: prepares the shared preferences singleton before any screen can call
 * getInstance, and caches the app's version name in a global.
 */
package com.privovia.workersign;

import android.app.Application;

import com.privovia.workersign.global.ConfigureContants;
import com.privovia.workersign.utils.AppUtils;
import com.privovia.workersign.utils.SavedSharedPreferences;

public class WorkerSignApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SavedSharedPreferences.init(this);
        // Null when the package lookup fails.
        ConfigureContants.VERSION_NAME = AppUtils.getVersionName(this);
    }
}
