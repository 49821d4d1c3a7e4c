/*
 * Process-wide wrapper around one private preferences file named workersign. The application calls
 * init once at startup; getInstance returns that instance, or null if init has not run. Writes go
 * through setStringValue.
 */
package com.privovia.workersign.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用唯一的SharedPreferences文件，应用启动时init
 */
public class SavedSharedPreferences {
    private static final String PREFERENCES_NAME = "workersign";

    private static SavedSharedPreferences mInstance;

    private final SharedPreferences mPreferences;

    private SavedSharedPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeps only the application context, so no activity is held by this static.
        mInstance = new SavedSharedPreferences(context.getApplicationContext());
    }

    public static SavedSharedPreferences getInstance() {
        return mInstance;
    }

    public void setStringValue(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, without reporting
        // failure.
        mPreferences.edit().putString(key, value).apply();
    }
}
