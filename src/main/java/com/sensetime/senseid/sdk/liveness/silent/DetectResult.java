package com.sensetime.senseid.sdk.liveness.silent;

import android.util.Base64;

import com.sensetime.senseid.sdk.liveness.silent.common.type.ContentType;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's answer for one frame (face count, face rect, pass), what the library adds to it
 * (state and distance), and at the end of a run the engine's result bytes and face images.
 */
class DetectResult implements ContentType {
    int faceCount;
    int left;
    int top;
    int right;
    int bottom;
    boolean passed;
    FaceState faceState;
    FaceDistance faceDistance;
    byte[] protobuf;
    List images;

    /**
     * {"liveness_data": Base64 of the result bytes, "detect_count": ..., "method": ...}
     */
    JSONObject generateContentJson(long detectCount, int methodType) {
        JSONObject json = new JSONObject();

        try {
            json.put("liveness_data", protobuf == null ? "" : Base64.encodeToString(protobuf, Base64.NO_WRAP));
            json.put("detect_count", detectCount);
            json.put("method", methodType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * {"id": ..., "conserve": ...}
     */
    JSONObject generateAntihackJson(String id, boolean conserve) {
        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("conserve", conserve);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
