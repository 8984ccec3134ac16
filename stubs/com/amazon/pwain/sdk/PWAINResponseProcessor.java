/* Stand-in for the Amazon Pay (Pay With Amazon India) SDK, a billing service: reads a payment's response. */
package com.amazon.pwain.sdk;

import android.os.Bundle;

public interface PWAINResponseProcessor {
    /** Tells the callback the outcome that the payment's response (its "status" and "reason") holds. */
    void processResponse(Bundle response, PWAINCallback callback);
}
