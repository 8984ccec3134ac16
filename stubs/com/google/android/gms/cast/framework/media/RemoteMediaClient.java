/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework.media;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media player of a session's device: keeps the loaded media (its length read from the media
 * itself) and its load options, plays it on the clock from the start position, and tells the
 * callbacks of each status change. Positions and the duration are in milliseconds.
 */
public class RemoteMediaClient {

    public interface MediaChannelResult extends Result {
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    private static final long UNKNOWN_DURATION = -1;

    private final CastSession mSession;
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFinish = this::finish;
    private MediaInfo mMediaInfo;
    private MediaLoadOptions mLoadOptions;
    private long mDuration = UNKNOWN_DURATION;
    private int mPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    /** The position at mPositionTime (elapsed realtime). */
    private long mPosition;
    private long mPositionTime;

    public RemoteMediaClient(CastSession session) {
        mSession = session;
    }

    public void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Fails while the session is not connected; a media the device cannot open leaves the player
     * idle with an error.
     */
    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
        final Status status;
        if (!mSession.isConnected()) {
            status = new Status(CastStatusCodes.NETWORK_ERROR);
        } else {
            long duration = UNKNOWN_DURATION;
            boolean opened = true;
            try {
                // This opens the content URL on this device, on the caller's thread, to read its
                // length. The real client leaves loading to the receiver and returns at once.
                duration = readDuration(mediaInfo.getContentId());
            } catch (RuntimeException e) {
                opened = false;
            }
            mIdleReason = opened ? MediaStatus.IDLE_REASON_NONE : MediaStatus.IDLE_REASON_ERROR;
            mMediaInfo = opened ? mediaInfo : null;
            mLoadOptions = opened ? loadOptions : null;
            mDuration = duration;
            if (opened) {
                // Callbacks only ever hear onStatusUpdated, unlike the real client, which also
                // calls onMetadataUpdated and the others as the receiver reports.
                setPosition(loadOptions.getPlayPosition(),
                        loadOptions.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
            } else {
                setPosition(0, MediaStatus.PLAYER_STATE_IDLE);
            }
            status = new Status(opened ? CastStatusCodes.SUCCESS : CastStatusCodes.MEDIA_ERROR);
        }
        return new PendingResult<MediaChannelResult>(() -> status);
    }

    private static long readDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? UNKNOWN_DURATION : Long.parseLong(duration);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    /** True while the connected device has media loaded. */
    public boolean hasMediaSession() {
        return mSession.isConnected() && mMediaInfo != null;
    }

    /** Pauses while playing, plays while paused. */
    public void togglePlayback() {
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setPosition(getApproximateStreamPosition(), MediaStatus.PLAYER_STATE_PAUSED);
        } else if (mPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPosition(mPosition, MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    /**
     * Seeking returns nothing here, unlike the real seek, which returns a PendingResult of
     * MediaChannelResult.
     */
    public void seek(long position) {
        setPosition(position, mPlayerState);
    }

    public long getStreamDuration() {
        return mDuration;
    }

    public long getApproximateStreamPosition() {
        long position = mPosition;
        if (mPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - mPositionTime;
        }
        return mDuration == UNKNOWN_DURATION ? position : Math.min(position, mDuration);
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /** Moves to the position in the given state; while playing, the media finishes at its end. */
    private void setPosition(long position, int playerState) {
        mHandler.removeCallbacks(mFinish);
        mPosition = Math.max(0, mDuration == UNKNOWN_DURATION ? position : Math.min(position, mDuration));
        mPositionTime = SystemClock.elapsedRealtime();
        mPlayerState = playerState;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && mDuration != UNKNOWN_DURATION) {
            mHandler.postDelayed(mFinish, mDuration - mPosition);
        }
        for (Callback callback : mCallbacks) {
            callback.onStatusUpdated();
        }
    }

    private void finish() {
        if (!hasMediaSession()) {
            return;
        }
        mIdleReason = MediaStatus.IDLE_REASON_FINISHED;
        setPosition(mDuration, MediaStatus.PLAYER_STATE_IDLE);
    }
}
