package com.brirodex.mobile.sdk.engine.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common base of flows and features: a name and the features registered per stage id (1 start
 * context, 2 end context, 3 events, 4 sampler output, 5 boost listeners, 6 update-cache
 * listeners).
 */
public abstract class OnBaseListener {
    public final String name;
    /**
     * Null until the first addFeature and again after dispose, so readers must check for null.
     */
    public Map<Integer, List<OnFeatureListener>> featuresMap;

    public OnBaseListener(String name) {
        this.name = name;
    }

    /**
     * Appends the callbacks, in order, to the stage's list.
     */
    public OnBaseListener addFeature(int stageId, OnFeatureListener... callbacks) {
        if (featuresMap == null) {
            featuresMap = new HashMap<>();
        }
        // Repeated calls for one stage append to the same list, so features run in registration
        // order and one added twice runs twice.
        List<OnFeatureListener> list = featuresMap.get(stageId);
        if (list == null) {
            list = new ArrayList<>();
            featuresMap.put(stageId, list);
        }
        for (OnFeatureListener callback : callbacks) {
            list.add(callback);
        }
        // Returns this so that calls can be chained.
        return this;
    }

    public void dispose() {
        featuresMap = null;
    }
}
