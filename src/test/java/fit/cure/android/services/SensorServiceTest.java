/*
 * Runs SensorService under Robolectric with a shadow accelerometer and reads back the rows it
 * stores through the content provider at SensorDataContract.BASE_CONTENT_URI. Readings are counted
 * per interval. In this test, each five-minute idle of the main looper closes one interval and
 * adds one row.
 */
package fit.cure.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import fit.cure.android.contract.SensorDataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    private List<Long> storedCounts() {
        List<Long> counts = new ArrayList<>();
        // Reads one NUMBER_EVENTS value per row, sorted by CURTIME ascending so the oldest
        // interval comes first; try-with-resources closes the cursor.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SensorDataContract.BASE_CONTENT_URI,
                new String[]{SensorDataContract.NUMBER_EVENTS}, null, null, SensorDataContract.CURTIME + " ASC")) {
            while (cursor.moveToNext()) {
                counts.add(cursor.getLong(0));
            }
        }
        return counts;
    }

    @Test
    public void countsTheMovementsOfEachIntervalWhileRunning() {
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class);
        ShadowSensorManager sensors = shadowOf((SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is registered before create so the service can find it when it is created and
        // started.
        sensors.addSensor(accelerometer);
        service.create().startCommand(0, 1);

        float[][] readings = {{0, 0, 9.8f}, {0, 0.1f, 9.8f}, {5, 0, 9.8f}, {0, 0, 9.8f}, {0, 0, 9.8f}};
        for (float[] values : readings) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // The five readings give 2 for the first interval; the second interval had no readings and
        // still stores a row with 0.
        assertEquals(List.of(2L, 0L), storedCounts());

        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // After destroy, ten more minutes add no row, and the service no longer listens to the
        // sensor.
        assertEquals(2, storedCounts().size());
        assertEquals(false, sensors.hasListener(service.get()));
    }
}
