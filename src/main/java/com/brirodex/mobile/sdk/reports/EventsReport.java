package com.brirodex.mobile.sdk.reports;

import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A report that holds events, each stored as {type id, timestamp, values...}, and the host's
 * key/values.
 */
public abstract class EventsReport extends Report {
    /**
     * Report.clone shares these collections, so events added through a clone also appear in the
     * original.
     */
    public final List<double[]> events = new ArrayList<>();
    /**
     * Keeps insertion order, and a repeated key keeps its first position.
     */
    public final Map<String, String> keyValues = new LinkedHashMap<>();

    protected EventsReport(String apiKey, MetaDataUtils.MetaData metaData, String sessionId, String contextId, int trigger) {
        super(apiKey, metaData, sessionId, contextId, trigger);
    }
}
