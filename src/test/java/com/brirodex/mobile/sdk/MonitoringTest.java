/*
 * Runs monitoring mode through BrirodexManager and checks the order of the reports it produces. An
 * InitReport with trigger 5 opens each context. MonitoringReports follow, and each one's trigger
 * says what closed it, along with its profile level and the event types it holds. Each helper call
 * consumes the next report.
 */
package com.brirodex.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.brirodex.mobile.sdk.reports.InitReport;
import com.brirodex.mobile.sdk.reports.MonitoringReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import org.junit.Test;

import java.util.Arrays;

/**
 * Monitoring mode (profile 10), driven through BrirodexManager as a host app drives it.
 */
public class MonitoringTest extends BrirodexHost {

    /**
     * Reads the next report and requires trigger 5, which every InitReport in these tests carries.
     */
    InitReport initReport() throws InterruptedException {
        Report report = next();
        assertEquals(5, report.trigger);
        return (InitReport) report;
    }

    /**
     * Reads the next report and checks its trigger, its plvl and the exact list of event types.
     * Called with no types, it requires an empty report.
     */
    MonitoringReport report(int trigger, int level, Integer... types) throws InterruptedException {
        MonitoringReport report = (MonitoringReport) next();
        assertEquals(trigger, report.trigger);
        assertEquals(level, report.plvl);
        assertEquals(Arrays.asList(types), types(report));
        return report;
    }

    @Test
    public void reportsCloseAtTheirTouchCountOrDurationAndTheLevelFollows() throws Exception {
        init(BrirodexConfig.buildProfile(10).clearMonitoringProfileLevel()
                .addMonitoringProfileLevel(2, 5000).addMonitoringProfileLevel(3, 10000));
        manager.startContext("login", 0);
        manager.startMonitoring("game", 0);
        InitReport init = initReport();
        MetaDataUtils.MetaDataInitReport metaData = (MetaDataUtils.MetaDataInitReport) init.metaData;
        assertEquals(Build.MODEL, metaData.android.build.MODEL);
        assertNotNull(metaData.android.screen);
        assertEquals(0, metaData.detection.flags);
        // startContext is ignored in monitoring mode; only this log line shows that the call was
        // made.
        assertTrue(logged("startContext() was called while Monitoring Mode is activated, call is ignored."));

        settle(100);
        tap(10);
        tap(20);   // level 1 holds 2 touches: the third closes the report, level 2 holds 3
        tap(30);
        settle(10_001);
        tap(40);   // 10 s after the last touch: the timer closes the report and the level falls
        manager.stopMonitoring(0);
        // Trigger 7 closes a report at the level's touch count, 8 by its timer, and 6 by
        // stopMonitoring. All four share the init report's contextId, and the last is sub-context
        // 4.
        report(7, 1, DOWN, UP);
        report(7, 2, DOWN, UP, DOWN);
        report(8, 2, UP);
        MonitoringReport last = report(6, 1, DOWN, UP);
        assertEquals(init.contextId, last.contextId);
        assertEquals(4, last.subContextId);
    }

    @Test
    public void idsSplitReportsAndObservationLimitsRestartTheContext() throws Exception {
        init(BrirodexConfig.buildProfile(10).monitoringObservationEventCount(3).monitoringObservationDurationMillis(60_000));
        manager.startMonitoring("game", 0);
        InitReport first = initReport();
        manager.setCorrelationId("c1");
        manager.setUserId("u1");
        manager.setUserId("u2");
        tap(10);
        tap(20);   // the third touch reaches the observation count
        settle(60_001);
        tap(30);   // after the observation duration
        manager.stopMonitoring(0);

        // The id calls close reports of their own, both empty: trigger 9 for the correlation id
        // and 10 for the user id.
        MonitoringReport byId = report(9, 1);
        assertEquals("c1", byId.correlationId);
        MonitoringReport byUser = report(10, 1);
        assertEquals("u1", byUser.userId);
        assertEquals("u2", report(11, 1, DOWN, UP, DOWN).userId);
        // Reaching the observation count (trigger 11) starts a new context. Its InitReport has a
        // new contextId but keeps the correlation id.
        InitReport second = initReport();
        assertNotEquals(first.contextId, second.contextId);
        assertEquals("c1", second.correlationId);
        // Trigger 12 is the observation duration passing, and it too opens a new context.
        report(12, 1, UP);
        assertNotEquals(second.contextId, initReport().contextId);
        report(6, 1, DOWN, UP);
    }
}
