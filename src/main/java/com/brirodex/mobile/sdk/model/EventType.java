package com.brirodex.mobile.sdk.model;

/**
 * The event types of a report. The id is written as the first value of every stored event.
 * Touches and sensor readings go through the epsilon filter; key presses and custom events allow
 * similarities and always pass it.
 */
public enum EventType {
    /**
     * The id is part of every stored event, so changing one changes the stored format.
     */
    ON_PRESS_DOWN(1, CategoryEventType.TOUCHES, false),
    ON_MOVE(2, CategoryEventType.TOUCHES, false),
    ON_PRESS_UP(3, CategoryEventType.TOUCHES, false),
    ON_KEY_DOWN(4, CategoryEventType.KEY_PRESSES, true),
    ON_KEY_UP(5, CategoryEventType.KEY_PRESSES, true),
    ON_ACCELEROMETER(6, CategoryEventType.ACCELEROMETER, false),
    ON_MAGNETIC_FIELD(7, CategoryEventType.MAGNETIC_FIELD, false),
    ON_GYROSCOPE(8, CategoryEventType.GYROSCOPE, false),
    ON_GEOMAGNETIC_ROTATION_VECTOR(9, CategoryEventType.GEOMAGNETIC_ROTATION_VECTOR, false),
    ON_ORIENTATION_CHANGE(10, CategoryEventType.ORIENTATION_CHANGE, false),
    ON_PRESSURE(11, CategoryEventType.PRESSURE, false),
    ON_LIGHT(12, CategoryEventType.LIGHT, false),
    ON_AMBIENT_TEMPERATURE(13, CategoryEventType.AMBIENT_TEMPERATURE, false),
    ON_BATTERY_CHANGE(14, CategoryEventType.BATTERY_CHANGE, false),
    ON_PROXIMITY(15, CategoryEventType.PROXIMITY, false),
    ON_STEP_DETECTOR(16, CategoryEventType.STEP_DETECTOR, false),
    /**
     * Boost changes allow similarities, so a repeated value still reaches the report.
     */
    ON_BOOST_MODE_CHANGE(17, CategoryEventType.CUSTOM, true);

    public final int id;
    public final CategoryEventType category;
    public final boolean allowSimilarities;

    EventType(int id, CategoryEventType category, boolean allowSimilarities) {
        this.id = id;
        this.category = category;
        this.allowSimilarities = allowSimilarities;
    }

    /**
     * The inverse of id; null for an unknown id.
     */
    public static EventType valueOf(int id) {
        // Linear scan that returns the first match, so ids must stay unique.
        for (EventType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
