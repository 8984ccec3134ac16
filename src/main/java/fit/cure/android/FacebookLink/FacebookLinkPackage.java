/*
 * Registers the deferred-link module with React Native: each call creates one module bound to the
 * given context, and the package adds no view managers.
 */
package fit.cure.android.FacebookLink;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FacebookLinkPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module instance is built for every context passed in; none is cached.
    return Arrays.<NativeModule>asList(new FacebookLinkModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
