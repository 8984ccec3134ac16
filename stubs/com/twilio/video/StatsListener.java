/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import java.util.List;

public interface StatsListener {
    void onStats(List<StatsReport> statsReports);
}
