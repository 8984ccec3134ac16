package fit.cure.android.checkoutFrame;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Opens the card form. CheckoutFrameActivity answers through {@link #reactCallback}: the card token,
 * or "" when closed.
 */
public class CheckoutFramesModule extends ReactContextBaseJavaModule {
  static Callback reactCallback;

  public CheckoutFramesModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /** dev "true", in any case, opens the sandbox form; any other value the live one. */
  @ReactMethod
  public void openCardForm(String dev, Callback callback) {
    reactCallback = callback;
    Activity activity = getCurrentActivity();
    Intent intent = new Intent(activity, CheckoutFrameActivity.class);
    intent.putExtra("dev", dev);
    activity.startActivityForResult(intent, CheckoutFrameActivity.CHECKOUT_MODULE_RESPONSE_CODE);
  }

  @Override
  public String getName() {
    return "CheckoutFramesModule";
  }
}
