/*
 * Drives BrirodexManager end to end on Robolectric's device and checks the reports that next()
 * returns. It covers sensor readings after filtering and sampling, how onStop and onResume gate
 * both events and sensor listeners, a monitoring restart when the screen width changes, and the
 * device metadata in a context report. Each test registers its fake sensors before init and reads
 * the reports in the order they were produced.
 */
package com.brirodex.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.InitReport;
import com.brirodex.mobile.sdk.reports.MonitoringReport;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Sensors, the activity lifecycle and device metadata, through BrirodexManager as a host app
 * drives it, on Robolectric's device.
 */
public class DeviceTest extends BrirodexHost {
    /**
     * The application's SensorManager. Its Robolectric shadow is used to add fake sensors, check
     * listener registrations and push readings.
     */
    final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);

    /**
     * Creates a sensor of the given Android type and adds it to the shadow manager, so that the
     * SensorManager lists it.
     */
    Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * True when manager.sensorManager is registered as a listener for this sensor. The tests use
     * it to see sensors being turned on and off.
     */
    boolean listens(Sensor sensor) {
        return shadowOf(sensors).hasListener(manager.sensorManager, sensor);
    }

    /**
     * Delivers one reading to every registered listener, with x set to value and y and z at zero,
     * then advances time by millisToNext. The reading's own timestamp is always 1, yet the
     * asserted timestamps are 300, 500 and 2300, so the reported time is not taken from the
     * reading.
     */
    void sense(Sensor sensor, float value, long millisToNext) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{value, 0, 0}).setTimestamp(1).build());
        settle(millisToNext);
    }

    /**
     * Compares only the first three entries of an event row, as doubles: type id, timestamp and
     * value. Any entries after those are ignored.
     */
    static void assertEvent(double[] event, EventType type, long timestamp, double value) {
        assertEquals(Arrays.asList((double) type.id, (double) timestamp, value), Arrays.asList(event[0], event[1], event[2]));
    }

    @Test
    public void sensorReadingsPassTheFiltersAtTheBoostRatesAfterATouch() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        @SuppressWarnings("deprecation") Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        init(BrirodexConfig.buildProfile(1));
        manager.startContext("game", 0);
        manager.handleSensors(true, SensorType.TYPE_ORIENTATION_CHANGE);
        settle(0);
        assertTrue(listens(accelerometer));
        assertTrue(listens(orientation));
        // A sticky battery broadcast with level 80 on a scale of 100. Idling the main looper
        // delivers it, and it becomes the first event, with value 80 at time 0.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();

        // Time runs from 0, and each call adds its millisToNext. Readings come at 0, 100, 200 and
        // 300, the press at 400, then 500, 2000 and 2300.
        sense(orientation, 90, 0);
        sense(accelerometer, 0, 100);
        sense(accelerometer, 0.02f, 100);  // within the epsilon 0.03: dropped
        sense(accelerometer, 1, 100);      // held for its 500 ms window
        sense(accelerometer, 2, 100);      // farther: held instead
        touch(MotionEvent.ACTION_DOWN, 10);
        settle(100);
        sense(accelerometer, 3, 1500);     // boost rate 250 ms: 2 goes out, 3 is held
        sense(accelerometer, 4, 300);      // boost over: 3 goes out, 4 is held
        sense(accelerometer, 5, 0);        // 300 ms into a 500 ms window: held instead of 4
        // Turning the accelerometer off does not lose the held reading 5, which is still reported
        // with its time of 2300.
        manager.handleSensors(false, SensorType.TYPE_ACCELEROMETER);
        settle(0);
        assertFalse(listens(accelerometer));
        manager.endContext(0);

        // Rows come in the order they were released, not by timestamp. Reading 2, taken at 300,
        // follows the press at 400 because it was held until the reading at 500.
        double[][] events = ((EventsReport) next()).events.toArray(new double[0][]);
        // Seven rows: the battery, the orientation, the press and four accelerometer readings.
        // Readings 0.02, 1 and 4 never appear.
        assertEquals(7, events.length);
        assertEvent(events[0], EventType.ON_BATTERY_CHANGE, 0, 80);
        assertEvent(events[1], EventType.ON_ORIENTATION_CHANGE, 0, 90);
        assertEvent(events[2], EventType.ON_ACCELEROMETER, 0, 0);
        assertEvent(events[3], EventType.ON_PRESS_DOWN, 400, 0);
        assertEvent(events[4], EventType.ON_ACCELEROMETER, 300, 2);
        assertEvent(events[5], EventType.ON_ACCELEROMETER, 500, 3);
        assertEvent(events[6], EventType.ON_ACCELEROMETER, 2300, 5);
    }

    @Test
    public void stopDropsEventsAndSensorsUntilResumeWithinTheTrackDuration() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        // The "quick" context is tracked for only 1 ms, so the later resume falls outside its
        // track duration.
        init(BrirodexConfig.buildProfile(1).contextTrackDuration("quick", 1, TimeUnit.MILLISECONDS));
        manager.startContext("game", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        // While stopped, the accelerometer listener is removed and the touch at 20 is dropped, so
        // the report holds only the presses at 10 and 30.
        manager.onStop();
        settle(0);
        assertFalse(listens(accelerometer));
        touch(MotionEvent.ACTION_DOWN, 20);
        manager.onResume();
        settle(0);
        assertTrue(listens(accelerometer));
        touch(MotionEvent.ACTION_DOWN, 30);
        // Opening "quick" while "game" is still open produces the game report with its two
        // presses, which next() reads.
        manager.startContext("quick", 0);
        assertEquals(Arrays.asList(DOWN, DOWN), types(next()));

        Thread.sleep(5);   // past the track duration, which is measured on the wall clock
        manager.onStop();
        // Resuming after the track duration does not restore the listeners, and the touch at 40 is
        // not recorded.
        manager.onResume();
        settle(0);
        assertFalse(listens(accelerometer));
        touch(MotionEvent.ACTION_DOWN, 40);
        manager.endContext(0);
        assertEquals(Arrays.asList(), types(next()));
    }

    @Test
    public void monitoringRestartsOnResumeWhenTheResolutionChanged() throws Exception {
        init(BrirodexConfig.buildProfile(10));
        // In monitoring mode the init report comes at once. Its contextId must reappear in the
        // report that the restart closes.
        manager.startMonitoring("game", 0);
        InitReport first = (InitReport) next();
        // With the width unchanged this resume yields no report, so the next() after the width
        // change reads the monitoring report.
        manager.onResume();
        settle(0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(2000);
        manager.onResume();
        settle(0);
        settle(0);
        MonitoringReport closed = (MonitoringReport) next();
        // Trigger 13 marks the report closed by the resolution change. The InitReport that follows
        // carries the new 2000-pixel width.
        assertEquals(13, closed.trigger);
        assertEquals(first.contextId, closed.contextId);
        InitReport second = (InitReport) next();
        assertEquals(2000, ((MetaDataUtils.MetaDataInitReport) second.metaData).android.screen.width);
    }

    @Test
    public void metadataDescribesTheDevice() throws Exception {
        // The gyroscope is the only sensor added, so the metadata lists exactly one sensor, of
        // that type.
        addSensor(Sensor.TYPE_GYROSCOPE);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1080);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2400);
        init(BrirodexConfig.buildProfile(1));
        manager.startContext("game", 0);
        manager.endContext(0);
        MetaDataUtils.MetaDataContextReport metaData = (MetaDataUtils.MetaDataContextReport) next().metaData;
        // Build values and the core count are compared with what this JVM and Robolectric report,
        // not with fixed numbers.
        assertEquals(Build.FINGERPRINT, metaData.android.build.FINGERPRINT);
        assertEquals(Build.VERSION.SDK_INT, metaData.android.version.SDK_INT);
        assertEquals(1, metaData.android.sensors.length);
        assertEquals(Sensor.TYPE_GYROSCOPE, metaData.android.sensors[0].type);
        assertEquals(1080, metaData.android.screen.width);
        assertEquals(2400, metaData.android.screen.height);
        assertEquals(Runtime.getRuntime().availableProcessors(), metaData.detection.numCores);
        // No detection check is set on Robolectric's device, so flags is 0.
        assertEquals(0, metaData.detection.flags);
        // The first check lands in the highest of the ten bits, the eighth in bit 2.
        assertEquals(1 << 9, metaData.detection.getFlags(true, false, false, false, false, false, false, false, false, false));
        assertEquals(4, metaData.detection.getFlags(false, false, false, false, false, false, false, true, false, false));
    }
}
