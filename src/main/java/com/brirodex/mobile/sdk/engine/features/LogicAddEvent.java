package com.brirodex.mobile.sdk.engine.features;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.EventsReport;

import java.util.List;

/**
 * The last step of a flow: appends the event to the flow's open report, then passes it through
 * its own stage-3 features (the session event counter).
 */
public class LogicAddEvent extends OnFeatureListener {
    public LogicAddEvent(String tag) {
        super(tag);
    }

    @Override
    public UnEvent addEvent(EventsReport report, UnEvent e) {
        // The event goes into the report before the stage-3 features see it, so a feature
        // returning null cannot undo the append.
        getFlow().addEventToReport(e);

        List<OnFeatureListener> list = featuresMap == null ? null : featuresMap.get(3);
        UnEvent result = e;
        // Stops at the first feature that returns null.
        for (int i = 0; list != null && result != null && i < list.size(); i++) {
            result = list.get(i).addEvent(report, result);
        }
        return e;
    }
}
