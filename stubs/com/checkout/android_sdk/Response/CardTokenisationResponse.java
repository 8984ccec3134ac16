/* Stand-in for the Checkout card form SDK (not served), a billing service: a card token. */
package com.checkout.android_sdk.Response;

public class CardTokenisationResponse {
    private final String id;

    public CardTokenisationResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
