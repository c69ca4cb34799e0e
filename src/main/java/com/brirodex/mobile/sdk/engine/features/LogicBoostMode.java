/*
 * Tracks a time window opened by touch events. The first touch enters boost mode, and the first
 * event arriving at least getBoostModeDurationMillis after the latest touch exits it. Listeners
 * registered under stage 5 receive enterBoostMode and exitBoostMode. If addBoostModeEvent is set,
 * an ON_BOOST_MODE_CHANGE event is also pushed through this feature's stage-3 listeners, with id 0
 * on entry and 1 on exit. The state resets on new context, on end context and on dispose. Every
 * event is returned unchanged, so the Flow's chain continues.
 */
package com.brirodex.mobile.sdk.engine.features;

import android.util.Log;

import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnBoostListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.IntegerUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.CategoryEventType;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

import java.util.List;

public class LogicBoostMode extends OnFeatureListener {
    private boolean boostMode = false;
    /**
     * Timestamp of the latest touch in the current window. 0 means no window is open, and it is
     * nonzero only while boostMode is true.
     */
    private long lastTouchTimestamp = 0;

    private final boolean addBoostModeEvent;

    public LogicBoostMode(String tag, boolean addBoostModeEvent) {
        super(tag);
        this.addBoostModeEvent = addBoostModeEvent;
    }

    public void addBoostModeListeners(OnBoostListener... listeners) {
        // Template Event Callback
        OnFeatureListener[] logicListeners = new OnFeatureListener[listeners.length];
        // Each OnBoostListener must also be an OnFeatureListener. The first one that is not throws
        // before addFeature runs, so none of the batch is registered.
        for (int i = 0, listenersLength = listeners.length; i < listenersLength; i++) {
            OnBoostListener listener = listeners[i];
            if (!(listener instanceof OnFeatureListener)) {
                throw new RuntimeException("Listener must be an instanceof " + "OnFeatureListener");
            }
            logicListeners[i] = (OnFeatureListener) listener;
        }

        //noinspection ConfusingArgumentToVarargsMethod
        addFeature(5, logicListeners);
    }

    @Override
    public UnEvent addEvent(EventsReport eventsReport, UnEvent event) {
        // With no feature map at all the event passes through and no boost state is updated.
        if (featuresMap == null){
            return event;
        }
        List<OnFeatureListener> list = featuresMap.get(5);
        BrirodexConfig config = getFlow().config;
        EventType type = event.getType();
        long eventTimestamp = event.getTimestamp();

        // Ignore events older than the last touch
        if (eventTimestamp < lastTouchTimestamp){
            return event;
        }

        // If the BoostMode duration has passed since the last touch, exit BoostMode
        if (boostMode && (eventTimestamp - lastTouchTimestamp) >= config.getBoostModeDurationMillis()){
            if (addBoostModeEvent){
                // This runs before lastTouchTimestamp is cleared, so the exit event can be dated
                // from the latest touch.
                addBoostModeEvent(eventsReport, event, config.getBoostModeDurationMillis(), 1);
            }
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // The cast relies on stage 5 holding only OnBoostListener instances, which
                    // addBoostModeListeners checks.
                    OnBoostListener listener = (OnBoostListener) list.get(i);
                    listener.exitBoostMode();
                }
            }

            lastTouchTimestamp = 0;
            boostMode = false;
        }

        // If isn't in BoostMode and the current event is a TouchEvent, enter BoostMode
        if (!boostMode && type.category == CategoryEventType.TOUCHES){
            if (addBoostModeEvent){
                addBoostModeEvent(eventsReport, event, config.getBoostModeDurationMillis(), 0);
            }
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    OnBoostListener listener = (OnBoostListener) list.get(i);
                    listener.enterBoostMode();
                }
            }
            boostMode = true;
        }

        // Each touch moves the window forward, so boost mode ends a full duration after the latest
        // touch, not the first.
        if (type.category == CategoryEventType.TOUCHES){
            lastTouchTimestamp = event.getTimestamp();
        }

        return event;
    }

    private void addBoostModeEvent(EventsReport eventsReport, UnEvent originalEvent, long boostModeDuration,
                                   int id) {
        UnEvent e = new IntegerUnEvent(EventType.ON_BOOST_MODE_CHANGE, id);
        List<OnFeatureListener> list = featuresMap.get(3);
        // On entry lastTouchTimestamp is always 0, so the event's own time is used. On exit the
        // time is capped at the window end: a latest touch at 1000, a duration of 3000 and an
        // event at 5200 give 4000.
        long timestamp = lastTouchTimestamp == 0 ? originalEvent.getTimestamp() :
                Math.min(originalEvent.getTimestamp(), lastTouchTimestamp + boostModeDuration);
        e.setTimestamp(timestamp);
        if (list != null) {
            // Run each Listener (e.g. AddEvent Listener) in order, from the first to the last
            for (int i = 0; i < list.size(); i++) {
                e = list.get(i).addEvent(eventsReport, e);
                // As in Flow.addEvent, a listener returning null stops the chain for this
                // synthetic event.
                if (e == null) {
                    return;
                }
            }
        }
    }

    @Override
    public boolean newContext(EventsReport report) {
        // Clearing the state here keeps a boost window from spanning two contexts. Returning true
        // lets the following features run.
        reset();
        return true;
    }

    @Override
    public boolean endContext(Report report) {
        reset();
        return true;
    }

    @Override
    public OnBaseListener addFeature(int stageId, OnFeatureListener... callbacks) {
        return super.addFeature(stageId, callbacks);
    }

    private void reset() {
        boostMode = false;
        lastTouchTimestamp = 0;

        if (Logger.shouldCreateLog(Log.DEBUG)){
            LOG.d("reset", "cleared");
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        reset();
    }
}
