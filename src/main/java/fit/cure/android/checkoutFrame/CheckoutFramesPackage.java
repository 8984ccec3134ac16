/*
 * Registers CheckoutFramesModule as the only native module for React Native and adds no view
 * managers; the card form is shown by starting an activity instead.
 */
package fit.cure.android.checkoutFrame;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CheckoutFramesPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Builds a new module bound to the context passed in on each call.
    return Arrays.<NativeModule>asList(new CheckoutFramesModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

}
