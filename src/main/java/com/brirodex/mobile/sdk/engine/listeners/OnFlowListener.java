package com.brirodex.mobile.sdk.engine.listeners;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.storage.InputDeviceData;

/**
 * A flow: takes the events, ids and metadata of the open context and turns them into reports.
 */
public abstract class OnFlowListener extends OnBaseListener {

    public OnFlowListener(String tag) {
        super(tag);
    }

    /**
     * Takes a raw event into the flow. addEventToReport only appends, and LogicAddEvent calls it
     * from the last step.
     */
    public abstract void addEvent(UnEvent event, long realTimestamp);

    public abstract void addEventToReport(UnEvent e);

    public abstract void continueContext(int trigger, int reportTrigger);

    public abstract void onSessionEnd();

    public abstract void newContext(BrirodexContext context, int trigger, int reportTrigger);

    public abstract void endContext(long timestamp, int trigger, int reportTrigger);

    public abstract void addMetaData(UnMetaData metaData);

    public abstract void addInputDevice(int deviceId, InputDeviceData inputDeviceData);

    public abstract void setUserID(String id);

    public abstract void setCorrelationID(String id, int trigger);

    /**
     * The app came back to the foreground; nothing to do unless the flow needs it.
     */
    public void onResume() {
    }
}
