/*
 * Exposes a React Native module that asks the Facebook SDK for deferred app link data and hands
 * the target URI back to JavaScript as a string. The JavaScript call returns at once; the promise
 * settles later, inside the SDK's completion callback, with either the link or null.
 */
package fit.cure.android.FacebookLink;

import android.net.Uri;
import android.util.Log;

import com.facebook.applinks.AppLinkData;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class FacebookLinkModule extends ReactContextBaseJavaModule {

  public FacebookLinkModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "FacebookLink";
  }

  @ReactMethod
  public void getInitialURL(final Promise promise) {
    try {
      // Only a synchronous failure while starting the fetch reaches the catch below; otherwise the
      // callback alone resolves the promise.
      AppLinkData.fetchDeferredAppLinkData(
          getReactApplicationContext(),
          new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
              // Process app link data
              Uri targetUri = null != appLinkData ? appLinkData.getTargetUri() : null;
              String deferredAppLink =
                  null != targetUri
                      ? targetUri.toString()
                      : null;
              promise.resolve(deferredAppLink);
              Log.i("FB: defferred-link", String.valueOf(deferredAppLink));
            }
          });
    } catch (Exception e) {
      promise.reject(
          new JSApplicationIllegalArgumentException(
              "Could not get the initial URL : " + e.getMessage()));
    }
  }
}
