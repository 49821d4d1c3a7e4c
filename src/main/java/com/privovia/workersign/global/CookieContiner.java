/*
 * Keeps cookies in one shared map of names to values. It can join them into a single string and
 * save that string in shared preferences.
 */
package com.privovia.workersign.global;

import android.util.Log;

import com.privovia.workersign.utils.SavedSharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class CookieContiner extends HashMap<String, String> {
    private CookieContiner() {
    }

    private static CookieContiner mInstance;

    /**
     * Created on the first call; later calls return the same map.
     */
    public static CookieContiner getInstance() {
        if (mInstance == null) {
            mInstance = new CookieContiner();
        }

        return mInstance;
    }

    private static final long serialVersionUID = -648817946439772925L;

    // ======================cookie持久化存储相关内容 开始========

    public final static String SHARE_PREF_COOKIES = "share_pref_cookies";

    /**
     * 持久化存储到磁盘
     */
    public void save() {
        Log.e("save", keySet().toString());
        // Stores the joined string, so the saved form is exactly what getCookies returns.
        SavedSharedPreferences.getInstance().setStringValue(SHARE_PREF_COOKIES, getCookies());
    }

    /**
     * 返回整个container
     */
    public String getCookies() {
        // Joins each entry as name=value followed by a semicolon, in HashMap order, e.g. {a=1,
        // b=2} gives "a=1;b=2;" and an empty map gives "".
        StringBuilder cookieText = new StringBuilder();
        Iterator<Entry<String, String>> it = this.entrySet().iterator();
        Entry<String, String> en;
        while (it.hasNext()) {
            en = it.next();
            String key = en.getKey().toString();
            String value = en.getValue().toString();
            cookieText.append(key);
            cookieText.append("=");
            cookieText.append(value);
            cookieText.append(";");
        }

        return cookieText.toString();
    }

    /**
     * 清除所有的cookie
     */
    public void clearnCookies() {
        // Putting a new value for a key that already exists does not change the map's structure,
        // so the loop avoids ConcurrentModificationException; keys stay and every value becomes
        // "".
        Iterator<Entry<String, String>> it = this.entrySet().iterator();
        Entry<String, String> en;
        while (it.hasNext()) {
            en = it.next();
            String key = en.getKey().toString();
            this.put(key, "");
        }
    }
}
