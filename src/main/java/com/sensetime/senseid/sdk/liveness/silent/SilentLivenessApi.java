package com.sensetime.senseid.sdk.liveness.silent;

import android.content.Context;

import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.type.BoundInfo;

/**
 * The app's entry to the silent liveness scan. Call init, then start, then hand in each camera
 * frame; the listener gets the face status of each frame and the end of the scan. release ends it
 * and drops the listener.
 */
public final class SilentLivenessApi {
    /**
     * The detect type of a silent scan (SilentState restarts runs with it too).
     */
    private static final int DETECT_TYPE = 4;

    private SilentLivenessApi() {
    }

    /**
     * Stores the key, secret and listener, checks the licence and makes the engine handle.
     */
    public static ResultCode init(Context context, String apiKey, String apiSecret, String license, String config,
                                  OnLivenessListener listener) {
        return OnlineSilentLivenessLibrary.getInstance().init(context, apiKey, apiSecret, license, config, listener);
    }

    public static ResultCode start() {
        return OnlineSilentLivenessLibrary.getInstance().prepare(DETECT_TYPE);
    }

    /**
     * rotation is in degrees; scanRange is the scan circle on the screen.
     */
    public static void inputData(byte[] imageData, PixelFormat imageType, Size frameSize, Size previewSize,
                                 Size screenSize, boolean isFrontCamera, int rotation, BoundInfo scanRange) {
        OnlineSilentLivenessLibrary.getInstance().inputData(imageData, imageType, frameSize, previewSize, screenSize,
                isFrontCamera, rotation, scanRange);
    }

    /**
     * In milliseconds; 0 means no timeout and a negative value is ignored.
     */
    public static void setDetectTimeout(long ms) {
        OnlineSilentLivenessLibrary.getInstance().setDetectTimeout(ms);
    }

    public static void release() {
        OnlineSilentLivenessLibrary.getInstance().release();
        OnlineSilentLivenessLibrary.getInstance().releaseReferences();
    }
}
