/*
 * Supplies the cast framework's configuration: the receiver application ID from getAppID,
 * automatic reconnection, stopping the receiver application when a session ends, and no extra
 * session providers.
 */
package fit.cure.android.googlecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.ArrayList;
import java.util.List;

public class ChromeCastOptionsProvider implements OptionsProvider {
  private List<String> namespaces = new ArrayList<>();

  @Override
  public CastOptions getCastOptions(Context context) {
    // Update with cast channel namespace of custom channel.
    namespaces.add("urn:x-cast:fit.cure.app");

    return new CastOptions.Builder()
      .setReceiverApplicationId(ChromeCastOptionsProvider.getAppID())
      .setEnableReconnectionService(true)
      .setStopReceiverApplicationWhenEndingSession(true)
      .build();
  }

  /**
   * Static, so the receiver ID can be read without a provider instance.
   */
  public static String getAppID() {
    return "CAST_APP_ID_PLACEHOLDER";
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }
}
