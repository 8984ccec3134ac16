/*
 * Computes sleep periods for the React Native side from stored sensor records and manages whether
 * sleep tracking runs. computeSleep reads options and hour settings from shared preferences on a
 * background thread. It passes them to calculateSleepList, which queries disturbance timestamps
 * through getSensorDataRecords and keeps each long enough night-time gap via
 * calculateSleepInterval. createDateSleepMap then groups the periods by the day they count for,
 * and createResponseObject builds the promise payload. The remaining bridge methods read or flip
 * the shared "sleep active" flag and start or stop the sensor service and alarms to match.
 */
package fit.cure.android.sleep;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import fit.cure.android.SharedPreferences.SharedPreferenceUtils;
import fit.cure.android.contract.SensorDataContract;
import fit.cure.android.services.SensorService;
import fit.cure.android.utils.SleepUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native module exposed to JavaScript under the name returned by getName; every bridge method
 * reads its settings through mContext.
 */
public class SleepDataModule extends ReactContextBaseJavaModule {
    /**
     * Option key for the minimum gap, counted in sleep intervals rather than minutes.
     */
    private static final String MIN_CONT_SLEEP_KEY = "minContinousSleep";


    private static final String DISTURBANCE_LEVEL_KEY = "disturbanceLevel";
    private static final String LAST_SYNC_DATE_KEY = "lastSyncDate";

    /**
     * Application context used for preferences, service control and the content resolver.
     */
    private Context mContext;

    /**
     * Formats day keys in the device's local time zone, so the day a sleep counts for follows
     * local midnight.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public SleepDataModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @ReactMethod
    public void computeSleep(final ReadableMap options, final Promise promise) {

        // Runs off the bridge thread because it queries the content provider; the promise is
        // settled from this worker.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Converts the interval count to milliseconds: for example, 3 intervals of 10
                // minutes give 10*3*60*1000 = 1,800,000 ms.
                int minContinuousSleep = SleepUtils.SLEEP_INTERVAL_MINUTES*options.getInt(MIN_CONT_SLEEP_KEY)*60*1000;
                int disturbanceLevel = options.getInt(DISTURBANCE_LEVEL_KEY);
                // The JavaScript side passes the last sync time as a string of epoch milliseconds.
                Date lastSyncDate = new Date(Long.valueOf(options.getString(LAST_SYNC_DATE_KEY)));

                String sleepStopTime = SharedPreferenceUtils.getInstance(mContext).getString("sleepStopTime", "12:00");
                String sleepStartTime = SharedPreferenceUtils.getInstance(mContext).getString("sleepStartTime", "20:00");

                String sleepMaxStartTime = SharedPreferenceUtils.getInstance(mContext).getString("sleepMaxStartTime", "6:00");
                // Only the hour part of each "H:mm" setting is used; minutes are ignored.
                int sleepStartHour = Integer.parseInt(sleepStartTime.split(":")[0]);
                int sleepStopHour = Integer.parseInt(sleepStopTime.split(":")[0]);
                int sleepMaxStartHour = Integer.parseInt(sleepMaxStartTime.split(":")[0]);

                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                // With the defaults this matches 6:00 to 19:59, the daytime window, when the
                // sensor service is reset and stopped; this happens whether or not computation is
                // enabled.
                if(currentHour >= sleepMaxStartHour && currentHour < sleepStartHour){
                    //RESET
                    SleepUtils.getInstance().resetSensorService(mContext);
                    mContext.stopService(new Intent(mContext, SensorService.class));
                }

                boolean isSleepComputationEnabled = SharedPreferenceUtils.getInstance(mContext).getBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true);

                if (isSleepComputationEnabled) {
                    List<Sleep> sleepList = calculateSleepList(
                            lastSyncDate,
                            minContinuousSleep,
                            disturbanceLevel,
                            sleepStartHour,
                            sleepStopHour,
                            sleepMaxStartHour
                    );

                    // A null list means the query or loop threw; both it and an empty result
                    // reject the promise.
                    if (sleepList != null && sleepList.size() > 0) {
                        Map<String, List<Sleep>> mapFromDateToSleep = createDateSleepMap(sleepList, sleepStopTime);
                        promise.resolve(createResponseObject(mapFromDateToSleep));
                    } else {
                        promise.reject(new Throwable("could not compute"));
                    }
                } else {
                    promise.reject(new Throwable("could not compute"));
                }
            }
        });
    }

    /**
     * sleepInfo gets one entry per day that has intervals, while sleepRaw gets one entry for every
     * day key with an empty computedData array. Both follow HashMap iteration order, so days are
     * not sorted.
     */
    private WritableMap createResponseObject(Map<String, List<Sleep>> mapFromDateToSleep) {
        WritableArray sleepInfo = new WritableNativeArray();
        WritableArray sleepRaw = new WritableNativeArray();
        for (String key: mapFromDateToSleep.keySet()){

            List<Sleep> sleepIntervals = mapFromDateToSleep.get(key);

            if(sleepIntervals != null) {
                WritableArray sleepIntervalsOfTheDay = new WritableNativeArray();
                for(Sleep sleepInterval: sleepIntervals){
                    WritableMap sleepIntervalObject = new WritableNativeMap();
                    // Millisecond timestamps go over the bridge as doubles, the only numeric type
                    // that holds them.
                    sleepIntervalObject.putDouble("startTime", sleepInterval.startTimeStamp);
                    sleepIntervalObject.putDouble("endTime", sleepInterval.endTimeStamp);
                    sleepIntervalsOfTheDay.pushMap(sleepIntervalObject);
                }

                if(sleepIntervalsOfTheDay.size() > 0) {
                    WritableMap sleepInfoMap = new WritableNativeMap();
                    sleepInfoMap.putString("date", key);
                    sleepInfoMap.putArray("sleepIntervals", sleepIntervalsOfTheDay);
                    sleepInfo.pushMap(sleepInfoMap);
                }

            }

            WritableMap sleepRawMap = new WritableNativeMap();
            sleepRawMap.putString("date", key);
            WritableMap sleepRawData = new WritableNativeMap();
            WritableArray computedData = new WritableNativeArray();
            sleepRawData.putArray("computedData", computedData);
            sleepRawMap.putMap("data", sleepRawData);
            sleepRaw.pushMap(sleepRawMap);


        }
        WritableMap returnObject = new WritableNativeMap();
        returnObject.putArray("sleepInfo", sleepInfo);
        returnObject.putArray("sleepRaw", sleepRaw);

        return returnObject;
    }

