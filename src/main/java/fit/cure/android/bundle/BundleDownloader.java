/*
 * Lets JavaScript check for, install on demand, or queue installation of Play dynamic feature
 * modules. requestFeature resolves at once if the module is installed; otherwise it stores the
 * promise and opens SplitInstallActivity for a result, and the activity listener settles that
 * stored promise when a result with request code 55 comes back. The install manager is not created
 * here: setInstallManager must be called before any React method runs.
 */
package fit.cure.android.bundle;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.play.core.splitinstall.SplitInstallManager;

import fit.cure.android.SplitInstallActivity;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class BundleDownloader extends ReactContextBaseJavaModule {
  private static final String MODULE_KEY = "moduleName";
  private static final String MESSAGE_KEY = "message";
  private SplitInstallManager installManager;

  public void setInstallManager(SplitInstallManager installManager) {
    this.installManager = installManager;
  }

  public BundleDownloader(@Nonnull ReactApplicationContext reactContext) {
      super(reactContext);
    // Field initializers run right after super(), so the listener already exists when it is
    // registered here; without this registration the stored promise would never be settled.
    reactContext.addActivityEventListener(activityEventListener);
    }

  @Nonnull
  @Override
  public String getName() {
      return "BundleDownloader";
  }

  public static final String TWILIO_MODULE_NAME = "twilioVideo";
  public static final String TWILIO_PACKAGE_NAME = "fit.cure.android.twilio";
  public static final String POSE_ESTIMATION_PACKAGE_NAME = "com.pelnorex.library";

  /**
   * Holds the pending requestFeature promise; it is cleared once settled so a later activity
   * result cannot settle it a second time.
   */
  Promise mPromise;
  private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
          if (mPromise != null) {
              // 55 is the request code used to start SplitInstallActivity
              if (requestCode == 55) {
                  // RESULT_CANCELED rejects with code 300, RESULT_OK resolves with "success", and
                  // any other result code rejects with 203.
                  if (resultCode == Activity.RESULT_CANCELED) {
                      mPromise.reject("300", "canceled");
                  } else if (resultCode == Activity.RESULT_OK) {
                      mPromise.resolve("success");
                  } else {
                      mPromise.reject("203", "Error");
                  }
                  mPromise = null;
              }
          }
      }
  };

  @ReactMethod
  public void requestFeature(@Nonnull ReadableMap params, Promise promise) {

  String moduleName = params.getString(MODULE_KEY);
  String message = params.getString(MESSAGE_KEY);

  // TextUtils.isEmpty treats both a null and an empty name as missing.
  if (TextUtils.isEmpty(moduleName)) {
      promise.reject("MODULE_ERROR", "Empty Module Name");
      return;
  }

  Set<String> modules = installManager.getInstalledModules();
  // An installed module resolves true without opening any screen.
  if (modules.contains(moduleName)) {
      promise.resolve(true);
      return;
  } else {
      mPromise = promise;
      Activity currentActivity = getCurrentActivity();
      if (currentActivity == null) {
          mPromise.reject("ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist");
          return;
      }
      try {
          Intent intent = new Intent(currentActivity, SplitInstallActivity.class);
          intent.putExtra("key_module", moduleName);
          intent.putExtra("key_message", message);
          // This request code must match the 55 checked in the listener, or the result would be
          // ignored and the promise left pending.
          currentActivity.startActivityForResult(intent, 55);
      } catch (Exception e) {
          mPromise.reject("START_ACTIVITY_ERROR", "TWILIO requestFeature START_ACTIVITY_ERROR");
          mPromise = null;
      }
  }
}

  @ReactMethod
  public void hasModule(@Nonnull ReadableMap params, Promise promise) {

    String moduleName = params.getString(MODULE_KEY);
    if (TextUtils.isEmpty(moduleName)) {
      promise.reject("MODULE_ERROR", "Empty Module Name");
      return;
    }

    // Only reports installation state; unlike requestFeature it never starts a download.
    Set<String> modules = installManager.getInstalledModules();
      if (modules.contains(moduleName)) {
          promise.resolve(true);
      } else {
          promise.resolve(false);
      }
  }

  @ReactMethod
  public void deferredInstall(ReadableMap params) {

    String moduleName = params.getString(MODULE_KEY);
    List<String> modules = Collections.singletonList(moduleName);
    // Queues the module for background installation and gives JavaScript no result; the name is
    // not checked for emptiness here.
    installManager.deferredInstall(modules);
  }
}
