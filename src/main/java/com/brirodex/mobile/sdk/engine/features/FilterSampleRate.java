/*
 * Thins out events per hash code so that at most one event leaves each sample-rate window. Within
 * a window it keeps the event farthest from the last event reported through onUpdateCache. A
 * press-up flushes the pending move for the same touch through LogicAddEvent, and FilterEpsilon
 * decides whether the event that closes a window seeds the next one. When a context starts or
 * ends, pending candidates go through the priority-4 features before the cache is cleared.
 */
package com.brirodex.mobile.sdk.engine.features;

import android.util.Log;

import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnBoostListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnUpdateCacheListener;
import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FilterSampleRate
        extends
        OnFeatureListener
        implements
        OnBoostListener,
        OnUpdateCacheListener {

    private final FilterEpsilon filterEpsilon;
    private final LogicAddEvent logicAddEvent;
    private final Map<Integer, Data> cache;
    private boolean boostMode;

    public FilterSampleRate(String key, FilterEpsilon filterEpsilon, LogicAddEvent logicAddEvent) {
        super(key);

        this.filterEpsilon = filterEpsilon;
        this.logicAddEvent = logicAddEvent;
        boostMode = false;
        cache = new TreeMap<>();
    }

    /**
     * A candidate is pending when it is set and is not the same object as prevBinEvent. Each one
     * is passed through the priority-4 features in order, stopping at the first feature that
     * returns null; the results are discarded.
     */
    private void addCached(EventsReport parent) {
        if (parent == null && featuresMap == null) {
            return;
        }

        List<OnFeatureListener> outputFeatures = featuresMap.get(4);
        if (outputFeatures == null) {
            return;
        }

        for (Map.Entry<Integer, Data> dataEntry : cache.entrySet()) {
            Data data = dataEntry.getValue();

            if (data.currBinEvent == null
                    || data.currBinEvent == data.prevBinEvent) {
                continue;
            }

            UnEvent filteredEvent = data.currBinEvent;
            for (int i = 0; i < outputFeatures.size(); i++) {
                filteredEvent = outputFeatures.get(i).addEvent(parent, filteredEvent);
                if (filteredEvent == null) {
                    break;
                }
            }
        }
    }

    private void reset() {
        cache.clear();
        boostMode = false;
        if (Logger.shouldCreateLog(Log.DEBUG)) {
            LOG.d("reset", "cleared");
        }
    }

    @Override
    public UnEvent addEvent(EventsReport parent, UnEvent currBinEvent) {
        long sampleRate;

        BrirodexConfig config = getFlow().config;
        if (boostMode) {
            sampleRate = config.getBoostSampleRateMillis(currBinEvent.getType());
        } else {
            sampleRate = config.getSampleRateMillis(currBinEvent.getType());
        }

        // handling touch up, same index, with our without move events inbetween.
        if (currBinEvent.getType() == EventType.ON_PRESS_UP) {
            // The move key is built from the up event's pointer and device, so only that touch's
            // move entry is flushed. Removing it makes the next gesture on that pointer start a
            // fresh window.
            TouchUnEvent upEvent = (TouchUnEvent) currBinEvent;

            int hashCode = TouchUnEvent.createHashCode(EventType.ON_MOVE, upEvent.getPointerId(), upEvent.getDeviceId());
            Data findData = cache.get(hashCode);

            if (findData != null) {
                // adding last move event, if needed.
                if (findData.currBinEvent != null
                        && findData.currBinEvent != findData.prevBinEvent) {
                    logicAddEvent.addEvent(parent, findData.currBinEvent);
                }
                // removing move cache (for that index, and restart from last down) for that event.
                cache.remove(hashCode);
            }
        }

        // A rate of 0 turns sampling off for this type: the event passes and no Data record is
        // created.
        if (sampleRate == 0) {
            return currBinEvent;
        }

        int cacheId = currBinEvent.getHashCode();
        Data data = cache.get(cacheId);
        if (data == null) {
            data = new Data();
            cache.put(cacheId, data);
        }

        // ignoring first cache, no need to filter.
        if (data.prevBinEvent == null && data.currBinEvent == null) {
            data.currBinEvent = currBinEvent;
            return currBinEvent;
        }

        // Distance is measured from prevBinEvent, the last event given to onUpdateCache for this
        // key, not from the current candidate.
        float distance = data.prevBinEvent.distanceTo(currBinEvent);

        long delay = (currBinEvent.getTimestamp() - data.lastTimestamp);
        // first event to be saved and time not yet to save last sample,
        // creating first entry for that sample, later we are going to
        // compare distance to fund maximum.

        if (data.lastDistance == 0) {
            // A lastDistance of 0 marks an empty window, which holds after the first event or
            // after a similar closing event; this event opens the window and is held back.
            data.lastDistance = distance;
            data.currBinEvent = currBinEvent;
            data.lastTimestamp = currBinEvent.getTimestamp();
            return null;
        }

        if (delay < sampleRate) {
            // A farther event replaces the candidate, and on a tie the later event wins because of
            // >=.
            if (distance >= data.lastDistance) {
                data.currBinEvent = currBinEvent;
                data.lastDistance = distance;
            }
            return null;
        }

        // Example: with a 50 ms rate and a window opened at t=100, an event at t=130 (delay 30)
        // only competes for the candidate, while an event at t=160 (delay 60) releases the stored
        // candidate.
        UnEvent answer = data.currBinEvent;

        // The closing event seeds the next window unless it is within epsilon of the released
        // candidate. In that case the window is emptied and the next event reopens it.
        UnEvent filteredEvent = filterEpsilon.dropIfSimilar(currBinEvent, answer);

        if (filteredEvent != null) {
            data.lastDistance = filteredEvent.distanceTo(answer);
            data.currBinEvent = filteredEvent;
            data.lastTimestamp = filteredEvent.getTimestamp();
        } else {
            data.lastDistance = 0;
            data.currBinEvent = null;
            data.lastTimestamp = 0;
        }

        return answer;
    }

    @Override
    public OnBaseListener addFeature(int priority, OnFeatureListener... onFeatureListener) {
        return super.addFeature(priority, onFeatureListener);
    }

    @Override
    public void dispose() {
        super.dispose();
        reset();
    }

    @Override
    public boolean endContext(Report report) {
        if (report instanceof EventsReport) {
            addCached((EventsReport) report);
        }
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

    @Override
    public boolean newContext(EventsReport report) {
        // Flushing has to come before reset, because reset clears the cache and the pending
        // candidates would be lost.
        addCached(report);
        reset();
        return true;
    }

    @Override
    public void onUpdateCache(UnEvent newEvent) {
        // Only keys that already have a Data record are updated, and no record is created here, so
        // keys with a zero sample rate stay uncached.
        int cacheId = newEvent.getHashCode();
        Data data = cache.get(cacheId);
        if (data == null) {
            return;
        }

        data.prevBinEvent = newEvent;
    }

    /**
     * An inner class with a private constructor, so only FilterSampleRate can create these
     * records.
     */
    public class Data {

        public UnEvent currBinEvent;
        public long lastTimestamp;
        public float lastDistance;
        public UnEvent prevBinEvent;

        private Data() {
            currBinEvent = null;
            prevBinEvent = null;
            lastTimestamp = 0;
            lastDistance = 0;
        }
    }
}
