/*
 * Answers JS requests for one device location by walking through connection, permission, system
 * location settings and a location fix, then settling a single stored promise. getUserLocation
 * stores the promise. Once the tracker is connected, directly or via onConnect, it checks the
 * runtime permission and then the location settings. The settings callback built in the
 * constructor does one of three things: reads a cached location, starts a one-shot update answered
 * in onLocationUpdated, or shows the system dialog whose outcome arrives in onActivityResult. Each
 * path that settles promiseCallback also clears it, so a later step finds null and does nothing.
 * promiseCallback and fusedLocationTracker are static so the static permission hooks can reach
 * them, and each new module instance replaces both.
 */
package fit.cure.android.locationSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class LocationSettingsModule extends ReactContextBaseJavaModule implements ActivityEventListener, SnackBarShowable, FusedLocationListener {
    /**
     * Passed with the permission request so the permission result can be matched to this module.
     */
    public static final int ENABLE_LOCATION_REQUEST_CODE = 10251;
    /**
     * Shared through a static field with onPermissionGranted; the constructor replaces the tracker
     * each time a module is built.
     */
    private static FusedLocationTracker fusedLocationTracker;
    /**
     * A new getUserLocation call overwrites any promise still pending.
     */
    private static Promise promiseCallback;
    /**
     * Ties the settings dialog started in the settings callback to its case in onActivityResult.
     */
    private final int LOCATION_SETTING_CHANGE_CODE = 1011;
    private ReactApplicationContext mReactContext;

    private String permissionRationaleText = null;
    /**
     * Only decides whether a RESOLUTION_REQUIRED status may show the settings dialog; the
     * tracker's own request keeps the priority set in LocationTracker.
     */
    private int locationAccuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Used when opening the app's settings screen from the permission alert; onActivityResult has
     * no case for it.
     */
    private static final int REQUEST_PERMISSION_SETTING = 4;

    LocationSettingsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addActivityEventListener(this);


        // The callback is synchronized on itself, so two settings results are handled one after
        // the other.
        fusedLocationTracker = new FusedLocationTracker(reactContext, new ResultCallback<LocationSettingsResult>() {
            @Override
            synchronized public void onResult(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        try {
                            // Returns the cached or previously stored location, or throws when
                            // neither exists, which leads to the catch below.
                            Location lastLocation = fusedLocationTracker.getLastKnownLocation();
                            // Stops any updates started by an earlier pass, since one location is
                            // enough.
                            fusedLocationTracker.stopLocationUpdates();
                            WritableMap locationParams = Arguments.createMap();
                            locationParams.putDouble("lat", lastLocation.getLatitude());
                            locationParams.putDouble("lng", lastLocation.getLongitude());
                            // With no pending promise, the location is still sent to JS, as a
                            // LocationSuccess event.
                            if (promiseCallback != null) {
                                promiseCallback.resolve(locationParams);
                                promiseCallback = null;
                            } else {
                                sendEvent("LocationSuccess", locationParams);
                            }

                        } catch (LocationNotFoundException e) {
                            e.printStackTrace();
                            // No cached location: with fine location permission, wait for a fresh
                            // update answered in onLocationUpdated; without it, or with no
                            // foreground activity, reject.
                            if (mReactContext.getCurrentActivity() != null) {
                                if (ContextCompat.checkSelfPermission(mReactContext.getCurrentActivity(),
                                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    fusedLocationTracker.startLocationUpdates();
                                } else if (promiseCallback != null) {
                                    promiseCallback.reject(new Throwable("Unable to access location"));
                                    promiseCallback = null;
                                }
                            } else if (promiseCallback != null) {
                                promiseCallback.reject(new Throwable("Unable to access location"));
                                promiseCallback = null;
                            }
                        }
                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Only high-accuracy requests show the settings dialog, and its result
                            // comes back in onActivityResult. Any other accuracy, or no foreground
                            // activity to show it over, rejects at once.
                            if (locationAccuracy == LocationRequest.PRIORITY_HIGH_ACCURACY
                                    && mReactContext.getCurrentActivity() != null) {
                                // The user's choice returns to onActivityResult under
                                // LOCATION_SETTING_CHANGE_CODE.
                                status.startResolutionForResult(mReactContext.getCurrentActivity(), LOCATION_SETTING_CHANGE_CODE);
                            } else {
                                if (promiseCallback != null) {
                                    promiseCallback.reject(new Throwable("Unable to access location"));
                                    promiseCallback = null;
                                }
                            }
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            if (promiseCallback != null) {
                                promiseCallback.reject(new Throwable("Unable to access location"));
                                promiseCallback = null;
                            }
                        }
                        break;
                    // The settings cannot be fixed from a dialog, so the request fails.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        if (promiseCallback != null) {
                            promiseCallback.reject(new Throwable("Unable to access location"));
                            promiseCallback = null;
                        }
                        break;
                }

            }
        }, this);

    }

    /**
     * Emits through the device event emitter, which JS receives by event name.
     */
    private void sendEvent(String eventName, WritableMap params) {
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void getUserLocation(String rationalText, int accuracy, Promise promise) {
        // Accuracy and rationale text are kept for the later steps that run in asynchronous
        // callbacks.
        promiseCallback = promise;
        locationAccuracy = accuracy;
        permissionRationaleText = rationalText;
        if (!fusedLocationTracker.canGetLocation()) {
            // The flow continues in onConnect once the client connects, or in onConnectFailed.
            fusedLocationTracker.connect();
        } else {
            if (mReactContext.getCurrentActivity() != null) {
                // When permission is missing, the request or alert has already been started and
                // the promise waits for its outcome.
                if (isLocationPermissionGranted()) {
                    // The outcome arrives in the settings ResultCallback built in the constructor.
                    fusedLocationTracker.checkLocationSettings();
                }
            } else {
                if (promiseCallback != null) {
                    promiseCallback.reject(new Throwable("User denies the request"));
                    promiseCallback = null;
                }
            }
        }
    }

    /**
     * Asks for the location permissions when they are missing; the permission result or the alert
     * then settles the promise.
     */
    private boolean isLocationPermissionGranted() {
        // Callers check for a current activity first, since the permission check needs one.
        return PermissionUtils.getInstance().isPermissionGranted(mReactContext.getCurrentActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                permissionRationaleText, ENABLE_LOCATION_REQUEST_CODE, this);
    }


    /**
     * location tracker callback to notify the connection status
     */

    @Override
    public void onConnect() {
        // Same steps as the connected branch of getUserLocation, run once the connection
        // completes.
        if (mReactContext.getCurrentActivity() != null) {
            if (isLocationPermissionGranted()) {
                fusedLocationTracker.checkLocationSettings();
            }
        } else {
            if (promiseCallback != null) {
                promiseCallback.reject(new Throwable("User denies the request"));
                promiseCallback = null;
            }
        }
    }


    /**
     * location tracker callback when the connection fails
     */
    @Override
    public void onConnectFailed() {
        if (promiseCallback != null) {
            promiseCallback.reject(new Throwable("Unable to access location"));
            promiseCallback = null;
        }
    }


    /**
     * called when a location update arrives
     */
    @Override
    public void onLocationUpdated(Location location) {
        // Only one fix is needed, so updates stop before answering.
        fusedLocationTracker.stopLocationUpdates();
        WritableMap locationParams = Arguments.createMap();
        locationParams.putDouble("lat", location.getLatitude());
        locationParams.putDouble("lng", location.getLongitude());

        // Unlike the SUCCESS path, no event is sent when no promise is pending, so the location is
        // dropped.
        if (promiseCallback != null) {
            promiseCallback.resolve(locationParams);
            promiseCallback = null;
        }
    }


    /**
     * Alert to show if the user has denied a required permission.
     *
     * @param text Location Permission required
     */
    @Override
    public void showPermissionAlert(String text) {

        AlertDialog.Builder builder;
        // The Material alert theme is only used from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mReactContext.getCurrentActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mReactContext.getCurrentActivity());
        }
        builder.setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before leaving for the app settings, so the dismiss listener
                        // below does not reject it.
                        promiseCallback = null;
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", mReactContext.getCurrentActivity().getPackageName(), null));
                        mReactContext.getCurrentActivity().startActivityForResult(i, REQUEST_PERMISSION_SETTING);
                        Log.d("", "yes");
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("", "no");
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        // Runs after either button, since cancel also dismisses the dialog; if the promise is
        // still set, as on the No path, the request is rejected.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (promiseCallback != null) {
                    promiseCallback.reject(new Throwable("user denies the request"));
                    promiseCallback = null;
                    Log.d("", "dismiss");

                }
            }
        });
        alertDialog.show();

    }

    @Override
    public String getName() {
        return "LocationSettingsModule";
    }

    @ReactMethod
    public void checkGpsEnabled(Promise promise) {
        // Reads only the GPS provider's enabled flag, without permission or the API client, and
        // resolves with a map whose isGpsEnabled is true or false.
        LocationManager locationManager = (LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        WritableMap locationParams = Arguments.createMap();
        locationParams.putBoolean("isGpsEnabled", isGpsEnabled);
        if (promise != null) {
            promise.resolve(locationParams);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LOCATION_SETTING_CHANGE_CODE:
                // user enabled all the settings , now can listen for coordinates
                if (resultCode == Activity.RESULT_OK) {
                    // Settings are now on, so a fresh one-shot update is requested and answered in
                    // onLocationUpdated.
                    fusedLocationTracker.startLocationUpdates();
                } else {
                    if (promiseCallback != null) {
                        promiseCallback.reject(new Throwable("user denies the request"));
                        promiseCallback = null;
                    }
                }
                break;
        }
    }

    /**
     * Static hooks for permission results; they work through the static fields because they have
     * no instance.
     */
    public static void onPermissionNotGranted() {
        if (promiseCallback != null) {
            promiseCallback.reject(new Throwable("user denies the request"));
            promiseCallback = null;
        }
    }

    public static void onPermissionGranted() {
        // Null until a module is constructed; the settings check itself only runs if the client is
        // connected.
        if (fusedLocationTracker != null) {
            fusedLocationTracker.checkLocationSettings();
        }
    }


    /**
     * Required by ActivityEventListener; new intents need no handling here.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }
}
