/*
 * Bridges Android input to BrirodexManager.onEvent. Hardware sensor readings arrive through
 * onSensorChanged and battery state through a broadcast receiver, and each is wrapped as an
 * UnEvent. init must run before registerSensor, because register reads the Android sensor manager
 * and the config that init stores. The registered set records what is active, so a repeated
 * registration is skipped and unregistration, release() included, only touches types that were
 * registered.
 */
package com.brirodex.mobile.sdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.BatteryManager;

import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import java.util.EnumSet;
import java.util.Set;

/**
 * Registers the Android sensors of the given SensorTypes, at the rate the config gives, and the
 * battery broadcast; each reading is posted to the BrirodexManager as an event.
 */
public class SensorManager implements SensorEventListener {
    private final BrirodexManager brirodexManager;
    /**
     * A type is added only after register succeeds, and it is removed before it is unregistered.
     */
    private final Set<SensorType> registered = EnumSet.noneOf(SensorType.class);
    private android.hardware.SensorManager androidSensorManager;
    private BrirodexConfig config;
    /**
     * The context the battery receiver was registered on, kept so that unregisterSensor removes
     * the receiver from that same context.
     */
    private Context batteryContext;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each extra falls back to -1 when the intent lacks it. The six ints become the
            // event's float values in this order: level, scale, status, plugged, temperature,
            // voltage.
            brirodexManager.onEvent(new UnEvent(EventType.ON_BATTERY_CHANGE,
                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)));
        }
    };

    public SensorManager(BrirodexManager brirodexManager) {
        this.brirodexManager = brirodexManager;
    }

    /**
     * androidSensorManager may be null; then only the battery can be registered.
     */
    public void init(Context context, android.hardware.SensorManager androidSensorManager, BrirodexConfig config) {
        this.androidSensorManager = androidSensorManager;
        this.config = config;
    }

    /**
     * Types already registered, and sensors the device lacks, are skipped.
     */
    public void registerSensor(Context context, SensorType[] types) {
        for (SensorType type : types) {
            if (!registered.contains(type) && register(context, type)) {
                registered.add(type);
            }
        }
    }

    private boolean register(Context context, SensorType type) {
        // The battery has no Android sensor, so a receiver for ACTION_BATTERY_CHANGED is
        // registered instead, and the type counts as registered at once.
        if (type == SensorType.TYPE_BATTERY_CHANGE) {
            batteryContext = context;
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return true;
        }
        Sensor sensor = androidSensorManager == null ? null : androidSensorManager.getDefaultSensor(type.androidType);
        // Returns false when there is no sensor manager, the device lacks the sensor, or Android
        // refuses the listener. The type then stays unregistered, so a later registerSensor call
        // tries it again.
        return sensor != null && androidSensorManager.registerListener(this, sensor, config.getSampleRate(type));
    }

    public void unregisterSensor(SensorType[] types) {
        for (SensorType type : types) {
            // Types not in the set are skipped, so unregistering twice, or unregistering a type
            // never registered, does nothing.
            if (!registered.remove(type)) {
                continue;
            }
            if (type == SensorType.TYPE_BATTERY_CHANGE) {
                batteryContext.unregisterReceiver(batteryReceiver);
            } else {
                androidSensorManager.unregisterListener(this, androidSensorManager.getDefaultSensor(type.androidType));
            }
        }
    }

    public void release() {
        // The set is copied to an array first, because unregisterSensor removes entries from the
        // set while it loops.
        unregisterSensor(registered.toArray(new SensorType[0]));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Maps the reading back to its SensorType by Android type, and the first match wins. A
        // reading whose type matches none is dropped.
        for (SensorType type : SensorType.values()) {
            if (type.androidType == event.sensor.getType()) {
                // The values are cloned because Android may reuse the SensorEvent and its array
                // for later readings.
                brirodexManager.onEvent(new UnEvent(type.eventType, event.values.clone()));
                return;
            }
        }
    }

    /**
     * Accuracy changes produce no event.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
