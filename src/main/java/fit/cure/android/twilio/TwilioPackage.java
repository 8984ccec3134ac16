/*
 * Registers the three Twilio call views with React Native: the wrapper, the remote video and the
 * local video view managers. It adds no native modules.
 */
package fit.cure.android.twilio;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TwilioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each manager's getName is the component name JavaScript uses, so the names must not
        // clash with those of other packages.
        return Arrays.<ViewManager>asList(
                new TwilioWrapperViewManager(),
                new TwilioRemoteVideoViewManager(),
                new TwilioLocalVideoViewManager());
    }
}
