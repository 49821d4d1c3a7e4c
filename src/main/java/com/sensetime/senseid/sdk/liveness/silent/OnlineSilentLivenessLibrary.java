/*
 * Singleton liveness front end that reports through an OnLivenessListener and checks a passed
 * result online. init stores the API key, secret and listener, then runs the base init. When a
 * result reaches processDetectResult, the listener hears onOnlineCheckBegin, the content is posted
 * to obtain an id, the id is posted for an anti-hack score, and onAntihack reports onDetectOver
 * when the score is within 0.01 of 1, onError otherwise. Status updates go straight to the
 * listener, which releaseReferences clears.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.sensetime.senseid.sdk.liveness.silent.common.network.HttpResult;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ContentType;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

import org.json.JSONException;
import org.json.JSONObject;

final class OnlineSilentLivenessLibrary extends SilentLivenessLibrary {
    private OnLivenessListener mLivenessListener = null;

    /**
     * INSTANCE is created by class initialization the first time getInstance touches this holder.
     */
    private static class InstanceHolder {
        private static final OnlineSilentLivenessLibrary INSTANCE = new OnlineSilentLivenessLibrary();
    }

    /**
     * Compares within 0.01 either way, bounds excluded: 0.995 counts as 1, 0.98 does not.
     */
    private boolean equals(final double a, final double b) {
        double delta = a - b;
        return (delta > -1e-2 && delta < 1e-2);
    }

    /**
     * Null or empty input gives 0, which onAntihack reports as an error; a missing or non-numeric
     * key throws.
     */
    private double getAntihackScore(final String resultJson) throws JSONException {
        double score = 0;

        if (resultJson != null && resultJson.length() > 0) {
            JSONObject jsonObject = new JSONObject(resultJson);
            score = jsonObject.getDouble("hackness_score");
        }

        return score;
    }

    static OnlineSilentLivenessLibrary getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Null or empty input gives a null id, which doUploadID turns into ERROR_DETECT_FAIL.
     */
    private String getProtoBufID(final String resultJson) throws JSONException {
        String id = null;

        if (resultJson != null && resultJson.length() > 0) {
            JSONObject jsonObject = new JSONObject(resultJson);
            id = jsonObject.getString("id");
        }

        return id;
    }

    /**
     * Posts the id with the result's anti-hack JSON and passes the parsed score on; a body that
     * fails to parse gives ERROR_DETECT_FAIL.
     */
    protected final void doUploadID(DetectResult detectResult, String id, boolean conserve) {
        if (id == null || id.length() <= 0) {
            mLivenessListener.onError(ResultCode.ERROR_DETECT_FAIL);
            return;
        }

        HttpResult result = getHttpUtils().requestAntihack(mApiKey, mApiSecret,
                detectResult.generateAntihackJson(id, conserve).toString());

        try {
            onAntihack(id, getAntihackScore(result.getResultData()), detectResult);
        } catch (JSONException e) {
            e.printStackTrace();
            mLivenessListener.onError(ResultCode.ERROR_DETECT_FAIL);
        }
    }

    /**
     * Only method type 1 is handled; other types fail at once. A non-OK request code goes to the
     * listener unchanged, and since the type is 1 by then, doUploadID always gets conserve true.
     */
    protected final void doUploadLivenessData(DetectResult detectResult, long detectCount, int methodType) {
        String id = null;

        if (methodType != 1) {
            mLivenessListener.onError(ResultCode.ERROR_DETECT_FAIL);
            return;
        }

        HttpResult result = getHttpUtils().requestLivenessID(mApiKey, mApiSecret,
                detectResult.generateContentJson(detectCount, methodType).toString());

        if (result.getResultCode() != ResultCode.OK) {
            mLivenessListener.onError(result.getResultCode());
            return;
        }

        try {
            id = getProtoBufID(result.getResultData());
        } catch (JSONException e) {
            e.printStackTrace();
            mLivenessListener.onError(ResultCode.ERROR_DETECT_FAIL);
            return;
        }

        doUploadID(detectResult, id, methodType == 1);
    }

    /**
     * Key and secret are stored before the listener check, so a null listener returns
     * ERROR_NO_LISTENER_SET with them already set.
     */
    final ResultCode init(final Context context, final String apiKey, final String apiSecret, final String license,
                          final String config, OnLivenessListener listener) {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(apiSecret)) {
            return ResultCode.ERROR_API_KEY_SECRET;
        }

        mApiKey = apiKey;
        mApiSecret = apiSecret;

        if (listener == null) {
            return ResultCode.ERROR_NO_LISTENER_SET;
        }

        mLivenessListener = listener;
        return init(context, license, config);
    }

    /**
     * contentType must be a DetectResult for the cast; its images and face box go out with the id.
     */
    protected final void onAntihack(String id, double percentage, ContentType contentType) {
        if (equals(percentage, 1)) {
            DetectResult detectResult = (DetectResult) contentType;
            mLivenessListener.onDetectOver(ResultCode.OK, id, detectResult.images, new Rect(detectResult.left, detectResult.top,
                    detectResult.right, detectResult.bottom));
        } else {
            mLivenessListener.onError(ResultCode.ERROR_DETECT_FAIL);
        }
    }

    @Override
    protected final void onNetworkFinished(HttpResult result, ContentType contentType) {
        if (result == null) {
            mLivenessListener.onError(ResultCode.ERROR_SERVER);
        } else {
            if (result.getResultCode() != ResultCode.OK) {
                mLivenessListener.onError(result.getResultCode());
            }
        }
    }

    @Override
    protected final void onStatusUpdate(FaceState faceState, FaceDistance faceDistance) {
        mLivenessListener.onStatusUpdate(faceState, faceDistance);
    }

    @Override
    protected final void processDetectResult(DetectResult detectResult, long detectCount, Rect effectRect) {
        mLivenessListener.onOnlineCheckBegin();
        doUploadLivenessData(detectResult, detectCount, 1);
    }

    @Override
    protected final void releaseReferences() {
        mLivenessListener = null;
    }
}