    /**
     * Assigns each sleep to a day by its start hour in local time. With a stop hour of 12, a sleep
     * starting at 01:00 counts for its own date, while one starting at 23:00 counts for the next
     * date.
     */
    private Map<String, List<Sleep>> createDateSleepMap(List<Sleep> sleepList, String sleepStopTime) {
        Map<String, List<Sleep>> mapFromDateToSleep = new HashMap<String, List<Sleep>>();
        int sleepStopHour = Integer.parseInt(sleepStopTime.split(":")[0]);
        for (Sleep sleep : sleepList) {
            String date;
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(sleep.startTimeStamp);

            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(sleep.endTimeStamp);

            int startHourOfTheDay = startTime.get(Calendar.HOUR_OF_DAY);

            // The comparison is inclusive, so a start exactly in the stop hour still counts for
            // the same day.
            if (startHourOfTheDay <= sleepStopHour) {
                date = dateFormat.format(startTime.getTime());
            } else {
                startTime.add(Calendar.DAY_OF_YEAR, 1);
                date = dateFormat.format(startTime.getTime());
            }

            List<Sleep> sleepListOfTheDay = mapFromDateToSleep.get(date);
            if(sleepListOfTheDay == null) {
                sleepListOfTheDay = new ArrayList<Sleep>();
                mapFromDateToSleep.put(date, sleepListOfTheDay);
            }
            sleepListOfTheDay.add(sleep);
        }

        return mapFromDateToSleep;
    }

