/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public enum NetworkQualityVerbosity {
    NETWORK_QUALITY_VERBOSITY_NONE,
    NETWORK_QUALITY_VERBOSITY_MINIMAL
}
