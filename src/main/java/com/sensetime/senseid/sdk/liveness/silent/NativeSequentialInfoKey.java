package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Keys of the sensor readings that the engine is told during a run.
 */
enum NativeSequentialInfoKey {
    ACCELEROMETER(0), ROTATION_VECTOR(1), GRAVITY(2), MAGNETIC_FIELD(3);

    private final int mKeyValue;

    NativeSequentialInfoKey(int keyValue) {
        mKeyValue = keyValue;
    }

    int getKeyValue() {
        return mKeyValue;
    }
}
