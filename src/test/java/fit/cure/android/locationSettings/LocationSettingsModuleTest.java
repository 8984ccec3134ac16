/*
 * Tests LocationSettingsModule.getUserLocation through JsSide under Robolectric, following it
 * through the permission request and the location settings screen to the fix it resolves with. The
 * shadow LocationManager supplies providers, last known fixes and simulated updates. Permission
 * answers are replayed through MainActivity.onRequestPermissionsResult, and the settings answer
 * through receiveResult. Failing paths are checked as an answer that settled without resolving,
 * and the last test covers checkGpsEnabled.
 */
package fit.cure.android.locationSettings;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.GoogleApiAvailability;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;
import fit.cure.android.SharedPreferences.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsModuleTest {
    private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * Accuracy passed to most requests; in these tests only this value makes disabled providers
     * open the settings screen.
     */
    private static final int HIGH = 100;

    /**
     * Taken at construction from the application's LocationManager, so providers can be set up
     * before or after start.
     */
    private final ShadowLocationManager locations = shadowOf((LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsSide js;

    /**
     * Permissions are granted before the activity is built, so the module sees them on its first
     * call.
     */
    private void start(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        js = new JsSide();
    }

    /**
     * Longitude is always lat + 1, so assertAt can check both coordinates from one number.
     */
    private static Location location(String provider, double lat, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lat + 1);
        location.setTime(time);
        return location;
    }

    private static void assertAt(double lat, Object value) {
        assertEquals(lat, ((ReadableMap) value).getDouble("lat"), 0);
        assertEquals(lat + 1, ((ReadableMap) value).getDouble("lng"), 0);
    }

    private JsSide.Answer getUserLocation(int accuracy) {
        // The text becomes the message of the alert shown once the permission is refused for good.
        return js.call("LocationSettingsModule", "getUserLocation", "Location is needed", accuracy);
    }

    /**
     * Delivers one result for both permissions under the module's request code, where 0 is
     * PERMISSION_GRANTED and -1 is PERMISSION_DENIED; idle then runs posted main-thread work
     * before the asserts.
     */
    private void permissionResult(int grant) {
        activity.onRequestPermissionsResult(LocationSettingsModule.ENABLE_LOCATION_REQUEST_CODE, PERMISSIONS, new int[]{grant, grant});
        JsSide.idle();
    }

    @Test
    public void resolvesTheNewestKnownLocationOfTheEnabledProviders() {
        start(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(LocationManager.PASSIVE_PROVIDER, 60, 6000));
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 10, 1000));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 20, 2000));
        JsSide.Answer answer = getUserLocation(HIGH);
        assertTrue(answer.resolved);
        // Only enabled providers count and the latest fix wins: passive at time 6000 is disabled,
        // so network at 2000 beats gps at 1000.
        assertAt(20, answer.value);
    }

    @Test
    public void resolvesTheFirstUpdateWhenNoneIsKnown() {
        start(true);
        JsSide.Answer answer = getUserLocation(HIGH);
        // With no known fix, the answer waits for the first location update.
        assertFalse(answer.settled);
        locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 30, 3000));
        JsSide.idle();
        assertAt(30, answer.value);
    }

    @Test
    public void providersOffOpenTheSettingsScreenAndGoOnAfterOk() {
        start(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JsSide.Answer answer = getUserLocation(HIGH);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.intent.getAction());
        // The settings screen is started under request code 1011.
        assertEquals(1011, screen.requestCode);
        assertFalse(answer.settled);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // After RESULT_OK with GPS back on, the module waits for a fresh fix.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 40, 4000));
        JsSide.idle();
        assertAt(40, answer.value);
    }

    @Test
    public void providersOffRejectOnCancelOrWithoutHighAccuracy() {
        start(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JsSide.Answer cancelled = getUserLocation(HIGH);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.settled);
        assertFalse(cancelled.resolved);

        // With accuracy 102 instead of HIGH, disabled providers reject at once and no settings
        // screen opens.
        JsSide.Answer balanced = getUserLocation(102);
        assertTrue(balanced.settled);
        assertFalse(balanced.resolved);
        // The cancelled request's screen was already taken, so null confirms the second call
        // started none.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rejectsWhenTheDeviceHasNoProviderForTheRequest() {
        start(true);
        // With no GPS provider on the device, the request rejects.
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        JsSide.Answer answer = getUserLocation(HIGH);
        assertTrue(answer.settled);
        assertFalse(answer.resolved);
    }

    @Test
    public void rejectsWhenPlayServicesCannotConnect() {
        PackageInfo services = new PackageInfo();
        services.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        // A disabled Play services package makes the connection fail, so the request rejects.
        services.applicationInfo.enabled = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
        start(true);
        JsSide.Answer answer = getUserLocation(HIGH);
        assertTrue(answer.settled);
        assertFalse(answer.resolved);
    }

    @Test
    public void rejectsWhenTheActivityIsGoneBeforeTheSettingsAnswer() {
        start(false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        JsSide.Answer answer = getUserLocation(HIGH);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(LocationSettingsModule.ENABLE_LOCATION_REQUEST_CODE, PERMISSIONS, new int[]{0, 0});
        // The grant arrives while GPS is off, then the activity is destroyed before idle runs, so
        // the answer rejects instead of waiting.
        controller.pause().stop().destroy();
        JsSide.idle();
        assertTrue(answer.settled);
        assertFalse(answer.resolved);
    }

    @Test
    public void asksForThePermissionAndResolvesAfterTheGrant() {
        start(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        JsSide.Answer answer = getUserLocation(HIGH);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationSettingsModule.ENABLE_LOCATION_REQUEST_CODE, request.requestCode);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        assertFalse(answer.settled);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 50, 5000));
        // The grant resolves with the known GPS fix at 50.
        permissionResult(0);
        assertAt(50, answer.value);

        // A grant with no promise pending emits the location instead.
        permissionResult(0);
        // The event carries the same fix at 50.
        assertAt(50, js.events("LocationSuccess").get(0));
    }

    @Test
    public void rejectsARefusalThenShowsTheAlertOnceRefusedForGood() {
        start(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        // Sets the flag stored under both permission names plus has_asked to false, so the first
        // call requests the permission even though no rationale is shown.
        SharedPreferenceUtils.getInstance(activity).putBoolean(ACCESS_FINE_LOCATION + ACCESS_COARSE_LOCATION + "has_asked", false);
        JsSide.Answer refused = getUserLocation(HIGH);
        assertEquals(LocationSettingsModule.ENABLE_LOCATION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial rejects the promise.
        permissionResult(-1);
        assertTrue(refused.settled);
        assertFalse(refused.resolved);

        JsSide.Answer dismissed = getUserLocation(HIGH);
        // The second call, with the rationale still false, shows an alert with the given text
        // instead of requesting again.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is needed", shadowOf(alert).getMessage().toString());
        assertFalse(dismissed.settled);
        alert.dismiss();
        // Dismissing the alert rejects the pending answer.
        JsSide.idle();
        assertTrue(dismissed.settled);
        assertFalse(dismissed.resolved);
    }

    @Test
    public void rejectsWithNoCurrentActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // The only activity was destroyed, so the call finds no current activity and rejects.
        JsSide.Answer answer = new JsSide().call("LocationSettingsModule", "getUserLocation", "text", HIGH);
        assertTrue(answer.settled);
        assertFalse(answer.resolved);
    }

    @Test
    public void checkGpsEnabledFollowsTheGpsProvider() {
        start(false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, ((ReadableMap) js.call("LocationSettingsModule", "checkGpsEnabled").value).getBoolean("isGpsEnabled"));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The result follows each change of the GPS provider's enabled state.
        assertEquals(false, ((ReadableMap) js.call("LocationSettingsModule", "checkGpsEnabled").value).getBoolean("isGpsEnabled"));
    }
}
