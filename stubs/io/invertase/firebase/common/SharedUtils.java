/* Stand-in for React Native Firebase (its native part needs Firebase and Google Play services). */
package io.invertase.firebase.common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SharedUtils {

    /** True when the app's own process is the one the user sees. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
