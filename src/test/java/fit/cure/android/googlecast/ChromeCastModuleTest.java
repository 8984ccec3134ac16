/*
 * Exercises the ChromeCast bridge module against MainActivity's cast context under Robolectric:
 * connection events, loading media, pause and seek, and the lifetime of the status listener.
 * startApp registers a 600000 ms duration for VIDEO with the shadow metadata retriever, and the
 * module reports that as the media length. Positions come back in whole seconds, so this media
 * ends at 600. Each test calls startScan before starting a session; before it, isConnected rejects
 * and the other calls do nothing.
 */
package fit.cure.android.googlecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChromeCastModuleTest {
    private static final String VIDEO = "http://media.test/yoga.mp4";

    private ActivityController<MainActivity> controller;
    private JsSide js;

    private SessionManager startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        js = new JsSide();
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "600000");
        return controller.get().mCastContext.getSessionManager();
    }

    /**
     * Reads the first argument of the getStreamPosition answer, which is the position in seconds.
     */
    private Object position() {
        return js.call("ChromeCast", "getStreamPosition").args[0];
    }

    /**
     * playerState is read as an int and every other key as a boolean, so only boolean status
     * fields can be asked for besides it.
     */
    private List<Object> statuses(String key) {
        List<Object> values = new ArrayList<>();
        for (Object data : js.events("ChromeCast:MediaStatusUpdated")) {
            ReadableMap status = (ReadableMap) data;
            values.add(key.equals("playerState") ? (Object) status.getInt(key) : (Object) status.getBoolean(key));
        }
        return values;
    }

    @Test
    public void aPickedDeviceConnectsUntilDisconnect() {
        SessionManager sessions = startApp();
        JsSide.Answer early = js.call("ChromeCast", "isConnected");
        // Before startScan there is no cast context: isConnected rejects, the three commands
        // return without effect and getStreamPosition stays pending.
        assertEquals("CAST_CONTEXT_NULL", early.code);
        js.call("ChromeCast", "sendMessage", "hello");
        js.call("ChromeCast", "seekCast", 30);
        js.call("ChromeCast", "togglePauseCast");
        assertFalse(js.call("ChromeCast", "getStreamPosition").settled);

        js.call("ChromeCast", "startScan");
        assertEquals(false, js.call("ChromeCast", "isConnected").value);
        sessions.startSession("Living Room TV");
        assertEquals("Living Room TV", ((ReadableMap) js.events("ChromeCast:DeviceConnected").get(0)).getString("deviceName"));
        assertEquals(true, js.call("ChromeCast", "isConnected").value);

        js.call("ChromeCast", "disconnect");
        // DeviceDisconnected carries no data.
        assertNull(js.events("ChromeCast:DeviceDisconnected").get(0));
        assertEquals(false, js.call("ChromeCast", "isConnected").value);
    }

    @Test
    public void loadNeedsASessionAndAUrlThenReportsPlayAndPause() {
        SessionManager sessions = startApp();
        Map<String, Object> constants = ((ChromeCastModule) js.module("ChromeCast")).getConstants();
        js.call("ChromeCast", "startScan");
        // Loading needs an active session first.
        assertEquals("CAST_SESSION_NULL", js.call("ChromeCast", "load", Map.of("mediaUrl", VIDEO), Map.of()).code);

        sessions.startSession("Living Room TV");
        // Without mediaUrl the load rejects with MEDIA_INFO_FAIL.
        assertEquals("MEDIA_INFO_FAIL", js.call("ChromeCast", "load", Map.of("title", "Yoga"), Map.of()).code);
        JsSide.Answer loaded = js.call("ChromeCast", "load", Map.of("mediaUrl", VIDEO, "title", "Yoga"), Map.of("autoplay", false));
        // The duration is the 600000 registered for VIDEO.
        assertEquals(600000.0, ((ReadableMap) loaded.value).getDouble("duration"), 0);

        js.call("ChromeCast", "togglePauseCast");
        js.call("ChromeCast", "togglePauseCast");
        // With autoplay false, the first toggle starts playback and the second pauses it, each
        // sending one status that is matched against the module's own constants.
        assertEquals(List.of(constants.get("playerStatusPlaying"), constants.get("playerStatusPaused")), statuses("playerState"));
        assertEquals(List.of(false, false), statuses("isMediaEnded"));
    }

    @Test
    public void castMediaStartsAtTheSecondsAndSeekMovesThePosition() {
        SessionManager sessions = startApp();
        js.call("ChromeCast", "startScan");
        sessions.startSession("Living Room TV");
        js.call("ChromeCast", "castMedia", VIDEO, "Yoga", "http://media.test/yoga.jpg", true, 90);
        assertEquals(600000.0, ((ReadableMap) js.events("ChromeCast:MediaLoaded").get(0)).getDouble("duration"), 0);
        // castMedia starts at its last argument, 90 seconds.
        assertEquals(90, position());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        // 5.5 s later the position is 95.5, reported as 95 because only whole seconds are kept.
        assertEquals(95, position());
        js.call("ChromeCast", "seekCast", 30);
        assertEquals(30, position());

        js.call("ChromeCast", "seekCast", 599);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Seeking to 599 and waiting 2 s stops at the 600 s end, and the third status marks the
        // media ended.
        assertEquals(600, position());
        assertEquals(List.of(false, false, true), statuses("isMediaEnded"));
    }

    @Test
    public void repeatedLoadsKeepOneStatusListenerThatStopScanRemoves() {
        SessionManager sessions = startApp();
        js.call("ChromeCast", "startScan");
        sessions.startSession("Living Room TV");
        js.call("ChromeCast", "load", Map.of("mediaUrl", VIDEO), Map.of());
        js.call("ChromeCast", "castMedia", VIDEO, "Yoga", "http://media.test/yoga.jpg", true, 0);
        js.call("ChromeCast", "load", Map.of("mediaUrl", VIDEO), Map.of());
        js.events.clear();
        js.call("ChromeCast", "togglePauseCast");
        // Three loads leave one listener, so one toggle yields one status; duplicate listeners
        // would yield three.
        assertEquals(1, statuses("playerState").size());

        js.call("ChromeCast", "stopScan");
        js.call("ChromeCast", "togglePauseCast");
        // Events were not cleared, so a size still at 1 means stopScan removed the listener and
        // the toggle sent nothing.
        assertEquals(1, statuses("playerState").size());
    }

    @Test
    public void mediaTheDeviceCannotOpenFailsToLoad() {
        SessionManager sessions = startApp();
        String broken = "http://media.test/broken.mp4";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        js.call("ChromeCast", "startScan");
        sessions.startSession("Living Room TV");
        // A good load with autoplay false comes first and adds no status, so the list below holds
        // only the failure.
        js.call("ChromeCast", "castMedia", VIDEO, "Yoga", "http://media.test/yoga.jpg", false, 0);

        js.call("ChromeCast", "castMedia", broken, "Yoga", "http://media.test/yoga.jpg", false, 0);
        assertEquals("MEDIA_ERROR", ((ReadableMap) js.events("ChromeCast:MediaLoadingFailed").get(0)).getString("errorMsg"));
        assertEquals(List.of(true), statuses("playerIdleWithError"));
        JsSide.Answer load = js.call("ChromeCast", "load", Map.of("mediaUrl", broken), Map.of());
        // load on the same media rejects with the failure event name as code and MEDIA_ERROR as
        // message.
        assertEquals("ChromeCast:MediaLoadingFailed", load.code);
        assertEquals("MEDIA_ERROR", load.message);
    }

    @Test
    public void listenersLeaveWhileTheHostIsPausedAndOnStopScan() {
        SessionManager sessions = startApp();
        js.call("ChromeCast", "startScan");
        controller.pause();
        JsSide.idle();
        sessions.startSession("Living Room TV");
        controller.resume();
        JsSide.idle();
        // The session started while paused is not reported even after resume, but disconnect is,
        // so the listener is back after resume.
        assertTrue(js.events("ChromeCast:DeviceConnected").isEmpty());
        js.call("ChromeCast", "disconnect");
        assertEquals(1, js.events("ChromeCast:DeviceDisconnected").size());

        js.call("ChromeCast", "stopScan");
        sessions.startSession("Kitchen");
        // After stopScan a new session is not reported.
        assertTrue(js.events("ChromeCast:DeviceConnected").isEmpty());
    }
}
