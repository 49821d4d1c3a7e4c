/*
 * Tests NoMatchingActivity, the ID-card sign-in screen, against the stub server: setUp copies a
 * stub photo into the cache dir and launches the screen with the photo path and project extras,
 * and each test types a number and taps submit. It covers IdcardValidator's rules, refusals that
 * keep the screen open, a known worker shown in a dialog for five seconds before the screen
 * closes, and a valid but unknown number that only toasts.
 */
package com.privovia.workersign.activity;

import static com.privovia.workersign.AppTestSupport.dialogText;
import static com.privovia.workersign.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.privovia.workersign.AppTestSupport;
import com.privovia.workersign.R;
import com.privovia.workersign.activity.sign.NoMatchingActivity;
import com.privovia.workersign.utils.IdcardValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Job 7: sign-in by ID card when the face matched nobody. */
@RunWith(RobolectricTestRunner.class)
public class NoMatchingActivityTest {
    private NoMatchingActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "signphoto.jpg");
        // The source path is relative to the working directory, so the tests must run from the
        // module root.
        Files.copy(Paths.get("stubs/server/photos/w01.png"), photo.toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoMatchingActivity.class)
                .putExtra("photoImageUrl", photo.getPath())
                .putExtra("projectId", "P1001")
                .putExtra("projectName", "城南花园一期")
                .putExtra("longitude", "116.404")
                .putExtra("latitude", "39.915")
                .putExtra("projectCoordinate", "116.404,39.9168");
        activity = Robolectric.buildActivity(NoMatchingActivity.class, intent).setup().get();
    }

    private void submit(String idNumber) {
        ((EditText) activity.findViewById(R.id.et_idnum)).setText(idNumber);
        activity.findViewById(R.id.tv_submit).performClick();
    }

    @Test
    public void idNumberRules() {
        // A valid 18-digit number; 882 shows that a lowercase x is taken as the check character.
        assertTrue(IdcardValidator.isValidatedAllIdcard("440304198812120017"));
        assertTrue(IdcardValidator.isValidatedAllIdcard("11010519781124344x"));
        assertTrue(IdcardValidator.isValidatedAllIdcard("110101900307451"));
        // The same number as above with only the last digit changed, so the check character alone
        // fails it.
        assertFalse("check character", IdcardValidator.isValidatedAllIdcard("440304198812120018"));
        // An 18-digit number with a February 30 birth date.
        assertFalse("date", IdcardValidator.isValidatedAllIdcard("110101199002304517"));
        // A 15-digit number whose month is 13.
        assertFalse("15-digit date", IdcardValidator.isValidatedAllIdcard("110101901307451"));
        // Seventeen digits, neither valid length.
        assertFalse("length", IdcardValidator.isValidatedAllIdcard("11010119900307451"));
    }

    @Test
    public void emptyOrBadNumberIsRefused() {
        // Spaces only count as empty input.
        submit("  ");
        assertEquals("请输入身份证号码", ShadowToast.getTextOfLatestToast());
        submit("440304198812120018");
        assertEquals("身份证格式不合格", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void knownWorkerIsShownFiveSecondsThenTheScreenCloses() throws Exception {
        submit("110101198503121239");
        waitFor(() -> dialogText(R.id.tv_show_worker_name) != null);
        assertEquals("张伟", dialogText(R.id.tv_show_worker_name));
        assertEquals("城南花园一期", dialogText(R.id.tv_show_worker_projectname));
        assertFalse(activity.isFinishing());
        // Advancing the main looper's clock by five seconds runs the delayed close; the dialog
        // must be gone too.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertNull(dialogText(R.id.tv_show_worker_name));
    }

    @Test
    public void unknownWorkerToastsAndTheScreenStays() throws Exception {
        // This number passes the validator, so the refusal must come from the server.
        submit("440304198812120017");
        waitFor(() -> "该项目查无此人".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
