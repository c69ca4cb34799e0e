/*
 * Records monitoring data as a chain of reports for one context. newContext closes any open
 * report, sends an init report, and opens a MonitoringReport with trigger 7. Before each event is
 * stored, addEvent checks two kinds of limit. An observation limit (touch count or elapsed time)
 * makes the manager build a fresh context, while a report limit flushes the current sub-report
 * through continueContext and opens the next one. The report limits come from config for the
 * current profileLevel, which rises on count flushes and falls on timer flushes. addEvent does
 * nothing until newContext has set both context and report, and endContext hands off the last
 * report and clears that state.
 */
package com.brirodex.mobile.sdk.engine.features;

import android.os.SystemClock;
import android.util.Log;

import com.brirodex.mobile.sdk.contexts.CircularContext;
import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.EventManager;
import com.brirodex.mobile.sdk.managers.InputDeviceManager;
import com.brirodex.mobile.sdk.managers.ReportManager;
import com.brirodex.mobile.sdk.managers.BrirodexManager;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.InitReport;
import com.brirodex.mobile.sdk.reports.MonitoringReport;
import com.brirodex.mobile.sdk.storage.MonitoringEventTypeCounter;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MonitoringFlow extends Flow {
    /**
     * The report now collecting events; it is null before the first newContext and after
     * endContext, which makes addEvent, addMetaData, setCorrelationID and setUserID return early.
     */
    public MonitoringReport contextReport;
    public final EventManager eventManager;
    public final BrirodexManager brirodexManager;

    /**
     * SystemClock.elapsedRealtime() value at which the current observation began; it is set only
     * in newContext, from the new report's bootTimestamp.
     */
    public long lastObservationBootTimestamp; // used by configObservationDurationMillis
    public long countReportTouchEvent; // used by configReportEventCount
    /**
     * Timestamp of the latest touch, relative to contextBootTimestamp, as set by addEventToReport;
     * 0 means no touch since the last flush and disables the duration trigger.
     */
    public long lastReportTimestampTouchEvent; // used by configReportDurationMillis
    public long subContextId;
    /**
     * Sum of the event counts of the sub-reports already flushed since newContext; adding the open
     * report's size to it gives counters.totalReported.
     */
    public long totalEventsAddedInContext; // totalEventsAddedInContext because of circular buffer
    public MetaDataUtils.ScreenData screenData;
    /**
     * Starts at 1 and selects configReportEventCount and configReportDurationMillis from config.
     */
    public int profileLevel;
    /**
     * 0 turns off the full-report check in addEventToReport.
     */
    public int circularCapacity;

    /**
     * A value of 0, as in passive mode, turns off the count-based observation restart; the same
     * rule holds for the duration below.
     */
    public final int configObservationCount;
    public final long configObservationDurationMillis;
    /**
     * These two are not final because continueContext and resetProfileLevel reload them whenever
     * the profile level may change.
     */
    public int configReportEventCount;
    public long configReportDurationMillis;

    public MonitoringFlow(
            String name,
            String apiKey,
            String sessionId,
            ReportManager reportManager,
            EventManager eventManager,
            BrirodexManager brirodexManager,
            BrirodexConfig config,
            boolean isPassive,
            boolean isReplayMode) {

        super(name, apiKey, sessionId, reportManager, config, isPassive, isReplayMode);

        // Loads the level-1 report count and duration from config.
        resetProfileLevel();

        this.eventManager = eventManager;

        this.brirodexManager = brirodexManager;

        LOG = new Logger(name + "_" + getClass().getSimpleName());

        // Passive flows get zero capacity and zero observation limits, so there is no full-report
        // accounting and no observation restart; report limits still come from config.
        if (isPassive) {
            circularCapacity = 0;
            configObservationCount = 0;
            configObservationDurationMillis = 0L;
        } else {
            circularCapacity = config.getCircularCapacity();
            configObservationCount = config.getMonitoringObservationEventCount();
            configObservationDurationMillis = config.getMonitoringObservationDurationMillis();
        }
    }

    /**
     * Touches in the current observation, kept across sub-reports and reset only in newContext;
     * once it reaches configObservationCount, the next event restarts the context.
     */
    public long countObservationTouchEvent; // used by configObservationCount
    /**
     * Accumulates countReportTouchEvent at each flush.
     */
    public long countObservationTouchEventPrev;

    @SuppressWarnings("UnusedAssignment")
    @Override
    public void addEvent(UnEvent event, long timestamp) {
        // Events are dropped until newContext has set up the context, the report and the listener
        // list.
        if (brirodexContext == null ||
                contextReport == null ||
                listAddEvents == null) {
            return;
        }

        CircularContext newContext;

        // check if max count of observing has exceeds
        if (configObservationCount > 0 &&
                countObservationTouchEvent >= configObservationCount) {

            // The new context keeps the current name and init timestamps. newContext then closes
            // the current report with reason 11. Because the check runs before the event is
            // stored, the event that finds the limit reached becomes the first one in the new
            // report. For example, with a limit of 100, the 101st event triggers the restart.
            newContext = brirodexManager.buildBrirodexContext(
                    brirodexContext.contextName,
                    brirodexContext.initTimestamp,
                    brirodexContext.initBootTimestamp);

            // Copies the passable values of the outgoing context onto the new one before it
            // replaces the field.
            brirodexContext.clonePassableValues(newContext);

            // 11 = observation count
            newContext(newContext, 11, 0);
        } else

            // check if max duration of observing has exceeds
            if (configObservationDurationMillis > 0L &&
                    SystemClock.elapsedRealtime() >= lastObservationBootTimestamp + configObservationDurationMillis) {

                // This check uses the current boot clock, not the event's timestamp.
                newContext = brirodexManager.buildBrirodexContext(
                        brirodexContext.contextName,
                        brirodexContext.initTimestamp,
                        brirodexContext.initBootTimestamp);

                brirodexContext.clonePassableValues(newContext);

                // 12 = observation duration
                newContext(newContext, 12, 0);
            } else {
                // check if we need to report based on current context

                // continue context by count
                if (configReportEventCount > 0 &&
                        countReportTouchEvent >= configReportEventCount) {
                    // Example: at level 1 with a count of 50, the event after the 50th touch
                    // flushes with trigger 7, and continueContext raises the level to 2.
                    continueContext(7, 0);
                } else
                    // continue context by duration
                    if (configReportDurationMillis > 0L &&
                            lastReportTimestampTouchEvent != 0L &&
                            (timestamp - contextBootTimestamp) >= lastReportTimestampTouchEvent + configReportDurationMillis) {
                        // This fires when the gap since the last touch reaches the duration, and
                        // only after a touch has been recorded. Example: last touch at 4000 ms,
                        // duration 3000; any event at a relative time of 7000 or later flushes
                        // with trigger 8.
                        continueContext(8, 0);
                    }
            }

        // Times are relative to contextBootTimestamp, which only newContext sets, so they keep
        // counting across sub-reports.
        long relativeTimestamp = timestamp - contextBootTimestamp;
        event.setTimestamp(relativeTimestamp);

        // Each listener may return a changed event for the next one; null stops the chain, so the
        // later listeners never see the event.
        UnEvent modifiedEvent = event;
        int size = listAddEvents.size();
        for (int i = 0; i < size; i++) {
            modifiedEvent = listAddEvents.get(i).addEvent(contextReport, modifiedEvent);
            if (modifiedEvent == null) {
                break;
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void addEventToReport(UnEvent event) {

        // When the report already holds circularCapacity entries, the counts are lowered if the
        // first entry is a touch type. Element 0 of each stored entry holds its EventType code.
        if (circularCapacity > 0 && contextReport.events.size() + 1 > circularCapacity) {
            switch (EventType.valueOf((int) (contextReport.events.get(0)[0]))) {

                case ON_PRESS_DOWN:
                case ON_MOVE:
                case ON_PRESS_UP:
                    if (configReportEventCount > 0) {
                        countReportTouchEvent--;
                    }
                    if (configObservationCount > 0) {
                        countObservationTouchEvent--;
                    }
                    break;
            }
        }

        // Only TouchUnEvent instances are counted. A counter moves only while its limit is
        // enabled, so a disabled limit leaves its counter at 0.
        if (event instanceof TouchUnEvent) {
            if (configReportEventCount > 0) {
                countReportTouchEvent++;
            }
            if (configObservationCount > 0) {
                countObservationTouchEvent++;
            }
            if (configReportDurationMillis > 0) {
                lastReportTimestampTouchEvent = event.getTimestamp();
            }
        }

        // The context itself stores the event into the report.
        brirodexContext.onUnEvent(contextReport, event, isExtraTest);
    }

    @Override
    public void addMetaData(UnMetaData md) {
        // Metadata is dropped while no report is open.
        if (contextReport == null) return;

        if (Logger.shouldCreateLog(Log.INFO)) {
            LOG.i(null, "\t ContextName = \"MONITORING\" -> Key/Value = [\"" + md.getKey() + "\", \"" + md.getValue() + "\"]");
        }

        brirodexContext.onUnMetaData(contextReport, md);
    }

    @Override
    public void continueContext(int trigger, int onReportOption) {
        MonitoringReport report;

        // The assignment inside the condition takes the report only after the context has been
        // found non-null.
        if ((brirodexContext == null) ||
                (report = this.contextReport) == null) {
            if (Logger.shouldCreateLog(Log.ERROR)) {
                LOG.e("continueContext", "[!] continueContext was called when either brirodexContext or contextReport are null!");
            }
            return;
        }

        // The size is added before the flush, so the total covers this report too. Example: after
        // sub-reports of 50 and 30 events, the total is 80.
        totalEventsAddedInContext += report.events.size();

        // re-clone(type) - change the trigger!
        if (report.trigger != trigger) {
            // The open report carries the trigger that started it; a flush for another reason
            // sends a clone with the new trigger. The field is replaced at the end of this method
            // either way.
            report = (MonitoringReport) report.clone(trigger);
        }

        report.endBootTimestamp = SystemClock.elapsedRealtime();
        report.counters.totalReported = totalEventsAddedInContext;
        report.plvl = profileLevel;

        // Passable values are copied before the report is handed off.
        brirodexContext.clonePassableValues(report);

        reportManager.onReport(report, onReportOption);

        // Example with a maximum of 3: count flushes take the level from 1 to 2 to 3, where it
        // stays, and a timer flush drops it to 2. Triggers 9 and 10 leave the level as it is.
        switch (trigger) {
            case 7: // count
                if (profileLevel < config.getMonitoringMaxFilterLevel()) {
                    profileLevel++;
                }
                break;
            case 8: // timer
                if (profileLevel > 1) {
                    profileLevel--;
                }
                break;
        }
        configReportEventCount = config.getMonitoringProfileLevelAmount(profileLevel);
        configReportDurationMillis = config.getMonitoringProfileLevelDuration(profileLevel);

        // Per-sub-report state is reset; the context's received flags are cleared so the next
        // report tracks input types afresh.
        subContextId++;
        countObservationTouchEventPrev += countReportTouchEvent;
        countReportTouchEvent = 0L;
        lastReportTimestampTouchEvent = 0L;
        brirodexContext.receivedTouchEvent = false;
        brirodexContext.receivedKeyEvents = false;
        brirodexContext.receivedSensorsEvents = false;

        if (Logger.shouldCreateLog(Log.INFO)) {
            String strTrigger;
            switch (trigger) {
                case 9:
                    strTrigger = "CorrelationId";
                    break;
                case 10:
                    strTrigger = "UserId";
                    break;
                case 7:
                    strTrigger = "Count";
                    break;
                case 8:
                    strTrigger = "Timer";
                    break;
                default:
                    strTrigger = "'" + trigger + "' isn't defined in continueContext()";
            }

            LOG.i(null, "\t Trigger: " + strTrigger);
            LOG.i(null, "\u2560\u2500                                                     \u2500\u2563");
            LOG.i(null, "\t Monitoring report: " + subContextId);
            LOG.i(null, "\t ProfileLevel: " + profileLevel);
        }

        // The next report starts now and takes the trigger that ended the previous one.
        this.contextReport = createContextReport(trigger, SystemClock.elapsedRealtime(), 0L);
    }

    @Override
    public void endContext(long endBootTimestamp, int trigger, int onReportOption) {
        MonitoringReport report = this.contextReport;

        String strTrigger;
        switch (trigger) {
            case 6: // manual
                strTrigger = "Manual";
                break;
            default:
                strTrigger = "'" + trigger + "' isn't defined in endContext()";
        }
        LOG.i(null, "\t Trigger: " + strTrigger);

        // With no open report nothing is sent and the context is kept, but the counters and
        // profile level below are still reset.
        if (report != null) {
            report.endBootTimestamp = SystemClock.elapsedRealtime();
            // The open report's size is added here because, unlike in continueContext, it has not
            // yet been counted.
            report.counters.totalReported = totalEventsAddedInContext +
                    report.events.size();

            report.plvl = profileLevel;

            brirodexContext.clonePassableValues(contextReport);

            handleEndContext(contextReport, "MONITORING", trigger, onReportOption);

            // Clearing both makes later event, metadata and ID calls return early until the next
            // newContext.
            contextReport = null;
            brirodexContext = null;
        }

        screenData = null;
        subContextId = 0L;
        totalEventsAddedInContext = 0L;
        resetProfileLevel();
    }

    @Override
    public void newContext(BrirodexContext brirodexContext, int reason, int onReportOption) {

        // This is set first, so later relative timestamps use the incoming context's boot time.
        contextBootTimestamp = brirodexContext.bootTimestamp;

        // tell all listeners about a new context
        List<OnFeatureListener> list = listNewContext;
        // Listeners receive the outgoing report, which is null on a first start; a listener
        // returning false stops the rest from being notified.
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (!list.get(i).newContext(contextReport)) {
                    break;
                }
            }
        }

        // With no previous report, as on a first start, nothing is flushed.
        final MonitoringReport preReport = contextReport;
        if (preReport != null) {
            // Kept so the closing report shows the level it was recorded under, even when reason 6
            // resets the level.
            int prevLevel = profileLevel; // level before a possible reset below

            switch (reason) {
                case 11: // observation count
                case 12: // observation duration
                case 13: // resolution change
                    // The parameter shadows the field: the values flow from the current context to
                    // the incoming one.
                    this.brirodexContext.clonePassableValues(brirodexContext);
                    break;
                case 6: // start monitoring
                    resetProfileLevel();
                    break;
            }

            MonitoringReport report = preReport;

            // re-clone(type) - change the trigger!
            if (reason != preReport.trigger) {
                // The field is replaced too, so the correlation check below reads the clone.
                report = (MonitoringReport) preReport.clone(reason);
                contextReport = report;
            }

            report.endBootTimestamp = SystemClock.elapsedRealtime();
            report.counters.totalReported = totalEventsAddedInContext +
                    report.events.size();
            report.plvl = prevLevel;

            reportManager.onReport(report, onReportOption);
        }

        // Outside monitoring mode, a closing report without a correlation ID is logged as an
        // error.
        if (!config.isMonitoringMode() &&
                (contextReport != null) &&
                Logger.shouldCreateLog(Log.ERROR)) {
            String correlationId = contextReport.correlationId;
            if (correlationId == null || correlationId.isEmpty()) {
                LOG.e(null, "[!] ERROR: ContextName = \"MONITORING\" - CorrelationId wasn't set or is empty!");
            }
        }

        if (Logger.shouldCreateLog(Log.INFO)) {
            if (preReport != null) {
                String strReason;
                switch (reason) {
                    case 11:
                        strReason = "Observation Count.";
                        break;
                    case 12:
                        strReason = "Observation Duration.";
                        break;
                    case 13:
                        strReason = "Resolution Change.";
                        break;
                    case 6:
                        strReason = "Start Monitoring.";
                        break;
                    default:
                        strReason = "Unidentified reason!";
                }

                LOG.i(null, "\t[END CONTEXT] = \"MONITORING\" - due to " + strReason);
                LOG.i(null, "\u2560\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2563");
            } else {
                LOG.i(null, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
            }
        }

        // The context is switched and the counters reset before the init report is built, because
        // createInitReport reads the context's contextId and subContextId, which is now 0.
        this.brirodexContext = brirodexContext;
        subContextId = 0L;
        totalEventsAddedInContext = 0L;

        InitReport initReport = createInitReport(5,
                brirodexContext.timestamp,
                brirodexContext.bootTimestamp,
                SystemClock.elapsedRealtime(),
                config.getAppVersion(),
                config.getHostSdkVersion());
        brirodexContext.clonePassableValues(initReport);
        initReport.plvl = profileLevel;

        // The cast assumes generateInitReport produced a MetaDataInitReport. The copied screen
        // data is what onResume compares against.
        MetaDataUtils.ScreenData screenData = ((MetaDataUtils.MetaDataInitReport) initReport.metaData).android.screen;
        if (screenData != null) {
            this.screenData = screenData.copy();
        }

        if (Logger.shouldCreateLog(Log.INFO)) {
            if (initReport.correlationId == null) {
                LOG.i(null, "\t InitReport has been created.");
            } else {
                LOG.i(null, "\t InitReport has been created with CorrelationID = \"" + initReport.correlationId + "\"");
            }
        }

        // A failure here is only logged; the init report is still sent.
        try {
            InputDeviceManager.putAllInputDeviceData(initReport.metaData.inputDevices);
        } catch (Exception e) {
            LOG.e("newContext", "Error: At Flow = " + this.name + " details = " + e.getMessage());
        }
        // place initReport as first
        reportManager.onReport(initReport, 0);

        // The first monitoring report gets sub-context 1, after the init report's 0.
        subContextId++;

        contextReport = createContextReport(
                7,
                brirodexContext.bootTimestamp,
                0L);

        // The new monitoring report takes its passable values from the init report.
        initReport.clonePassableValues(contextReport);

        // reset counting
        countReportTouchEvent = 0L;
        // The report counters restart here.
        lastReportTimestampTouchEvent = 0L;

        // The observation counters reset only here, so an observation spans all sub-reports of a
        // context.
        countObservationTouchEvent = 0L;
        countObservationTouchEventPrev = 0L;

        // Starts the observation clock used by the duration check in addEvent.
        lastObservationBootTimestamp = contextReport.bootTimestamp;

        if (Logger.shouldCreateLog(Log.INFO)) {
            LOG.i(null, "\u2560\u2500                                                     \u2500\u2563");
            LOG.i(null, "\t Monitoring report: " + subContextId);
            LOG.i(null, "\t ProfileLevel: " + profileLevel);
        }
    }

    @Override
    public void onResume() {
        // restart monitoring when the screen resolution has changed
        if (brirodexContext == null || screenData == null) return;
        // Nothing happens if the screen data cannot be read or has not changed.
        MetaDataUtils.ScreenData newData = MetaDataUtils.getScreenData();
        if (newData == null || newData.equals(screenData)) {
            return;
        }

        if (Logger.shouldCreateLog(Log.DEBUG)) {
            LOG.d("onResume", "new Resolution detected!");
            LOG.d("onResume", newData.strCompare(screenData));
        }

        // 13 = resolution change
        brirodexManager.startMonitoring(brirodexContext.contextName, brirodexContext.correlationId, 0, 13);
    }

    @Override
    public void setCorrelationID(String correlationID, int trigger) {
        if (contextReport == null) return;
        // The first correlation ID is attached to the open report.
        if (contextReport.correlationId == null) {
            if (Logger.shouldCreateLog(Log.INFO)) {
                LOG.i(null, "\t ContextName = \"MONITORING\" -> CorrelationID = \"" + correlationID + "\"");
            }
            brirodexContext.onCorrelationID(contextReport, correlationID);
        }

        // 9 = correlation id trigger
        if (isExtraTest || trigger == 9) {
            // A call that already carries trigger 9 stops here, so it does not post and flush
            // again.
            return;
        }

        // Otherwise the ID is posted and a trigger-9 flush is requested, even when the ID was just
        // attached.
        eventManager.postCorrelationId(correlationID, 9, true);
        eventManager.continueContext(9, 0, true);
    }

    @Override
    public void setUserID(String userID) {
        if (contextReport == null) return;

        // The first user ID is only attached. A later one is posted and flushes with trigger 10.
        if (contextReport.userId == null) {
            if (Logger.shouldCreateLog(Log.INFO)) {
                LOG.i(null, "\t ContextName = \"MONITORING\" -> UserId = \"" + userID + "\"");
            }
            brirodexContext.onUserID(contextReport, userID);
            return;
        }

        if (isExtraTest) {
            return;
        }

        eventManager.postUserId(userID, true);
        // 10 = user id trigger
        eventManager.continueContext(10, 0, true);
    }

    /**
     * Reads the current context's contextId and subContextId, so callers update both first; each
     * report gets fresh metadata and a new counter.
     */
    private MonitoringReport createContextReport(int trigger, long startBootTimestamp, long endBootTimestamp) {
        return new MonitoringReport(apiKey,
                MetaDataUtils.generateMonitoringReport(),
                new MonitoringEventTypeCounter(),
                sessionId,
                brirodexContext.contextId,
                subContextId,
                trigger,
                startBootTimestamp,
                endBootTimestamp);
    }

    /**
     * Also reads the current context's IDs and init timestamps, so it must follow the context
     * switch in newContext.
     */
    private InitReport createInitReport(int trigger, long timestamp, long bootTimestamp, long triggerBootTimestamp, String appVersion, String hostSdkVersion) {
        return new InitReport(apiKey,
                MetaDataUtils.generateInitReport(config),
                sessionId,
                brirodexContext.contextId,
                subContextId,
                trigger,
                timestamp,
                bootTimestamp,
                brirodexContext.initTimestamp,
                brirodexContext.initBootTimestamp,
                triggerBootTimestamp,
                config.getLabel(),
                appVersion,
                hostSdkVersion);
    }

    /**
     * Goes back to level 1 and reloads that level's report count and duration.
     */
    private void resetProfileLevel() {
        profileLevel = 1;

        configReportEventCount = config.getMonitoringProfileLevelAmount(profileLevel);
        configReportDurationMillis = config.getMonitoringProfileLevelDuration(profileLevel);
    }
}
