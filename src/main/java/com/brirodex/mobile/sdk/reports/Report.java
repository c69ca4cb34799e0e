package com.brirodex.mobile.sdk.reports;

import com.brirodex.mobile.sdk.utils.MetaDataUtils;

/**
 * What the SDK hands to the host's OnNetworkReportListener. The trigger tells why the report was
 * made (3 context, 5 init, 6 monitoring, 7 count, 8 timer, ...).
 */
public abstract class Report implements Cloneable {
    public final String apiKey;
    public final MetaDataUtils.MetaData metaData;
    public final String sessionId;
    public final String contextId;
    public int trigger;
    public String correlationId;
    public String userId;

    protected Report(String apiKey, MetaDataUtils.MetaData metaData, String sessionId, String contextId, int trigger) {
        this.apiKey = apiKey;
        this.metaData = metaData;
        this.sessionId = sessionId;
        this.contextId = contextId;
        this.trigger = trigger;
    }

    /**
     * A shallow copy of the same class with another trigger; events, metadata and counters are
     * shared with the original.
     */
    public Report clone(int trigger) {
        try {
            // Object.clone copies fields one by one, so lists, maps and counters are shared and
            // only trigger differs.
            Report report = (Report) super.clone();
            report.trigger = trigger;
            return report;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since Report implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Copies the identifiers that carry over from report to report.
     */
    public void clonePassableValues(Report target) {
        // Only these two carry over; sessionId and contextId are final and stay with each report.
        target.correlationId = correlationId;
        target.userId = userId;
    }
}
