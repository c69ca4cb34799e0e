/*
 * Fans each lifecycle, event and id call out to up to two Flow instances, each set on its own and
 * each optional. flows() builds a fresh array on every call from whichever flows are non-null,
 * putting filtered first. So the filtered flow sees each call before the unfiltered one, and with
 * neither set every call does nothing. After dispose() disposes both and clears them, calls do
 * nothing until new flows are set.
 */
package com.brirodex.mobile.sdk.engine;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.features.Flow;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.storage.InputDeviceData;

/**
 * Hands every call to the filtered (regular) flow and, in extra test mode, to the unfiltered
 * (test) flow, in that order.
 */
public class FlowDealer {
    private Flow filtered;
    private Flow unfiltered;

    public void setFiltered(Flow flow) {
        filtered = flow;
    }

    public void setUnfiltered(Flow flow) {
        unfiltered = flow;
    }

    private Flow[] flows() {
        // Example: with only unfiltered set this returns {unfiltered}, and with both set it
        // returns {filtered, unfiltered}. The array is built before each loop starts, so a setter
        // called during a dispatch does not change the flows that loop visits.
        if (unfiltered == null) {
            return filtered == null ? new Flow[0] : new Flow[]{filtered};
        }
        return filtered == null ? new Flow[]{unfiltered} : new Flow[]{filtered, unfiltered};
    }

    public void newContext(BrirodexContext context, int trigger, int reportTrigger) {
        for (Flow flow : flows()) flow.newContext(context, trigger, reportTrigger);
    }

    public void endContext(long timestamp, int trigger, int reportTrigger) {
        for (Flow flow : flows()) flow.endContext(timestamp, trigger, reportTrigger);
    }

    public void continueContext(int trigger, int reportTrigger) {
        for (Flow flow : flows()) flow.continueContext(trigger, reportTrigger);
    }

    public void addEvent(UnEvent event, long realTimestamp) {
        for (Flow flow : flows()) flow.addEvent(event, realTimestamp);
    }

    public void setCorrelationID(String id, int trigger) {
        for (Flow flow : flows()) flow.setCorrelationID(id, trigger);
    }

    public void setUserID(String id) {
        for (Flow flow : flows()) flow.setUserID(id);
    }

    public void addInputDevice(int deviceId, InputDeviceData data) {
        for (Flow flow : flows()) flow.addInputDevice(deviceId, data);
    }

    public void addMetaData(UnMetaData metaData) {
        for (Flow flow : flows()) flow.addMetaData(metaData);
    }

    public void onSessionEnd() {
        for (Flow flow : flows()) flow.onSessionEnd();
    }

    public void onResume() {
        for (Flow flow : flows()) flow.onResume();
    }

    public void dispose() {
        // Flows are disposed before the fields are nulled, because flows() reads the fields to
        // find them.
        for (Flow flow : flows()) flow.dispose();
        filtered = null;
        unfiltered = null;
    }
}
