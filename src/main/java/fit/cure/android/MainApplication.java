/*
 * Supplies React Native with the app's host, whose package list decides which native modules and
 * views JavaScript can reach. The host is built once with the Application, and the same instance
 * is returned on each request.
 */
package fit.cure.android;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.lorvotia.RNLorvoTiaPackage;
import com.pelnorex.poseestimation.RNPoseEstimationPackage;

import java.util.Arrays;
import java.util.List;

import fit.cure.android.FacebookLink.FacebookLinkPackage;
import fit.cure.android.bundle.BundlePackage;
import fit.cure.android.locationSettings.LocationSettingsPackage;
import fit.cure.android.checkoutFrame.CheckoutFramesPackage;
import fit.cure.android.checkoutFrame.CheckoutFramesPackageWebview;
import fit.cure.android.twilio.TwilioPackage;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Created in a field initializer, so one host lives as long as the Application. The host reads
   * getPackages when it builds its React instance.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      // The packages are handed to React Native in this order. BundlePackage gets the application
      // context rather than the Application object itself.
      return Arrays.<ReactPackage>asList(
          new AppPackage(),
          new FacebookLinkPackage(),
          new BundlePackage(getApplicationContext()),
          new LocationSettingsPackage(),
          new RNLorvoTiaPackage(),
          new CheckoutFramesPackage(),
          new CheckoutFramesPackageWebview(),
          new TwilioPackage(),
          new RNPoseEstimationPackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
