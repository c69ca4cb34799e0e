/*
 * Forwards every event it receives to the listeners registered under stage 6 through
 * onUpdateCache, then returns the event unchanged so the surrounding chain continues. Registration
 * requires each OnUpdateCacheListener to also be an OnFeatureListener.
 */
package com.brirodex.mobile.sdk.engine.features;

import android.util.Log;

import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnUpdateCacheListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.utils.Logger;

import java.util.List;

public class LogicUpdateCache extends OnFeatureListener {
    public LogicUpdateCache(String tag) {
        super(tag);
    }

    public void addUpdateCacheListeners(OnUpdateCacheListener... callbacks){
        // Template Event Callback
        OnFeatureListener[] logicListeners = new OnFeatureListener[callbacks.length];
        for (int i = 0, listenersLength = callbacks.length; i < listenersLength; i++) {
            OnUpdateCacheListener callback = callbacks[i];
            // The first listener that fails the check throws before addFeature runs, so nothing
            // from this call is registered.
            if (!(callback instanceof OnFeatureListener)) {
                throw new RuntimeException("Listener must be an instanceof " + "OnFeatureListener");
            }
            logicListeners[i] = (OnFeatureListener) callback;
        }

        //noinspection ConfusingArgumentToVarargsMethod
        addFeature(6, logicListeners);
    }

    @Override
    public UnEvent addEvent(EventsReport eventsReport, UnEvent e) {
        if (featuresMap == null){
            return e;
        }
        List<OnFeatureListener> list = featuresMap.get(6);
        if (list == null) {
            return e;
        }

        for (int i = 0; i < list.size(); i++) {
            // Entries put under stage 6 by other means that are not OnUpdateCacheListener are
            // skipped, with an error logged.
            if (!(list.get(i) instanceof OnUpdateCacheListener)){
                if (Logger.shouldCreateLog(Log.ERROR)){
                    LOG.e("addEvent", "Listener must be an instanceof " + "OnUpdateCacheListener");
                }
                continue;
            }

            ((OnUpdateCacheListener) list.get(i)).onUpdateCache(e);
        }

        // The event is never filtered here, even when no listener exists.
        return e;
    }
}
