/*
 * A React Native Android view that runs one Twilio Video call: it creates the local microphone and
 * camera tracks, connects to a room, and forwards room, participant, track and network-quality
 * events to JavaScript through the injected IVideoViewEventEmitter. Control runs
 * connectToRoomWrapper → createLocalMedia → connectToRoom → Video.connect, and then through the
 * callbacks of roomListener, localParticipantListener and remoteParticipantListener.
 * setAudioFocus(true) saves the audio mode and mute state, takes focus and registers three
 * broadcast receivers that move audio between speaker, wired headset and Bluetooth SCO;
 * setAudioFocus(false) undoes this on manual disconnect, connect failure or remote disconnect. The
 * static fields hold the local video track, the thumbnail view and the remote video tracks by
 * identity, so the static register methods can attach renderers. Most steps are also sent to
 * JavaScript as a Gson-serialised LogEvent under "onTrackLog".
 */
package fit.cure.android.twilio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.gson.Gson;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalAudioTrackPublication;
import com.twilio.video.LocalDataTrack;
import com.twilio.video.LocalDataTrackPublication;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.LocalVideoTrackPublication;
import com.twilio.video.NetworkQualityConfiguration;
import com.twilio.video.NetworkQualityLevel;
import com.twilio.video.NetworkQualityVerbosity;
import com.twilio.video.Participant;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tvi.webrtc.voiceengine.WebRtcAudioUtils;

import static com.twilio.video.NetworkQualityLevel.NETWORK_QUALITY_LEVEL_FIVE;
import static com.twilio.video.NetworkQualityLevel.NETWORK_QUALITY_LEVEL_FOUR;
import static com.twilio.video.NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ONE;
import static com.twilio.video.NetworkQualityLevel.NETWORK_QUALITY_LEVEL_THREE;
import static com.twilio.video.NetworkQualityLevel.NETWORK_QUALITY_LEVEL_TWO;
import static com.twilio.video.NetworkQualityLevel.NETWORK_QUALITY_LEVEL_ZERO;

/**
 * Passed as the ISendLogHelper to CameraCapturerCompat in createLocalMedia, so the capturer
 * reports through this view's log path.
 */
