/*
 * Binds the silent scan to one native engine per library: the constructor installs a SilentState
 * for this library, and the wrapper hooks the base library calls are each forwarded unchanged to
 * the SilentLivenessEngine held here, with getVersionName going to the engine's static version.
 * Subclasses supply the two callbacks that receive face status and detect results.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.graphics.Rect;

import com.sensetime.senseid.sdk.liveness.silent.common.network.LivenessUtils;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

/**
 * The silent liveness library: runs SilentState on each frame and hands the wrapper calls to the
 * engine.
 */
abstract class SilentLivenessLibrary extends LivenessLibrary {
    /**
     * Package-private so other classes of this package can set and read the credentials; both are
     * null until assigned.
     */
    String mApiKey;
    String mApiSecret;
    /**
     * Final and made with the library, so every cloud call of this instance goes through the same
     * helper.
     */
    private final LivenessUtils mHttpUtils = new LivenessUtils();
    /**
     * The only engine of this instance; each wrapper hook below acts on it, so handle creation,
     * runs and destroy share its native state.
     */
    private final SilentLivenessEngine mEngine = new SilentLivenessEngine();

    /**
     * The state exists before any call reaches the library, because it is set here in the
     * constructor.
     */
    SilentLivenessLibrary() {
        setState(new SilentState(this));
    }

    @Override
    protected LivenessUtils getHttpUtils() {
        return mHttpUtils;
    }

    /**
     * The engine's return code is passed back as is.
     */
    @Override
    protected int createWrapperHandle(final String config) {
        return mEngine.createHandle(config);
    }

    @Override
    protected void destroyWrapperHandle() {
        mEngine.destroy();
    }

    @Override
    protected byte[][] wrapperGetImages() {
        return mEngine.getImages();
    }

    @Override
    protected byte[] wrapperGetResult() {
        return mEngine.getResult();
    }

    @Override
    protected int wrapperBegin(int type) {
        return mEngine.begin(type);
    }

    @Override
    protected void wrapperSetStaticInfo(int key, String value) {
        mEngine.setStaticInfo(key, value);
    }

    @Override
    protected void wrapperAddSequentialInfo(int key, String value) {
        mEngine.addSequentialInfo(key, value);
    }

    /**
     * All arguments reach the engine untouched; no stride or rotation is derived here.
     */
    @Override
    protected DetectResult wrapperInput(final byte[] imageData, final int imageType, final int width, final int height,
                                        final int rawStride, final int rotation, final double timeMillis) {
        return mEngine.input(imageData, imageType, width, height, rawStride, rotation, timeMillis);
    }

    @Override
    protected int wrapperEnd() {
        return mEngine.end();
    }

    @Override
    protected String getVersionName() {
        return SilentLivenessEngine.getVersionName();
    }

    /**
     * The face rect of the frame that passed, in frame coordinates; null without a pass.
     */
    DetectResult nativeGetResultFace() {
        return mEngine.getResultFace();
    }

    /**
     * Hook for the face status and distance of a frame.
     */
    protected abstract void onStatusUpdate(FaceState faceState, FaceDistance faceDistance);

    /**
     * Hook for one frame's detect result.
     */
    protected abstract void processDetectResult(DetectResult detectResult, long detectCount, Rect effectRect);
}
