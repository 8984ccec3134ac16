/*
 * Hosts the React Native screen, holds the process's Cast context, and routes runtime-permission
 * answers to the native module that asked. The contacts module always gets the answer, the
 * location-settings module gets it for its request code, and UtilityModule gets request code 1224
 * turned into an activity result.
 */
package fit.cure.android;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.google.android.gms.cast.framework.CastContext;
import com.lorvotia.RNLorvoTiaModule;

import fit.cure.android.locationSettings.LocationSettingsModule;
import fit.cure.android.locationSettings.PermissionUtils;
import fit.cure.android.utils.UtilityModule;

public class MainActivity extends ReactActivity {
  public CastContext mCastContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getSharedInstance returns the single CastContext of the process, and it needs the activity
    // already set up by super.onCreate.
    mCastContext = CastContext.getSharedInstance(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Contacts: requestAccess settles here.
    getReactContext().getNativeModule(RNLorvoTiaModule.class)
        .onRequestPermissionsResult(requestCode, permissions, grantResults);
    // For a location answer, PermissionUtils judges the grant results, and the outcome becomes one
    // of the module's two static handlers.
    if (requestCode == LocationSettingsModule.ENABLE_LOCATION_REQUEST_CODE) {
      if (PermissionUtils.getInstance().validateGrantResults(this, permissions, grantResults)) {
        LocationSettingsModule.onPermissionGranted();
      } else {
        LocationSettingsModule.onPermissionNotGranted();
      }
    }
    // Bluetooth: getBluetoothPermissions settles in UtilityModule.onActivityResult, OK only when all are granted.
    if (requestCode == 1224) {
      // An empty grantResults, as when the request is interrupted, counts as cancelled. Otherwise
      // the code starts at OK, and any denial in the loop turns it to RESULT_CANCELED; for
      // example, [GRANTED, DENIED] ends as RESULT_CANCELED.
      int resultCode = grantResults.length > 0 ? RESULT_OK : RESULT_CANCELED;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          resultCode = RESULT_CANCELED;
        }
      }
      // The Intent is null because a permission answer carries no data.
      getReactContext().getNativeModule(UtilityModule.class).onActivityResult(this, requestCode, resultCode, null);
    }
  }
}
