package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Keys of the facts about the device that the engine is told once a run.
 */
enum NativeStaticInfoKey {
    DEVICE(0), OS(1), SDK_VERSION(2), SYS_VERSION(3), IS_ROOT(4), CUSTOMER_ID(5);

    private final int mKeyValue;

    NativeStaticInfoKey(int keyValue) {
        mKeyValue = keyValue;
    }

    int getKeyValue() {
        return mKeyValue;
    }
}
