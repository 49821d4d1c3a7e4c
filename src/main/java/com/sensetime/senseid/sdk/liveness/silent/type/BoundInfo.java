package com.sensetime.senseid.sdk.liveness.silent.type;

/**
 * The scan circle on the screen: centre (x, y) and radius, in screen pixels.
 */
public class BoundInfo {
    private final int mX;
    private final int mY;
    private final int mRadius;

    public BoundInfo(int x, int y, int radius) {
        mX = x;
        mY = y;
        mRadius = radius;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getRadius() {
        return mRadius;
    }
}
