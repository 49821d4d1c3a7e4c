/*
 * Drives SilentLivenessActivity under Robolectric against the stub server started in setUp. One
 * test waits for the scan screen to report that liveness could not start. The other feeds
 * detection results straight into onDetectOver to check face sign-in. Each test gets a new
 * activity launched with the same project and coordinate extras, which the second test expects to
 * see handed on to NoMatchingActivity.
 */
package com.privovia.workersign.activity;

import static com.privovia.workersign.AppTestSupport.dialogText;
import static com.privovia.workersign.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.TextView;

import com.privovia.workersign.AppTestSupport;
import com.privovia.workersign.R;
import com.privovia.workersign.activity.sign.NoMatchingActivity;
import com.privovia.workersign.activity.silent.SilentLivenessActivity;
import com.sensetime.senseid.sdk.liveness.silent.common.type.ResultCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Jobs 5 and 6: the scan screen, and face sign-in with the scan's photo. */
@RunWith(RobolectricTestRunner.class)
public class SilentLivenessActivityTest {
    private SilentLivenessActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        // Registers a front-facing camera at index 0 in ShadowCamera before the activity is built,
        // since setup() runs the activity's creation.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SilentLivenessActivity.class)
                .putExtra("projectId", "P1001")
                .putExtra("projectName", "城南花园一期")
                .putExtra("projectCoordinate", "116.404,39.9168")
                .putExtra("baiduLongitude", "116.404")
                .putExtra("baiduLatitude", "39.915");
        activity = Robolectric.buildActivity(SilentLivenessActivity.class, intent).setup().get();
    }

    @Test
    public void scanReportsTheLicenceRefusal() throws Exception {
        // The liveness engine under stubs refuses every licence, so initialisation fails. waitFor
        // polls until the hint starts with the failure text instead of reading it once, because
        // the text may only arrive after setup() returns.
        TextView hint = activity.findViewById(R.id.tv_hint);
        waitFor(() -> hint.getText().toString().startsWith("活体检测初始化失败"));
    }

    @Test
    public void faceSignInShowsTheWorkerOrOpensIdCardSignIn() throws Exception {
        // The path is relative to the working directory, the project root. Handing a worker's own
        // photo in as the detected image lets the server's face match find that worker; the match
        // compares average image hashes within the project.
        byte[] workerFace = Files.readAllBytes(new File("stubs/server/photos/w01.png").toPath());
        activity.onDetectOver(ResultCode.OK, "id", Collections.singletonList(workerFace), new Rect());
        waitFor(() -> "张伟".equals(dialogText(R.id.tv_show_worker_name)));

        // Builds a 240x320 picture, white on the right and black on the left, because the second
        // Canvas clips to x < 120 before filling black. Sent as JPEG, its hash must differ from
        // every photo of project P1001 by more than 10 bits, so the server answers with no match.
        Bitmap stranger = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        new Canvas(stranger).drawColor(Color.WHITE);
        Canvas canvas = new Canvas(stranger);
        canvas.clipRect(0, 0, 120, 320);
        canvas.drawColor(Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        stranger.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        activity.onDetectOver(ResultCode.OK, "id", Collections.singletonList(jpeg.toByteArray()), new Rect());
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoMatchingActivity.class.getName(), next.getComponent().getClassName());
        // The photo goes on as a local file path, and the baidu coordinates come back under the
        // longitude and latitude keys.
        assertTrue(new File(next.getStringExtra("photoImageUrl")).isFile());
        assertEquals("P1001", next.getStringExtra("projectId"));
        assertEquals("城南花园一期", next.getStringExtra("projectName"));
        assertEquals("116.404", next.getStringExtra("longitude"));
        assertEquals("39.915", next.getStringExtra("latitude"));
        assertEquals("116.404,39.9168", next.getStringExtra("projectCoordinate"));
    }
}
