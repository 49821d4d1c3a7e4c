package com.sensetime.senseid.sdk.liveness.silent.common.type;

/**
 * Frame formats the engine takes: its code for the format and the bytes a pixel takes on the
 * first plane (the row stride is the frame width times this).
 */
public enum PixelFormat {
    NV21(3, 1);

    private final int mCode;
    private final int mStride;

    PixelFormat(int code, int stride) {
        mCode = code;
        mStride = stride;
    }

    public int getCode() {
        return mCode;
    }

    public int getStride() {
        return mStride;
    }
}
