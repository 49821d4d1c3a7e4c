/*
 * Drives SilentLivenessApi through the engine under stubs and the stub server's liveness cloud.
 * Synthetic NV21 frames with one bright box play the face, a listener records every callback as
 * text, and the assertions read the last event. A run passes after three face frames in a row,
 * then goes online and reports over OK. A timed-out run also goes online and ends in
 * ERROR_DETECT_FAIL. Further tests pin the face box's mapping onto the screen, the distance bands
 * and the calls each library state allows.
 */
package com.sensetime.senseid.sdk.liveness.silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;

import com.sensetime.senseid.sdk.liveness.silent.common.type.PixelFormat;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;
import com.sensetime.senseid.sdk.liveness.silent.common.type.Size;
import com.sensetime.senseid.sdk.liveness.silent.type.BoundInfo;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceDistance;
import com.sensetime.senseid.sdk.liveness.silent.type.FaceState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SilentLivenessApiTest {
    private static final String CONFIG = "silent_liveness.model";
    /**
     * Callbacks in arrival order, as "STATE DISTANCE", "online", "over CODE" or "error CODE"; the
     * distance prints as null when no face was found.
     */
    private final List<String> events = new ArrayList<>();
    private String id;
    private List images;
    private Rect rect;
    /**
     * Inputs that tests change before calling frame. By default a 640x480 landscape frame is shown
     * on a 480x640 portrait preview and screen, and the scan circle has centre (240, 320) and
     * radius 200.
     */
    private int width = 640, height = 480, rotation = 0;
    private boolean front = false;
    private Size preview = new Size(480, 640), screen = new Size(480, 640);
    private BoundInfo scan = new BoundInfo(240, 320, 200);

    private final OnLivenessListener listener = new OnLivenessListener() {
        public void onError(ResultCode code) { events.add("error " + code); }
        public void onDetectOver(ResultCode code, String i, List im, Rect r) {
            events.add("over " + code);
            id = i;
            images = im;
            rect = r;
        }
        public void onStatusUpdate(FaceState state, FaceDistance distance) { events.add(state + " " + distance); }
        public void onOnlineCheckBegin() { events.add("online"); }
    };

    @BeforeClass
    public static void startServer() throws IOException {
        // Uses port 80. start loads the data once and skips any later call in the same JVM.
        StubServer.start(80);
    }

    @After
    public void tearDown() {
        SilentLivenessApi.release();
        // The API is static, so each test releases it. The timeout goes back to 10000 ms because
        // timeoutSendsTheUnpassedRunToTheOnlineCheck lowers it.
        SilentLivenessApi.setDetectTimeout(10000);
    }

    /** Past the licence check as only a test can: init meets the refusal, then the handle is made. */
    private void begin(boolean start) {
        // init returns the licence failure, yet the listener given to it still receives the later
        // events. The handle is then made directly on the library singleton.
        assertEquals(ResultCode.ERROR_CHECK_LICENSE_FAIL, SilentLivenessApi.init(RuntimeEnvironment.getApplication(),
                "key", "secret", "licence", CONFIG, listener));
        assertEquals(ResultCode.OK, OnlineSilentLivenessLibrary.getInstance().createHandle(CONFIG));
        if (start) assertEquals(ResultCode.OK, SilentLivenessApi.start());
    }

    /** A dark NV21 frame with a bright box [l, r) x [t, b); gives the last event. */
    private String frame(int l, int t, int r, int b) {
        // NV21 is a full-size Y plane followed by a half-height interleaved VU plane: 640 x 480
        // gives 307200 Y bytes and 460800 in all. Y 16 is dark, VU 128 is neutral, and the box's Y
        // 235 is above the engine's bright threshold of 200, so the engine reports exactly that
        // box.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 16);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = t; y < b; y++) Arrays.fill(nv21, y * width + l, y * width + r, (byte) 235);
        SilentLivenessApi.inputData(nv21, PixelFormat.NV21, new Size(width, height), preview, screen, front, rotation, scan);
        // Returns null while nothing has been reported yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** The same in a new run, so that no streak of faces passes. */
    private String fresh(int l, int t, int r, int b) {
        // A new run resets the streak of face frames, so each call judges a single frame and never
        // passes.
        SilentLivenessApi.start();
        return frame(l, t, r, b);
    }

    @Test
    public void scanPassesAndIsCheckedOnline() {
        begin(true);
        // No bright pixel gives no face and no distance.
        assertEquals("MISSED null", frame(0, 0, 0, 0));
        // A box 40 of 640 wide falls below the 0.3 band. The 600-wide box is above 0.8 and also
        // leaves the scan area.
        assertEquals("NORMAL FAR", frame(300, 200, 340, 240));
        assertEquals("OUT_OF_BOUND CLOSE", frame(20, 20, 620, 460));
        assertEquals("NORMAL NORMAL", frame(200, 120, 440, 360));
        frame(200, 120, 440, 360);
        assertEquals(5, events.size()); // the FAR and CLOSE frames restarted the run
        frame(200, 120, 440, 360);
        // The third NORMAL frame in a row passes and adds no status event, only the online check
        // and the result. The cloud scores it 1 because the engine's record says passed=true.
        assertEquals(Arrays.asList("online", "over OK"), events.subList(5, 7));
        assertFalse(id.isEmpty());
        assertEquals(new Rect(200, 120, 440, 360), rect);
        assertEquals(1, images.size());
        byte[] jpeg = (byte[]) images.get(0);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Rotation 0 keeps the photo landscape; the box at its centre decodes bright and the
        // corner dark.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertTrue(Color.red(photo.getPixel(320, 240)) > 200 && Color.red(photo.getPixel(20, 20)) < 50);
    }

    @Test
    public void faceBoxIsRotatedScaledAndMirroredOntoTheScreen() {
        begin(true);
        preview = new Size(540, 640); // the face may start at 540 - 480 = 60
        rotation = 90; // (186, 106, 453, 373) on the screen
        assertEquals("NORMAL NORMAL", fresh(80, 140, 280, 340));
        front = true; // (27, 106, 294, 373)
        // Mirrored, the left edge 27 lies left of 60, where the face may start, so the box is out
        // of bound.
        assertEquals("OUT_OF_BOUND NORMAL", fresh(80, 140, 280, 340));
        front = false;
        rotation = 270; // (186, 480, 453, 746): below 320 + 2 * 200
        assertEquals("OUT_OF_BOUND NORMAL", fresh(80, 140, 280, 340));
    }

    @Test
    public void distanceBandsUseTheFrameSideOfTheRotation() {
        begin(true);
        // Bands come from box width over the frame side. 191/640 is just under 0.3 (FAR), 192/640
        // is exactly 0.3 (NORMAL), 512/640 is exactly 0.8 (NORMAL) and 513/640 is over it (CLOSE),
        // so both band edges count as NORMAL.
        assertEquals("FAR", fresh(100, 100, 291, 300).split(" ")[1]); // 191 / 640
        assertEquals("NORMAL", fresh(100, 100, 292, 300).split(" ")[1]); // 0.3
        assertEquals("NORMAL", fresh(50, 100, 562, 300).split(" ")[1]); // 0.8
        assertEquals("CLOSE", fresh(50, 100, 563, 300).split(" ")[1]);
        assertEquals("FAR", fresh(100, 100, 280, 300).split(" ")[1]); // 180 / 640
        // Turned a quarter, the same 180-wide box is measured against the 480 side, giving 0.375.
        rotation = 90;
        assertEquals("NORMAL", fresh(100, 100, 280, 300).split(" ")[1]); // 180 / 480
    }

    @Test
    public void faceOutsideTheScreenOrScanRangeIsOutOfBound() {
        width = 480; // at rotation 0 a square frame maps (l, t, r, b) to (480 - r, 480 - b, 480 - l, 480 - t)
        screen = new Size(400, 480);
        preview = new Size(440, 480); // left from 40
        scan = new BoundInfo(200, 240, 100); // top from 240 - 200, bottom to 240 + 200
        begin(true);
        // With the mapping above, (80, 40, 440, 440) lands on (40, 40, 400, 440). Its left sits at
        // the preview's edge, its right at the screen's width of 400, and its top and bottom at
        // 240 minus and plus twice the radius. Each edge is inclusive, and one pixel further on
        // any side is OUT_OF_BOUND.
        assertEquals("NORMAL NORMAL", fresh(80, 40, 440, 440));
        assertEquals("OUT_OF_BOUND NORMAL", fresh(79, 40, 440, 440));
        assertEquals("OUT_OF_BOUND NORMAL", fresh(80, 39, 440, 440));
        assertEquals("OUT_OF_BOUND NORMAL", fresh(80, 40, 441, 440));
        assertEquals("OUT_OF_BOUND NORMAL", fresh(80, 40, 440, 441));
        scan = new BoundInfo(200, 240, 250); // leaves the screen
        // A vertical range of 240 ± 500 no longer fits the 480-high screen, so the state is
        // UNKNOWN rather than OUT_OF_BOUND.
        assertEquals("UNKNOWN NORMAL", fresh(80, 40, 440, 440));
    }

    @Test
    public void timeoutSendsTheUnpassedRunToTheOnlineCheck() {
        begin(true);
        // At 100 ms the run is still on; one millisecond more times it out on the next frame. The
        // run is then checked online anyway. The engine's record says passed=false, so the score
        // is 0 and the listener gets ERROR_DETECT_FAIL.
        SilentLivenessApi.setDetectTimeout(100);
        frame(0, 0, 0, 0);
        SystemClock.sleep(100);
        assertEquals("MISSED null", frame(0, 0, 0, 0));
        SystemClock.sleep(1);
        frame(0, 0, 0, 0);
        assertEquals(Arrays.asList("online", "error ERROR_DETECT_FAIL"), events.subList(2, 4));
    }

    @Test
    public void callsAreGatedByTheLibraryState() {
        // Before init, nothing may start.
        assertEquals(ResultCode.ERROR_WRONG_STATE, SilentLivenessApi.start());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(ResultCode.ERROR_API_KEY_SECRET,
                SilentLivenessApi.init(context, "", "secret", "licence", CONFIG, listener));
        assertEquals(ResultCode.ERROR_NO_LISTENER_SET,
                SilentLivenessApi.init(context, "key", "secret", "licence", CONFIG, null));
        // With a handle but no start, frames give no event, and after release they give none
        // either.
        begin(false);
        assertNull(frame(200, 120, 440, 360));
        assertEquals("NORMAL NORMAL", fresh(200, 120, 440, 360));
        SilentLivenessApi.release();
        frame(200, 120, 440, 360);
        assertEquals(1, events.size());
    }
}
