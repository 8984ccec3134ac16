/*
 * Exposes Google Cast control to React Native JavaScript. startScan takes the CastContext held by
 * MainActivity and registers state and session listeners; castMedia or load then start playback,
 * and togglePauseCast, seekCast and getStreamPosition drive the loaded media. Every bridge method
 * hops onto the UI thread before touching the cast objects, and they share mCastContext and
 * mRemoteMediaClient. Until startScan has set the context, methods either return silently or, for
 * the promise-based ones, reject. Session callbacks become DEVICE_* events and media status
 * changes become MEDIA_STATUS_UPDATED events, all under the names published by getConstants, and
 * listeners are detached on host pause and reattached on resume.
 */
package fit.cure.android.googlecast;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import fit.cure.android.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class ChromeCastModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  public static final String TAG = "ChromecastModule";

  /**
   * Event names sent to JavaScript; getConstants publishes each one under its constant name, so JS
   * listeners can subscribe without hard-coding the strings.
   */
  private static final String MEDIA_LOADED = "ChromeCast:MediaLoaded";
  private static final String MEDIA_LOADING_FAILED = "ChromeCast:MediaLoadingFailed";
  private static final String DEVICE_CONNECTED = "ChromeCast:DeviceConnected";
  private static final String DEVICE_CONNECTION_FAILED = "ChromeCast:DeviceConnectionFailed";
  private static final String DEVICE_DISCONNECTED = "ChromeCast:DeviceDisconnected";
  private static final String MEDIA_STATUS_UPDATED = "ChromeCast:MediaStatusUpdated";


  /**
   * Created once by startScan and then reused, so the same instances can be removed and re-added
   * on pause, on resume and on repeated scans.
   */
  private CastStateListener mCastStateListener;
  /**
   * Copied from MainActivity in startScan and null until then, which is why every method checks it
   * before use.
   */
  private CastContext mCastContext;
  private SessionManagerListener<CastSession> mSessionManagerListener;
  /**
   * Refreshed from the current session by castMedia and load; the playback controls and the status
   * listener act on whichever client was stored last.
   */
  private RemoteMediaClient mRemoteMediaClient;
  /**
   * Replaced after each successful load, with the previous instance unregistered first, so a
   * single listener forwards status events from the client.
   */
  private CastMediaClientListener castMediaClientListener;
  /**
   * Supplies the namespace that sendMessage addresses.
   */
  private HelloWorldChannel mHelloWorldChannel = new HelloWorldChannel();

  /**
   * Registers for host lifecycle callbacks so that onHostPause and onHostResume can detach and
   * reattach the cast listeners.
   */
  public ChromeCastModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addLifecycleEventListener(this);
  }

  /**
   * Player-state values are passed through from MediaStatus so JS can compare them with the
   * playerState field of MEDIA_STATUS_UPDATED events.
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("DEVICE_CONNECTED", DEVICE_CONNECTED);
    constants.put("DEVICE_CONNECTION_FAILED", DEVICE_CONNECTION_FAILED);
    constants.put("DEVICE_DISCONNECTED", DEVICE_DISCONNECTED);
    constants.put("MEDIA_LOADED", MEDIA_LOADED);
    constants.put("MEDIA_LOADING_FAILED", MEDIA_LOADING_FAILED);
    constants.put("MEDIA_STATUS_UPDATED", MEDIA_STATUS_UPDATED);
    constants.put("playerStatusUnknown", MediaStatus.PLAYER_STATE_UNKNOWN);
    constants.put("playerStatusIdle", MediaStatus.PLAYER_STATE_IDLE);
    constants.put("playerStatusPlaying", MediaStatus.PLAYER_STATE_PLAYING);
    constants.put("playerStatusPaused", MediaStatus.PLAYER_STATE_PAUSED);
    constants.put("playerStatusBuffering", MediaStatus.PLAYER_STATE_BUFFERING);

    return constants;
  }

  /**
   * Emits a named event with its payload to JS listeners through the device event emitter.
   */
  private void emitMessageToRN(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  @Override
  public String getName() {
    return "ChromeCast";
  }

  /**
   * Detaches the listeners registered by startScan and by castMedia or load; each removal runs
   * only if its owner has been set, so calling it before startScan does nothing.
   */
  @ReactMethod
  public void stopScan() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mCastContext != null) {
          mCastContext.removeCastStateListener(mCastStateListener);
          mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        if (mRemoteMediaClient != null) {
          mRemoteMediaClient.unregisterCallback(castMediaClientListener);
        }
      }
    });
  }

  /**
   * Fire-and-forget form of load: the outcome arrives as a MEDIA_LOADED event carrying the
   * duration or a MEDIA_LOADING_FAILED event carrying errorMsg. A missing context, session or
   * client returns without emitting any event.
   */
  @ReactMethod
  public void castMedia(
    final String mediaUrl,
    final String name,
    final String posterUrl,
    final boolean isVideo,
    final Integer seconds
    ) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (mCastContext == null) {
          return;
        }

        final CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();

        if (castSession == null) {
          return;
        }

        mRemoteMediaClient = castSession.getRemoteMediaClient();

        if (mRemoteMediaClient == null) {
          return;
        }

        // Only two content types are chosen here: video/mp4 when isVideo is set, otherwise
        // audio/mp3.
        String contentType = "audio/mp3";
        if (isVideo) {
          contentType =  "video/mp4";
        }
        final MediaInfo mediaInfo = ChromeCastUtil.getMediaInfo(mediaUrl, name, posterUrl, contentType);
        // seconds is the start position, so a value of 90 becomes a play position of 90000 ms, and
        // playback starts automatically.
        final MediaLoadOptions options = new MediaLoadOptions.Builder()
          .setAutoplay(true)
          .setPlayPosition(seconds * 1000) // convert seconds to milliseconds
          .build();

        // The result callback is the only place listeners are moved onto this client, so status
        // events begin only after a successful load.
        mRemoteMediaClient.load(mediaInfo, options).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
          @Override
          public void onResult(RemoteMediaClient.MediaChannelResult result) {
            String eventName;
            WritableMap params = Arguments.createMap();
            if (!result.getStatus().isSuccess()){
              eventName = MEDIA_LOADING_FAILED;
              int errorCode = result.getStatus().getStatusCode();
              // Turns the numeric status into the library's readable name for the JS payload.
              String errorMsg = CastStatusCodes.getStatusCodeString(errorCode);
              params.putString("errorMsg", errorMsg);
            } else {
              eventName = MEDIA_LOADED;
              // Unregistering before registering keeps repeated loads from stacking listeners that
              // would emit duplicate status events.
              mRemoteMediaClient.unregisterCallback(castMediaClientListener);
              castMediaClientListener = new CastMediaClientListener();
              mRemoteMediaClient.registerCallback(castMediaClientListener);
              // The duration is read from the client once the media has loaded, in the
              // milliseconds the client reports.
              params.putDouble("duration", mRemoteMediaClient.getStreamDuration());
            }
            emitMessageToRN(getReactApplicationContext(), eventName, params);
          }
        });
      }
    });
  }

  /**
   * Promise-based load driven by JS maps. It rejects with a code naming the missing piece
   * (context, session, client or media URL), rejects with MEDIA_LOADING_FAILED and the status
   * string if the receiver refuses, and otherwise resolves with a duration map.
   */
  @ReactMethod
  public void load(final ReadableMap mediaInfoMap, final ReadableMap loadOptionsMap, final Promise promise) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        if (mCastContext == null) {
          promise.reject("CAST_CONTEXT_NULL", "cast context is null");
          return;
        }

        final CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();

        if (castSession == null) {
          promise.reject("CAST_SESSION_NULL", "cast session is null");
          return;
        }

        mRemoteMediaClient = castSession.getRemoteMediaClient();

        if (mRemoteMediaClient == null) {
          promise.reject("REMOVE_MEDIA_CLIENT_NULL", "remote media client is null");
          return;
        }

        final MediaInfo mediaInfo = ChromeCastUtil.buildMediaInfo(mediaInfoMap);
        final MediaLoadOptions options = ChromeCastUtil.buildMediaLoadOptions(loadOptionsMap);

        // buildMediaInfo returns null only when mediaUrl is absent, which is what this rejection
        // reports.
        if (mediaInfo == null) {
          promise.reject("MEDIA_INFO_FAIL", "mediaUrl is null");
          return;
        }

        mRemoteMediaClient.load(mediaInfo, options).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
          @Override
          public void onResult(RemoteMediaClient.MediaChannelResult result) {
            Status status = result.getStatus();
            if (!status.isSuccess()) {
              int statusCode = status.getStatusCode();
              String errorMsg = CastStatusCodes.getStatusCodeString(statusCode);
              promise.reject(MEDIA_LOADING_FAILED, errorMsg);
            } else {
              // Same listener swap as in castMedia, keeping one status listener for each loaded
              // media.
              mRemoteMediaClient.unregisterCallback(castMediaClientListener);
              castMediaClientListener = new CastMediaClientListener();
              mRemoteMediaClient.registerCallback(castMediaClientListener);

              WritableMap params = Arguments.createMap();
              params.putDouble("duration", mRemoteMediaClient.getStreamDuration());
              promise.resolve(params);
            }
          }
        });
      }
    });
  }

  /**
   * Sends the string on the channel's namespace over the current session. It is dropped silently
   * when there is no context or session, and the outcome is only logged, never reported to JS.
   */
  @ReactMethod
  public void sendMessage(final String message) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mCastContext != null) {
          final CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();

          if (castSession == null) {
            return;
          }

          // Exceptions thrown while sending are caught and logged, so they do not propagate out of
          // the UI-thread runnable.
          try {
            castSession
              .sendMessage(mHelloWorldChannel.getNamespace(), message)
              .setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                  Log.d(TAG, "Sending message success : " + message);
                  if (!status.isSuccess()) {
                    Log.e(TAG, "Sending message failed");
                  }
                }
              });
          } catch (Exception e) {
            Log.e(TAG, "Exception while sending message", e);
          }
        }
      }
    });
  }

  /**
   * A missing session resolves false rather than rejecting; only a missing cast context rejects.
   * The result is true only when a session exists and reports itself connected.
   */
  @ReactMethod
  public void isConnected(final Promise promise) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mCastContext == null) {
          promise.reject("CAST_CONTEXT_NULL", "cast context is null");
          return;
        }

        final CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();

        boolean isConnected = castSession != null && castSession.isConnected();
        promise.resolve(isConnected);
      }
    });
  }

  /**
   * Passing true asks the framework to stop casting on the receiver as well; the onSessionEnded
   * callback that follows emits DEVICE_DISCONNECTED.
   */
  @ReactMethod
  public void disconnect() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mCastContext == null) {
          return;
        }

        mCastContext.getSessionManager().endCurrentSession(true);
      }
    });
  }

  /**
   * Acts only while a media session exists, so it does nothing before castMedia or load has set
   * mRemoteMediaClient.
   */
  @ReactMethod
  public void togglePauseCast() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
          mRemoteMediaClient.togglePlayback();
        }
      }
    });
  }

  /**
   * Takes whole seconds and seeks to that many milliseconds, so 45 seeks to 45000 ms; the call is
   * ignored when no media session is active.
   */
  @ReactMethod
  public void seekCast(final int seconds) { // second
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
          mRemoteMediaClient.seek(seconds * 1000); // millisecond
        }
      }
    });
  }


  /**
   * True only when Google Play services reports SUCCESS for this activity; startScan stops
   * otherwise, because the cast framework depends on those services.
   */
  private boolean playServicesAvailable(Activity activity) {
    GoogleApiAvailability apiAvailability =
        GoogleApiAvailability.getInstance();
    int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
    return (ConnectionResult.SUCCESS == resultCode);
  }

  /**
   * Reports the approximate position in whole seconds, truncating the milliseconds, so 12750 ms
   * gives 12. The callback is not invoked when there is no media session, so JS must not wait on
   * it.
   */
  @ReactMethod
  public void getStreamPosition(final Callback callback) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mRemoteMediaClient != null && mRemoteMediaClient.hasMediaSession()) {
          // 秒
          int streamPosition = (int)(((mRemoteMediaClient.getApproximateStreamPosition()) / 1000));
          callback.invoke(streamPosition);
        }
      }
    });
  }

  /**
   * Must run before other cast methods do any work, because it sets the cast context and attaches
   * the listeners. The activity and Play services checks run on the calling thread, the listener
   * setup on the UI thread.
   */
  @ReactMethod
  public void startScan() {
    final Activity activity = getCurrentActivity();

    if (activity == null) {
      return;
    }

    if (!this.playServicesAvailable(activity)) {
      return;
    }

    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // The cast context is owned by MainActivity; a failed cast or a missing activity lands
          // in the catch below and is only logged.
          mCastContext = ((MainActivity)getCurrentActivity()).mCastContext;
          if (mCastStateListener == null) {
            mCastStateListener = new CastStateListenerImpl();
          }
          if (mSessionManagerListener == null) {
            mSessionManagerListener = new CastSessionManagerListener();
          }

          // Removing before adding means repeated startScan calls leave one registration of each
          // listener instead of duplicates.
          mCastContext.removeCastStateListener(mCastStateListener);
          mCastContext.addCastStateListener(mCastStateListener);
          mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
          mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        } catch (Exception e) {
          Log.e(TAG, e.toString());
        }
      }
    });

  }


  /**
   * Only logs cast state changes; no event reaches JS from here.
   */
  private class CastStateListenerImpl implements CastStateListener {

    public void onCastStateChanged(int newState) {
      Log.e(TAG, "new state: " + newState);
    }

  }

  /**
   * Reattaches the listeners that onHostPause removed, once startScan has set the context.
   */
  @Override
  public void onHostResume() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mCastContext != null) {
          mCastContext.addCastStateListener(mCastStateListener);
          mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
      }
    });
  }

  /**
   * Stops state and session callbacks while the host activity is in the background.
   */
  @Override
  public void onHostPause() {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mCastContext != null) {
          mCastContext.removeCastStateListener(mCastStateListener);
          mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }
      }
    });
  }

  @Override
  public void onHostDestroy() {
  }

  /**
   * Maps the session lifecycle onto three JS outcomes. Started or resumed emits DEVICE_CONNECTED,
   * a start failure emits DEVICE_CONNECTION_FAILED, and an end, a resume failure or a suspension
   * emits DEVICE_DISCONNECTED; the starting, ending and resuming callbacks only log.
   */
  private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

    @Override
    public void onSessionStarting(CastSession castSession) {
      Log.d(TAG, "on session starting");
    }

    @Override
    public void onSessionStarted(CastSession castSession, String sessionId) {
      Log.d(TAG, "on session started");

      onApplicationConnected(castSession);
    }

    @Override
    public void onSessionStartFailed(CastSession castSession, int error) {
      Log.d(TAG, "on session start failed : " + error + castSession.getCastDevice());

      onApplicationConnectionFailed(castSession, error);
    }

    @Override
    public void onSessionEnding(CastSession castSession) {
      Log.d(TAG, "on session ending");
    }

    @Override
    public void onSessionEnded(CastSession castSession, int error) {
      Log.e(TAG, "onSessionEnded : ");
      onApplicationDisconnected(castSession, error);
    }

    @Override
    public void onSessionResuming(CastSession castSession, String sessionId) {
      Log.d(TAG, "on session resuming");
    }

    @Override
    public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
      Log.d(TAG, "on session resumed");

      onApplicationConnected(castSession);
    }

    @Override
    public void onSessionResumeFailed(CastSession castSession, int error) {
      Log.d(TAG, "on session resume failed");

      // A failed resume is reported as a disconnect, not as a connection failure.
      onApplicationDisconnected(castSession, error);
    }

    @Override
    public void onSessionSuspended(CastSession castSession, int reason) {
      Log.d(TAG, "on session suspended");

      // A suspension is reported to JS the same way as a disconnect, with the reason passed in
      // place of an error code.
      onApplicationDisconnected(castSession, reason);

    }
  }

  /**
   * The payload carries the receiver device's friendly name for display.
   */
  private void onApplicationConnected(CastSession castSession) {
    final CastDevice castDevice = castSession.getCastDevice();
    String deviceName = castDevice.getFriendlyName();
    WritableMap params = Arguments.createMap();
    params.putString("deviceName", deviceName);
    emitMessageToRN(getReactApplicationContext(), DEVICE_CONNECTED, params);
  }

  /**
   * Sends the event without a payload; the error or reason code is not forwarded to JS.
   */
  private void onApplicationDisconnected(CastSession castSession, int error) {
    emitMessageToRN(getReactApplicationContext(), DEVICE_DISCONNECTED, null);
  }

  private void onApplicationConnectionFailed(CastSession castSession, int error) {
    // status code 15 is not reported as a connection failure
    if (error == 15) {
      return;
    }

    // Converts the failure code into the library's status string for the errorMsg field.
    String errorMsg = CastStatusCodes.getStatusCodeString(error);
    WritableMap params = Arguments.createMap();
    params.putString("errorMsg", errorMsg);
    emitMessageToRN(getReactApplicationContext(), DEVICE_CONNECTION_FAILED, params);
  }

  /**
   * Forwards only status updates to JS; every other media callback is ignored.
   */
  private class CastMediaClientListener extends RemoteMediaClient.Callback {
    @Override
    public void onAdBreakStatusUpdated() {
      // Do nothing
    }

    @Override
    public void onMetadataUpdated() {
      // Do nothing
    }

    @Override
    public void onPreloadStatusUpdated() {
      // Do nothing
    }

    @Override
    public void onQueueStatusUpdated() {
      // Do nothing
    }

    @Override
    public void onSendingRemoteMediaRequest() {
      // Do nothing
    }

    /**
     * Reads the player state on the UI thread and derives two flags from the idle reason: finished
     * or canceled sets isMediaEnded, and interrupted or error sets playerIdleWithError. In any
     * non-idle state both flags stay false, so a PLAYING update sends its playerState with both
     * set to false.
     */
    @Override
    public void onStatusUpdated() {
      UiThreadUtil.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                     boolean isMediaEnded = false;
                                     boolean idleReasonError = false;

                                     int mediaPlayerState = mRemoteMediaClient.getPlayerState();

                                     WritableMap statusParams = Arguments.createMap();
                                     statusParams.putInt("playerState", mediaPlayerState);

                                     if (mediaPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
                                       int idleReason = mRemoteMediaClient.getIdleReason();
                                       if (idleReason == MediaStatus.IDLE_REASON_FINISHED ||
                                         idleReason == MediaStatus.IDLE_REASON_CANCELED) {
                                         isMediaEnded = true;
                                       }

                                       if (idleReason == MediaStatus.IDLE_REASON_INTERRUPTED || idleReason == MediaStatus.IDLE_REASON_ERROR) {
                                         idleReasonError = true;
                                       }
                                     }


                                     statusParams.putBoolean("isMediaEnded", isMediaEnded);
                                     statusParams.putBoolean("playerIdleWithError", idleReasonError);

                                     sendMediaStatusEvent(getReactApplicationContext(), statusParams);
                                   }
                                 });
    }

    /**
     * Emits on the same device event emitter as emitMessageToRN, under the MEDIA_STATUS_UPDATED
     * name.
     */
    private void sendMediaStatusEvent(ReactContext reactContext, WritableMap params) {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(MEDIA_STATUS_UPDATED, params);
    }
  }
}
