/*
 * Prints what a user would see instead of asserting: it plants the fix given by -Dlocation,
 * launches MainActivity, waits until no progress dialog shows and a toast, project list or next
 * activity has appeared, then prints that screen. With -Dpick it allows camera and storage, taps
 * that list item and prints again.
 */
package com.privovia.workersign;

import static com.privovia.workersign.AppTestSupport.lastShown;
import static com.privovia.workersign.AppTestSupport.lastShownList;
import static com.privovia.workersign.AppTestSupport.texts;
import static com.privovia.workersign.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README), not a test: starts the stub server, gives the device the
 * location -Dlocation=lng,lat, launches the manifest's launcher activity and prints what the user
 * sees. -Dpick=N then taps the N-th project of the list, with camera and storage allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The value must hold a comma; "116.404, 39.915" works because both parts are trimmed,
        // while a value without a comma fails when index 1 is read.
        String[] location = System.getProperty("location", "116.404,39.915").split(",");
        AppTestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppTestSupport.setDeviceLocation(Double.parseDouble(location[0].trim()), Double.parseDouble(location[1].trim()));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The progress dialog must be gone first, so the result printed is the final one and not
        // the loading state.
        waitFor(() -> lastShown(d -> d instanceof ProgressDialog) == null && (ShadowToast.shownToastCount() > 0
                || lastShownList() != null || shadowOf(main).peekNextStartedActivity() != null));
        // Extra time for answers that arrive just after the condition first holds.
        Thread.sleep(1000);
        Activity shown = show(main);

        String pick = System.getProperty("pick");
        AlertDialog list = lastShownList();
        // The tap is made only when the list sits on the main screen; if show moved to another
        // activity, shown differs from main.
        if (pick != null && list != null && shown == main) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // A front camera is registered at id 0 in ShadowCamera for the scan screen to find.
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            // pick is 1-based: -Dpick=2 taps index 1; a number outside the list throws.
            System.out.println("== tap: " + shadowOf(list).getItems()[Integer.parseInt(pick) - 1]);
            ShadowToast.reset();
            shadowOf(list).clickOnItem(Integer.parseInt(pick) - 1);
            Thread.sleep(1000);
            show(main);
        }
    }

    /** Prints the screen on top, its dialogs and the latest toast; returns the screen. */
    private static Activity show(Activity activity) throws Exception {
        // getNextStartedActivity consumes the intent, and the started activity is built from it so
        // the printed screen is the new one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            Thread.sleep(1000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        System.out.println("== screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        System.out.print(texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context may be wrapped several times; unwrapping stops at the activity or
            // at the first non-wrapper, so only dialogs owned by the printed screen are listed.
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && owner != activity) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) {
                System.out.println("== dialog:");
                System.out.print(texts(dialog.getWindow().getDecorView()));
            }
        }
        // The latest toast may come from an earlier screen, since toasts are reset only before a
        // tap.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        return activity;
    }
}
