/*
 * Shows one looping video from the app's assets in a given PlayerView. initializePlayer builds a
 * player, attaches it to the view and starts playback. killPlayer releases the player and detaches
 * it from the view. Because initializePlayer calls killPlayer first, repeated calls keep at most
 * one player in exoPlayer, which is null when none is active.
 */
package com.pelnorex.poseestimation

import android.app.Activity
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DataSource

/** Plays a looping asset video in a [PlayerView]. */
class ExoPlayerHelper(private val playerView: PlayerView) {
    private var exoPlayer: ExoPlayer? = null
    /**
     * This listener overrides nothing, so every callback keeps its default behavior.
     */
    private val playerListener = object : Player.EventListener {}

    fun initializePlayer(activity: Activity) {
        // A player from an earlier call is released before it is replaced.
        killPlayer()
        exoPlayer = SimpleExoPlayer.Builder(playerView.context).build()
        exoPlayer!!.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer!!.addListener(playerListener)
        playerView.player = exoPlayer

        val dataSourceFactory = object : DataSource.Factory {
            override fun createDataSource(): DataSource {
                return AssetDataSource(activity)
            }
        }

        val videoSource: MediaSource = ExtractorMediaSource(Uri.parse("assets:///42SvoGdhmBM_cropped.mp4"),
          dataSourceFactory,
          DefaultExtractorsFactory(),
          null,
          null)

        // Resets the playback position to the start but keeps the player state.
        exoPlayer!!.prepare(videoSource, true, false)
        exoPlayer!!.playWhenReady = true
        exoPlayer!!.repeatMode = Player.REPEAT_MODE_ALL
    }

    fun killPlayer() {
        // Does nothing when no player is held, so a second call has no effect.
        exoPlayer?.let {
            it.release()
            exoPlayer = null
            playerView.player = null
        }
    }
}
