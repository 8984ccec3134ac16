/*
 * Wraps one private Android SharedPreferences file named "default" in a lazily created
 * process-wide instance. Each put method opens an editor, writes one value and commits before
 * returning, so a later get sees the value at once. The float and long getters fall back to zero
 * for a missing key, while the string and boolean getters take the caller's default.
 */
package fit.cure.android.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {

  public static String SCREEN_ON_TIME = "SCREEN_ON_TIME";
  public static String SLEEP_ACTIVE_KEY = "sleepComputationActive";

  private static SharedPreferenceUtils ourInstance;

  private SharedPreferences sharedPreferences;
  private final String SHARED_PREF_FILE = "default";

  private SharedPreferenceUtils(Context context) {
    sharedPreferences = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
  }

  public static SharedPreferenceUtils getInstance(Context context) {
    if (ourInstance == null) {
      // The context passed by the first caller is the one kept; contexts passed later are ignored.
      ourInstance = new SharedPreferenceUtils(context);
    }
    return ourInstance;
  }

  public void putString(String key, String value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(key, value);
    // commit writes on the calling thread and returns when done; apply would make the write
    // asynchronous.
    editor.commit();
  }

  public void putLong(String key, long value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putLong(key, value);
    editor.commit();
  }

  public void putFloat(String key, float value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putFloat(key, value);
    editor.commit();
  }

  public void putBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public String getString(String key, String defaultValue) {
    return sharedPreferences.getString(key, defaultValue);
  }

  public float getFloat(String key) {
    return sharedPreferences.getFloat(key, 0f);
  }

  public long getLong(String key) {
    return sharedPreferences.getLong(key, 0L);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return sharedPreferences.getBoolean(key, defaultValue);
  }
}
