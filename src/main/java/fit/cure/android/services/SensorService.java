/*
 * Counts the phone's movements from the accelerometer and stores one row per interval through the
 * content resolver. onSensorChanged adds to mMovements. mStoreInterval repeats every
 * INTERVAL_MILLIS on the main looper, writes the count with the current time and resets it. Both
 * run on the main thread, so they share the counter without locking, and onDestroy stops both.
 */
package fit.cure.android.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import fit.cure.android.contract.SensorDataContract;
import fit.cure.android.utils.SleepUtils;

/**
 * Records the night: listens to the accelerometer, counts the movements of each interval of
 * SleepUtils.SLEEP_INTERVAL_MINUTES and stores the interval's end time and count.
 */
public class SensorService extends Service implements SensorEventListener {

    // A change of the acceleration's magnitude between two readings above this (m/s²) is a movement.
    private static final float MOVEMENT_THRESHOLD = 0.5f;
    /**
     * The interval in milliseconds, and the L makes the product a long; for 5 minutes it would be
     * 300000.
     */
    private static final long INTERVAL_MILLIS = SleepUtils.SLEEP_INTERVAL_MINUTES * 60 * 1000L;

    private SensorManager mSensorManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 marks that no reading has arrived yet. A magnitude is never negative, so the first
     * reading only sets the baseline.
     */
    private float mLastMagnitude = -1;
    private int mMovements;

    private final Runnable mStoreInterval = new Runnable() {
        @Override
        public void run() {
            ContentValues values = new ContentValues();
            values.put(SensorDataContract.CURTIME, System.currentTimeMillis());
            values.put(SensorDataContract.NUMBER_EVENTS, mMovements);
            getContentResolver().insert(SensorDataContract.BASE_CONTENT_URI, values);
            mMovements = 0;
            // The runnable re-posts itself, so rows follow at fixed spacing. An interval with no
            // movement still stores a count of 0.
            mHandler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no readings arrive, but rows are still stored, each with a
        // count of 0.
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The first row comes one full interval after creation, not at once.
        mHandler.postDelayed(mStoreInterval, INTERVAL_MILLIS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
        // onCreate again, so the baseline and the timer start over.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // This magnitude includes gravity, about 9.8 at rest. A change from 9.8 to 10.5 differs by
        // 0.7, which is above 0.5 and counts one movement; 9.8 to 10.1 does not count.
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (mLastMagnitude >= 0 && Math.abs(magnitude - mLastMagnitude) > MOVEMENT_THRESHOLD) {
            mMovements++;
        }
        mLastMagnitude = magnitude;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        // Removing the pending store ends the loop, and the count since the last row is not
        // written.
        mHandler.removeCallbacks(mStoreInterval);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
