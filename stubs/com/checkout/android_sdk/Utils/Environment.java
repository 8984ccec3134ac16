/* Stand-in for the Checkout card form SDK (not served), a billing service: where card tokens are made. */
package com.checkout.android_sdk.Utils;

public enum Environment {
    SANDBOX,
    LIVE
}
