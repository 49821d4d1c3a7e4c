/*
 * Immutable width and height pair, used for the frame, preview and screen sizes of a scan.
 */
package com.sensetime.senseid.sdk.liveness.silent.common.type;

public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
