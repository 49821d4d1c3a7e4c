/*
 * Safe string lookup on a JSONObject that may itself be null.
 */
package com.privovia.workersign.utils;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * 取key对应的字符串，缺少或为null时返回defaultValue
     */
    public static String getJsonValue(JSONObject jsonObject, String key, String defaultValue) {
        // isNull is true both for a missing key and for a JSON null, so either gives defaultValue
        // rather than the text "null".
        if (jsonObject == null || jsonObject.isNull(key)) {
            return defaultValue;
        }
        return jsonObject.optString(key, defaultValue);
    }
}
