/*
 * Checks WebApi's cookie handling without a server, and WebUtil.doGet against the stub server. The
 * session value is read back twice, through getCookies and straight from the workersign
 * preferences.
 */
package com.privovia.workersign.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privovia.workersign.AppTestSupport;
import com.privovia.workersign.global.CookieContiner;
import com.privovia.workersign.global.GlobalContants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** Job 10: the session cookie of an answer is kept, on disk too, and goes with the next request; query values go encoded. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Test
    public void sessionCookieIsKeptThroughThePreferences() {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("Set-Cookie", "JSESSIONID=abc123");
        WebApi.saveCookies(response);
        // Scans every log line written so far; none may contain the session value.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("abc123"));
        }

        // Each cookie is kept as name=value followed by a semicolon.
        assertEquals("JSESSIONID=abc123;", WebApi.getCookies());
        assertEquals("JSESSIONID=abc123;", RuntimeEnvironment.getApplication()
                .getSharedPreferences("workersign", Context.MODE_PRIVATE)
                .getString(CookieContiner.SHARE_PREF_COOKIES, null));
    }

    @Test
    public void queryValuesAreSentEncoded() throws Exception {
        AppTestSupport.startServer();
        Map<String, String> params = new HashMap<String, String>();
        params.put("baiduLongitude", "116.404");
        params.put("baiduLatitude", "39.915");
        // The space, the '&' and the Chinese text must go percent-encoded, because the server
        // splits the raw query on '&' before decoding. The phone at (116.404, 39.915) lies about
        // 200 m south of project P1001 at latitude 39.9168, inside the 1 km the server answers
        // with.
        params.put("remark", "早班 A&B");
        assertTrue(WebUtil.doGet(GlobalContants.QUERY_SCOPE_PROJECT, params).contains("城南花园一期"));
    }
}
