package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

/**
 * One captured event: its type, its timestamp and its values. A plain UnEvent carries a sensor
 * reading; the subclasses carry touches, key presses and custom values.
 */
public class UnEvent {
    private final EventType type;
    private final float[] values;
    /**
     * Zero until setTimestamp; getValues writes whatever is set when it is called.
     */
    private long timestamp;

    public UnEvent(EventType type, float... values) {
        this.type = type;
        // The array is kept as passed, not copied; SensorManager clones sensor readings before
        // they get here.
        this.values = values;
    }

    public EventType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The key of the event's stream in the filters' caches: one stream per type.
     */
    public int getHashCode() {
        return type.id;
    }

    /**
     * The stored form: type id, timestamp, then the values, e.g. {6, 200, 0.1, 9.8, 0.3}.
     */
    public double[] getValues() {
        double[] result = new double[values.length + 2];
        result[0] = type.id;
        // The long is stored as a double, which is exact only up to 2^53.
        result[1] = timestamp;
        for (int i = 0; i < values.length; i++) {
            result[i + 2] = values[i];
        }
        return result;
    }

    /**
     * True when every value lies within epsilon of the other's, so an epsilon of 0 matches equal
     * values only.
     */
    public boolean isSimilar(UnEvent other, double epsilon) {
        // Walks this event's values, so other needs at least as many. An event with no values is
        // similar to anything.
        for (int i = 0; i < values.length; i++) {
            if (Math.abs(values[i] - other.values[i]) > epsilon) {
                return false;
            }
        }
        return true;
    }

    /**
     * The Euclidean distance between the two value sets (events of one stream have as many
     * values).
     */
    public float distanceTo(UnEvent other) {
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            double d = values[i] - other.values[i];
            sum += d * d;
        }
        // e.g. {3, 4} and {0, 0} give 5.
        return (float) Math.sqrt(sum);
    }
}
