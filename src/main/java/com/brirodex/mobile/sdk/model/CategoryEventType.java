package com.brirodex.mobile.sdk.model;

/**
 * Groups event types: touches, key presses, one category per sensor, and custom events.
 */
public enum CategoryEventType {
    /**
     * Several event types can share a category, e.g. the three touch types share TOUCHES.
     */
    TOUCHES,
    KEY_PRESSES,
    ACCELEROMETER,
    MAGNETIC_FIELD,
    GYROSCOPE,
    GEOMAGNETIC_ROTATION_VECTOR,
    ORIENTATION_CHANGE,
    PRESSURE,
    LIGHT,
    AMBIENT_TEMPERATURE,
    BATTERY_CHANGE,
    PROXIMITY,
    STEP_DETECTOR,
    CUSTOM
}
