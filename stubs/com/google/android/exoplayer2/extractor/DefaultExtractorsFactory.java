/* Stand-in for ExoPlayer (the served 2.14/2.19 lack ExtractorMediaSource and Player.EventListener, and PlayerView needs resources a Maven build cannot merge): opens the media through its data source and keeps the player state, decoding nothing. */
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
