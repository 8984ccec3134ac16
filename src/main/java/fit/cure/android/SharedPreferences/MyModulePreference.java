/*
 * Defines a Tray-backed preference store under the module name curefitPref, version 1, plus the
 * key names other code uses to read and write it.
 */
package fit.cure.android.SharedPreferences;

import android.content.Context;

import net.grandcentrix.tray.TrayPreferences;

public class MyModulePreference extends TrayPreferences {

  /**
   * Only the key strings live here; callers decide what type of value each key holds.
   */
  public final static String HEALTH_PERMISSION = "HealthKitPermission";
  public final static String USER_LAST_SYNC = "USERLASTSYNCTIME";
  public static final String LAST_SYNC_TIME = "LastSyncTimeCoach";
  public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
  public static final String SESSION_TOKEN = "SESSION_TOKEN";

  /**
   * @param context          Context to use
   */
  public MyModulePreference(Context context) {
    super(context, "curefitPref", 1);
  }
}
