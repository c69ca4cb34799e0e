/*
 * The first report of a monitoring context, carrying device metadata instead of events. It extends
 * Report directly, so it has no event list or key/values. Besides the context's own timestamps, it
 * records a separate trigger boot timestamp and a sub-context id.
 */
package com.brirodex.mobile.sdk.reports;

import com.brirodex.mobile.sdk.utils.MetaDataUtils;

/**
 * Sent first for each monitoring context, with the device metadata (sub-context id 0).
 */
public class InitReport extends Report {
    public final long subContextId;
    public final long timestamp;
    public final long bootTimestamp;
    public final long initTimestamp;
    public final long initBootTimestamp;
    public final long triggerBootTimestamp;
    public final int label;
    public final String appVersion;
    public final String hostSdkVersion;
    /**
     * Along with the inherited trigger, correlation id and user id, plvl is the only field that
     * can change after construction.
     */
    public int plvl;

    public InitReport(String apiKey, MetaDataUtils.MetaDataInitReport metaData, String sessionId, String contextId,
                      long subContextId, int trigger, long timestamp, long bootTimestamp, long initTimestamp,
                      long initBootTimestamp, long triggerBootTimestamp, int label, String appVersion,
                      String hostSdkVersion) {
        super(apiKey, metaData, sessionId, contextId, trigger);
        this.subContextId = subContextId;
        this.timestamp = timestamp;
        this.bootTimestamp = bootTimestamp;
        this.initTimestamp = initTimestamp;
        this.initBootTimestamp = initBootTimestamp;
        this.triggerBootTimestamp = triggerBootTimestamp;
        this.label = label;
        this.appVersion = appVersion;
        this.hostSdkVersion = hostSdkVersion;
    }
}
