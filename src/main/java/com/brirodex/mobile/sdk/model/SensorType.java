package com.brirodex.mobile.sdk.model;

import android.hardware.Sensor;

/**
 * The sensors the SDK can capture, each with its Android sensor type and the event type of its
 * readings. The battery is read from the battery broadcast, so it has no Android sensor type (-1).
 */
@SuppressWarnings("deprecation")
public enum SensorType {
    /**
     * register and unregisterSensor check for this type before any Android sensor lookup, so -1 is
     * never passed to getDefaultSensor.
     */
    TYPE_BATTERY_CHANGE(-1, EventType.ON_BATTERY_CHANGE),
    TYPE_ACCELEROMETER(Sensor.TYPE_ACCELEROMETER, EventType.ON_ACCELEROMETER),
    TYPE_MAGNETIC_FIELD(Sensor.TYPE_MAGNETIC_FIELD, EventType.ON_MAGNETIC_FIELD),
    TYPE_GYROSCOPE(Sensor.TYPE_GYROSCOPE, EventType.ON_GYROSCOPE),
    TYPE_LIGHT(Sensor.TYPE_LIGHT, EventType.ON_LIGHT),
    TYPE_PRESSURE(Sensor.TYPE_PRESSURE, EventType.ON_PRESSURE),
    TYPE_AMBIENT_TEMPERATURE(Sensor.TYPE_AMBIENT_TEMPERATURE, EventType.ON_AMBIENT_TEMPERATURE),
    TYPE_PROXIMITY(Sensor.TYPE_PROXIMITY, EventType.ON_PROXIMITY),
    TYPE_STEP_DETECTOR(Sensor.TYPE_STEP_DETECTOR, EventType.ON_STEP_DETECTOR),
    TYPE_GEOMAGNETIC_ROTATION_VECTOR(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, EventType.ON_GEOMAGNETIC_ROTATION_VECTOR),
    /**
     * Sensor.TYPE_ORIENTATION is deprecated, which is why the enum suppresses deprecation
     * warnings.
     */
    TYPE_ORIENTATION_CHANGE(Sensor.TYPE_ORIENTATION, EventType.ON_ORIENTATION_CHANGE);

    public final int androidType;
    public final EventType eventType;

    SensorType(int androidType, EventType eventType) {
        this.androidType = androidType;
        this.eventType = eventType;
    }
}
