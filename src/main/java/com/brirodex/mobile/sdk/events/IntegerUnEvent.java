package com.brirodex.mobile.sdk.events;

import com.brirodex.mobile.sdk.model.EventType;

/**
 * A custom event holding one integer, e.g. 0 on entering and 1 on leaving boost mode.
 */
public class IntegerUnEvent extends UnEvent {
    private final int value;

    public IntegerUnEvent(EventType type, int value) {
        // The int is also stored as a float value, so getValues gives {17, timestamp, 1} for a
        // boost-mode change with value 1.
        super(type, value);
        this.value = value;
    }

    public int getInt() {
        return value;
    }
}
