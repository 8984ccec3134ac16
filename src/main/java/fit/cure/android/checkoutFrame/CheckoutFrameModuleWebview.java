package fit.cure.android.checkoutFrame;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Opens the checkout web page. CheckoutFrameWebview answers through {@link #reactCallback}: the
 * session id, or "" on failure or cancel.
 */
public class CheckoutFrameModuleWebview extends ReactContextBaseJavaModule {
  static Callback reactCallback;

  public CheckoutFrameModuleWebview(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /** successUrl and failUrl are the page's "status" values that end it. */
  @ReactMethod
  public void openCheckoutPage(String url, String successUrl, String failUrl, Callback callback) {
    reactCallback = callback;
    Activity activity = getCurrentActivity();
    Intent intent = new Intent(activity, CheckoutFrameWebview.class);
    intent.putExtra("url", url);
    intent.putExtra("successUrl", successUrl);
    intent.putExtra("failUrl", failUrl);
    activity.startActivity(intent);
  }

  @Override
  public String getName() {
    return "CheckoutFrameModuleWebview";
  }
}
