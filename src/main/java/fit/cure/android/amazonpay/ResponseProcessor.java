package fit.cure.android.amazonpay;

import android.os.Bundle;

import com.amazon.pwain.sdk.PWAINCallback;
import com.amazon.pwain.sdk.PWAINResponseProcessor;

/** Reads the payment's status: SUCCESS succeeds, CANCELLED cancels, anything else fails with its reason. */
public class ResponseProcessor implements PWAINResponseProcessor {

  @Override
  public void processResponse(Bundle response, PWAINCallback callback) {
    String status = response.getString("status");
    if ("SUCCESS".equals(status)) {
      callback.onSuccess(response);
    } else if ("CANCELLED".equals(status)) {
      callback.onCancel();
    } else {
      callback.onFailure(response.getString("reason"));
    }
  }
}
