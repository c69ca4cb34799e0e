/*
 * A snapshot of one context for sending: the context's name and four timestamps, a label, the app
 * and host SDK versions, and the event counters. The event list and key/values come from
 * EventsReport, and the api key, metadata, session and context ids and trigger are passed up to
 * Report.
 */
package com.brirodex.mobile.sdk.reports;

import com.brirodex.mobile.sdk.storage.EventTypeCounter;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

/**
 * The report of one context opened by startContext().
 */
public class ContextReport extends EventsReport {
    public final EventTypeCounter counters;
    public final String contextName;
    public final long timestamp;
    public final long bootTimestamp;
    public final long initTimestamp;
    public final long initBootTimestamp;
    public final int label;
    public final String appVersion;
    public final String hostSdkVersion;

    public ContextReport(String apiKey, MetaDataUtils.MetaDataContextReport metaData, EventTypeCounter counters,
                         String contextName, String sessionId, String contextId, int trigger,
                         long timestamp, long bootTimestamp, long initTimestamp, long initBootTimestamp,
                         int label, String appVersion, String hostSdkVersion) {
        // The correlation and user ids are not set here. They stay null until a caller copies them
        // in, for example with clonePassableValues.
        super(apiKey, metaData, sessionId, contextId, trigger);
        this.counters = counters;
        this.contextName = contextName;
        this.timestamp = timestamp;
        this.bootTimestamp = bootTimestamp;
        this.initTimestamp = initTimestamp;
        this.initBootTimestamp = initBootTimestamp;
        this.label = label;
        this.appVersion = appVersion;
        this.hostSdkVersion = hostSdkVersion;
    }
}
