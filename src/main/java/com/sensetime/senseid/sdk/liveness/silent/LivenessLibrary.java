/*
 * Drives a native liveness detector through abstract wrapper calls and turns each camera frame's
 * face box into screen coordinates. init checks the license and creates the handle; prepare begins
 * a detection, registers motion sensors and sends device facts; inputData runs each frame through
 * the native call, rotates, sizes, scales and mirrors the face box, tags distance and state, and
 * passes the result to the LivenessState set by setState. stop ends the session, after which
 * getResult and getImages return data, and release tears everything down. Each of these steps
 * checks the library status first, and the timing fields are read and reset by the state object.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.sensetime.senseid.sdk.liveness.silent.common.FinanceLibrary;
import com.sensetime.senseid.sdk.liveness.silent.common.type.LibraryStatus;
import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.common.util.DeviceUtil;
import com.sensetime.senseid.sdk.liveness.silent.type.BoundInfo;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class LivenessLibrary extends FinanceLibrary {
    /**
     * Face-box width (or height when turned) as a fraction of the frame: above 0.8 counts as
     * CLOSE, below 0.3 as FAR, and anything between, both limits included, as NORMAL.
     */
    private static final float RATE_FACE_CLOSE = 0.8f;
    private static final float RATE_FACE_FAR = 0.3f;

    /**
     * Uptime in ms of the first frame of the current attempt; -1 means none yet. inputData sets
     * it, while init, a deferred cancel or the state object put it back to -1 so the timeout clock
     * restarts.
     */
    long mStartTime = -1;
    /**
     * Uptime in ms of the first frame since the last release; only release puts it back to -1, and
     * the state object uses it for the elapsed time it hands on.
     */
    long mFirstFrameTime = -1;
    /**
     * Detection limit in ms counted from mStartTime; setDetectTimeout keeps it at 0 or above, and
     * the state object treats 0 as no limit.
     */
    long mDetectTimeout = 10000;
    /**
     * True only while wrapperInput runs; release checks it to defer itself.
     */
    private boolean mIsDetecting = false;
    /**
     * Set by a deferred release; inputData sees it after the native call returns and finishes the
     * release.
     */
    private boolean mIsCanceled = false;
    /**
     * Keeps start from registering the sensor listener twice; unregistering clears it.
     */
    private boolean mIsSensorListenerSet = false;
    /**
     * Obtained in init from the application context; stays null without a context, which turns the
     * sensor register and unregister methods into no-ops.
     */
    private SensorManager mSensorManager = null;
    /**
     * Decides what to do with each frame's result; must be set with setState before the first
     * frame reaches inputData, which passes every accepted frame to it.
     */
    private LivenessState mState = null;
    /**
     * App package name taken in init and sent as static info on each start; stays null without a
     * context, and setStaticInfo then skips it.
     */
    private String mCustomerID = null;

    /**
     * Hooks into the native layer. wrapperBegin and wrapperEnd report success as 0; any other
     * value moves the library to ERROR.
     */
    protected abstract int createWrapperHandle(final String config);

    protected abstract void destroyWrapperHandle();

    protected abstract byte[][] wrapperGetImages();

    protected abstract byte[] wrapperGetResult();

    protected abstract int wrapperBegin(int type);

    protected abstract void wrapperSetStaticInfo(int key, String value);

    protected abstract void wrapperAddSequentialInfo(int key, String value);

    /**
     * Runs one frame. rawStride is the row length in bytes, rotation receives the degrees divided
     * by 90, and the time argument receives wall-clock seconds as a double. A null return is
     * handled as a frame with no face.
     */
    protected abstract DetectResult wrapperInput(final byte[] imageData,
                                                 final int imageType,
                                                 final int width,
                                                 final int height,
                                                 final int rawStride,
                                                 final int rotation,
                                                 final double timeMillis);

    protected abstract int wrapperEnd();

    protected abstract String getVersionName();

    /**
     * Hook for the base class's handle creation, forwarded to the native wrapper with the config
     * unchanged.
     */
    @Override
    protected int createHandleMethod(final String config) {
        return createWrapperHandle(config);
    }

    /**
     * Forwards only while STARTED; a negative key or a null or empty value is dropped without any
     * sign to the caller.
     */
    final void addSequentialInfo(final int key, final String value) {
        if (getLibraryState() != LibraryStatus.STARTED) {
            return;
        }

        if (key < 0 || TextUtils.isEmpty(value)) {
            return;
        }

        wrapperAddSequentialInfo(key, value);
    }

    private void convertFaceRectImageToScreen(final DetectResult detectResult, final Size imageSize,
                                              final Size screenSize, final int rotationIndex) {
        Rect faceRectImage = null;
        Size finalImageSize = null;

        switch (rotationIndex) {
            case 0: {
                faceRectImage = new Rect(detectResult.left, detectResult.top, detectResult.right, detectResult.bottom);
                finalImageSize = imageSize;
                break;
            }
            case 1: {
                faceRectImage = new Rect(imageSize.getHeight() - detectResult.bottom, detectResult.left,
                        imageSize.getHeight() - detectResult.top, detectResult.right);
                finalImageSize = new Size(imageSize.getHeight(), imageSize.getWidth());
                break;
            }
            case 2: {
                faceRectImage = new Rect(imageSize.getWidth() - detectResult.right,
                        imageSize.getHeight() - detectResult.bottom,
                        imageSize.getWidth() - detectResult.left,
                        imageSize.getHeight() - detectResult.top);
                finalImageSize = imageSize;
                break;
            }
            case 3: {
                faceRectImage = new Rect(detectResult.top, imageSize.getWidth() - detectResult.right,
                        detectResult.bottom, imageSize.getWidth() - detectResult.left);
                finalImageSize = new Size(imageSize.getHeight(), imageSize.getWidth());
                break;
            }
        }

        if (faceRectImage == null) {
            return;
        }

        float heightRatio = screenSize.getHeight() / (float) finalImageSize.getHeight();
        detectResult.left = (int) (faceRectImage.left * heightRatio);
        detectResult.top = (int) (faceRectImage.top * heightRatio);
        detectResult.right = screenSize.getWidth() - (int) ((finalImageSize.getWidth() - faceRectImage.right) * heightRatio);
        detectResult.bottom = screenSize.getHeight() - (int) ((finalImageSize.getHeight() - faceRectImage.bottom) * heightRatio);
    }

    /**
     * Measures how much of the frame the face box fills. It runs on the box after rotateDeg and
     * before scaleToScreen, so both sides of the ratio are in frame pixels. Example: index 0,
     * frame width 480, a box 200 wide gives 0.42, NORMAL; 120 wide gives 0.25, FAR; 400 wide gives
     * 0.83, CLOSE. An index above 3 leaves the rate at 0, so FAR.
     */
    private void generateFaceDistance(final DetectResult detectResult, final Size imageSize, final int rotationIndex) {
        float rectRate = 0.0f;

        switch (rotationIndex) {
            case 0:
            case 2: {
                rectRate = (detectResult.right - detectResult.left) / (float) imageSize.getWidth();
                break;
            }
            case 1:
            case 3: {
                rectRate = (detectResult.bottom - detectResult.top) / (float) imageSize.getHeight();
                break;
            }
            default:
                break;
        }

        FaceDistance faceDistance;

        if (rectRate < RATE_FACE_FAR) {
            faceDistance = FaceDistance.FAR;
        } else if (rectRate > RATE_FACE_CLOSE) {
            faceDistance = FaceDistance.CLOSE;
        } else {
            faceDistance = FaceDistance.NORMAL;
        }

        detectResult.faceDistance = faceDistance;
    }

    /**
     * Classifies the screen-space face box. No face gives MISSED; a missing size or scan range, or
     * a scan circle that verifyBoundInfo rejects, gives UNKNOWN. Otherwise the vertical limits are
     * the circle's bounding box widened by one more radius each way: centre y 800 and radius 200
     * allow top from 400 and bottom up to 1200. The right edge must stay within the screen width,
     * and the left edge must not fall below the preview width minus the screen width.
     */
    private void generateFaceState(DetectResult detectResult, Size imageSize, Size screenSize, BoundInfo scanRange) {
        FaceState faceState;

        if (detectResult.faceCount <= 0) {
            faceState = FaceState.MISSED;
        } else {
            if (imageSize != null && screenSize != null && scanRange != null) {
                if (!verifyBoundInfo(screenSize, scanRange)) {
                    faceState = FaceState.UNKNOWN;
                } else {
                    Rect faceRect = new Rect(detectResult.left, detectResult.top, detectResult.right, detectResult.bottom);
                    Rect bound = new Rect(scanRange.getX() - scanRange.getRadius(), scanRange.getY() - scanRange.getRadius(),
                            scanRange.getX() + scanRange.getRadius(), scanRange.getY() + scanRange.getRadius());
                    // face rect leaves the screen or the scan range
                    if (faceRect.left < imageSize.getWidth() - screenSize.getWidth()
                            || faceRect.top < (bound.top - scanRange.getRadius())
                            || faceRect.right > screenSize.getWidth()
                            || faceRect.bottom > (bound.bottom + scanRange.getRadius())) {
                        faceState = FaceState.OUT_OF_BOUND;
                    } else {
                        faceState = FaceState.NORMAL;
                    }
                }
            } else {
                faceState = FaceState.UNKNOWN;
            }
        }

        detectResult.faceState = faceState;
    }

    private void mirrorFaceRect(final DetectResult detectResult, final Size screenSize, final int rotationIndex) {
        Rect faceRect = new Rect(detectResult.left, detectResult.top, detectResult.right, detectResult.bottom);
        Rect mirroredFaceRect = new Rect(faceRect);

        switch (rotationIndex) {
            case 0: {
                mirroredFaceRect.left = screenSize.getWidth() - faceRect.right;
                mirroredFaceRect.right = screenSize.getWidth() - faceRect.left;
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                mirroredFaceRect.left = screenSize.getWidth() - faceRect.right;
                mirroredFaceRect.right = screenSize.getWidth() - faceRect.left;
                break;
            }
            case 3: {
                mirroredFaceRect.top = screenSize.getHeight() - faceRect.bottom;
                mirroredFaceRect.bottom = screenSize.getHeight() - faceRect.top;
                break;
            }
        }

        detectResult.left = mirroredFaceRect.left;
        detectResult.top = mirroredFaceRect.top;
        detectResult.right = mirroredFaceRect.right;
        detectResult.bottom = mirroredFaceRect.bottom;
    }

    /**
     * Flips the box horizontally across the screen width for every rotation index; top and bottom
     * stay. Example: width 1080, left 100 and right 400 become 680 and 980. An index above 3
     * leaves the box as it is.
     */
    private void mirrorRect(final DetectResult detectResult, final Size screenSize, final int rotationIndex) {
        Rect rect = new Rect(detectResult.left, detectResult.top, detectResult.right, detectResult.bottom);
        Rect mirroredFaceRect = new Rect(rect);

        switch (rotationIndex) {
            case 0: {
                mirroredFaceRect.left = screenSize.getWidth() - rect.right;
                mirroredFaceRect.right = screenSize.getWidth() - rect.left;
                break;
            }
            case 1: {
                mirroredFaceRect.left = screenSize.getWidth() - rect.right;
                mirroredFaceRect.right = screenSize.getWidth() - rect.left;
                break;
            }
            case 2: {
                mirroredFaceRect.left = screenSize.getWidth() - rect.right;
                mirroredFaceRect.right = screenSize.getWidth() - rect.left;
                break;
            }
            case 3: {
                mirroredFaceRect.left = screenSize.getWidth() - rect.right;
                mirroredFaceRect.right = screenSize.getWidth() - rect.left;
                break;
            }
        }

        detectResult.left = mirroredFaceRect.left;
        detectResult.top = mirroredFaceRect.top;
        detectResult.right = mirroredFaceRect.right;
        detectResult.bottom = mirroredFaceRect.bottom;
    }

    /**
     * Streams motion readings to the native side as sequential info while STARTED. Each reading
     * becomes its first three values joined by commas, such as "0.1,9.8,0.2", so the value is
     * never empty; events with fewer than three values are skipped.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (getLibraryState() != LibraryStatus.STARTED) {
                return;
            }
            // Exceptions from the native call are printed and swallowed so they do not escape into
            // the sensor callback.
            try {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        if (event.values != null && event.values.length >= 3) {
                            wrapperAddSequentialInfo(NativeSequentialInfoKey.ACCELEROMETER.getKeyValue(),
                                    String.valueOf(event.values[0]) + ',' + String.valueOf(event.values[1])
                                            + ',' + String.valueOf(event.values[2]));
                        }
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:
                        if (event.values != null && event.values.length >= 3) {
                            wrapperAddSequentialInfo(NativeSequentialInfoKey.ROTATION_VECTOR.getKeyValue(),
                                    String.valueOf(event.values[0]) + ',' + String.valueOf(event.values[1])
                                            + ',' + String.valueOf(event.values[2]));
                        }
                        break;
                    case Sensor.TYPE_GRAVITY:
                        if (event.values != null && event.values.length >= 3) {
                            wrapperAddSequentialInfo(NativeSequentialInfoKey.GRAVITY.getKeyValue(),
                                    String.valueOf(event.values[0]) + ',' + String.valueOf(event.values[1])
                                            + ',' + String.valueOf(event.values[2]));
                        }
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        if (event.values != null && event.values.length >= 3) {
                            wrapperAddSequentialInfo(NativeSequentialInfoKey.MAGNETIC_FIELD.getKeyValue(),
                                    String.valueOf(event.values[0]) + ',' + String.valueOf(event.values[1])
                                            + ',' + String.valueOf(event.values[2]));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Registers the single listener for four sensor types at the normal rate; the flag is set
     * whatever each registration returns.
     */
    private void registerSensorListener() {
        if (mSensorManager == null) {
            return;
        }

        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);

        mIsSensorListenerSet = true;
    }

    /**
     * Moves the native face box into the frame turned by the rotation index. For index 1 a point
     * (x, y) goes to (height - y, x): frame 640 by 480 and box (100, 50, 300, 250) become (230,
     * 100, 430, 300) in a 480-wide space. Index 3 sends (x, y) to (y, width - x); an index above 3
     * leaves the box unchanged.
     */
    private void rotateDeg(final DetectResult detectResult, final Size imageSize, final int rotationIndex) {
        Rect rect = new Rect(detectResult.left, detectResult.top, detectResult.right, detectResult.bottom);
        Rect rotatedRect = new Rect(rect);

        switch (rotationIndex) {
            case 0: {
                rotatedRect = new Rect(imageSize.getHeight() - rect.right,
                        imageSize.getWidth() - rect.bottom,
                        imageSize.getHeight() - rect.left,
                        imageSize.getWidth() - rect.top);
                break;
            }
            case 1: {
                rotatedRect = new Rect(imageSize.getHeight() - rect.bottom,
                        rect.left,
                        imageSize.getHeight() - rect.top,
                        rect.right);
                break;
            }
            case 2: {
                rotatedRect = new Rect(imageSize.getHeight() - rect.right,
                        imageSize.getWidth() - rect.bottom,
                        imageSize.getHeight() - rect.left,
                        imageSize.getWidth() - rect.top);
                break;
            }
            case 3: {
                rotatedRect = new Rect(rect.top,
                        imageSize.getWidth() - rect.right,
                        rect.bottom,
                        imageSize.getWidth() - rect.left);
                break;
            }
        }

        detectResult.left = rotatedRect.left;
        detectResult.top = rotatedRect.top;
        detectResult.right = rotatedRect.right;
        detectResult.bottom = rotatedRect.bottom;
    }

    /**
     * Multiplies every edge by screen height over frame height and truncates toward zero: frame
     * height 480 and screen height 1920 give 4, so left 230 becomes 920. Only the height sets the
     * ratio.
     */
    private void scaleToScreen(final DetectResult detectResult, final Size imageSize, final Size screenSize) {
        Rect rect = new Rect(detectResult.left, detectResult.top, detectResult.right, detectResult.bottom);
        float heightRatio = screenSize.getHeight() / (float) imageSize.getHeight();
        detectResult.left = (int) (rect.left * heightRatio);
        detectResult.top = (int) (rect.top * heightRatio);
        detectResult.right = (int) (rect.right * heightRatio);
        detectResult.bottom = (int) (rect.bottom * heightRatio);
    }

    /**
     * Same gate as addSequentialInfo, so start must be in STARTED before it sends device facts,
     * and a null customer ID is skipped.
     */
    private void setStaticInfo(final int key, final String value) {
        if (getLibraryState() != LibraryStatus.STARTED) {
            return;
        }

        if (key < 0 || TextUtils.isEmpty(value)) {
            return;
        }

        wrapperSetStaticInfo(key, value);
    }

    /**
     * Begins a native detection of the given type. It runs again while already STARTED, which lets
     * the state object restart detection mid-session.
     */
    private ResultCode start(int detectType) {
        if (getLibraryState() != LibraryStatus.PREPARED &&
                getLibraryState() != LibraryStatus.STOPPED &&
                getLibraryState() != LibraryStatus.STARTED) {
            return ResultCode.ERROR_WRONG_STATE;
        }

        int beginResult = wrapperBegin(detectType);

        // A non-zero begin code leaves the library in ERROR, from which start refuses to run;
        // release still accepts ERROR.
        if (beginResult != 0) {
            changeLibraryStatus(LibraryStatus.ERROR);
            return ResultCode.ERROR_CHECK_CONFIG_FAIL;
        }

        // Status must be STARTED before the static info below, since setStaticInfo drops calls in
        // any other status.
        changeLibraryStatus(LibraryStatus.STARTED);

        // A restart while sensors are registered skips registering again.
        if (!mIsSensorListenerSet) {
            registerSensorListener();
        }

        setStaticInfo(NativeStaticInfoKey.DEVICE.getKeyValue(), Build.MODEL);
        setStaticInfo(NativeStaticInfoKey.OS.getKeyValue(), "Android");
        setStaticInfo(NativeStaticInfoKey.SDK_VERSION.getKeyValue(), getVersionName());
        setStaticInfo(NativeStaticInfoKey.SYS_VERSION.getKeyValue(), Build.VERSION.RELEASE);
        setStaticInfo(NativeStaticInfoKey.IS_ROOT.getKeyValue(), String.valueOf(DeviceUtil.isRoot()));
        setStaticInfo(NativeStaticInfoKey.CUSTOMER_ID.getKeyValue(), mCustomerID);

        return ResultCode.OK;
    }

    /**
     * Clearing the flag lets the next start register the sensors again.
     */
    private void unregisterSensorListener() {
        if (mSensorManager == null) {
            return;
        }

        mSensorManager.unregisterListener(mSensorListener);
        mIsSensorListenerSet = false;
    }

    /**
     * Accepts the scan circle only if the screen size and circle values are not negative and the
     * circle's square bounds fit inside the screen. Example: screen 1080 by 1920, centre (540,
     * 800), radius 400 spans 140 to 940 and 400 to 1200, so true; radius 600 gives 540 - 600 below
     * 0, so false.
     */
    private boolean verifyBoundInfo(Size screenSize, BoundInfo scanRange) {
        if (screenSize.getWidth() < 0 || screenSize.getHeight() < 0) {
            return false;
        } else if (scanRange.getX() < 0 || scanRange.getY() < 0 || scanRange.getRadius() < 0) {
            return false;
        } else if (scanRange.getX() + scanRange.getRadius() > screenSize.getWidth()
                || scanRange.getX() - scanRange.getRadius() < 0) {
            return false;
        } else if (scanRange.getY() + scanRange.getRadius() > screenSize.getHeight()
                || scanRange.getY() - scanRange.getRadius() < 0) {
            return false;
        }

        return true;
    }

    /**
     * Reads the "hackness_score" number from a JSON object string; empty input, malformed JSON or
     * a missing or non-numeric key all give 0.
     */
    float convertHacknessResult(final String hacknessJson) {
        if (TextUtils.isEmpty(hacknessJson)) {
            return 0;
        }

        float hackness = 0;

        try {
            JSONObject jsonObject = new JSONObject(hacknessJson);
            hackness = (float) jsonObject.getDouble("hackness_score");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hackness;
    }

    /**
     * Works only after stop, otherwise null. Puts each native image byte array into a raw List in
     * native order, and gives null rather than an empty list when there are none.
     */
    List getImages() {
        if (getLibraryState() != LibraryStatus.STOPPED) {
            return null;
        }

        List images = null;
        byte[][] imageData = wrapperGetImages();

        if (imageData == null || imageData.length == 0) {
            return null;
        }

        for (byte[] bytes : imageData) {
            if (images == null) {
                images = new ArrayList();
            }

            images.add(bytes);
        }

        return images;
    }

    /**
     * Native result bytes, available only while STOPPED; any other status gives null.
     */
    byte[] getResult() {
        if (getLibraryState() != LibraryStatus.STOPPED) {
            return null;
        }

        return wrapperGetResult();
    }

    /**
     * The context is optional: without it no sensors are used and no customer ID is sent. A failed
     * license check returns its own code before any handle is made; mStartTime is reset so the
     * next first frame restarts the timeout.
     */
    ResultCode init(Context context, final String license, final String config) {
        if (context != null) {
            mSensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
            mCustomerID = context.getPackageName();
        }

        // Step 1: check license
        ResultCode licenseState = checkLicense(license);
        if (licenseState != ResultCode.OK) {
            return licenseState;
        }

        // step 2: init handle
        mStartTime = -1;
        return createHandle(config);
    }

    /**
     * Feeds one frame. Bad arguments or a status other than STARTED drop the frame silently.
     * imageType must not be null; previewSize and scanRange may be null, which only makes the face
     * state UNKNOWN.
     */
    synchronized void inputData(final byte[] imageData, final PixelFormat imageType, final Size frameSize, final Size previewSize, final Size screenSize,
                   boolean isFrontCamera, final int rotation, BoundInfo scanRange) {
        if (imageData == null || imageData.length <= 0 || frameSize == null || screenSize == null || rotation < 0) {
            return;
        }

        if (getLibraryState() != LibraryStatus.STARTED) {
            return;
        }

        // Degrees to a quarter-turn index by integer division: 270 gives 3, 90 gives 1, 45 gives
        // 0.
        int rotationIndex = rotation / 90;

        // Both clocks start at the first accepted frame; mStartTime times this attempt,
        // mFirstFrameTime runs until release.
        if (mStartTime < 0) {
            mStartTime = SystemClock.uptimeMillis();
        }

        if (mFirstFrameTime < 0) {
            mFirstFrameTime = SystemClock.uptimeMillis();
        }

        // mIsDetecting brackets the native call. release and inputData share the library's lock,
        // so a release from another thread waits until this frame is done.
        mIsDetecting = true;
        DetectResult detectResult = wrapperInput(imageData, imageType.getCode(), frameSize.getWidth(), frameSize.getHeight(),
                frameSize.getWidth() * imageType.getStride(), rotationIndex, System.currentTimeMillis() / 1e3);
        mIsDetecting = false;

        // No result from the native side counts as a frame without a face.
        if (detectResult == null) {
            detectResult = new DetectResult();
        }

        // A release requested during the native call left the library running; this frame's result
        // is discarded and the release is carried out now.
        if (mIsCanceled) {
            mStartTime = -1;
            mIsCanceled = false;
            release();
            return;
        }

        if (detectResult != null) {
            // Order matters: the distance ratio needs frame coordinates, so it runs after rotation
            // and before scaling, and mirroring uses the screen width, so it runs after scaling.
            if (detectResult.faceCount > 0) {
                rotateDeg(detectResult, frameSize, rotationIndex);
                generateFaceDistance(detectResult, frameSize, rotationIndex);
                scaleToScreen(detectResult, frameSize, screenSize);

                if (isFrontCamera) {
                    mirrorRect(detectResult, screenSize, rotationIndex);
                }
            }
        }

        // Runs for every frame, including those without a face, so the state object also sees
        // MISSED frames.
        generateFaceState(detectResult, previewSize, screenSize, scanRange);
        mState.checkResult(detectResult);
    }

    /**
     * Begins detection; the type value is passed unchanged to the native begin call.
     */
    ResultCode prepare(int detectType) {
        return start(detectType);
    }

    /**
     * Always clears the first-frame time and sets mAbortRequest. Otherwise, from any active status
     * it stops (which acts only from STARTED), unregisters the sensors, destroys the handle and
     * returns to IDLE.
     */
    synchronized void release() {
        mFirstFrameTime = -1;
        mAbortRequest = true;

        // Deferral: inputData sees mIsCanceled once the native call returns, resets mStartTime and
        // calls release again to finish.
        if (mIsDetecting) {
            mIsCanceled = true;
            return;
        }

        if (getLibraryState() != LibraryStatus.PREPARED &&
                getLibraryState() != LibraryStatus.STARTED &&
                getLibraryState() != LibraryStatus.STOPPED &&
                getLibraryState() != LibraryStatus.ERROR) {
            return;
        }

        // Stop ends the native session before its handle is destroyed; sensors are unregistered
        // here too because stop skips that outside STARTED.
        stop();
        unregisterSensorListener();
        destroyWrapperHandle();
        changeLibraryStatus(LibraryStatus.IDLE);
    }

    /**
     * Negative values keep the current limit; 0 is accepted.
     */
    void setDetectTimeout(long ms) {
        mDetectTimeout = (ms > -1) ? ms : mDetectTimeout;
    }

    void setState(LivenessState state) {
        mState = state;
    }

    /**
     * Ends the native session, only from STARTED. Sensors are unregistered whatever the end code;
     * a non-zero code moves to ERROR and returns false, which the state object answers with
     * release.
     */
    protected boolean stop() {
        if (getLibraryState() != LibraryStatus.STARTED) {
            return false;
        }

        final int endResult = wrapperEnd();
        unregisterSensorListener();

        if (endResult != 0) {
            changeLibraryStatus(LibraryStatus.ERROR);
            return false;
        }

        changeLibraryStatus(LibraryStatus.STOPPED);
        return true;
    }
}
