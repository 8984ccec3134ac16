package fit.cure.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilityModuleTest {

    @Test
    public void isAppInstalledMatchesAnyCase() {
        Robolectric.buildActivity(MainActivity.class).setup();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.Player";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        JsSide js = new JsSide();

        assertEquals(true, js.call("UtilityModule", "isAppInstalled", Map.of("packageName", "COM.EXAMPLE.player")).value);
        assertEquals(false, js.call("UtilityModule", "isAppInstalled", Map.of("packageName", "com.example.other")).value);
    }

    @Test
    public void hardwareInfoJoinsFourFields() {
        Robolectric.buildActivity(MainActivity.class).setup();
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
    public void bluetoothAsksForPermissionsAndSettlesOnTheResult() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsSide js = new JsSide();

        JsSide.Answer answer = js.call("UtilityModule", "getBluetoothPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1224, request.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[1]);
        assertFalse(answer.settled);

        shadowOf(activity).callOnActivityResult(1224, 0, null);
        assertTrue(answer.settled);
        assertFalse(answer.resolved);
        assertEquals("0", answer.code);
    }
}
