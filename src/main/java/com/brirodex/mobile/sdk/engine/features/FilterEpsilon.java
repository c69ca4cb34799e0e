/*
 * Drops an incoming event when it lies within a per-type epsilon of the last cached event that has
 * the same hash code. The cache holds one event per hash code and changes only through
 * onUpdateCache and reset; addEvent only reads it. Boost mode switches to the config's boost
 * epsilon. Starting or ending a context, or disposing, clears the cache and leaves boost mode.
 */
package com.brirodex.mobile.sdk.engine.features;

import android.util.Log;

import com.brirodex.mobile.sdk.engine.listeners.OnBoostListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnUpdateCacheListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

import java.util.Map;
import java.util.TreeMap;

public class FilterEpsilon
        extends
        OnFeatureListener
        implements
        OnBoostListener,
        OnUpdateCacheListener {

    private final Map<Integer, UnEvent> cache;
    private boolean boostMode;

    public FilterEpsilon(String key) {
        super(key);

        boostMode = false;
        cache = new TreeMap<>();
    }

    private void reset() {
        cache.clear();
        boostMode = false;
        if (Logger.shouldCreateLog(Log.DEBUG)) {
            LOG.d("reset", "cleared");
        }
    }

    @Override
    public UnEvent addEvent(EventsReport parent, UnEvent newEvent) {
        // With no cached event for this key there is nothing to compare against, so the event
        // passes unchanged.
        UnEvent cachedEvent = cache.get(newEvent.getHashCode());
        UnEvent filteredEvent = newEvent;

        if (cachedEvent != null) {
            filteredEvent = dropIfSimilar(newEvent, cachedEvent);
        }

        return filteredEvent;
    }

    @Override
    public void dispose() {
        super.dispose();
        reset();
    }

    @Override
    public boolean endContext(Report report) {
        reset();
        return true;
    }

    @Override
    public void enterBoostMode() {
        boostMode = true;
    }

    @Override
    public void exitBoostMode() {
        boostMode = false;
    }

    /**
     * Returns null to drop the event, otherwise newEvent itself; types that allow similarities
     * always pass. FilterSampleRate also calls this directly, passing its own pending candidate as
     * cachedEvent.
     */
    public UnEvent dropIfSimilar(UnEvent newEvent, UnEvent cachedEvent) {
        UnEvent filteredEvent = newEvent;
        EventType type = newEvent.getType();

        if (!type.allowSimilarities) {
            double epsilon;
            BrirodexConfig config = getFlow().config;
            if (boostMode) {
                epsilon = config.getBoostEpsilon(type);
            } else {
                epsilon = config.getEpsilon(type);
            }

            if (cachedEvent.isSimilar(newEvent, epsilon)) {
                //we skip sample, so it is safe to remove NewEvent from events list
                filteredEvent = null;
                // Only similar press-down and press-up events are counted on the flow; falling
                // through into default has no further effect.
                switch (type) {
                    case ON_PRESS_UP:
                    case ON_PRESS_DOWN:
                        getFlow().incrementSimilarTouchCount();
                    default:
                        break;
                }
            }
        }

        return filteredEvent;
    }

    @Override
    public boolean newContext(EventsReport report) {
        reset();
        return true;
    }

    @Override
    public void onUpdateCache(UnEvent newEvent) {

        // if similarities are allowed, don't bother caching it
        if (newEvent.getType().allowSimilarities) {
            return;
        }

        // A later event with the same key replaces the earlier one, so comparisons are always made
        // against the most recent cached event for that key.
        cache.put(newEvent.getHashCode(), newEvent);
    }
}
