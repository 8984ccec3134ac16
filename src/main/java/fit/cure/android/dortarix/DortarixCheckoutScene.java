/*
 * Exposes two JS-callable methods that open a payment screen and report its outcome through a
 * promise. startPayment and startUPIPayment both build a Bundle from the JS map with
 * createIntentBundle and add a service string. The UPI path also adds a session token and a JSON
 * payload. Each then starts PaymentActivity for result under PAYMENT_REQUEST_CODE. The promise
 * waits in paymentPromise until the activity event listener registered in the constructor sees
 * that request code come back. Any exception while building or launching rejects the passed
 * promise from the catch block.
 */
package fit.cure.android.dortarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import in.dortarix.godel.PaymentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * React Native module, registered with JS as "DortarixCheckout". Both start methods launch
 * PaymentActivity and settle one stored promise from that activity's result.
 */
public class DortarixCheckoutScene extends ReactContextBaseJavaModule {
  Context mContext;

  final int PAYMENT_REQUEST_CODE = 1991;
  /**
   * Holds one pending promise at a time; each start call overwrites it, and the result listener
   * clears it after settling, so a later result with no pending promise is ignored.
   */
  private Promise paymentPromise;


  public DortarixCheckoutScene(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
    // The listener field's initializer runs before this constructor body, so the field is already
    // set when it is registered here.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      // Results for other request codes fall through untouched. Result codes other than OK and
      // CANCELED also leave the promise pending.
      if (requestCode == PAYMENT_REQUEST_CODE && paymentPromise != null) {
        if (resultCode == Activity.RESULT_OK) {
          Bundle extras = intent.getExtras();
          // The payload extra goes to JS as-is, whatever type the payment activity stored under
          // that key.
          Object payload = extras.get("payload");
          paymentPromise.resolve(payload);
          paymentPromise = null;

        } else if (resultCode == Activity.RESULT_CANCELED) {

          paymentPromise.reject("DortarixSdk", "error in start payment");
          paymentPromise = null;

        }
      }
    }
  };


  @ReactMethod
  public void startUPIPayment(ReadableMap data, Promise promise) {
    try {
      paymentPromise = promise;
      Bundle bundle = createIntentBundle(data);

      // "service" selects the SDK flow: "in.dortarix.ec" for UPI here, "in.dortarix.godel" in
      // startPayment.
      bundle.putString("service", "in.dortarix.ec");
      // The JS key clientAuthToken is forwarded under the name session_token.
      String sessionToken = data.getString("clientAuthToken");
      bundle.putString("session_token", sessionToken);


      JSONObject payload = new JSONObject();
      payload.put("opName", "upiTxn");
      payload.put("paymentMethodType", "UPI");
      payload.put("paymentMethod", "UPI");
      payload.put("upiSdkPresent", true);
      payload.put("redirectAfterPayment", true);
      payload.put("format", "json");
      // The UPI options travel as one JSON string under the payload key, not as separate extras.
      bundle.putString("payload", payload.toString());


      // With no foreground activity this is null, the Intent call below then throws, and the catch
      // block rejects the promise.
      Activity currentActivity = getCurrentActivity();

      Intent paymentIntent = new Intent(currentActivity, PaymentActivity.class);
      paymentIntent.putExtras(bundle);
      currentActivity.startActivityForResult(paymentIntent, PAYMENT_REQUEST_CODE);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("DortarixSdk", "error in start payment");
    }

  }

  private Bundle createIntentBundle(ReadableMap data) {
    String baseUrl = data.getString("url");
    String environment = data.getString("environment");
    String merchantId = data.getString("merchantId");
    String orderId = data.getString("orderId");
    String clientId = data.getString("clientId");
    String customerEmail = data.getString("customerEmail");
    String customerId = data.getString("customerId");
    String customerMobile = data.getString("customerMobile");

    // The amount goes out as Java double text, so 499 from JS becomes "499.0" and 12.5 stays
    // "12.5".
    String amount = Double.toString(data.getDouble("order_amount"));

    HashMap<String, String> queryParams = new HashMap<>();
    if (data.hasKey("queryParams")) {
      ReadableMap readableMap = data.getMap("queryParams");
      queryParams = (HashMap) readableMap.toHashMap();
    }

    if (data.hasKey("paymentInstruments")) {
      final ReadableArray paymentArray = data.getArray("paymentInstruments");
      // Payment instruments add a payment_options entry and replace any payment_options key from
      // queryParams; for example, card and upi give payment_options=card,upi.
      queryParams.putAll(Utility.paymentOptions(paymentArray));
    }


    Bundle initiateParams = new Bundle();
    initiateParams.putString("url", Utility.urlWithPaymentOptions(queryParams, baseUrl));
    // Only SANDBOX or PRODUCTION, in any case, pass; anything else throws, and the calling start
    // method rejects its promise.
    initiateParams.putString("environment", Utility.environment(environment));

    initiateParams.putString("merchant_id", merchantId);
    initiateParams.putString("client_id", clientId);

    initiateParams.putString("customer_id", customerId);
    initiateParams.putString("customer_email", customerEmail);
    initiateParams.putString("customer_phone_number", customerMobile);

    initiateParams.putString("amount", amount);
    initiateParams.putString("order_id", orderId);

    // Unlike queryParams and paymentInstruments, endUrlRegexes has no hasKey check; each element
    // becomes its string form, and null elements stay null.
    ArrayList<Object> list = data.getArray("endUrlRegexes").toArrayList();
    ArrayList<String> items = new ArrayList<>(list.size());
    for (Object item : list) {
      items.add(Objects.toString(item, null));
    }

    initiateParams.putStringArrayList("endUrls", items);

    return initiateParams;
  }

  @ReactMethod
  public void startPayment(ReadableMap data, Promise promise) {
    try {
      paymentPromise = promise;
      Bundle bundle = createIntentBundle(data);
      // Same launch as startUPIPayment, but with the other service value and without a session
      // token or payload.
      bundle.putString("service", "in.dortarix.godel");

      Activity currentActivity = getCurrentActivity();

      Intent paymentIntent = new Intent(currentActivity, PaymentActivity.class);
      paymentIntent.putExtras(bundle);
      currentActivity.startActivityForResult(paymentIntent, PAYMENT_REQUEST_CODE);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("DortarixSdk", "error in start payment");
    }

  }

  @Override
  public String getName() {
    return "DortarixCheckout";
  }
}
