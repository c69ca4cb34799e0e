/*
 * Holds one context's fixed identity and start times, plus mutable ids and input flags. Subclasses
 * decide in onUnEvent what an event does. Metadata, user id and correlation id are handled here by
 * writing to the given report, and the two ids are also written to the context. The
 * clonePassableValues pair copies those two ids forward, so a replacing context or a newly made
 * report starts with the same ids.
 */
package com.brirodex.mobile.sdk.contexts;

import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.Report;

/**
 * One context: its name, id and start times, and the identifiers (correlation id, user id) that
 * pass on to its reports and to the context that replaces it.
 */
public abstract class BrirodexContext {
    public final String contextName;
    public final String contextId;
    public final long timestamp;
    public final long bootTimestamp;
    public final long initTimestamp;
    public final long initBootTimestamp;

    /**
     * Mutable, unlike the fields above. The on*ID methods set these, and clonePassableValues
     * copies them onward.
     */
    public String correlationId;
    public String userId;

    public boolean receivedTouchEvent;
    public boolean receivedKeyEvents;
    public boolean receivedSensorsEvents;

    public BrirodexContext(String contextName, String contextId, long timestamp, long bootTimestamp,
                           long initTimestamp, long initBootTimestamp) {
        this.contextName = contextName;
        this.contextId = contextId;
        this.timestamp = timestamp;
        this.bootTimestamp = bootTimestamp;
        this.initTimestamp = initTimestamp;
        this.initBootTimestamp = initBootTimestamp;
    }

    public abstract void onUnEvent(EventsReport report, UnEvent newEvent, boolean bypassPrefilter);

    public void onUnMetaData(EventsReport report, UnMetaData metaData) {
        // A repeated key replaces the earlier value. Because keyValues is a LinkedHashMap, the key
        // keeps its first insertion position.
        report.keyValues.put(metaData.getKey(), metaData.getValue());
    }

    public void onUserID(EventsReport report, String id) {
        userId = id;
        report.userId = id;
    }

    public void onCorrelationID(EventsReport report, String id) {
        correlationId = id;
        report.correlationId = id;
    }

    public void clonePassableValues(BrirodexContext target) {
        target.correlationId = correlationId;
        target.userId = userId;
    }

    public void clonePassableValues(Report target) {
        target.correlationId = correlationId;
        target.userId = userId;
    }

    @Override
    public String toString() {
        return contextName;
    }
}
