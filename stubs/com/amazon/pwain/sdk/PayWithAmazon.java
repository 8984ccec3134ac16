/* Stand-in for the Amazon Pay (Pay With Amazon India) SDK, a billing service: it answers unpaid, with no network. */
package com.amazon.pwain.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes a payment for the backend's order. Nothing is paid here: the response says the payment was
 * not completed, as the sign endpoint is never reached. Only test code sets {@code paid}.
 */
public final class PayWithAmazon {
    private static boolean paid;

    private PayWithAmazon() {
    }

    public static void processPayment(PWAINMerchantBackend backend, Activity activity, PWAINCallback callback,
                                      PWAINResponseProcessor processor, Intent intent) {
        Bundle response = new Bundle();
        response.putString("sellerOrderId", backend.orderData.get("sellerOrderId"));
        response.putString("orderTotalAmount", backend.orderData.get("orderTotalAmount"));
        response.putString("orderTotalCurrencyCode", backend.orderData.get("orderTotalCurrencyCode"));
        if (paid) {
            response.putString("status", "SUCCESS");
        } else {
            response.putString("status", "FAILURE");
            response.putString("reason", "Payment not completed: no network to reach " + backend.signUrl);
        }
        processor.processResponse(response, callback);
    }
}
