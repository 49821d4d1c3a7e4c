/*
 * Drives MainActivity under Robolectric against the stub server: a test grants location
 * permission, plants a GPS fix and launches the activity, then runs the main looper until the
 * server's answers show up as a project list, an update dialog, a toast or a started activity.
 * Fixes at 116.404,39.915 yield two projects, a fix at 0,0 leads to NoProjectActivity, and one at
 * 39.96 ends in a toast. setUp restarts the server and clears the static
 * MainActivity.locationcheck, so a value left by an earlier test does not carry over.
 */
package com.privovia.workersign;

import static com.privovia.workersign.AppTestSupport.dialogText;
import static com.privovia.workersign.AppTestSupport.lastShownList;
import static com.privovia.workersign.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.privovia.workersign.activity.sign.NoProjectActivity;
import com.privovia.workersign.activity.silent.SilentLivenessActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4 and 8: the start, change project, the version check, picking a project, no project. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        MainActivity.locationcheck = null;
    }

    /**
     * Permission and fix are set before setup(), so the activity has both from its first lifecycle
     * step.
     */
    private MainActivity launchAt(double longitude, double latitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestSupport.setDeviceLocation(longitude, latitude);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The list is built from a background answer, so it is polled for rather than read at once.
     */
    private AlertDialog projectList() throws Exception {
        waitFor(() -> lastShownList() != null);
        return lastShownList();
    }

    @Test
    public void startListsNearbyProjectsThenOffersTheUpdate() throws Exception {
        MainActivity main = launchAt(116.404, 39.915);

        assertArrayEquals(new CharSequence[]{"城南花园一期", "和平里商务中心"}, shadowOf(projectList()).getItems());
        // The update dialog comes after the list, so the test waits a second time before reading
        // its message.
        waitFor(() -> dialogText(android.R.id.message) != null);
        assertEquals("1. 新增身份证签到；2. 优化人脸识别速度。", dialogText(android.R.id.message));
        assertEquals("http://images.example/apk/workersign-2.0.0.apk", main.apkUrlO);
    }

    @Test
    public void noProjectNearOrNoneInRange() throws Exception {
        MainActivity main = launchAt(0, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NoProjectActivity.class.getName(), next.getComponent().getClassName());
        NoProjectActivity noProject = Robolectric.buildActivity(NoProjectActivity.class, next).setup().get();
        assertTrue(AppTestSupport.texts(noProject.getWindow().getDecorView()).contains("没有可以签到的工程"));

        // A second launch at a fix with projects but none in range; its only visible result is the
        // toast, so the test waits for that text.
        launchAt(116.404, 39.96);
        waitFor(() -> "该范围内没有您的工程".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changeProjectWithoutFixToasts() throws Exception {
        // Launched with no permission and no fix, so the click toasts at once and no wait is
        // needed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_changepro).performClick();
        assertEquals("权限未开启或定位失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingAProjectOpensTheScanWithItsExtras() throws Exception {
        MainActivity main = launchAt(116.404, 39.915);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Index 1 is the second project; its id, name and coordinate must travel in the extras
        // below.
        shadowOf(projectList()).clickOnItem(1);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SilentLivenessActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("P1002", next.getStringExtra("projectId"));
        assertEquals("和平里商务中心", next.getStringExtra("projectName"));
        assertEquals("116.411,39.915", next.getStringExtra("projectCoordinate"));
        // The device fix comes back as the string the test planted, not the project's coordinate.
        assertEquals("116.404", next.getStringExtra("baiduLongitude"));
        assertEquals("39.915", next.getStringExtra("baiduLatitude"));
        assertEquals(2, ((java.util.List<?>) next.getSerializableExtra("proList")).size());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedCameraPermissionToasts() throws Exception {
        MainActivity main = launchAt(116.404, 39.915);
        // The camera permission is not granted here, so tapping a project makes the activity ask
        // for it; Robolectric records that request as a started intent.
        shadowOf(projectList()).clickOnItem(0);

        assertTrue(java.util.Arrays.asList(shadowOf(main).getNextStartedActivity()
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)).contains(Manifest.permission.CAMERA));
        // The fragment at android.R.id.content is the one that handles the permission answer.
        Fragment signFra = main.getFragmentManager().findFragmentById(android.R.id.content);
        signFra.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.txt_error_permission), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // One denial among granted permissions is enough to refuse.
        signFra.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.txt_error_permission), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        signFra.onRequestPermissionsResult(0, new String[0], new int[0]); // the request was cancelled
        assertEquals(main.getString(R.string.txt_error_permission), ShadowToast.getTextOfLatestToast());
        // None of the three refusals may open the scan screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void locationMonitorsStopWhenDoneOrLeft() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Created and destroyed with no fix: no location listener may stay registered.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Asking for a project change before any fix; once the fix arrives and the list shows, the
        // listeners must be gone.
        main.findViewById(R.id.tv_changepro).performClick(); // before the first fix
        AppTestSupport.setDeviceLocation(116.404, 39.915);
        projectList();
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners().size());
    }

    @Test
    public void leavingWhileTheServerAnswersIsQuiet() throws Exception {
        List<Runnable> requests = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test decides when each request
        // answers relative to the activity's lifecycle.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestSupport.setDeviceLocation(116.404, 39.915);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        requests.remove(0).run(); // the search answers a fragment that has no activity
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        requests.remove(0).run(); // the search answers, and the version check goes out
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // The version check answers after the second activity is destroyed.
        requests.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle(); // neither answer may throw
    }
}
