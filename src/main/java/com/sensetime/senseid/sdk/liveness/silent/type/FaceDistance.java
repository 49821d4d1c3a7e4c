/*
 * How far the face is, passed with each status update.
 */
package com.sensetime.senseid.sdk.liveness.silent.type;

public enum FaceDistance {
    CLOSE, NORMAL, FAR
}
