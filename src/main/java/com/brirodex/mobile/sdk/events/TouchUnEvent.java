package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

import java.util.Objects;

/**
 * One pointer of a touch: press down, move or press up, with its position, pressure and size.
 */
public class TouchUnEvent extends UnEvent {
    private final int pointerId;
    private final int deviceId;

    public TouchUnEvent(EventType type, int pointerId, int deviceId, float x, float y, float pressure, float size) {
        // All six numbers are values, so isSimilar and distanceTo also compare the pointer and
        // device ids.
        super(type, pointerId, deviceId, x, y, pressure, size);
        this.pointerId = pointerId;
        this.deviceId = deviceId;
    }

    /**
     * Each pointer of each device has its own stream per type.
     */
    public static int createHashCode(EventType type, int pointerId, int deviceId) {
        return Objects.hash(type.id, pointerId, deviceId);
    }

    @Override
    public int getHashCode() {
        // Overrides the type-only key of UnEvent, so two pointers of one type get separate cache
        // entries.
        return createHashCode(getType(), pointerId, deviceId);
    }

    public int getPointerId() {
        return pointerId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
