package com.sensetime.senseid.sdk.liveness.silent;

/**
 * Decides what a library does with the result of one frame.
 */
interface LivenessState {
    void checkResult(DetectResult result);
}
