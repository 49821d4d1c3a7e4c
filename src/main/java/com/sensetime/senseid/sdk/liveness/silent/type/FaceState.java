/*
 * Face status of a frame, passed to each status update.
 */
package com.sensetime.senseid.sdk.liveness.silent.type;

public enum FaceState {
    NORMAL, MISSED, OUT_OF_BOUND, UNKNOWN
}
