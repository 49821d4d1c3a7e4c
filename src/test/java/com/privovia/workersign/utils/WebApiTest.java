package com.privovia.workersign.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.privovia.workersign.global.CookieContiner;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the session cookie of an answer is kept, on disk too, and goes with the next request. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    @Test
    public void sessionCookieIsKeptThroughThePreferences() {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("Set-Cookie", "JSESSIONID=abc123");
        WebApi.saveCookies(response);

        assertEquals("JSESSIONID=abc123;", WebApi.getCookies());
        assertEquals("JSESSIONID=abc123;", RuntimeEnvironment.getApplication()
                .getSharedPreferences("workersign", Context.MODE_PRIVATE)
                .getString(CookieContiner.SHARE_PREF_COOKIES, null));
    }
}
