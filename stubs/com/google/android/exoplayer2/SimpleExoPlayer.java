/* Stand-in for ExoPlayer (the served 2.14/2.19 lack ExtractorMediaSource and Player.EventListener, and PlayerView needs resources a Maven build cannot merge): opens the media through its data source and keeps the player state, decoding nothing. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        notifyState();
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /** Opens the source: ready once its media can be read, idle again when it cannot. */
    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // Preparation runs on the calling thread, reading the whole source and telling listeners
        // before it returns, whereas the real player prepares on its playback thread and reports
        // states later.
        setState(STATE_BUFFERING);
        try {
            mediaSource.prepareSource();
            setState(STATE_READY);
        } catch (IOException e) {
            // Errors are only logged here, whereas the real player also reports them as player
            // errors.
            Log.e("SimpleExoPlayer", "Source error", e);
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void setState(int state) {
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
