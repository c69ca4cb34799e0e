package com.brirodex.mobile.sdk.managers;

import com.brirodex.mobile.sdk.reports.Report;

/**
 * Implemented by the host: receives each batch of reports, on the SDK's report thread.
 */
public interface OnNetworkReportListener {
    void sendReports(Report[] reports);
}
