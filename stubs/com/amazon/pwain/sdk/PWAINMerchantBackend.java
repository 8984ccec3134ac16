/* Stand-in for the Amazon Pay (Pay With Amazon India) SDK, a billing service: the merchant's sign and verify endpoints and the order. */
package com.amazon.pwain.sdk;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** Where the merchant's server signs the order and verifies the payment's response, and the order itself. */
public class PWAINMerchantBackend {
    public enum RequestMethod { POST }

    final Uri signUrl;
    final Map<String, String> orderData;
    final Uri verifyUrl;
    final RequestMethod requestMethod;

    public PWAINMerchantBackend(Uri signUrl, HashMap<String, String> orderData, Uri verifyUrl, RequestMethod requestMethod) {
        this.signUrl = signUrl;
        this.orderData = new HashMap<>(orderData);
        this.verifyUrl = verifyUrl;
        this.requestMethod = requestMethod;
    }
}
