/*
 * Starts an Amazon Pay checkout from JavaScript: it reads the order from the passed map, builds
 * the order data and the sign and verify URLs for the chosen environment, and hands them with the
 * current activity to the payment SDK. The promise goes to a callback handler together with the
 * order id, so the payment result settles it later; this module rejects it only when starting the
 * payment throws.
 */
package fit.cure.android.amazonpay;

import android.content.Context;
import android.net.Uri;

import com.amazon.pwain.sdk.PWAINMerchantBackend;
import com.amazon.pwain.sdk.PayWithAmazon;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;

public class AmazonPayScene extends ReactContextBaseJavaModule {
  Context mContext;

  public AmazonPayScene(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
  }

  @ReactMethod
  public void startPayment(ReadableMap params, final Promise promise) {

    try {
      String environment = params.getString("environment");
      String transactionId = params.getString("orderId");
      String orderAmount = params.getString("orderAmount");
      AmazonPayCallbackHandler amazonPayCallbackHandler = new AmazonPayCallbackHandler(transactionId, promise);
      // The sign and verify URLs share the environment's base, so PRODUCTION gives the production
      // base followed by payment/amazonpay/signrequest.
      String signRequestUrl = AmazonPayEnvironment.getCurefitAPIEndpoint(environment)+"payment/amazonpay/signrequest";
      HashMap<String, String> orderData = new HashMap<>();
      orderData.put("orderTotalAmount", orderAmount);
      orderData.put("orderTotalCurrencyCode", "INR");
      orderData.put("sellerOrderId", transactionId);
      // This comparison is case-sensitive, so only the exact string PRODUCTION leaves out the
      // sandbox flag.
      if(!environment.equals("PRODUCTION")){
        orderData.put("isSandbox", "true");
      }
      orderData.put("transactionTimeout", "10000");
      String confirmOrderReferenceURL = AmazonPayEnvironment.getCurefitAPIEndpoint(environment)+"payment/amazonpay/verifyrequest";
      PWAINMerchantBackend backend =
              new PWAINMerchantBackend(Uri.parse(signRequestUrl),
                      orderData,
                      Uri.parse(confirmOrderReferenceURL),
                      PWAINMerchantBackend.RequestMethod.POST);
      PayWithAmazon.processPayment(backend,
              getCurrentActivity(), amazonPayCallbackHandler,
              new ResponseProcessor(), getCurrentActivity().getIntent());
    } catch (Exception e) {
      e.printStackTrace();
      // Any exception while building or starting the payment lands here with one generic
      // rejection; for example, with no current activity the getIntent call throws before the SDK
      // is reached.
      promise.reject("AmazonpaySdk", "error in start payment");
    }
  }

  @Override
  public String getName() {
    return "AmazonPayCheckout";
  }

}
