/*
 * Exercises BundleDownloader's requestFeature, hasModule and deferredInstall. requestFeature
 * starts SplitInstallActivity for result with code 55 and leaves its promise pending. The test
 * builds that activity from the started intent, lets it finish, and hands its result back to
 * MainActivity, which settles the promise. Each test gets a fresh MainActivity and JsSide.
 */
package fit.cure.android.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;
import fit.cure.android.SplitInstallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BundleDownloaderTest {

    private MainActivity activity;
    private JsSide js;

    @Before
    public void start() {
        // The activity is set up first so the module has a current activity to start the install
        // from.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide();
    }

    private JsSide.Answer request(String module) {
        return js.call("BundleDownloader", "requestFeature", Map.of("moduleName", module, "message", "Getting " + module));
    }

    @Test
    public void requestFeatureInstallsThroughSplitInstallActivity() {
        JsSide.Answer answer = request("twilioVideo");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is 55, the one whose result MainActivity must route back to the module.
        assertEquals(55, started.requestCode);
        assertEquals(SplitInstallActivity.class.getName(), started.intent.getComponent().getClassName());
        // Nothing answers until the install result returns.
        assertFalse(answer.settled);

        ActivityController<SplitInstallActivity> install =
                Robolectric.buildActivity(SplitInstallActivity.class, started.intent).setup();
        // The request's message is shown as the install screen's text.
        assertEquals("Getting twilioVideo", ((TextView) shadowOf(install.get()).getContentView()).getText().toString());
        // Running the posted install work lets the activity finish with RESULT_OK.
        JsSide.idle();
        assertTrue(install.get().isFinishing());
        int resultCode = shadowOf(install.get()).getResultCode();
        assertEquals(Activity.RESULT_OK, resultCode);

        // Delivering the result to MainActivity resolves the pending promise with "success".
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        assertEquals("success", answer.value);
        // Once installed, a second request resolves true at once.
        assertEquals(true, request("twilioVideo").value);
        assertEquals(true, js.call("BundleDownloader", "hasModule", Map.of("moduleName", "twilioVideo")).value);
    }

    @Test
    public void leavingTheInstallRejectsAndEmptyNamesReject() {
        JsSide.Answer answer = request("poseEstimation");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled install rejects with code "300".
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals("300", answer.code);

        // An empty module name rejects with MODULE_ERROR from both requestFeature and hasModule.
        assertEquals("MODULE_ERROR", request("").code);
        assertEquals("MODULE_ERROR", js.call("BundleDownloader", "hasModule", Map.of("moduleName", "")).code);
    }

    @Test
    public void hasModuleAnswersByTheInstalledModules() {
        assertEquals(false, js.call("BundleDownloader", "hasModule", Map.of("moduleName", "poseEstimation")).value);
        // deferredInstall makes the module count as installed without showing the install screen.
        js.call("BundleDownloader", "deferredInstall", Map.of("moduleName", "poseEstimation"));
        assertEquals(true, js.call("BundleDownloader", "hasModule", Map.of("moduleName", "poseEstimation")).value);
    }
}
