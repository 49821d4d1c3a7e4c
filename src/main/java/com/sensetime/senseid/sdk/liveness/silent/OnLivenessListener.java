package com.sensetime.senseid.sdk.liveness.silent;

import android.graphics.Rect;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

import java.util.List;

/**
 * Callbacks of a scan. They come on the thread that hands in the frames.
 */
public interface OnLivenessListener {
    void onError(ResultCode resultCode);

    /**
     * A passed scan: the cloud's id, the face images (JPEG byte arrays) and the face rect.
     */
    void onDetectOver(ResultCode resultCode, String id, List images, Rect faceRect);

    /**
     * The face status of a frame that did not end the scan. faceDistance is null without a face.
     */
    void onStatusUpdate(FaceState faceState, FaceDistance faceDistance);

    /**
     * The scan ended and its result goes to the cloud.
     */
    void onOnlineCheckBegin();
}
