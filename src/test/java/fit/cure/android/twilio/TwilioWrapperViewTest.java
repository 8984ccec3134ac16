/*
 * Robolectric tests of the Twilio call views that the React Native view managers in JsSide's host
 * create. setUp registers a back camera "0" and a front camera "1" and builds a themed context
 * over JsSide's context and the activity. Each view gets its own id, which lets one test hold two
 * participants' views in the same room. The tests send commands as JS does, through the manager's
 * command map, run pending work with JsSide.idle and then read the events recorded in js.events,
 * filtered by view id and event name. They cover connecting, failing, toggles, camera switching,
 * stats, network quality and the audio state that a call takes and gives back.
 */
package fit.cure.android.twilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.twilio.video.NetworkQualityLevel;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwilioWrapperViewTest {
    private Activity activity;
    private JsSide js;
    private ThemedReactContext context;

    @Before
    public void setUp() {
        // The activity is kept because the audio checks read its AudioManager and the headset
        // check reads its application.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        // Two cameras with opposite lens facing let switchCamera move between front and back; the
        // last test removes both to run a call without video.
        addCamera(cameraManager, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameraManager, "1", CameraCharacteristics.LENS_FACING_FRONT);
        js = new JsSide();
        // Views made with this context carry both JsSide's React context and the activity.
        context = new ThemedReactContext((ReactApplicationContext) js.context, activity);
    }

    private static void addCamera(CameraManager cameraManager, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        // Each camera reports one 640×480 YUV_420_888 output size in its stream configuration map,
        // which camera2 callers read to pick a capture size.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /** An unsigned access token granting that identity. */
    private static String token(String identity) {
        // Both segments are base64url without padding or line breaks, as JWT segments are, and the
        // empty part after the last dot is the missing signature; token("") is well formed but its
        // identity is an empty string, which the second test expects to be refused.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(("{\"grants\":{\"identity\":\"" + identity + "\"}}").getBytes(), flags) + ".";
    }

    @SuppressWarnings("unchecked")
    private <T extends ViewManager> T manager(String name) {
        for (ViewManager manager : js.host.getViewManagers()) {
            if (manager.getName().equals(name)) return (T) manager;
        }
        throw new IllegalArgumentException(name);
    }

    @SuppressWarnings("unchecked")
    private <V> V view(String managerName, int id) {
        // The id set here is the tag that events carry as targetTag, so events() can tell views
        // apart; ids must be distinct within a test.
        android.view.View view = manager(managerName).createView(context);
        view.setId(id);
        return (V) view;
    }

    private void command(TwilioWrapperView view, String name, Object... args) {
        // Idling after the send lets the room's answers and their events arrive before the test
        // reads them.
        send(view, name, args);
        JsSide.idle();
    }

    /** A command as JS sends it, before anything the room answers has arrived. */
    private void send(TwilioWrapperView view, String name, Object... args) {
        TwilioWrapperViewManager manager = manager("TwilioWrapperView");
        // The command name is turned into its id through the manager's command map, and the
        // arguments into a ReadableArray, as the bridge would deliver them.
        manager.receiveCommand(view, manager.getCommandsMap().get(name), (ReadableArray) JsSide.readable(Arrays.asList(args)));
    }

    private List<ReadableMap> events(TwilioWrapperView view, String name) {
        List<ReadableMap> found = new ArrayList<>();
        // Events are scanned in the order they were sent, so the list, and last(), follow that
        // order.
        for (JsSide.Event event : js.events) {
            if (event.targetTag == view.getId() && event.name.equals(name)) found.add((ReadableMap) event.data);
        }
        return found;
    }

    private ReadableMap last(TwilioWrapperView view, String name) {
        List<ReadableMap> found = events(view, name);
        // With no matching event this asks for index -1 and throws IndexOutOfBoundsException,
        // which fails the test.
        return found.get(found.size() - 1);
    }

    @Test
    public void callBetweenTwoViews() {
        VideoView thumbnail = view("TwilioLocalVideoView", 10);
        // The local view is enabled before anyone connects, so the call has a local video track,
        // which the test expects to be named primaryVideoTrack.
        manager("TwilioLocalVideoView").updateProp(thumbnail, "enabled", true);
        TwilioWrapperView alice = view("TwilioWrapperView", 1);
        TwilioWrapperView bob = view("TwilioWrapperView", 2);
        // Alice joins first, so her connect event lists no participants, Bob's lists her, and she
        // alone gets the event that he joined.
        command(alice, "connectToRoom", token("alice"), "call-1");
        command(bob, "connectToRoom", token("bob"), "call-1");

        assertEquals("call-1", last(alice, "onRoomDidConnect").getString("room"));
        assertEquals(0, last(alice, "onRoomDidConnect").getArray("participants").size());
        assertEquals("alice", last(bob, "onRoomDidConnect").getArray("participants").getMap(0).getString("identity"));
        assertEquals("bob", last(alice, "onRoomParticipantDidConnect").getString("participant"));
        assertEquals("primaryVideoTrack", ((com.twilio.video.LocalVideoTrack) thumbnail.getVideoTrack()).getName());
        // While a call is up, the audio mode is expected to be MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.getSystemService(AudioManager.class).getMode());

        // Bob's video reaches the view registered for his identity; nobody's reaches the other.
        ReadableMap added = last(alice, "onParticipantAddedVideoTrack");
        assertEquals("bob", added.getMap("participant").getString("identity"));
        VideoView bobsVideo = view("TwilioRemoteVideoView", 11);
        // A remote view picks its track by the participantIdentity prop; the track's sid must
        // equal the trackId JS got, and "carol" has no track in the room.
        manager("TwilioRemoteVideoView").updateProp(bobsVideo, "participantIdentity", "bob");
        assertEquals(added.getMap("track").getString("trackId"), ((RemoteVideoTrack) bobsVideo.getVideoTrack()).getSid());
        VideoView carolsVideo = view("TwilioRemoteVideoView", 12);
        manager("TwilioRemoteVideoView").updateProp(carolsVideo, "participantIdentity", "carol");
        assertNull(carolsVideo.getVideoTrack());

        // Bob's leaving is expected to reach both views, to take his track off his remote view and
        // to leave Alice in the room.
        command(bob, "disconnect");
        assertEquals("bob", last(bob, "onRoomDidDisconnect").getString("participant"));
        assertEquals("bob", last(alice, "onRoomParticipantDidDisconnect").getString("participant"));
        assertEquals("bob", last(alice, "onParticipantRemovedVideoTrack").getMap("participant").getString("identity"));
        assertNull(bobsVideo.getVideoTrack());
        assertTrue(events(alice, "onRoomDidDisconnect").isEmpty());
    }

    @Test
    public void invalidTokenFailsAndGivesBackTheAudioMode() {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        TwilioWrapperView view = view("TwilioWrapperView", 1);
        // Both connects are expected to fail with their own reason and never send
        // onRoomDidConnect.
        command(view, "connectToRoom", "not-a-token", "call-2");
        assertEquals("The access token is not a JWT", last(view, "onConnectFailure").getString("reason"));
        command(view, "connectToRoom", token(""), "call-2");
        assertEquals("The access token grants no identity", last(view, "onConnectFailure").getString("reason"));
        assertTrue(events(view, "onRoomDidConnect").isEmpty());
        // Failed connects are expected to leave the audio mode at MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void togglesAndCameraSwitchTellTheRoom() {
        manager("TwilioLocalVideoView").updateProp(view("TwilioLocalVideoView", 10), "enabled", true);
        TwilioWrapperView alice = view("TwilioWrapperView", 1);
        TwilioWrapperView bob = view("TwilioWrapperView", 2);
        command(alice, "connectToRoom", token("alice"), "call-3");
        command(bob, "connectToRoom", token("bob"), "call-3");

        // The toggle reports to the sender with its own track id and reaches the other view as a
        // participant event carrying the new enabled state.
        command(bob, "toggleVideo", false);
        assertEquals(false, last(bob, "onVideoChanged").getBoolean("videoEnabled"));
        assertEquals("primaryVideoTrack", last(bob, "onVideoChanged").getString("trackId"));
        assertEquals("bob", last(alice, "onParticipantDisabledTrack").getMap("participant").getString("identity"));
        assertEquals(false, last(alice, "onParticipantDisabledTrack").getMap("track").getBoolean("videoEnabled"));
        command(bob, "toggleVideo", true);
        assertEquals(true, last(alice, "onParticipantEnabledTrack").getMap("track").getBoolean("videoEnabled"));

        command(bob, "toggleAudio", false);
        assertEquals(false, last(bob, "onAudioChanged").getBoolean("audioEnabled"));
        assertEquals("primaryAudioTrack", last(bob, "onAudioChanged").getString("trackId"));

        // The front camera is taken first.
        command(bob, "switchCamera");
        assertEquals(true, last(bob, "onCameraSwitched").getBoolean("isBackCamera"));
        command(bob, "switchCamera");
        assertEquals(false, last(bob, "onCameraSwitched").getBoolean("isBackCamera"));
        // onCameraSwitched goes only to the view that switched.
        assertTrue(events(alice, "onCameraSwitched").isEmpty());
    }

    @Test
    public void statsAndNetworkQualityReachTheirView() {
        manager("TwilioLocalVideoView").updateProp(view("TwilioLocalVideoView", 10), "enabled", true);
        TwilioWrapperView alice = view("TwilioWrapperView", 1);
        command(alice, "connectToRoom", token("alice"), "call-4");
        // Advancing the main looper moves the simulated clock: two seconds with audio on, then one
        // second muted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        command(alice, "toggleAudio", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        command(alice, "getStats");
        ReadableMap stats = last(alice, "onSendRoomStats");
        assertEquals("call-4", stats.getString("roomName"));
        assertEquals("alice", stats.getString("participantIdentity"));
        // The expected counts fit 50 audio packets a second (the last test gets 50 after 1 s) and
        // 30 video packets a second: 2 s × 50 = 100, as audio is muted for the third second, and 3
        // s × 30 = 90.
        assertEquals(100, stats.getDouble("localAudioPacketSent"), 0);
        assertEquals(90, stats.getDouble("localVideoPacketSent"), 0);
        assertEquals(0, stats.getDouble("localVideoPacketLost"), 0);

        // Sets the network quality that the room in "call-4" reports for "alice"; level three is
        // expected to send stats without a toast, and level zero to send 0 and toast a failure.
        Video.setNetworkQualityLevel("call-4", "alice", NetworkQualityLevel.NETWORK_QUALITY_LEVEL_THREE);
        JsSide.idle();
        ReadableMap network = last(alice, "onSendNetworkStats");
        assertEquals("alice", network.getMap("participant").getString("identity"));
        assertEquals(3, network.getMap("networkStats").getDouble("networkQualityLevel"), 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        Video.setNetworkQualityLevel("call-4", "alice", NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ZERO);
        JsSide.idle();
        assertEquals(0, last(alice, "onSendNetworkStats").getMap("networkStats").getDouble("networkQualityLevel"), 0);
        assertEquals("The network connection has failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hangingUpGivesBackTheAudio() {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // The microphone starts muted, so the checks after hanging up can show the call put back
        // the state it found.
        audioManager.setMicrophoneMute(true);
        TwilioWrapperView alice = view("TwilioWrapperView", 1);
        command(alice, "connectToRoom", token("alice"), "call-5");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isMicrophoneMute());

        command(alice, "disconnect");
        assertEquals("alice", last(alice, "onRoomDidDisconnect").getString("participant"));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isMicrophoneMute());
        // After hanging up, no receiver is expected to remain registered for headset plug
        // broadcasts.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());
    }

    @Test
    public void statsWaitForTheRoomAndNeedNoCamera() {
        // The last call's tracks go first: the local video track is shared by every call view.
        TwilioWrapperView alice = view("TwilioWrapperView", 1);
        // Called on a view that never connected, this still has to work, and it releases the
        // tracks an earlier call left.
        command(alice, "disconnect");
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        shadowOf(cameraManager).removeCamera("0");
        shadowOf(cameraManager).removeCamera("1");

        // send without idling: getStats arrives before the room has answered; after idling the
        // room is connected but no stats event is expected yet.
        send(alice, "connectToRoom", token("alice"), "call-6");
        command(alice, "getStats");
        assertEquals("call-6", last(alice, "onRoomDidConnect").getString("room"));
        assertTrue(events(alice, "onSendRoomStats").isEmpty());

        // After 1 s of audio alone, 50 packets are expected, and with no camera the stats carry no
        // video key at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        command(alice, "getStats");
        ReadableMap stats = last(alice, "onSendRoomStats");
        assertEquals(50, stats.getDouble("localAudioPacketSent"), 0);
        assertFalse(stats.hasKey("localVideoPacketSent"));
    }
}
