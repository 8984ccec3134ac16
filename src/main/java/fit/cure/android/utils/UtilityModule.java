/*
 * Provides a React Native native module, registered as UtilityModule, that answers JavaScript
 * calls through promises: whether a package is installed, a space-joined hardware description, and
 * whether Bluetooth is ready. The Bluetooth call stores its promise in a field. When it makes a
 * runtime permission request, that promise can then be settled later by onActivityResult for
 * request code 1224. The constructor registers the module as an activity event listener, which
 * routes those results here.
 */
package fit.cure.android.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

public class UtilityModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Kept for package manager, system service and current activity lookups across the module.
     */
    ReactApplicationContext mContext;

    public UtilityModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "UtilityModule";
    }

    @ReactMethod
    public void isAppInstalled(ReadableMap data,Promise promise) {
        PackageManager pm = mContext.getPackageManager();
        String packageName=data.getString("packageName");
        // Scans every installed application instead of looking up one name, so the comparison can
        // ignore case; for example "COM.EXAMPLE.APP" still matches an installed "com.example.app".
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase(packageName)){
                promise.resolve(true);
                return;
            }
        }
        promise.resolve(false);
    }

    /**
     * Holds the promise of the most recent getBluetoothPermissions call. Each call overwrites it,
     * and onActivityResult settles it.
     */
    Promise bluetoothPermissionPromise;


    // Turns the adapter on; any failure (no adapter, no permission) counts as false.
    private boolean isBluetoothEnabled() {
        boolean result = false;
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(mContext.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            result = bluetoothAdapter.enable();
        } catch (Exception e) {
        }

        return result;
    }

    @ReactMethod()
    private void getBluetoothPermissions(Promise promise) {
        bluetoothPermissionPromise = promise;

        // If enabling succeeds straight away, no permission check is made.
        if (this.isBluetoothEnabled()) {
            promise.resolve(true);
        } else {
            // Below API level M, permissions are granted at install time, so no runtime request is
            // made and the call resolves true as when both are held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = {
                                android.Manifest.permission.BLUETOOTH,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                        };
                        // Returns without settling the promise. It stays pending in
                        // bluetoothPermissionPromise until onActivityResult receives the same code
                        // 1224.
                        ActivityCompat.requestPermissions(mContext.getCurrentActivity(), permissions, 1224);
                        return;

                } else {
                    // Tries enabling again now that both permissions are held, but resolves true
                    // whatever that call returns.
                    this.isBluetoothEnabled();
                    promise.resolve(true);
                    return;
                }
            } else {
                this.isBluetoothEnabled();
                promise.resolve(true);
                return;
            }
        }

    }

    @ReactMethod
    private void getDeviceHardwareInfo(Promise promise) {

        // Joins four build fields with single spaces in a fixed order: bootloader, board,
        // hardware, model.
        String info = "";
        info += Build.BOOTLOADER;
        info += " ";
        info += Build.BOARD;
        info += " ";
        info += Build.HARDWARE;
        info += " ";
        info += Build.MODEL;

        promise.resolve(info);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A null field means no Bluetooth call has been made yet, so the result is ignored. Any
        // request code other than 1224 is ignored as well.
        if (bluetoothPermissionPromise != null) {
            switch (requestCode) {
                case (1224): {
                    // Only RESULT_CANCELED rejects, using the result code as the error code; every
                    // other result code resolves true.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        bluetoothPermissionPromise.reject(String.valueOf(resultCode), "cancelled");
                    } else {
                        bluetoothPermissionPromise.resolve(true);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
