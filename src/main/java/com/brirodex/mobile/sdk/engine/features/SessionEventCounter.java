/*
 * Adds one for each event passed to addEvent and returns the event unchanged, so this feature
 * never stops an event. The total is kept for the life of the instance.
 */
package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.EventsReport;

/**
 * Counts the events added to reports over the whole session.
 */
public class SessionEventCounter extends OnFeatureListener {
    private long eventCounter;

    public SessionEventCounter(String tag) {
        super(tag);
    }

    @Override
    public UnEvent addEvent(EventsReport report, UnEvent e) {
        eventCounter++;
        return e;
    }

    public long getEventCounter() {
        return eventCounter;
    }
}
