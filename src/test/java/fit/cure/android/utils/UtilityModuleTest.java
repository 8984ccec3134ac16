/*
 * Robolectric tests of UtilityModule's JS calls: the installed-package check, the hardware string
 * and the Bluetooth permission flow. Each test builds MainActivity itself before making JsSide.
 * The Bluetooth tests either leave the Robolectric adapter as it is or mark Bluetooth unsupported,
 * and they answer the runtime permission dialog by feeding its result back to the activity.
 */
package fit.cure.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilityModuleTest {

    @Test
    public void isAppInstalledMatchesAnyCase() {
        Robolectric.buildActivity(MainActivity.class).setup();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.Player";
        // The package is installed as "com.example.Player" and queried as "COM.EXAMPLE.player", so
        // a true answer shows the lookup ignores case.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        JsSide js = new JsSide();

        assertEquals(true, js.call("UtilityModule", "isAppInstalled", Map.of("packageName", "COM.EXAMPLE.player")).value);
        assertEquals(false, js.call("UtilityModule", "isAppInstalled", Map.of("packageName", "com.example.other")).value);
    }

    @Test
    public void hardwareInfoJoinsFourFields() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The four Build fields are expected joined by single spaces, in this order.
        assertEquals(Build.BOOTLOADER + " " + Build.BOARD + " " + Build.HARDWARE + " " + Build.MODEL,
                new JsSide().call("UtilityModule", "getDeviceHardwareInfo").value);
    }

    @Test
    public void bluetoothResolvesWhenTheAdapterEnables() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide.Answer answer = new JsSide().call("UtilityModule", "getBluetoothPermissions");
        assertTrue(answer.resolved);
        assertEquals(true, answer.value);
    }

    @Test
    public void bluetoothBelowMarshmallowResolvesWithoutAsking() {
        // Bluetooth is marked unsupported before the activity is built, which is what makes the
        // module go down the permission path in the tests below.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide js = new JsSide();
        // SDK_INT is a static field, so the finally block puts back the emulated level even if an
        // assert fails, and later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            JsSide.Answer answer = js.call("UtilityModule", "getBluetoothPermissions");
            assertEquals(true, answer.value);
            // No permission request is expected below API 23.
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
    }

    @Test
    public void bluetoothAsksForPermissionsAndSettlesOnTheDialogAnswer() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide js = new JsSide();

        // Deny: one refused permission rejects with "0".
        JsSide.Answer denied = js.call("UtilityModule", "getBluetoothPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The module is expected to request BLUETOOTH and ACCESS_FINE_LOCATION together under
        // request code 1224, and to settle only once the dialog answers.
        assertEquals(1224, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertFalse(denied.settled);
        // Any refused permission is expected to reject with code "0", even when the other one is
        // granted.
        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertTrue(denied.settled);
        assertFalse(denied.resolved);
        assertEquals("0", denied.code);

        // Allow: both granted resolves true.
        JsSide.Answer allowed = js.call("UtilityModule", "getBluetoothPermissions");
        assertFalse(allowed.settled);
        // The permissions are granted in the shadow as well, so permission checks made after the
        // dialog also pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertTrue(allowed.resolved);
        assertEquals(true, allowed.value);
    }

    /** Answers the open permission dialog as Android does: a result for the activity's permission request. */
    private static void answerPermissionDialog(MainActivity activity, int... grantResults) {
        // requestPermissions starts the system's permission activity for a result, so the answer
        // is that started intent's result, carrying the permission names and their grant results
        // in the extras the activity reads and passes to its permission callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer);
    }
}
