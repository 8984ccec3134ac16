/*
 * Robolectric tests of the SleepDataModule calls that JS makes through JsSide. Each test first
 * sets sleep hours and a sleep-active flag in shared preferences and inserts timed movement
 * readings at SensorDataContract.BASE_CONTENT_URI, and only then calls the module. computeSleep is
 * answered off the test thread, so its answer is polled until settled. Besides the answers, the
 * tests check the side effects: a stopped SensorService and the alarms left in AlarmManager.
 */
package fit.cure.android.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;
import fit.cure.android.SharedPreferences.SharedPreferenceUtils;
import fit.cure.android.contract.SensorDataContract;
import fit.cure.android.services.SensorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SleepDataModuleTest {

    private Application app;
    private JsSide js;

    @Before
    public void setUp() {
        // MainActivity is created, started and resumed before the application is read and JsSide
        // is made, so every module call runs against a fresh, running app.
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        js = new JsSide();
    }

    /**
     * Writes go through the same SharedPreferenceUtils instance the app gets, and the module is
     * expected to read the keys set here.
     */
    private SharedPreferenceUtils prefs() {
        return SharedPreferenceUtils.getInstance(app);
    }

    /** Sleep starts after startHour or before maxStartHour and ends before stopHour. */
    private void hours(String start, String stop, String maxStart) {
        prefs().putString("sleepStartTime", start);
        prefs().putString("sleepStopTime", stop);
        prefs().putString("sleepMaxStartTime", maxStart);
    }

    /**
     * Midnight-aligned local time, for example at(1, 6) is yesterday 06:00:00.000; DAY_OF_YEAR
     * rolls over month and year ends, and zeroing minutes to milliseconds lets later asserts
     * compare with a delta of 0.
     */
    private long at(int daysAgo, int hour) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /**
     * One reading row: its time in milliseconds and how many events it counted.
     */
    private void store(long time, int events) {
        ContentValues values = new ContentValues();
        values.put(SensorDataContract.CURTIME, time);
        values.put(SensorDataContract.NUMBER_EVENTS, events);
        app.getContentResolver().insert(SensorDataContract.BASE_CONTENT_URI, values);
    }

    /** Two nights ago at 23:00 and last night at 06:00, out of order, with a light stir between. */
    private void storeNight() {
        // The 02:00 count of 1 is below the disturbanceLevel of 3 that computeSleep passes, while
        // the readings on either side have 5 and 4; the first test expects the whole stretch as
        // one interval.
        store(at(1, 6), 4);
        store(at(1, 2), 1);
        store(at(2, 23), 5);
    }

    /** computeSleep answers from a background thread. */
    private JsSide.Answer computeSleep() throws InterruptedException {
        // lastSyncDate is three days ago at midnight, as a string of milliseconds, so it lies
        // before every reading storeNight makes; "minContinousSleep" is the key as the module
        // reads it.
        JsSide.Answer answer = js.call("SleepDataModule", "computeSleep", Map.of(
                "minContinousSleep", 6, "disturbanceLevel", 3, "lastSyncDate", String.valueOf(at(3, 0))));
        // Waits at most 3000 × 10 ms = 30 s, and the assert below then fails the test instead of
        // letting it hang.
        for (int i = 0; i < 3000 && !answer.settled; i++) {
            Thread.sleep(10);
        }
        assertTrue(answer.settled);
        return answer;
    }

    @Test
    public void aQuietNightIsOneIntervalUnderItsMorningsDate() throws Exception {
        // The 23:00 reading falls after the 20:00 start and the 06:00 reading before the 12:00
        // stop, so the night lies inside the sleep window.
        hours("20:00", "12:00", "6:00");
        prefs().putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true);
        storeNight();

        JsSide.Answer answer = computeSleep();
        assertTrue(answer.message, answer.resolved);
        // The expected date is the day of the 06:00 reading, in the default time zone: the night
        // is filed under the morning it ended, not the evening it began.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(at(1, 6));
        ReadableArray sleepInfo = ((ReadableMap) answer.value).getArray("sleepInfo");
        assertEquals(1, sleepInfo.size());
        assertEquals(date, sleepInfo.getMap(0).getString("date"));
        ReadableArray intervals = sleepInfo.getMap(0).getArray("sleepIntervals");
        assertEquals(1, intervals.size());
        // Times come back across the bridge as doubles; millisecond values are far below 2^53, so
        // they convert exactly and a delta of 0 holds.
        assertEquals(at(2, 23), intervals.getMap(0).getDouble("startTime"), 0);
        assertEquals(at(1, 6), intervals.getMap(0).getDouble("endTime"), 0);
        ReadableArray sleepRaw = ((ReadableMap) answer.value).getArray("sleepRaw");
        assertEquals(date, sleepRaw.getMap(0).getString("date"));
        assertEquals(0, sleepRaw.getMap(0).getMap("data").getArray("computedData").size());
    }

    @Test
    public void rejectsWithNoReadingsOrWhenOff() throws Exception {
        // Always daytime: the service is stopped and the next night's alarm set.
        hours("24:00", "12:00", "0:00");
        prefs().putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, true);
        JsSide.Answer answer = computeSleep();
        assertFalse(answer.resolved);
        assertEquals("could not compute", answer.message);
        // The shadow application records stopped services, so this checks that the rejected call
        // also stopped SensorService.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // The same night that resolves in the first test is stored here, but with the active flag
        // false the call is still expected to reject.
        hours("20:00", "12:00", "6:00");
        storeNight();
        prefs().putBoolean(SharedPreferenceUtils.SLEEP_ACTIVE_KEY, false);
        assertFalse(computeSleep().resolved);
    }

    @Test
    public void enableSetsTheNightAlarmAndDisableRemovesIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only the start time is set, and the alarm below is expected at 21 o'clock of whichever
        // day lies ahead of now.
        prefs().putString("sleepStartTime", "21:00");

        js.call("SleepDataModule", "enableSleepComputation");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(21, trigger.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm is expected to repeat every day and to start SensorService through its
        // PendingIntent.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(SensorService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        ReadableMap setting = (ReadableMap) js.call("SleepDataModule", "sleepComputationSetting").value;
        assertTrue(setting.getBoolean("showSetting"));
        assertTrue(setting.getBoolean("isSleepComputationEnabled"));

        // Disabling is expected to cancel that alarm, stop the service and report the setting as
        // off.
        js.call("SleepDataModule", "disableSleepComputation");
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        setting = (ReadableMap) js.call("SleepDataModule", "sleepComputationSetting").value;
        assertFalse(setting.getBoolean("isSleepComputationEnabled"));
    }
}