public class CustomTwilioVideoView
    extends View
    implements ITwilioMainView, CameraCapturerCompat.ISendLogHelper {
  /**
   * Used for Logcat only, by the static register methods and the Bluetooth receivers; instance
   * logs go to JavaScript through sendLog.
   */
  private static final String TAG = "CustomTwilioVideoView";

  /**
   * Holds the requested room name from connectToRoomWrapper and is then replaced by the server's
   * name in onConnected and onReconnected. It is the roomName of every log map and is null before
   * the first connect.
   */
  private String connectedRoomName = null;
  /**
   * Set to true by handleBluetooth and by the SCO-connected broadcast. Both Bluetooth receivers
   * read it to decide whether to show the "Bluetooth Device Disconnected" toast; the shown code
   * never sets it back to false.
   */
  private boolean connectedToBluetooth = false;
  /**
   * True only between disconnect() and the next connectToRoom. While it is set, onDisconnected
   * skips the audio restore that disconnect() has already done.
   */
  private boolean disconnectedManually;
  private LocalAudioTrack localAudioTrack;
  /**
   * Static, so all instances of this view and registerThumbnailVideoView share one local camera
   * track; disconnect() on any instance releases it and sets it to null for all of them.
   */
  private static LocalVideoTrack localVideoTrack;
  private CameraCapturerCompat cameraCapturer;
  private Room room;
  /**
   * The local participant's identity, set in onConnected. Until then sendLog labels logs with
   * "patient", and the disconnect event carries null.
   */
  private String participantIdentity;
  /**
   * Captured in setAudioFocus(true) and written back in setAudioFocus(false). A second
   * setAudioFocus(true) before the restore overwrites the saved value with the communication-mode
   * state.
   */
  private boolean previousMicrophoneMute;
  private int previousAudioMode;
  private RCTEventEmitter eventEmitter;
  /**
   * Created in onConnected with the room name, the identity and the emitter. getRoomStatistics
   * does nothing while it is null, so no stats are requested before the room connects.
   */
  private RoomStatsListener roomStatsListener = null;

  private IVideoViewEventEmitter videoViewEventEmitter;
  /**
   * Remote video tracks keyed by participant identity, one per identity; a later subscription from
   * the same identity replaces the earlier entry. Static so that registerPrimaryVideoView, which
   * has no instance, can find the track to render.
   */
  private static HashMap<String, VideoTrack> participantVideoTracks
      = new HashMap<String, VideoTrack>();

  /**
   * Static view set by registerThumbnailVideoView. createLocalMedia attaches the local track to
   * it, and switchCamera sets its mirroring.
   */
  private static VideoView thumbnailVideoView;
  private AudioManager audioManager;
  private ConnectivityManager connectivityManager;
  private IntentFilter wiredHeadphoneIntentFilter;
  private IntentFilter bluetoothIntentFilterSco;
  private IntentFilter bluetoothIntentFilter;
  private WiredHeadphoneReceiver wiredHeadphoneReceiver;
  private BluetoothReceiverSco bluetoothReceiverSco;
  private BluetoothReceiver bluetoothReceiver;
  /**
   * Added to the process lifecycle on every connectToRoom and removed in disconnect(), so video
   * pauses whenever the whole app goes to the background during a call.
   */
  private TwilioLifecycleObserver twilioLifecycleObserver;
  private Gson gson;

  /**
   * The context must be a ThemedReactContext, because the cast to reach RCTEventEmitter throws
   * otherwise. The speakerphone is switched on at once; the receivers are only built here and are
   * registered later by setAudioFocus(true).
   */
  public CustomTwilioVideoView(Context context, IVideoViewEventEmitter videoViewEventEmitter) {
    super(context);
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setSpeakerphoneOn(true);
    connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    eventEmitter = ((ThemedReactContext) context).getJSModule(RCTEventEmitter.class);
    wiredHeadphoneIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    bluetoothIntentFilterSco = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    this.wiredHeadphoneReceiver = new WiredHeadphoneReceiver();
    this.bluetoothReceiverSco = new BluetoothReceiverSco();
    this.bluetoothReceiver = new BluetoothReceiver();
    this.videoViewEventEmitter = videoViewEventEmitter;
    this.twilioLifecycleObserver = new TwilioLifecycleObserver();
    gson = new Gson();
  }

  /**
   * Order matters: echo cancellation is configured before the audio track exists, the camera
   * capturer before the video track, and connectToRoom runs last so the tracks it finds are
   * published. If the camera reports no formats, localVideoTrack keeps its current static value,
   * and the room is joined with audio only when that value is null.
   */
  private void createLocalMedia(String accessToken, String roomName) {

    // enable audio processing
    if (AcousticEchoCanceler.isAvailable() && WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
      WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
      WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();
    }

    // Share your microphone
    localAudioTrack = LocalAudioTrack.create(getContext(), true, "primaryAudioTrack");

    // Share your camera

    sendLogDebugMessage("Create local media");
      // Opens the front camera when it is available and the back camera otherwise; `this` lets the
      // capturer log through sendLog.
      cameraCapturer = new CameraCapturerCompat(getContext(), getAvailableCameraSource(), this);

      // An empty list of supported formats means no usable camera, so no video track is created.
      if (cameraCapturer.getVideoCapturer().getSupportedFormats().size() > 0) {
          sendLogDebugMessage("cameraCapturer.getSupportedFormats().size() " + cameraCapturer.getVideoCapturer().getSupportedFormats());
          localVideoTrack = LocalVideoTrack.create(getContext(),
                  true,
                  cameraCapturer.getVideoCapturer(),
                  "primaryVideoTrack");


          // Covers a thumbnail view that registered before the track existed; a view that
          // registers later is attached by registerThumbnailVideoView.
          if (thumbnailVideoView != null && localVideoTrack != null) {
              sendLogDebugMessage("thumbnailVideoView & localVideoTrack");
              localVideoTrack.addRenderer(thumbnailVideoView);
          }

      }


      // Runs whether or not a video track was made, so a device without a usable camera still
      // joins with audio.
      connectToRoom(accessToken, roomName);
  }
  /**
   * Picks the front camera whenever isSourceAvailable reports it, and falls back to the back
   * camera without checking it.
   */
  private CameraCapturer.CameraSource getAvailableCameraSource() {
    return (CameraCapturer.isSourceAvailable(CameraCapturer.CameraSource.FRONT_CAMERA)) ?
        (CameraCapturer.CameraSource.FRONT_CAMERA) :
        (CameraCapturer.CameraSource.BACK_CAMERA);
  }

  /**
   * Walks the chain of ContextWrapper base contexts until it finds an Activity; it returns null if
   * the chain ends without one.
   */
  private Activity getActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  /**
   * Entry point of the connect flow. The room name is stored first so the logs that
   * createLocalMedia sends already carry it.
   */
  @Override
  public void connectToRoomWrapper(String accessToken, String roomName) {
    connectedRoomName = roomName;
    this.sendLogDebugMessage("Starting connect flow");
    this.createLocalMedia(accessToken, roomName);
  }

  /**
   * Builds the connect options and starts the connection; the result arrives later in
   * roomListener. Called from createLocalMedia after the local tracks exist, so they can be added
   * to the options.
   */
  public void connectToRoom(String accessToken, String roomName) {
    sendLogDebugMessage("connectToRoom");
    if (this.twilioLifecycleObserver != null) {
      // The observer turns local video off on ON_STOP and on again on ON_START for as long as the
      // call lasts.
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this.twilioLifecycleObserver);
    }

    // Cleared so that a disconnect started by the server or the network lets onDisconnected
    // restore the audio state.
    disconnectedManually = false;
    // Audio mode, focus and routing are set before connecting, so the call starts on the right
    // output.
    setAudioFocus(true);

    // Minimal verbosity for both the local and the remote participant, which is enough for the
    // level callbacks used here.
    NetworkQualityConfiguration networkQualityConfiguration =
            new NetworkQualityConfiguration(
                    NetworkQualityVerbosity.NETWORK_QUALITY_VERBOSITY_MINIMAL,
                    NetworkQualityVerbosity.NETWORK_QUALITY_VERBOSITY_MINIMAL);

    // The access token is the only credential; an invalid token surfaces as onConnectFailure
    // rather than as an exception here.
    ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(accessToken);

    connectOptionsBuilder.roomName(roomName)
            .enableNetworkQuality(true)
            .networkQualityConfiguration(networkQualityConfiguration)
            .region("in1");


    // A track is added only when present, so the options never hold a list with a null track.
    if (localAudioTrack != null) {
      sendLogDebugMessage("connectToRoom localAudioTrack");
      connectOptionsBuilder
          .audioTracks(Collections.singletonList(localAudioTrack));
    }

    if (localVideoTrack != null) {
      sendLogDebugMessage("connectToRoom localVideoTrack");
      connectOptionsBuilder
          .videoTracks(Collections.singletonList(localVideoTrack));
    }

    LogEvent logEvent = new LogEvent();
    logEvent.setDebugMessage("Patient trying to connect with twilio in app");
    // Sent before Video.connect so the attempt is recorded even if connecting fails at once.
    pushEvent(this, "onSendTrackEvent" , getLogRoomEvent(roomName, null , logEvent));
    // Video.connect returns the Room at once, before it connects; room stays set until
    // onDisconnected clears it.
    room = Video.connect(getContext(), connectOptionsBuilder.build(), roomListener());
  }

  /**
   * With true: save the audio mode, request focus, switch to MODE_IN_COMMUNICATION, save the mute
   * state and unmute, route to Bluetooth on API 23+, then register the three receivers. With
   * false: restore the mode, abandon focus, restore the mute state and unregister the receivers.
   */
  private void setAudioFocus (boolean setFocus) {
    sendLogDebugMessage("setAudioFocus " + setFocus);
    if (setFocus) {
      // Read before setMode below, so the mode from before the call is what gets restored.
      previousAudioMode = audioManager.getMode();
      requestAudioFocus();
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // Saved just before the unmute on the next line, so setAudioFocus(false) can bring back a
      // mute the user had set.
      previousMicrophoneMute = audioManager.isMicrophoneMute();
      audioManager.setMicrophoneMute(false);
      // handleBluetooth uses AudioManager.getDevices, which needs API 23.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        handleBluetooth();
      }
      // ACTION_HEADSET_PLUG is a sticky broadcast, so the headset receiver fires right after this
      // call with the current plug state and sets the speaker to match.
      getContext().registerReceiver(wiredHeadphoneReceiver, wiredHeadphoneIntentFilter);
      getContext().registerReceiver(bluetoothReceiverSco, bluetoothIntentFilterSco);
      getContext().registerReceiver(bluetoothReceiver, bluetoothIntentFilter);
    } else {
      audioManager.setMode(previousAudioMode);
      audioManager.abandonAudioFocus(afChangeListener);
      audioManager.setMicrophoneMute(previousMicrophoneMute);
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
      // for example when setAudioFocus(false) runs twice. The exception is caught and printed so
      // teardown does not crash; any receivers after the one that failed in this block stay
      // registered.
      try {
        getContext().unregisterReceiver(wiredHeadphoneReceiver);
        getContext().unregisterReceiver(bluetoothReceiverSco);
        getContext().unregisterReceiver(bluetoothReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Scans every audio device and routes audio to the first Bluetooth SCO device it finds: SCO on,
   * speaker off, and connectedToBluetooth set. If there is no SCO device, the routing is left
   * unchanged.
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private void handleBluetooth() {
    // GET_DEVICES_ALL returns inputs and outputs, so one headset can appear twice; the break below
    // stops after the first match.
    AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);

    for (AudioDeviceInfo device:devices) {
      if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
        Toast.makeText(getContext(), "Connecting to Bluetooth Device",
                Toast.LENGTH_SHORT).show();
        LogEvent logEvent = new LogEvent();
        logEvent.setDebugMessage("Connecting to Bluetooth Device " + device.getProductName() + " sink " + device.isSink() + " source " + device.isSource());
        logEvent.setBluetooth(true);
        logEvent.setAudioDevice(device.getProductName().toString());
        this.sendLog(logEvent);
        connectedToBluetooth = true;
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        break;
      }
    }
  }

  /**
   * Asks for permanent focus for voice communication. API 26+ uses an AudioFocusRequest with
   * speech attributes; older versions use the stream-type overload. The returned result is not
   * checked, so the call continues even when focus is denied.
   */
  private void requestAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes playbackAttributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build();
      AudioFocusRequest focusRequest =
              new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                      .setAudioAttributes(playbackAttributes)
                      .setAcceptsDelayedFocusGain(true)
                      .setOnAudioFocusChangeListener(afChangeListener)
                      .build();
      audioManager.requestAudioFocus(focusRequest);
    } else {
      audioManager.requestAudioFocus(afChangeListener,AudioManager.STREAM_VOICE_CALL,AudioManager.AUDIOFOCUS_GAIN);
    }
  }

  /**
   * Tears down in this order: log, stop lifecycle tracking, disconnect the room and restore audio,
   * then release the local tracks. The tracks are released even when no room exists.
   */
  public void disconnect() {
    LogEvent logEvent = new LogEvent();
    logEvent.setLocalMemberConnection("DisconnectedManual");
    this.sendLog(logEvent);
    if (this.twilioLifecycleObserver != null) {
      ProcessLifecycleOwner.get().getLifecycle().removeObserver(this.twilioLifecycleObserver);
    }

    // onDisconnected sets room to null, so after a remote disconnect this block is skipped; that
    // callback has already restored the audio.
    if (room != null
        && (room.getState() != Room.State.DISCONNECTED)) {
      // room.disconnect() reports back later through onDisconnected, so the flag must be set
      // before that callback runs.
      room.disconnect();
      // Focus, mode, mute and receivers are given back here, so onDisconnected skips
      // setAudioFocus(false) while this flag is set. connectToRoom sets it back to false.
      disconnectedManually = true;
      setAudioFocus(false);
    }

    // Released after the room disconnect, so tracks that are still published are not released.
    // Setting them to null makes toggleAudio and toggleVideo do nothing until the next connect.
    if (localAudioTrack != null) {
      localAudioTrack.release();
      localAudioTrack = null;
    }
    if (localVideoTrack != null) {
      localVideoTrack.release();
      localVideoTrack = null;
    }
  }

  /**
   * Switches the capturer, then reads the new source to log it, mirror the thumbnail and emit
   * onCameraSwitched with isBackCamera. With no capturer, only the log is sent.
   */
  public void switchCamera() {
    LogEvent logEvent = new LogEvent();
    logEvent.setDebugMessage("switchCamera");
    if (cameraCapturer != null) {
      cameraCapturer.switchCamera();
      boolean isFrontCamera = cameraCapturer.getCameraSource() == CameraCapturer.CameraSource.FRONT_CAMERA;
      logEvent.setSwitchCamera(isFrontCamera ? "FRONT_CAMERA" : "BACK_CAMERA");
      // The thumbnail is mirrored only for the front camera and only while visible, so a self view
      // behaves like a mirror.
      if (thumbnailVideoView.getVisibility() == View.VISIBLE) {
        thumbnailVideoView.setMirror(isFrontCamera);
      }
      WritableMap event = new WritableNativeMap();
      event.putBoolean("isBackCamera", !isFrontCamera);
      pushEvent(this, "onCameraSwitched", event);
    }
    this.sendLog(logEvent);
  }

  /**
   * Turns the local camera track on or off and tells JavaScript through onVideoChanged. No event
   * is sent when there is no track. The lifecycle observer calls this too, so JavaScript sees
   * background and foreground changes as video toggles.
   */
  public void toggleVideo(boolean enable) {
    LogEvent logEvent = new LogEvent();
    logEvent.setDebugMessage("toggleVideo "+ enable);
    logEvent.setVideo(enable);
    this.sendLog(logEvent);
    if (localVideoTrack != null) {
      localVideoTrack.enable(enable);
      WritableMap event = new WritableNativeMap();
      event.putBoolean("videoEnabled", enable);
      event.putString("trackId", localVideoTrack.getName());
      pushEvent(this, "onVideoChanged", event);
    }
  }

  /**
   * Turns the local microphone track on or off and emits onAudioChanged with the track name.
   * afChangeListener calls it too, so a transient focus loss shows up in JavaScript as audio being
   * disabled.
   */
  public void toggleAudio(boolean enable) {
    LogEvent logEvent = new LogEvent();
    logEvent.setDebugMessage("toggleAudio "+ enable);
    logEvent.setAudio(enable);
    this.sendLog(logEvent);
    if (localAudioTrack != null) {
      localAudioTrack.enable(enable);
      WritableMap event = new WritableNativeMap();
      event.putBoolean("audioEnabled", enable);
      event.putString("trackId", localAudioTrack.getName());
      pushEvent(this, "onAudioChanged", event);
    }
  }

  /**
   * Returns a new listener for each connect; every callback logs, and only some of them change
   * state or emit events.
   */
  private Room.Listener roomListener() {
    return new Room.Listener() {
      @Override
      public void onConnected(@NonNull Room room) {
        connectedRoomName = room.getName();
        LocalParticipant localParticipant = room.getLocalParticipant();
        localParticipant.setListener(localParticipantListener);
        participantIdentity = localParticipant.getIdentity();
        // The cast requires the injected emitter to also be a View; any other emitter makes this
        // throw here.
        roomStatsListener = new RoomStatsListener(connectedRoomName, participantIdentity, eventEmitter, (View) videoViewEventEmitter);
        LogEvent logEvent = new LogEvent();
        logEvent.setDebugMessage("roomListener onConnected " + room.getName());
        logEvent.setLocalMemberConnection("Connected");
        sendLog(logEvent);
        WritableMap event = new WritableNativeMap();
        event.putString("room", room.getName());
        List<RemoteParticipant> participants = room.getRemoteParticipants();
        WritableArray participantsWrArr = new WritableNativeArray();
        for (RemoteParticipant participant : participants) {
          WritableMap participantMap = new WritableNativeMap();
          participantMap.putString("identity", participant.getIdentity());
          participantsWrArr.pushMap(participantMap);
        }
        event.putArray("participants", participantsWrArr);
        pushEvent(CustomTwilioVideoView.this, "onRoomDidConnect", event);
        LogEvent logPatEvent = new LogEvent();
        logPatEvent.setDebugMessage("Patient connected in app");
        pushEvent(CustomTwilioVideoView.this, "onSendTrackEvent" , getLogRoomEvent(connectedRoomName , participantIdentity, logPatEvent));
        sendLogDebugMessage("Patient connected in app");
        // Participants already in the room get no onParticipantConnected callback, so each one is
        // handled here; addRemoteParticipant emits onRoomParticipantDidConnect for it and sets its
        // listener.
        for (RemoteParticipant participant : participants) {
          participant.setListener(remoteParticipantListener());
          addRemoteParticipant(participant);
        }
      }

      @Override
      public void onConnectFailure(@NonNull Room room, @NonNull TwilioException e) {
        LogEvent logEvent = new LogEvent();
        logEvent.setLocalMemberConnection("ConnectFailure");
        logEvent.setError("roomListener onConnectFailure "+e.getExplanation());
        sendLog(logEvent);
        WritableMap event = new WritableNativeMap();
        event.putString("reason", e.getExplanation());
        setAudioFocus(false);
        pushEvent(CustomTwilioVideoView.this, "onConnectFailure", event);
      }

      @Override
      public void onReconnecting(@NonNull Room room, @NonNull TwilioException e) {
        LogEvent logEvent = new LogEvent();
        logEvent.setLocalMemberConnection("Reconnecting");
        logEvent.setError("roomListener onReconnecting "+e.getExplanation());
        sendLog(logEvent);
      }

      @Override
      public void onReconnected(@NonNull Room room) {
        LogEvent logEvent = new LogEvent();
        logEvent.setLocalMemberConnection("Reconnected");
        logEvent.setDebugMessage("roomListener onReconnected " + room.getName());
        CustomTwilioVideoView.this.sendLog(logEvent);
        connectedRoomName = room.getName();
      }

      @Override
      public void onDisconnected(@NonNull Room room, TwilioException e) {
        LogEvent logEvent = new LogEvent();
        logEvent.setLocalMemberConnection("Disconnected");
        logEvent.setDebugMessage("roomListener onDisconnected");
        if (e != null) {
          logEvent.setError(e.getExplanation());
        }
        sendLog(logEvent);
        WritableMap event = new WritableNativeMap();
        event.putString("participant", participantIdentity);
        LogEvent logDisEvent = new LogEvent();
        logDisEvent.setDebugMessage("Patient disconnected in app");
        pushEvent(CustomTwilioVideoView.this, "onSendTrackEvent" , getLogRoomEvent(connectedRoomName , participantIdentity, logDisEvent));
        pushEvent(CustomTwilioVideoView.this, "onRoomDidDisconnect", event);
        // With room null, getRoomStatistics and the room branch of disconnect() do nothing until
        // the next connect.
        CustomTwilioVideoView.this.room = null;
        // After disconnect() the audio has already been restored and the receivers unregistered,
        // so running setAudioFocus(false) again is skipped.
        if (!disconnectedManually) {
          setAudioFocus(false);
        }
      }

      @Override
      public void onParticipantConnected(@NonNull Room room, @NonNull RemoteParticipant participant) {
        LogEvent logEvent = new LogEvent();
        logEvent.setRemoteMemberConnection("Connected");
        logEvent.setRemoteMemberIdentity(participant.getIdentity());
        logEvent.setDebugMessage("roomListener onParticipantConnected " + participant.getIdentity());
        sendLog(logEvent);
        addRemoteParticipant(participant);
      }

      @Override
      public void onParticipantDisconnected(@NonNull Room room, @NonNull RemoteParticipant participant) {
        LogEvent logEvent = new LogEvent();
        logEvent.setRemoteMemberConnection("Disconnected");
        logEvent.setRemoteMemberIdentity(participant.getIdentity());
        logEvent.setDebugMessage("roomListener onParticipantDisconnected " + participant.getIdentity());
        sendLog(logEvent);
        removeRemoteParticipant(participant);
      }

      @Override
      public void onRecordingStarted(@NonNull Room room) {
        sendLogDebugMessage("roomListener onRecordingStarted "+ room.getName());
      }

      @Override
      public void onRecordingStopped(@NonNull Room room) {
        sendLogDebugMessage("roomListener onRecordingStopped "+ room.getName());
      }
    };
  }

  /**
   * Builds the map used by both onTrackLog and onSendTrackEvent: roomName, participantIdentity,
   * and the whole LogEvent serialised to JSON by Gson under debugMessage. Null arguments are put
   * into the map as they are.
   */
  private WritableMap getLogRoomEvent(String roomName , String participantIdentity, LogEvent logEvent) {
    WritableMap event = new WritableNativeMap();
    event.putString("roomName", roomName);
    event.putString("participantIdentity", participantIdentity);
    event.putString("debugMessage", gson.toJson(logEvent));
    return event;
  }

  /**
   * Wraps a plain message in a LogEvent so every log follows the same path through sendLog.
   */
  public void sendLogDebugMessage(String message) {
    LogEvent logEvent = new LogEvent();
    logEvent.setDebugMessage(message);
    this.sendLog(logEvent);
  }

  /**
   * Adds the local identity to the event once it is known and emits onTrackLog. Before onConnected
   * the map's participantIdentity falls back to "patient", because TextUtils.isEmpty treats null
   * and "" alike.
   */
  public void sendLog(LogEvent logEvent) {
    if (!TextUtils.isEmpty(this.participantIdentity)) {
      logEvent.setLocalMemberIdentity(this.participantIdentity);
    }
    pushEvent(this, "onTrackLog", getLogRoomEvent(connectedRoomName ,
            TextUtils.isEmpty(this.participantIdentity) ? "patient" : this.participantIdentity,  logEvent));
  }

  /**
   * Emits onRoomParticipantDidConnect and a tracking event with the remote identity, then sets a
   * fresh listener so this participant's track callbacks reach this view.
   */
  private void addRemoteParticipant(RemoteParticipant remoteParticipant) {
    sendLogDebugMessage("addRemoteParticipant " + remoteParticipant.getIdentity());
    WritableMap event = new WritableNativeMap();
    event.putString("participant", remoteParticipant.getIdentity());
    pushEvent(this, "onRoomParticipantDidConnect", event);
    LogEvent logConnectEvent = new LogEvent();
    logConnectEvent.setDebugMessage("Doctor connected in app");
    pushEvent(this, "onSendTrackEvent" , getLogRoomEvent(connectedRoomName , remoteParticipant.getIdentity(), logConnectEvent));
    remoteParticipant.setListener(remoteParticipantListener());
  }

  /**
   * Emits the disconnect and tracking events for every participant. Only a participant whose
   * identity equals the local identity goes on to have its listener replaced; every other
   * participant returns early.
   */
  private void removeRemoteParticipant(RemoteParticipant remoteParticipant) {
    sendLogDebugMessage("removeRemoteParticipant " + remoteParticipant.getIdentity());
    WritableMap event = new WritableNativeMap();
    event.putString("participant", remoteParticipant.getIdentity());
    pushEvent(this, "onRoomParticipantDidDisconnect", event);
    LogEvent logDisEvent = new LogEvent();
    logDisEvent.setDebugMessage("Doctor disconnected in app");
    pushEvent(this, "onSendTrackEvent" , getLogRoomEvent(connectedRoomName , remoteParticipant.getIdentity(), logDisEvent));

    if (!remoteParticipant.getIdentity().equals(participantIdentity)) {
      return;
    }
    remoteParticipant.setListener(remoteParticipantListener());
  }

  /**
   * Field listener attached to the local participant in onConnected. Publication results are only
   * logged; network-quality changes drive toasts and the onSendNetworkStats event.
   */
  LocalParticipant.Listener localParticipantListener = new LocalParticipant.Listener() {

      @Override
      public void onAudioTrackPublished(@NonNull LocalParticipant localParticipant, @NonNull LocalAudioTrackPublication
          localAudioTrackPublication) {
        sendLogDebugMessage("localParticipantListener onAudioTrackPublished");
      }

      @Override
      public void onAudioTrackPublicationFailed(@NonNull LocalParticipant localParticipant, @NonNull LocalAudioTrack localAudioTrack,
                                                @NonNull TwilioException twilioException) {
        sendLogDebugMessage("localParticipantListener onAudioTrackPublicationFailed "+twilioException.getExplanation());
      }

      @Override
      public void onVideoTrackPublished(@NonNull LocalParticipant localParticipant, @NonNull LocalVideoTrackPublication localVideoTrackPublication) {
        sendLogDebugMessage("localParticipantListener onVideoTrackPublished");
      }

      @Override
      public void onVideoTrackPublicationFailed(@NonNull LocalParticipant localParticipant, @NonNull LocalVideoTrack localVideoTrack,
                                                @NonNull TwilioException twilioException) {
        sendLogDebugMessage("localParticipantListener onVideoTrackPublicationFailed "+twilioException.getExplanation());
      }

      @Override
      public void onDataTrackPublished(@NonNull LocalParticipant localParticipant, @NonNull LocalDataTrackPublication localDataTrackPublication) {
        sendLogDebugMessage("localParticipantListener onDataTrackPublished");
      }

      @Override
      public void onDataTrackPublicationFailed(@NonNull LocalParticipant localParticipant, @NonNull LocalDataTrack localDataTrack,
                                               @NonNull TwilioException twilioException) {
        sendLogDebugMessage("localParticipantListener onDataTrackPublicationFailed "+twilioException.getExplanation());
      }

      // Level TWO and level ONE show toasts throttled by showNetworkQualityToast. ZERO and UNKNOWN
      // force a toast; THREE to FIVE show none. Every level is logged and sent to JavaScript.
      @Override
      public void onNetworkQualityLevelChanged(@NonNull LocalParticipant localParticipant , @NonNull NetworkQualityLevel networkQualityLevel) {
        LogEvent logEvent = new LogEvent();
        logEvent.setDebugMessage("localParticipantListener onNetworkQualityLevelChanged " + networkQualityLevel.name());
        logEvent.setLocalNetworkQualityLevel(LogEvent.getNetworkQualityNumber(networkQualityLevel));
        CustomTwilioVideoView.this.sendLog(logEvent);
        if (networkQualityLevel == NETWORK_QUALITY_LEVEL_TWO) {
          showNetworkQualityToast("The Network Quality is Bad", false);
        } else if (networkQualityLevel == NETWORK_QUALITY_LEVEL_ONE) {
          showNetworkQualityToast("The Network Quality is Very Bad", false);
        } else if (networkQualityLevel == NETWORK_QUALITY_LEVEL_ZERO) {
          showNetworkQualityToast("The network connection has failed", true);
        } else if (networkQualityLevel == NetworkQualityLevel.NETWORK_QUALITY_LEVEL_UNKNOWN) {
          showNetworkQualityToast("Unknown Network error detected", true);
        }
        pushEvent(CustomTwilioVideoView.this, "onSendNetworkStats" , buildNetworkStatsEvent(localParticipant, networkQualityLevel));
      }
    };



  /**
   * Returns a new listener on each call. Beyond logging, only video subscribe, unsubscribe, enable
   * and disable reach JavaScript, and the remote network level is only logged.
   */
  private RemoteParticipant.Listener remoteParticipantListener() {
    return new RemoteParticipant.Listener() {
      @Override
      public void onAudioTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackPublished");
      }

      @Override
      public void onAudioTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackUnpublished");
      }

      @Override
      public void onAudioTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication
          remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackSubscribed");
      }

      @Override
      public void onAudioTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication
          remoteAudioTrackPublication, @NonNull TwilioException twilioException) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackSubscriptionFailed " + (twilioException != null ? twilioException.getExplanation() : ""));
      }

      @Override
      public void onAudioTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication
          remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackUnsubscribed");
      }

      @Override
      public void onVideoTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackPublished");
      }

      @Override
      public void onVideoTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackUnpublished");
      }

      @Override
      public void onVideoTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication, @NonNull RemoteVideoTrack remoteVideoTrack) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackSubscribed");
        // Stores the track under the participant's identity and emits
        // onParticipantAddedVideoTrack; nothing renders until registerPrimaryVideoView is called
        // for that identity.
        addRemoteParticipantVideo(remoteParticipant, remoteVideoTrack, remoteVideoTrackPublication);
      }

      @Override
      public void onVideoTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication, @NonNull TwilioException twilioException) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackSubscriptionFailed " + (twilioException != null ? twilioException.getExplanation() : ""));
      }

      @Override
      public void onVideoTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication, @NonNull RemoteVideoTrack remoteVideoTrack) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackUnsubscribed");
        // Drops the stored track and emits onParticipantRemovedVideoTrack with the track passed in
        // by the SDK.
        removeRemoteParticipantVideo(remoteParticipant, remoteVideoTrack, remoteVideoTrackPublication);
      }

      @Override
      public void onDataTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onDataTrackPublished");
      }

      @Override
      public void onDataTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication
          remoteDataTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onDataTrackUnpublished");
      }

      @Override
      public void onDataTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication
          remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack) {
        sendLogDebugMessage("remoteParticipantListener onDataTrackSubscribed");
      }

      @Override
      public void onDataTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication
          remoteDataTrackPublication, @NonNull TwilioException twilioException) {
        sendLogDebugMessage("remoteParticipantListener onDataTrackSubscriptionFailed " + (twilioException != null ? twilioException.getExplanation() : ""));
      }

      @Override
      public void onDataTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication
          remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack) {
        sendLogDebugMessage("remoteParticipantListener onDataTrackUnsubscribed");
      }

      @Override
      public void onAudioTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication
          remoteAudioTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackEnabled");
      }

      @Override
      public void onAudioTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication
          remoteAudioTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onAudioTrackDisabled");
      }

      @Override
      public void onVideoTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackEnabled");
        // The publication's track is passed through as is; if it is null,
        // buildParticipantVideoEvent sends an empty track map.
        WritableMap eventMap = buildParticipantVideoEvent(remoteParticipant, remoteVideoTrackPublication.getRemoteVideoTrack()
            , remoteVideoTrackPublication);
        pushEvent(CustomTwilioVideoView.this, "onParticipantEnabledTrack", eventMap);
      }

      @Override
      public void onVideoTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication
          remoteVideoTrackPublication) {
        sendLogDebugMessage("remoteParticipantListener onVideoTrackDisabled");
        WritableMap eventMap = buildParticipantVideoEvent(remoteParticipant, remoteVideoTrackPublication.getRemoteVideoTrack()
            , remoteVideoTrackPublication);
        pushEvent(CustomTwilioVideoView.this, "onParticipantDisabledTrack", eventMap);
      }

      // The remote level is logged only: no toast and no onSendNetworkStats, unlike the local
      // listener.
      @Override
      public void onNetworkQualityLevelChanged(@NonNull RemoteParticipant remoteParticipant , @NonNull NetworkQualityLevel networkQualityLevel) {
        LogEvent logEvent = new LogEvent();
        logEvent.setDebugMessage("remoteParticipantListener onNetworkQualityLevelChanged " + networkQualityLevel.name());
        logEvent.setRemoteNetworkQualityLevel(LogEvent.getNetworkQualityNumber(networkQualityLevel));
        CustomTwilioVideoView.this.sendLog(logEvent);
      }
    };
  }

  /**
   * Shape: {participant: {identity}, track: {trackId, videoEnabled}}. trackId is the publication's
   * track SID, not the track name that toggleVideo sends. A null videoTrack leaves the track map
   * empty.
   */
  private WritableMap buildParticipantVideoEvent(Participant participant, VideoTrack videoTrack, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    sendLogDebugMessage("buildParticipantVideoEvent ");
    WritableMap participantMap = new WritableNativeMap();
    participantMap.putString("identity", participant.getIdentity());
    WritableMap trackMap = new WritableNativeMap();

    if (videoTrack != null) {
      trackMap.putString("trackId", remoteVideoTrackPublication.getTrackSid());
      trackMap.putBoolean("videoEnabled", videoTrack.isEnabled());
    }

    WritableMap eventMap = new WritableNativeMap();
    eventMap.putMap("participant", participantMap);
    eventMap.putMap("track", trackMap);
    return eventMap;
  }

  /**
   * Shape: {participant: {identity}, networkStats: {networkQualityLevel}}. Levels ZERO to FIVE map
   * to 0.0 to 5.0 and anything else, such as UNKNOWN, to -1.0; for example,
   * NETWORK_QUALITY_LEVEL_THREE gives 3.0.
   */
  private WritableMap buildNetworkStatsEvent(@NonNull Participant participant , NetworkQualityLevel networkQualityLevel) {
    WritableMap networkStats = new WritableNativeMap();
    WritableMap participantMap = new WritableNativeMap();
    participantMap.putString("identity", participant.getIdentity());
    networkStats.putDouble("networkQualityLevel", networkQualityLevel == NETWORK_QUALITY_LEVEL_ZERO ? 0.0 :
            networkQualityLevel == NETWORK_QUALITY_LEVEL_ONE ? 1.0 :
                    networkQualityLevel == NETWORK_QUALITY_LEVEL_TWO ? 2.0 :
                            networkQualityLevel == NETWORK_QUALITY_LEVEL_THREE ? 3.0 :
                                    networkQualityLevel == NETWORK_QUALITY_LEVEL_FOUR ? 4.0 :
                                            networkQualityLevel == NETWORK_QUALITY_LEVEL_FIVE ? 5.0 : -1.0);

    WritableMap eventMap = new WritableNativeMap();
    eventMap.putMap("participant", participantMap);
    eventMap.putMap("networkStats", networkStats);
    return eventMap;
  }

  /**
   * Replaces any track already stored for this identity, so each participant has at most one
   * entry, then emits onParticipantAddedVideoTrack.
   */
  private void addRemoteParticipantVideo(Participant participant, RemoteVideoTrack remoteVideoTrack, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    sendLogDebugMessage("addRemoteParticipantVideo ");
    VideoTrack participantVideoTrack = participantVideoTracks.get(participant.getIdentity());

    if (participantVideoTrack != null) {
      sendLogDebugMessage("addRemoteParticipantVideo participantVideoTrack.removeRenderer(primaryVideoView)");
      participantVideoTracks.remove(participant.getIdentity());
    }

    participantVideoTracks.put(participant.getIdentity(), remoteVideoTrack);
    sendLogDebugMessage("remoteVideoTrack.isEnabled()");
    pushEvent(CustomTwilioVideoView.this, "onParticipantAddedVideoTrack",
        buildParticipantVideoEvent(participant, remoteVideoTrack , remoteVideoTrackPublication));
  }

  /**
   * Removes the entry for this identity whether or not one was stored, then emits
   * onParticipantRemovedVideoTrack.
   */
  private void removeRemoteParticipantVideo(Participant participant, RemoteVideoTrack remoteVideoTrack, RemoteVideoTrackPublication remoteVideoTrackPublication) {
    sendLogDebugMessage("removeRemoteParticipantVideo");
    VideoTrack participantVideoTrack = participantVideoTracks.get(participant.getIdentity());

    if (participantVideoTrack != null) {
      sendLogDebugMessage("removeRemoteParticipantVideo participantVideoTrack.removeRenderer(primaryVideoView)");
    }
    participantVideoTracks.remove(participant.getIdentity());
    pushEvent(CustomTwilioVideoView.this, "onParticipantRemovedVideoTrack",
        buildParticipantVideoEvent(participant, remoteVideoTrack , remoteVideoTrackPublication));
  }

  /**
   * Every JavaScript event goes through the injected emitter, with this view or the given view as
   * its source.
   */
  void pushEvent(View view, String name, WritableMap data) {
    videoViewEventEmitter.pushEvent(view, name, data);
  }

  /**
   * Attaches the view to the stored track for the identity in trackIdentifier. If no track is
   * stored yet, nothing happens and nothing retries later, so this must be called after
   * onParticipantAddedVideoTrack.
   */
  public static void registerPrimaryVideoView(VideoView v, TrackIdentifier trackIdentifier) {
    Log.i(TAG, "registerPrimaryVideoView");
    VideoTrack participantVideoTrack = participantVideoTracks.get(trackIdentifier.getParticipantIdentity());
    if (participantVideoTrack != null) {
      Log.i(TAG, "participantVideoTrack.addRenderer(v)");
      participantVideoTrack.addRenderer(v);
    }
  }

  /**
   * Stores the view even when no local track exists yet, so createLocalMedia can attach the track
   * when it is created.
   */
  public static void registerThumbnailVideoView(VideoView v) {
    Log.i(TAG, "registerThumbnailVideoView");
    thumbnailVideoView = v;
    if (localVideoTrack != null) {
      Log.i(TAG, "localVideoTrack.addRenderer(v)");
      localVideoTrack.addRenderer(v);
    }
  }

  /**
   * Reacts to focus changes from the system and logs each focus code.
   */
  private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    public void onAudioFocusChange(int focusChange) {
      LogEvent logEvent = new LogEvent();
      logEvent.setAudioFocus(focusChange);
      logEvent.setDebugMessage("onAudioFocusChange "+ focusChange);
      CustomTwilioVideoView.this.sendLog(logEvent);
      // A transient loss mutes the local track through toggleAudio, which also emits
      // onAudioChanged.
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        // Mute the local audio track
        toggleAudio(false);
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
        // On a permanent loss, focus is abandoned but the local track stays enabled.
        audioManager.abandonAudioFocus(afChangeListener);
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
        // Ducking leaves the current audio state unchanged
      } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        // On regaining focus: unmute the track, use the speaker unless a wired headset is in,
        // unmute the microphone, and reroute to Bluetooth SCO on API 23+.
        toggleAudio(true);
        // Your app has been granted audio focus again
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        audioManager.setMicrophoneMute(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
          handleBluetooth();
        }
      }
    }
  };

  /**
   * Watches the process lifecycle, not one activity, so video turns off only when the whole app
   * leaves the foreground. Audio is not changed.
   */
  class TwilioLifecycleObserver implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
      sendLogDebugMessage("Lifecycle.Event.ON_START");
      toggleVideo(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
      sendLogDebugMessage("Lifecycle.Event.ON_STOP");
      toggleVideo(false);
    }
  }

  /**
   * On each plug or unplug, routes audio to the speaker only when no wired headset is in, and sets
   * communication mode and the unmuted microphone again.
   */
  private class WiredHeadphoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        LogEvent logEvent = new LogEvent();
        logEvent.setDebugMessage("WiredHeadphoneReceiver " + audioManager.isWiredHeadsetOn());
        logEvent.setWiredHeadset(audioManager.isWiredHeadsetOn());
        CustomTwilioVideoView.this.sendLog(logEvent);
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
      }
    }
  }

  /**
   * Follows the SCO audio state; the extra defaults to -1 when missing, which matches neither
   * branch. Connected: show a toast, set the flag and route to SCO. Disconnected: show a toast if
   * Bluetooth was seen, stop SCO and use the speaker unless a wired headset is in.
   */
  private class BluetoothReceiverSco extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "receive intent for action : " + intent.getAction());
      int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1);
      LogEvent logEvent = new LogEvent();
      logEvent.setDebugMessage("BluetoothReceiverSco state : "+state + " connectedToBluetooth"+connectedToBluetooth);
      // Other states, such as connecting or an error, are ignored.
      if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
        logEvent.setBluetooth(true);
        CustomTwilioVideoView.this.sendLog(logEvent);
        Toast.makeText(getContext(), "Bluetooth Device Connected",
                Toast.LENGTH_SHORT).show();
        connectedToBluetooth = true;
        // On API 23+ handleBluetooth finds the SCO device and routes to it; older versions call
        // the SCO routing directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
          handleBluetooth();
        } else {
          audioManager.setBluetoothScoOn(true);
          audioManager.startBluetoothSco();
          audioManager.setSpeakerphoneOn(false);
        }
      } else if(state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED){
        logEvent.setBluetooth(false);
        logEvent.setWiredHeadset(audioManager.isWiredHeadsetOn());
        CustomTwilioVideoView.this.sendLog(logEvent);
        if (connectedToBluetooth) {
          Toast.makeText(getContext(), "Bluetooth Device Disconnected",
                  Toast.LENGTH_SHORT).show();
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
      }
    }
  }

  /**
   * Follows the adapter's connection state, default -1 when missing. Unlike the SCO receiver, its
   * connected branch shows no toast and sets no flag itself; only handleBluetooth does, when it
   * finds an SCO device.
   */
  private class BluetoothReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "receive intent for action : " + intent.getAction());
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
      LogEvent logEvent = new LogEvent();
      logEvent.setDebugMessage("BluetoothReceiver state : "+state + " connectedToBluetooth"+connectedToBluetooth);
      // Device connect
      if (BluetoothAdapter.STATE_CONNECTED == state) {
        logEvent.setBluetooth(true);
        CustomTwilioVideoView.this.sendLog(logEvent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
          handleBluetooth();
        } else {
          audioManager.setBluetoothScoOn(true);
          audioManager.startBluetoothSco();
          audioManager.setSpeakerphoneOn(false);
        }
      } else if(state == BluetoothAdapter.STATE_DISCONNECTED){
        logEvent.setBluetooth(false);
        logEvent.setWiredHeadset(audioManager.isWiredHeadsetOn());
        CustomTwilioVideoView.this.sendLog(logEvent);
        if (connectedToBluetooth) {
          Toast.makeText(getContext(), "Bluetooth Device Disconnected",
                  Toast.LENGTH_SHORT).show();
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
      }
    }
  }

  /**
   * Stats are delivered asynchronously to roomStatsListener, which exists only after onConnected,
   * so nothing is asked for before then. getActiveNetwork needs API 23.
   */
  @Override
  public void getRoomStatistics() {
    // Does nothing before onConnected or after onDisconnected.
    if (room != null && roomStatsListener != null) {
      LogEvent logEvent = new LogEvent();
      logEvent.setDebugMessage("room.getStats");
      // The local participant or its level may not be available yet, in which case the log goes
      // out without a level.
      if (room.getLocalParticipant() != null && room.getLocalParticipant().getNetworkQualityLevel() != null) {
        logEvent.setLocalNetworkQualityLevel(LogEvent.getNetworkQualityNumber(room.getLocalParticipant().getNetworkQualityLevel()));
      }
      this.sendLog(logEvent);
      room.getStats(roomStatsListener);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        sendNetworkStats();
      }
    }
  }

  /**
   * Logs the active network's estimated downstream and upstream bandwidth in kbps; nothing is
   * logged if there is no active network or it has no capabilities.
   */
  private void sendNetworkStats() {
    if (connectivityManager != null && connectivityManager.getActiveNetworkInfo()!= null) {
      NetworkCapabilities networkCapabilities = connectivityManager
              .getNetworkCapabilities(connectivityManager.getActiveNetwork());
      if (networkCapabilities != null) {
        sendLogDebugMessage("NetworkStats :"
                + " downSpeed : " + networkCapabilities.getLinkDownstreamBandwidthKbps()
                + " upSpeed : " + networkCapabilities.getLinkUpstreamBandwidthKbps());
      }
    }
  }

  /**
   * In seconds, because showNetworkQualityToast compares it with a time in whole seconds.
   */
  private static final Long TOAST_OFFSET = 120L;

  /**
   * Time in epoch seconds of the last network toast; starting at 0, the first toast always passes
   * the check.
   */
  private Long lastToastTime = 0L;
  /**
   * Shows unforced toasts at most once per TOAST_OFFSET seconds; forced toasts always show and
   * restart the window. Example: a toast at ts=1000 sets lastToastTime=1000; the next unforced
   * toast needs ts−120 > 1000, so ts ≥ 1121.
   */
  private void showNetworkQualityToast(String message, boolean force) {
    Long ts = System.currentTimeMillis()/1000L;
    if (ts-TOAST_OFFSET > lastToastTime || force) {
      LogEvent logEvent = new LogEvent();
      logEvent.setDebugMessage("onNetworkQualityLevelChanged SHOW " + message);
      logEvent.setShowNetworkQualityBad(true);
      this.sendLog(logEvent);
      Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
      lastToastTime = ts;
    }
  }

}
