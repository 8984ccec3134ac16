/*
 * Wraps a React Native layout around a video view implementation that is created by reflection and
 * then forwards room commands to it: connect, disconnect, camera switch, audio and video toggles,
 * and statistics requests. The wrapper passes itself to the created view as its event emitter, and
 * pushEvent sends those events to JavaScript keyed by this view's id. If creation fails, mainView
 * stays null and every forwarding method does nothing. The two nested annotation types only hold
 * string constants for event names and log keys.
 */
package fit.cure.android.twilio;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;

public class TwilioWrapperView extends LinearLayout implements IVideoViewEventEmitter {
    /**
     * Null until configureView succeeds, and it stays null if any of the caught reflection
     * exceptions is thrown.
     */
    private ITwilioMainView mainView;

    /**
     * With SOURCE retention the annotation is dropped from class files, but its compile-time
     * string constants are inlined wherever they are used.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Events {
        String ON_CONNECTED = "onRoomDidConnect";
        String ON_DISCONNECTED = "onRoomDidDisconnect";
        String ON_CONNECT_FAILURE = "onConnectFailure";
        String ON_PARTICIPANT_CONNECTED = "onRoomParticipantDidConnect";
        String ON_VIDEO_CHANGED = "onVideoChanged";
        String ON_AUDIO_CHANGED = "onAudioChanged";
        String ON_CAMERA_SWITCHED = "onCameraSwitched";
        String ON_PARTICIPANT_DISCONNECTED = "onRoomParticipantDidDisconnect";
        String ON_PARTICIPANT_ADDED_VIDEO_TRACK = "onParticipantAddedVideoTrack";
        String ON_PARTICIPANT_REMOVED_VIDEO_TRACK = "onParticipantRemovedVideoTrack";
        String ON_PARTICIPANT_ENABLED_TRACK = "onParticipantEnabledTrack";
        String ON_PARTICIPANT_DISABLED_TRACK = "onParticipantDisabledTrack";
        String ON_SEND_NETWORK_STATS = "onSendNetworkStats";
        String ON_SEND_ROOM_STATS = "onSendRoomStats";
        String ON_TRACK_LOG = "onTrackLog";
        String ON_SEND_TRACK_EVENT = "onSendTrackEvent";
    }

    public @interface LogEventConstants {
        String PATIENT_DISCONNECTED_MESSAGE = "Patient disconnected in app";
        String PATIENT_CONNECTED_MESSAGE = "Patient connected in app";
        String DOCTOR_DISCONNECTED_MESSAGE = "Doctor disconnected in app";
        String DOCTOR_CONNECTED_MESSAGE = "Doctor connected in app";
        String CONNECTION_INITIATED_WITH_TWILIO = "Patient trying to connect with twilio in app";
        String DEBUG_MESSAGE = "debugMessage";
        String ROOM_NAME = "roomName";
        String PARTICIPANT_IDENTITY = "participantIdentity";
        String LOCAL_AUDIO_PACKETS_SENT = "localAudioPacketSent";
        String LOCAL_VIDEO_PACKETS_SENT = "localVideoPacketSent";
        String LOCAL_AUDIO_PACKETS_LOST = "localAudioPacketLost";
        String LOCAL_VIDEO_PACKETS_LOST = "localVideoPacketLost";
    }

    // The actual video view is loaded by name, so it may be absent from this bundle.
    private void configureView() {
        try {
            Log.d("SPLIT BUNDLE", "configureView called");
            // The constructor found by reflection must take exactly (Context,
            // IVideoViewEventEmitter). Passing this lets the created view report events through
            // pushEvent. A loaded class that does not implement ITwilioMainView throws
            // ClassCastException, which is not caught here.
            mainView = (ITwilioMainView) Class.forName("fit.cure.android.twilio.CustomTwilioVideoView").getConstructor(Context.class, IVideoViewEventEmitter.class).newInstance(getContext(), this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pushEvent(View view, String name, WritableMap data) {
        // The cast holds because the only constructor accepts a ThemedReactContext and passes it
        // to super.
        ThemedReactContext reactContext = (ThemedReactContext) getContext();
        // getId() is the React view tag, so JavaScript routes the event to this component. The
        // view parameter is not used.
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, data);
    }

    public TwilioWrapperView(ThemedReactContext context) {
        super(context);
        // This runs after super(context), so getContext() already returns the React context that
        // the reflected constructor needs.
        configureView();
    }

    public void connectToRoomWrapper(String accessToken, String roomName) {
        // The null guard, repeated in each forwarding method, turns calls into silent no-ops when
        // the video view could not be created.
        if (mainView != null)
            mainView.connectToRoomWrapper(accessToken, roomName);
    }

    public void disconnect() {
        if (mainView != null)
            mainView.disconnect();
    }

    public void switchCamera() {
        if (mainView != null)
            mainView.switchCamera();
    }

    public void toggleVideo(boolean enable) {
        if (mainView != null)
            mainView.toggleVideo(enable);
    }

    public void toggleAudio(boolean enable) {
        if (mainView != null)
            mainView.toggleAudio(enable);
    }

    public void getRoomStatistics() {
        if (mainView != null)
            mainView.getRoomStatistics();
    }

}
