package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

/**
 * A key press or release. Only the source and the device are kept, never the key itself.
 */
public class KeyUnEvent extends UnEvent {
    private final int deviceId;

    public KeyUnEvent(EventType type, int sourceId, int deviceId) {
        // Both ids become values, e.g. {4, timestamp, source, device}. The stream key stays the
        // type id alone, since getHashCode is not overridden.
        super(type, sourceId, deviceId);
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
