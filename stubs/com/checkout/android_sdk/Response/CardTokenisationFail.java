/* Stand-in for the Checkout card form SDK (not served), a billing service: a refused card. */
package com.checkout.android_sdk.Response;

public class CardTokenisationFail {
    private final String message;

    public CardTokenisationFail(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
