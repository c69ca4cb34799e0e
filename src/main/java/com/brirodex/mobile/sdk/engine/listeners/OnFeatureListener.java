package com.brirodex.mobile.sdk.engine.listeners;

import com.brirodex.mobile.sdk.engine.features.Flow;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.utils.Logger;

/**
 * A step of a flow. addEvent returns the event to pass on, or null to stop it; newContext and
 * endContext return false to stop the features after them.
 */
public abstract class OnFeatureListener extends OnBaseListener {
    /**
     * Tagged with the same string that becomes the listener's name.
     */
    public Logger LOG;
    /**
     * Null until setFlow; LogicAddEvent calls getFlow() on every event, so it must be set first.
     */
    private Flow flow;

    public OnFeatureListener(String tag) {
        super(tag);
        LOG = new Logger(tag);
    }

    public abstract UnEvent addEvent(EventsReport report, UnEvent e);

    /**
     * By default the features after this one still run.
     */
    public boolean newContext(EventsReport report) {
        return true;
    }

    public boolean endContext(Report report) {
        return true;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    public Flow getFlow() {
        return flow;
    }
}
