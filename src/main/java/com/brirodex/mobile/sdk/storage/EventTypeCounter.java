/*
 * Keeps two separate per-event-type tallies keyed by the type's integer id, plus a touch counter
 * that callers set directly. Each count method ignores a null type and increments only its own
 * map.
 */
package com.brirodex.mobile.sdk.storage;

import com.brirodex.mobile.sdk.model.EventType;

import java.util.HashMap;
import java.util.Map;

public class EventTypeCounter {
    /**
     * An id is present only after its first counted event, so a missing key means a count of zero.
     */
    public final Map<Integer, Integer> beforeEpsilon = new HashMap<>();
    public final Map<Integer, Integer> beforeSampleRateEnforcer = new HashMap<>();
    public long similarTouchCounter;

    public void beforeCounterEpsilon(EventType eventType) {
        if (eventType == null) {
            return;
        }

        // A new id starts at 1 and later calls add one. For example, three calls with the same
        // type leave the value 3.
        if (!beforeEpsilon.containsKey(eventType.id)) {
            beforeEpsilon.put(eventType.id, 1);
        } else {
            beforeEpsilon.put(eventType.id, beforeEpsilon.get(eventType.id) + 1);
        }
    }

    public void beforeSampleRateEnforcerCount(EventType eventType) {
        if (eventType == null) {
            return;
        }

        if (!beforeSampleRateEnforcer.containsKey(eventType.id)) {
            beforeSampleRateEnforcer.put(eventType.id, 1);
        } else {
            beforeSampleRateEnforcer.put(eventType.id, beforeSampleRateEnforcer.get(eventType.id) + 1);
        }
    }
}
