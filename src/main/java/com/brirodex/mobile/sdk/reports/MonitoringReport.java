/*
 * One slice of a monitoring context, between bootTimestamp and endBootTimestamp, with its own
 * counters and sub-context id. The end time and plvl are not final, so they can be updated after
 * the report is built.
 */
package com.brirodex.mobile.sdk.reports;

import com.brirodex.mobile.sdk.storage.MonitoringEventTypeCounter;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

/**
 * One sub-report of a monitoring context, between its start and end boot timestamps.
 */
public class MonitoringReport extends EventsReport {
    public final MonitoringEventTypeCounter counters;
    public final long subContextId;
    public final long bootTimestamp;
    public long endBootTimestamp;
    public int plvl;

    public MonitoringReport(String apiKey, MetaDataUtils.MetaDataMonitoringReport metaData,
                            MonitoringEventTypeCounter counters, String sessionId, String contextId,
                            long subContextId, int trigger, long bootTimestamp, long endBootTimestamp) {
        super(apiKey, metaData, sessionId, contextId, trigger);
        this.counters = counters;
        this.subContextId = subContextId;
        this.bootTimestamp = bootTimestamp;
        this.endBootTimestamp = endBootTimestamp;
    }
}
