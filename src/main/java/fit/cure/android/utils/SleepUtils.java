/*
 * setSleepAlarms works out the next occurrence of the stored start hour and sets the alarm from
 * it, removeAllAlarms cancels it, and resetSensorService re-arms it only while the stored active
 * flag is on. All three build the same PendingIntent from one fixed request code, which is how a
 * later call replaces or cancels the alarm set earlier.
 */
package fit.cure.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import fit.cure.android.SharedPreferences.SharedPreferenceUtils;
import fit.cure.android.services.SensorService;

import java.util.Calendar;

/** The sleep recording's schedule: a daily alarm that starts SensorService at the sleep start hour. */
public class SleepUtils {

    /** Length of one interval of readings, in minutes. */
    public static final int SLEEP_INTERVAL_MINUTES = 5;

    private static final int SLEEP_ALARM_REQUEST_CODE = 4100;

    /**
     * Eagerly created; the class holds no per-instance state, so every caller shares this one
     * object.
     */
    private static final SleepUtils ourInstance = new SleepUtils();

    public static SleepUtils getInstance() {
        return ourInstance;
    }

    private SleepUtils() {
    }

    public void setSleepAlarms(Context context) {
        String sleepStartTime = SharedPreferenceUtils.getInstance(context).getString("sleepStartTime", "20:00");
        Calendar start = Calendar.getInstance();
        // Only the hour is used and minutes are forced to 0, so a stored "22:30" schedules 22:00.
        // A value with no numeric hour before the colon makes parseInt throw.
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sleepStartTime.split(":")[0]));
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // A start already passed today, or exactly now, moves to tomorrow so the first alarm never
        // fires at once; at 21:00 with hour 20 the first alarm comes at 20:00 the next day.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) {
            start.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                sensorServiceIntent(context));
    }

    public void removeAllAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sensorServiceIntent(context));
    }

    /** Readies the next night: the alarm again while computation is on. The stored readings stay. */
    public void resetSensorService(Context context) {
        // A missing flag counts as active because the default here is true.
        if (SharedPreferenceUtils.getInstance(context).getBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true)) {
            setSleepAlarms(context);
        }
    }

    private PendingIntent sensorServiceIntent(Context context) {
        // The same request code and target each time make AlarmManager treat this as one alarm;
        // FLAG_UPDATE_CURRENT keeps a single intent, and FLAG_IMMUTABLE supplies the mutability
        // flag newer Android versions demand.
        return PendingIntent.getService(context, SLEEP_ALARM_REQUEST_CODE, new Intent(context, SensorService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
