package fit.cure.android.contract;

import android.net.Uri;

/** The sensor readings SensorService stores and SleepDataModule reads: one row per interval. */
public final class SensorDataContract {

    public static final String CONTENT_AUTHORITY = "fit.cure.android.sensordata";
    public static final String TABLE_NAME = "sensordata";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + TABLE_NAME);

    /** End of the interval, epoch milliseconds. */
    public static final String CURTIME = "CURTIME";
    /** Movements counted in the interval. */
    public static final String NUMBER_EVENTS = "NUMBER_EVENTS";

    private SensorDataContract() {
    }
}
