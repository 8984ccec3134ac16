/*
 * Registers the module-download bridge with React Native. One SplitInstallManager is created from
 * the context given at construction and injected into every BundleDownloader this package creates,
 * so all of them share it.
 */
package fit.cure.android.bundle;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class BundlePackage implements ReactPackage {

  private SplitInstallManager installManager;

  public BundlePackage(Context context) {
    installManager = SplitInstallManagerFactory.create(context);
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    BundleDownloader module = new BundleDownloader(reactContext);
    // All three React methods of the module read the manager, so it has to be set before the
    // module list is returned to React Native.
    module.setInstallManager(installManager);
    return Arrays.<NativeModule>asList(module);
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
      return Collections.emptyList();
  }
}
