package fit.cure.android.amazonpay;

import android.os.Bundle;

import com.amazon.pwain.sdk.PWAINCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Settles the startPayment promise from the SDK's outcome: resolves with the order id and the
 * payment's result, rejects with "AmazonpaySdk" on failure or cancel.
 */
public class AmazonPayCallbackHandler implements PWAINCallback {
  private final String orderId;
  private final Promise promise;

  public AmazonPayCallbackHandler(String orderId, Promise promise) {
    this.orderId = orderId;
    this.promise = promise;
  }

  @Override
  public void onSuccess(Bundle response) {
    WritableMap result = Arguments.createMap();
    for (String key : response.keySet()) {
      result.putString(key, response.getString(key));
    }
    WritableMap payment = Arguments.createMap();
    payment.putString("orderId", orderId);
    payment.putMap("result", result);
    promise.resolve(payment);
  }

  @Override
  public void onFailure(String reason) {
    promise.reject("AmazonpaySdk", reason);
  }

  @Override
  public void onCancel() {
    promise.reject("AmazonpaySdk", "payment cancelled");
  }
}
