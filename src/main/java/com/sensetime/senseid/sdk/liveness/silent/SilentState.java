/*
 * Per-frame decision step for silent liveness, reading and writing the library's timing fields
 * directly. Within the timeout, a face that is too close or too far restarts native detection, a
 * frame that has not passed only reports its status, and a passed frame ends the session. After
 * the timeout the session ends whatever the frame holds. Ending means stop, copy out result bytes,
 * images and the native face box, release, then hand the result to processDetectResult.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import android.graphics.Rect;
import android.os.SystemClock;

import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;

import java.util.Arrays;
import java.util.List;

class SilentState implements LivenessState {
    final SilentLivenessLibrary library;

    SilentState(SilentLivenessLibrary library) {
        this.library = library;
    }

    @Override
    public void checkResult(DetectResult result) {
        // offset times this attempt; fromFirstFrame is taken now because release resets
        // mFirstFrameTime. Example: timeout 10000, start at 5000, now 15001 gives 10001, so the
        // timeout branch.
        long offset = SystemClock.uptimeMillis() - library.mStartTime;
        long fromFirstFrame = SystemClock.uptimeMillis() - library.mFirstFrameTime;

        if ((library.mDetectTimeout <= 0) || (offset <= library.mDetectTimeout)) {
            if (result != null && (result.faceDistance == FaceDistance.CLOSE || result.faceDistance == FaceDistance.FAR)) {
                // start accepts a restart from STARTED; the type value is passed as is.
                library.prepare(4);
                library.onStatusUpdate(result.faceState, result.faceDistance);
                return;
            }

            if (result == null || !result.passed) {
                library.onStatusUpdate(result.faceState, result.faceDistance);
            } else {
                library.mStartTime = -1;
                // getResult and getImages return data only while STOPPED, so a failed stop ends
                // with release.
                boolean stopped = library.stop();

                if (!stopped) {
                    library.release();
                    return;
                }

                final byte[] resultBytes = library.getResult();

                if (resultBytes != null && resultBytes.length > 0) {
                    result.protobuf = Arrays.copyOf(resultBytes, resultBytes.length);
                }

                result.images = library.getImages();
                // Without a native face box, the effect rect is null and the frame's own box
                // stays.
                DetectResult resultFace = library.nativeGetResultFace();

                if (resultFace == null) {
                    library.release();
                    library.processDetectResult(result, fromFirstFrame, null);
                    return;
                }

                result.left = resultFace.left;
                result.top = resultFace.top;
                result.right = resultFace.right;
                result.bottom = resultFace.bottom;

                // Release comes before processDetectResult, so the online check runs with the
                // library torn down and its data already copied out.
                library.release();
                library.processDetectResult(result, fromFirstFrame, new Rect(result.left, result.top, result.right, result.bottom));
            }
        } else {
            library.mStartTime = -1;
            boolean stopped = library.stop();

            if (!stopped) {
                library.release();
                return;
            }

            if (result != null) {
                final byte[] resultBytes = library.getResult();

                if (resultBytes != null && resultBytes.length > 0) {
                    result.protobuf = Arrays.copyOf(resultBytes, resultBytes.length);
                }

                List images = library.getImages();

                // The frame's images are replaced only by a non-empty list.
                if (images != null && images.size() > 0) {
                    result.images = images;
                }
            }

            DetectResult resultFace = library.nativeGetResultFace();

            if (resultFace == null) {
                library.release();
                library.processDetectResult(result, fromFirstFrame, null);
                return;
            }

            result.left = resultFace.left;
            result.top = resultFace.top;
            result.right = resultFace.right;
            result.bottom = resultFace.bottom;

            library.release();
            library.processDetectResult(result, fromFirstFrame, new Rect(result.left, result.top, result.right, result.bottom));
        }
    }
}
