/*
 * Registers the app's own native modules with React Native, and no views. MainApplication lists it
 * among its packages, and each call builds six fresh modules that all share the given context.
 */
package fit.cure.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fit.cure.android.amazonpay.AmazonPayScene;
import fit.cure.android.dortarix.DortarixCheckoutScene;
import fit.cure.android.general.CFEventManager;
import fit.cure.android.googlecast.ChromeCastModule;
import fit.cure.android.sleep.SleepDataModule;
import fit.cure.android.utils.UtilityModule;

/** The app's own modules that have no package of their own. */
public class AppPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList gives a fixed-size list. The explicit type argument makes the different module
    // classes one List<NativeModule>.
    return Arrays.<NativeModule>asList(
        new CFEventManager(reactContext),
        new SleepDataModule(reactContext),
        new ChromeCastModule(reactContext),
        new UtilityModule(reactContext),
        new AmazonPayScene(reactContext),
        new DortarixCheckoutScene(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No module here contributes a view, so this list stays empty.
    return Collections.emptyList();
  }
}
