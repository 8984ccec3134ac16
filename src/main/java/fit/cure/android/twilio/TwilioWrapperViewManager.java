/*
 * Bridges a React Native view component to TwilioWrapperView. A wrapper is created for each JS
 * instance, each JS command name is mapped to an integer id, and receiveCommand turns that id back
 * into a call on the wrapper. The call's arguments are read by position from the command array.
 * Each event the wrapper raises is registered under its own name so JS can attach a prop to it.
 */
package fit.cure.android.twilio;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The call view: JS commands call the wrapper's methods, and its events are direct events.
 */
public class TwilioWrapperViewManager extends ViewGroupManager<TwilioWrapperView> {
    /**
     * These ids are matched only between getCommandsMap and receiveCommand, so each must stay
     * distinct for every name to reach its own case.
     */
    private static final int CONNECT_TO_ROOM = 1;
    private static final int DISCONNECT = 2;
    private static final int SWITCH_CAMERA = 3;
    private static final int TOGGLE_VIDEO = 4;
    private static final int TOGGLE_AUDIO = 5;
    private static final int GET_STATS = 6;

    @Override
    public String getName() {
        // React Native matches this string against the native component name requested from JS, so
        // changing it breaks that link.
        return "TwilioWrapperView";
    }

    @Override
    protected TwilioWrapperView createViewInstance(ThemedReactContext reactContext) {
        return new TwilioWrapperView(reactContext);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // JS looks a command up by these names and sends the mapped id; a command whose name is
        // missing here cannot be dispatched.
        return MapBuilder.of(
                "connectToRoom", CONNECT_TO_ROOM,
                "disconnect", DISCONNECT,
                "switchCamera", SWITCH_CAMERA,
                "toggleVideo", TOGGLE_VIDEO,
                "toggleAudio", TOGGLE_AUDIO,
                "getStats", GET_STATS);
    }

    /**
     * connectToRoom takes the access token and the room name; the toggles take true to turn on.
     */
    @Override
    public void receiveCommand(TwilioWrapperView root, int commandId, ReadableArray args) {
        // An id with no case, such as one absent from getCommandsMap, falls through the switch and
        // is ignored without error.
        switch (commandId) {
            case CONNECT_TO_ROOM:
                root.connectToRoomWrapper(args.getString(0), args.getString(1));
                break;
            case DISCONNECT:
                root.disconnect();
                break;
            case SWITCH_CAMERA:
                root.switchCamera();
                break;
            case TOGGLE_VIDEO:
                root.toggleVideo(args.getBoolean(0));
                break;
            case TOGGLE_AUDIO:
                root.toggleAudio(args.getBoolean(0));
                break;
            case GET_STATS:
                root.getRoomStatistics();
                break;
        }
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        String[] events = {
                TwilioWrapperView.Events.ON_CONNECTED,
                TwilioWrapperView.Events.ON_DISCONNECTED,
                TwilioWrapperView.Events.ON_CONNECT_FAILURE,
                TwilioWrapperView.Events.ON_PARTICIPANT_CONNECTED,
                TwilioWrapperView.Events.ON_VIDEO_CHANGED,
                TwilioWrapperView.Events.ON_AUDIO_CHANGED,
                TwilioWrapperView.Events.ON_CAMERA_SWITCHED,
                TwilioWrapperView.Events.ON_PARTICIPANT_DISCONNECTED,
                TwilioWrapperView.Events.ON_PARTICIPANT_ADDED_VIDEO_TRACK,
                TwilioWrapperView.Events.ON_PARTICIPANT_REMOVED_VIDEO_TRACK,
                TwilioWrapperView.Events.ON_PARTICIPANT_ENABLED_TRACK,
                TwilioWrapperView.Events.ON_PARTICIPANT_DISABLED_TRACK,
                TwilioWrapperView.Events.ON_SEND_NETWORK_STATS,
                TwilioWrapperView.Events.ON_SEND_ROOM_STATS,
                TwilioWrapperView.Events.ON_TRACK_LOG,
                TwilioWrapperView.Events.ON_SEND_TRACK_EVENT,
        };
        // Each event maps to a registrationName equal to its own name, so the JS prop that
        // receives it has the same name as the event constant; an event left out of the array has
        // no registered prop in JS.
        Map<String, Object> constants = new HashMap<>();
        for (String event : events) {
            constants.put(event, MapBuilder.of("registrationName", event));
        }
        return constants;
    }
}
