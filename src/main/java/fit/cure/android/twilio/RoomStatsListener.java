/*
 * Turns Twilio room statistics into a React event for one view. The four-argument constructor
 * stores the room name, local identity, event emitter and target view, which onStats uses on each
 * callback. Only the first report in a batch is read, converted to a map, and sent as
 * "onSendRoomStats" to the view's id.
 */
package fit.cure.android.twilio;

import android.view.View;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.twilio.video.StatsListener;
import com.twilio.video.StatsReport;

import java.util.List;

public final class RoomStatsListener implements StatsListener {
    private String connectedRoomName;
    private RCTEventEmitter eventEmitter;
    private View viewAttachedToRoomStatsListener;
    private String localParticipantIdentity;

    /**
     * Leaves every field null; onStats relies on the emitter and view being set by the other
     * constructor.
     */
    public RoomStatsListener() {
        // Empty constructor
    }

    public RoomStatsListener(String connectedRoomName, String localParticipantIdentity, RCTEventEmitter eventEmitter, View viewAttachedToRoomStatsListener) {
        this.connectedRoomName = connectedRoomName;
        this.eventEmitter = eventEmitter;
        this.viewAttachedToRoomStatsListener = viewAttachedToRoomStatsListener;
        this.localParticipantIdentity = localParticipantIdentity;
    }

    @Override
    public void onStats(List<StatsReport> statsReports) {
        // An empty batch emits nothing.
        if (!statsReports.isEmpty()) {
            WritableMap roomStatsMap = getWritableMapForRoomStats(statsReports.get(0));
            // The event is routed to the native view by its id, so the JavaScript listener must be
            // on that view.
            eventEmitter.receiveEvent(viewAttachedToRoomStatsListener.getId(),"onSendRoomStats", roomStatsMap);
        }
    }

    /**
     * Reads only the first local audio and first local video track. A medium with no published
     * track leaves its two fields out. Packet counts are sent as doubles.
     */
    private WritableMap getWritableMapForRoomStats(StatsReport statsReport) {
        WritableMap roomStatsMap = new WritableNativeMap();
        roomStatsMap.putString("roomName", this.connectedRoomName);
        roomStatsMap.putString("participantIdentity", this.localParticipantIdentity);
        if (!statsReport.getLocalAudioTrackStats().isEmpty()) {
            roomStatsMap.putDouble("localAudioPacketSent",
                    statsReport.getLocalAudioTrackStats().get(0).packetsSent);
            roomStatsMap.putDouble("localAudioPacketLost",
                    statsReport.getLocalAudioTrackStats().get(0).packetsLost);
        }
        if (!statsReport.getLocalVideoTrackStats().isEmpty()) {
            roomStatsMap.putDouble("localVideoPacketSent",
                    statsReport.getLocalVideoTrackStats().get(0).packetsSent);
            roomStatsMap.putDouble("localVideoPacketLost",
                    statsReport.getLocalVideoTrackStats().get(0).packetsLost);
        }
        return roomStatsMap;
    }
}
