/*
 * Stand-in for the SDK's native liveness engine, which can't be had. It takes a handle for any
 * non-empty config, finds the face in an NV21 frame as the bounding box of the bright pixels
 * (Y >= 200) on the Y plane, and passes once a face has been seen in 3 frames in a row, keeping
 * that frame as a JPEG turned upright by the rotation it is given (quarter turns clockwise) and
 * its face box in frame coordinates. Its result is a text record of what it was told (static
 * and sequential info, frame count, pass). It refuses every licence.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class SilentLivenessEngine {
    private static final String VERSION = "stand-in-1.0";
    private static final int BRIGHT = 200;
    private static final int PASS_STREAK = 3;

    private boolean mHandle;
    private int mFrames;
    private int mStreak;
    private boolean mPassed;
    private byte[] mImage;
    private DetectResult mFace;
    private final Map<Integer, String> mStaticInfo = new TreeMap<>();
    private final StringBuilder mSequentialInfo = new StringBuilder();

    /**
     * Non-zero for every licence: none passes.
     */
    public static int checkLicense(String license) {
        return -1;
    }

    static String getVersionName() {
        return VERSION;
    }

    int createHandle(String config) {
        mHandle = config != null && !config.isEmpty();
        return mHandle ? 0 : -1;
    }

    void destroy() {
        mHandle = false;
    }

    int begin(int type) {
        if (!mHandle) {
            return -1;
        }

        mFrames = 0;
        mStreak = 0;
        mSequentialInfo.setLength(0);
        mPassed = false;
        mImage = null;
        mFace = null;
        return 0;
    }

    void setStaticInfo(int key, String value) {
        mStaticInfo.put(key, value);
    }

    void addSequentialInfo(int key, String value) {
        mSequentialInfo.append("seq.").append(key).append('=').append(value).append('\n');
    }

    /**
     * Without a handle or frame data the result has no face.
     */
    DetectResult input(byte[] data, int format, int width, int height, int stride, int rotation, double time) {
        DetectResult result = new DetectResult();

        if (!mHandle || data == null || width <= 0 || stride < width) {
            return result;
        }

        mFrames++;
        int rows = Math.min(height, data.length / stride);
        int left = width, top = rows, right = -1, bottom = -1;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                if ((data[y * stride + x] & 0xff) >= BRIGHT) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
            }
        }

        if (right < 0) {
            mStreak = 0;
            return result;
        }

        result.faceCount = 1;
        result.left = left;
        result.top = top;
        result.right = right;
        result.bottom = bottom;

        if (++mStreak >= PASS_STREAK) {
            result.passed = mPassed = true;
            mImage = jpeg(data, width, rows, stride, rotation);
            mFace = new DetectResult();
            mFace.faceCount = 1;
            mFace.left = left;
            mFace.top = top;
            mFace.right = right;
            mFace.bottom = bottom;
        }

        return result;
    }

    byte[][] getImages() {
        return mImage == null ? null : new byte[][] {mImage};
    }

    byte[] getResult() {
        StringBuilder record = new StringBuilder();

        for (Map.Entry<Integer, String> info : mStaticInfo.entrySet()) {
            record.append("static.").append(info.getKey()).append('=').append(info.getValue()).append('\n');
        }

        record.append(mSequentialInfo).append("frames=").append(mFrames).append("\npassed=").append(mPassed).append('\n');
        return record.toString().getBytes(StandardCharsets.UTF_8);
    }

    DetectResult getResultFace() {
        return mFace;
    }

    int end() {
        return 0;
    }

    /**
     * YUV to RGB per pixel (grey from Y when the frame has no VU plane), turned by rotation quarter
     * turns clockwise, then Bitmap.compress.
     */
    private static byte[] jpeg(byte[] nv21, int width, int height, int stride, int rotation) {
        int[] argb = new int[width * height];
        boolean colour = nv21.length >= stride * (height + (height + 1) / 2);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int l = nv21[y * stride + x] & 0xff, r = l, g = l, b = l;

                if (colour) {
                    int vu = stride * (height + y / 2) + (x & ~1);
                    int v = (nv21[vu] & 0xff) - 128, u = (nv21[vu + 1] & 0xff) - 128;
                    r = clamp(l + 1.402f * v);
                    g = clamp(l - 0.344f * u - 0.714f * v);
                    b = clamp(l + 1.772f * u);
                }

                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }

        Matrix turn = new Matrix();
        turn.postRotate(90 * rotation);
        Bitmap bitmap = Bitmap.createBitmap(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888),
                0, 0, width, height, turn, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
