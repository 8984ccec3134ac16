/* Stand-in for the Amazon Pay (Pay With Amazon India) SDK, a billing service: the outcome of a payment. */
package com.amazon.pwain.sdk;

import android.os.Bundle;

public interface PWAINCallback {
    /** The payment completed; the response holds the order and the payment's status. */
    void onSuccess(Bundle response);

    void onFailure(String reason);

    void onCancel();
}
