/*
 * Converts media descriptions from the React Native bridge into Cast SDK objects. MediaInfo gets
 * movie metadata, a stream type and a content type; MediaLoadOptions gets a start position,
 * autoplay, credentials and custom data. Optional keys are read only when present.
 * ChromeCastModule.load passes both results straight to the remote media client and treats a null
 * MediaInfo as a missing URL.
 */
package fit.cure.android.googlecast;

import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONObject;

import java.util.Map;

public class ChromeCastUtil {
  public static final String REACT_CLASS = "ChromecastModule";

  private static final String TAG = "ChromecastModule";

  /**
   * Fixed-shape builder used by castMedia: always a buffered stream with a title and exactly one
   * poster image.
   */
  @Deprecated // backward compatibility method
  public static MediaInfo getMediaInfo(final String mediaUrl,
                                             final String title,
                                             final String imageUrl,
                                             final String contentType) {
    MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
    movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

    return new MediaInfo.Builder(mediaUrl)
      .setContentType(contentType)
      .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
      .setMetadata(movieMetadata)
      .build();
  }

  /**
   * Reads the optional title, subtitle, imageUrl, isLive, contentType and customData keys. Only
   * mediaUrl is required; without it the method logs and returns null instead of a MediaInfo.
   */
  public static MediaInfo buildMediaInfo(final ReadableMap mediaInfoMap) {
    MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    String title = mediaInfoMap.hasKey("title") ? mediaInfoMap.getString("title") : null;
    if (title != null) {
      movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
    }

    String subtitle = mediaInfoMap.hasKey("subtitle") ? mediaInfoMap.getString("subtitle") : null;
    if (subtitle != null) {
      movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
    }

    String thumbnailUrl = mediaInfoMap.hasKey("imageUrl") ? mediaInfoMap.getString("imageUrl") : null;

    if (thumbnailUrl != null) {
      movieMetadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));
    }

    String mediaUrl = mediaInfoMap.hasKey("mediaUrl") ? mediaInfoMap.getString("mediaUrl") : null;
    if (mediaUrl == null) {
      Log.e(TAG, "failed to build MediaOptions as mediaUrl is null");
      return null;
    }

    // optional
    boolean isLive = mediaInfoMap.hasKey("isLive") && mediaInfoMap.getBoolean("isLive");
    int streamType = MediaInfo.STREAM_TYPE_BUFFERED;

    // isLive switches the stream type from buffered to live; when the key is absent the stream is
    // buffered.
    if (isLive) {
      streamType = MediaInfo.STREAM_TYPE_LIVE;
    }

    MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(mediaUrl)
      .setStreamType(streamType)
      .setMetadata(movieMetadata);

    String contentType = mediaInfoMap.hasKey("contentType") ? mediaInfoMap.getString("contentType") : null;

    // The content type defaults to video/mp4 when the map does not supply one.
    if (contentType != null) {
      mediaInfoBuilder = mediaInfoBuilder.setContentType(contentType);
    } else {
      mediaInfoBuilder = mediaInfoBuilder.setContentType("video/mp4");
    }

    ReadableMap customData = mediaInfoMap.getMap("customData");

    if (customData != null) {
      // Custom data goes through a plain map into a JSONObject that is sent to the receiver along
      // with the media info.
      Map<String, Object> map = customData.toHashMap();
      JSONObject json = new JSONObject(map);
      mediaInfoBuilder = mediaInfoBuilder.setCustomData(json);
    }

    return mediaInfoBuilder.build();
  }

  /**
   * When keys are missing, playback starts at 0 with autoplay on. playPosition is given in
   * seconds, so 30 becomes 30000 ms.
   */
  public static MediaLoadOptions buildMediaLoadOptions(final ReadableMap loadOptionsMap) {
    // Optional params
    int playPosition = loadOptionsMap.hasKey("playPosition") ? loadOptionsMap.getInt("playPosition") : 0;
    // Autoplay is off only when the key is present and set to false.
    boolean autoplay = !loadOptionsMap.hasKey("autoplay") || loadOptionsMap.getBoolean("autoplay");

    MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder()
      .setPlayPosition(playPosition * 1000) // convert seconds to milliseconds
      .setAutoplay(autoplay);

    // Credentials and their type are set only when supplied; otherwise the builder keeps its
    // defaults.
    String credentials = loadOptionsMap.hasKey("credentials") ? loadOptionsMap.getString("credentials") : null;
    if (credentials != null) {
      builder = builder.setCredentials(credentials);
    }

    String credentialsType = loadOptionsMap.hasKey("credentialsType") ? loadOptionsMap.getString("credentialsType") : null;
    if (credentialsType != null) {
      builder = builder.setCredentialsType(credentialsType);
    }

    ReadableMap customData = loadOptionsMap.getMap("customData");
    // Load-time custom data is converted to JSON the same way as in buildMediaInfo.
    if (customData != null) {
      Map<String, Object> map = customData.toHashMap();
      JSONObject json = new JSONObject(map);
      builder = builder.setCustomData(json);
    }

    return builder.build();
  }
}
