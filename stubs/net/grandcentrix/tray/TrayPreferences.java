/* Stand-in for Tray (not served): a preference store named after its module. */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayPreferences {
    private final SharedPreferences mPreferences;

    public TrayPreferences(Context context, String module, int version) {
        mPreferences = context.getSharedPreferences(module, Context.MODE_PRIVATE);
    }
}
