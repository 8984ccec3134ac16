/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public interface Participant {
    String getIdentity();
}