    /**
     * Treats each returned record as a disturbance and measures the gap from the previous one.
     * Rows must come in ascending time order, which the query's sort provides. Returns null if
     * anything throws; the cursor is closed either way.
     */
    private List<Sleep> calculateSleepList(Date lastSyncDate,int minSleepAmount, int disturbanceLevel, int sleepStartHour, int sleepStopHour, int sleepMaxStartHour) {
        Cursor cursor = null;
        try{
            cursor = getSensorDataRecords(lastSyncDate, disturbanceLevel);

            List<Sleep> sleepTimes = new ArrayList<Sleep>();
            Long tmpStartTime = null;
            while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
                Long curTime= cursor.getLong(0);
                Sleep sleep = calculateSleepInterval(tmpStartTime, curTime, minSleepAmount, sleepStartHour, sleepStopHour, sleepMaxStartHour);
                if(sleep != null){
                    sleepTimes.add(sleep);
                    // After an accepted sleep, the next gap starts one interval after this
                    // disturbance, skipping the interval that contains it.
                    tmpStartTime = curTime + SleepUtils.SLEEP_INTERVAL_MINUTES *60*1000;
                } else {
                    tmpStartTime = curTime;
                }
            }

            // Closes the trailing gap from the last disturbance up to now, so a sleep still in
            // progress can be reported.
            Sleep sleep = calculateSleepInterval(tmpStartTime, Calendar.getInstance().getTimeInMillis(), minSleepAmount, sleepStartHour, sleepStopHour, sleepMaxStartHour);
            if(sleep != null){
                sleepTimes.add(sleep);
            }

            return sleepTimes;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Accepts a gap only when it is strictly longer than the threshold and shorter than 15 hours,
     * ends before the stop hour, and starts after the start hour or before the max-start hour.
     * With defaults 20/12/6, a gap from 22:10 to 06:30 passes: 22 > 20, 6 < 12, and 8h20m < 15h. A
     * gap starting at 20:45 fails, because hour 20 is not greater than 20.
     */
    private Sleep calculateSleepInterval(Long tmpStartTime, Long curTime, int minSleepAmount, int sleepStartHour, int sleepStopHour, int sleepMaxStartHour) {
        boolean isStartTimeDefined = tmpStartTime != null;
        boolean isCurrentTimeDefined = curTime != null;
        boolean isSleepLongEnough = isStartTimeDefined && isCurrentTimeDefined && (curTime - tmpStartTime) > minSleepAmount;

        if(isStartTimeDefined && isCurrentTimeDefined && isSleepLongEnough) {
            Calendar sleepStartTime = Calendar.getInstance();
            sleepStartTime.setTimeInMillis(tmpStartTime);
            Calendar sleepEndTime = Calendar.getInstance();
            sleepEndTime.setTimeInMillis(curTime);
            boolean isEndTimeBeforeStop = sleepEndTime.get(Calendar.HOUR_OF_DAY) < sleepStopHour;
            boolean isStartTimeNight = sleepStartTime.get(Calendar.HOUR_OF_DAY) > sleepStartHour || sleepStartTime.get(Calendar.HOUR_OF_DAY) < sleepMaxStartHour;
            // 15 hours is 54,000,000 ms, which still fits in an int.
            boolean isLessThanFifteenHours = (curTime - tmpStartTime) < 15*60*60*1000;
            if(isEndTimeBeforeStop && (isStartTimeNight && isLessThanFifteenHours)) {
                return new Sleep(tmpStartTime, curTime);
            }
        }
        return null;
    }

    @ReactMethod
    public void sleepComputationSetting(Promise promise) {
        WritableMap returnObject = new WritableNativeMap();
        // The toggle is offered only on API 26 (Android O) and above; the enabled flag is reported
        // on every version and defaults to true.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            returnObject.putBoolean("showSetting", true);
        } else {
            returnObject.putBoolean("showSetting", false);
        }
        returnObject.putBoolean("isSleepComputationEnabled", SharedPreferenceUtils.getInstance(mContext).getBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true));
        promise.resolve(returnObject);
    }

    @ReactMethod
    public void enableSleepComputation() {
        SharedPreferenceUtils.getInstance(mContext).putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true);
        // Setting the flag alone does not restart tracking; the alarms are scheduled again here.
        SleepUtils.getInstance().setSleepAlarms(mContext);
    }

    @ReactMethod
    public void disableSleepComputation() {
        SharedPreferenceUtils.getInstance(mContext).putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, false);

        // Stops any running sensor service and cancels the alarms so it is not started again while
        // disabled.
        mContext.stopService(new Intent(mContext, SensorService.class));

        SleepUtils.getInstance().removeAllAlarms(mContext);
    }

    /**
     * One sleep period as epoch-millisecond bounds, with the end at a disturbance time or at the
     * current time.
     */
    private class Sleep {
        public Sleep(long startTimeStamp, long endTimeStamp) {
            this.startTimeStamp = startTimeStamp;
            this.endTimeStamp = endTimeStamp;
        }

        public long startTimeStamp;
        public long endTimeStamp;
    }

    @Override
    public String getName() {
        return "SleepDataModule";
    }

    /**
     * Selects timestamps at or after the last sync whose event count reaches the disturbance
     * level, oldest first; calculateSleepList depends on that order. The arguments are passed as
     * strings in the selection arguments.
     */
    public Cursor getSensorDataRecords(Date lastSyncDate, int disturbanceLevel) {
        String[] projection = { "CURTIME" };
        return mContext.getContentResolver().query(
                SensorDataContract.BASE_CONTENT_URI,
                projection,
                "CURTIME >= ? AND NUMBER_EVENTS >= ?",
                new String[]{"" + lastSyncDate.getTime(), "" + disturbanceLevel},
                "CURTIME ASC");
    }
}
