package com.sensetime.senseid.sdk.liveness.silent.common.network;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls to the liveness cloud. Each call POSTs JSON with the API key and secret in headers and
 * blocks until the answer comes. 200 gives OK with the body, 401 ERROR_API_KEY_SECRET, any other
 * status ERROR_SERVER, and an I/O failure ERROR_NETWORK_FAIL.
 */
public class LivenessUtils {
    private static final String HOST = "http://liveness.cloud.example";
    private static final String PATH_LIVENESS_ID = "/silent/liveness_id";
    private static final String PATH_ANTIHACK = "/silent/antihack";
    private static final int TIMEOUT_MS = 10000;

    /**
     * Sends the liveness data; the answer is {"id": "..."}.
     */
    public HttpResult requestLivenessID(String apiKey, String apiSecret, String contentJson) {
        return post(PATH_LIVENESS_ID, apiKey, apiSecret, contentJson);
    }

    /**
     * Asks for the hackness score of an id; the answer is {"id": "...", "hackness_score": 1 or 0}.
     */
    public HttpResult requestAntihack(String apiKey, String apiSecret, String idJson) {
        return post(PATH_ANTIHACK, apiKey, apiSecret, idJson);
    }

    private static HttpResult post(String path, String apiKey, String apiSecret, String json) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(HOST + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("X-Api-Key", apiKey);
            connection.setRequestProperty("X-Api-Secret", apiSecret);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                return new HttpResult(ResultCode.OK, read(connection.getInputStream()));
            }

            return new HttpResult(status == HttpURLConnection.HTTP_UNAUTHORIZED ? ResultCode.ERROR_API_KEY_SECRET
                    : ResultCode.ERROR_SERVER, null);
        } catch (IOException e) {
            return new HttpResult(ResultCode.ERROR_NETWORK_FAIL, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }

            return out.toString("UTF-8");
        }
    }
}
