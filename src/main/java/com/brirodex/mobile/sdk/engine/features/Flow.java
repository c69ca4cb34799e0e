/*
 * Tracks one active context and its report for a session, feeding events, metadata, input devices,
 * user IDs and correlation IDs into that report through feature lists cached per stage. newContext
 * runs the stage-1 features against the outgoing report, hands that report to the ReportManager
 * and then builds a fresh ContextReport for the incoming context. endContext runs the stage-2
 * features through handleEndContext and clears both the context and the report. addEvent passes
 * each event down the stage-3 list, each feature receiving the previous one's output. The factory
 * methods attach this Flow to every feature they create.
 */
package com.brirodex.mobile.sdk.engine.features;

import android.util.Log;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.listeners.OnBaseListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFeatureListener;
import com.brirodex.mobile.sdk.engine.listeners.OnFlowListener;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.InputDeviceManager;
import com.brirodex.mobile.sdk.managers.ReportManager;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.EventTypeCounter;
import com.brirodex.mobile.sdk.storage.InputDeviceData;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import java.util.List;

public class Flow extends OnFlowListener {
    public final String apiKey;
    public final String sessionId;
    public Logger LOG;

    public BrirodexContext brirodexContext;
    public ContextReport contextReport;
    public final ReportManager reportManager;

    /**
     * Boot-clock time at which the current context started. addEvent subtracts it so event times
     * are relative to the context. For example, a boot timestamp of 10000 and a real timestamp of
     * 10250 give 250.
     */
    public long contextBootTimestamp;

    /**
     * When true, addEvent keeps the timestamp already on the event instead of rebasing it on
     * contextBootTimestamp.
     */
    public final boolean isReplayMode;
    /**
     * Only passed through to brirodexContext.onUnEvent for each event added to the report.
     */
    public final boolean isExtraTest;

    /**
     * This list represents the Listeners added to <code>StageId = 3</code> (Events), cached.
     */
    public List<OnFeatureListener> listAddEvents;
    /**
     * This list represents the Listeners added to <code>StageId = 1</code> (Start Context), cached.
     */
    public List<OnFeatureListener> listNewContext;
    /**
     * This list represents the Listeners added to <code>StageId = 2</code> (End Context), cached.
     */
    public List<OnFeatureListener> listEndContext;

    public final BrirodexConfig config;

    public Flow(String tag, String apiKey, String sessionId, ReportManager reportManager,
                BrirodexConfig config, boolean extraTest, boolean replayMode){
        super(tag);
        this.apiKey = apiKey;
        this.config = config;
        this.sessionId = sessionId;
        this.isExtraTest = extraTest;
        this.isReplayMode = replayMode;
        this.reportManager = reportManager;
        // The tag combines the caller's tag with the runtime class name. For example, tag "Main"
        // gives "Main_Flow", or the subclass's name if this class is extended.
        this.LOG = new Logger(tag + "_" + this.getClass().getSimpleName());
    }

    // create Features
    private OnFeatureListener handle(OnFeatureListener callback) {
        // Gives the feature its back-reference to this Flow, which features use through getFlow(),
        // for example LogicBoostMode reading config. The same object is returned, so the casts in
        // the factories below match the constructed type.
        callback.setFlow(this);
        return callback;
    }

    public SessionEventCounter createSessionEventCounter(String tag) {
        return (SessionEventCounter) handle(new SessionEventCounter(tag));
    }

    public FilterEpsilon createEpsilonFeature(String tag) {
        return (FilterEpsilon) handle(new FilterEpsilon(tag));
    }

    /**
     * The epsilon and add-event features are taken as arguments rather than created here. Passing
     * ones built by this Flow keeps them attached to the same Flow.
     */
    public FilterSampleRate createSampleRateFeature(String tag, FilterEpsilon listenerEpsilon, LogicAddEvent listenerAddEvent) {
        return (FilterSampleRate) handle(new FilterSampleRate(tag, listenerEpsilon, listenerAddEvent));
    }

    public LogicAddEvent createAddEventLogic(String tag) {
        return (LogicAddEvent) handle(new LogicAddEvent(tag));
    }

    public LogicUpdateCache createUpdateCacheLogic(String tag) {
        return (LogicUpdateCache) handle(new LogicUpdateCache(tag));
    }

    public LogicBoostMode createBoostModeLogic(String tag, boolean addBoostModeEvent) {
        return (LogicBoostMode) handle(new LogicBoostMode(tag, addBoostModeEvent));
    }

    @Override
    public OnBaseListener addFeature(int stageId, OnFeatureListener... callbacks) {
        return super.addFeature(stageId, callbacks);
    }

    @Override
    public void dispose() {
        super.dispose();
        // After dispose no context or report is held, so the methods that check contextReport or
        // brirodexContext return early.
        this.LOG = null;
        this.contextReport = null;
        this.brirodexContext = null;
        this.contextBootTimestamp = 0;
    }

    public List<OnFeatureListener> getFeatureForStage(int stageId) {
        // Returns null both when there is no feature map and when nothing was added for the stage.
        // Callers such as updateStageLists and the loops below must accept null lists.
        if (featuresMap == null){
            return null;
        }
        return featuresMap.get(stageId);
    }

    /**
     * Create cacheEvent lists
     */
    public void updateStageLists(){
        // Add Event
        listAddEvents = getFeatureForStage(3);
        // New Context
        listNewContext = getFeatureForStage(1);
        // End Context
        listEndContext = getFeatureForStage(2);
    }

    @Override
    public void addEvent(UnEvent event, long realTimestamp) {
        // Events that arrive before the first newContext, after endContext, or while listAddEvents
        // has not been filled (for example before updateStageLists) are dropped silently.
        if (brirodexContext == null || contextReport == null || listAddEvents == null){
            return;
        }

        // Update timestamp
        if (!isReplayMode){
            event.setTimestamp(realTimestamp - contextBootTimestamp);
        }

        // event result
        UnEvent result = event;
        int i;
        // The features form a pipeline: each receives the event returned by the previous one, and
        // null means the event was consumed or filtered, so later features never see it. The final
        // result is not used here. Features write to the report themselves, for example through
        // addEventToReport.
        for (i = 0; i < listAddEvents.size(); i++) {
            result = listAddEvents.get(i).addEvent(contextReport, result);
            if (result == null) {
                break;
            }
        }
    }

    @Override
    public void addEventToReport(UnEvent e) {
        // Meant to be called by features while a context is active. It relies on brirodexContext
        // being set, which addEvent checks before running the chain.
        this.brirodexContext.onUnEvent(this.contextReport, e, isExtraTest);
    }

    @Override
    public void continueContext(int trigger, int reportTrigger) {
        // This Flow type does not support resuming a context. The call only logs and changes no
        // state.
        LOG.e("continueContext", "Unsupported Method call for this Flow type!");
    }

    @Override
    public void onSessionEnd() {
        // With no ReportManager the session end is ignored.
        if (reportManager == null){
            return;
        }

        reportManager.onSessionEnd();
    }


    @Override
    public void newContext(BrirodexContext context, int trigger, int reportTrigger) {
        // Taken from the incoming context before anything else. Note that the stage-1 features
        // below still receive the outgoing report, which is null when no context was active.
        this.contextBootTimestamp = context.bootTimestamp;

        // Emit call on new Context
        if (listNewContext != null){
            for (int i = 0; i < listNewContext.size(); i++) {
                // A feature returning false stops the remaining new-context features.
                if (!listNewContext.get(i).newContext(contextReport)) {
                    break;
                }
            }
        }

        // Starting a context implicitly closes the previous one: its report goes to the
        // ReportManager with reportTrigger. The stage-2 end features are not run on this path.
        if (this.contextReport != null){
            reportManager.onReport(this.contextReport, reportTrigger);
        }

        // Checks the outgoing report only, so a context that never received a correlation ID is
        // logged when it is replaced.
        if (contextReport != null && Logger.shouldCreateLog(Log.ERROR)){
            if (contextReport.correlationId == null || contextReport.correlationId.isEmpty()){
                LOG.e(null, "[!] ERROR: ContextName = \"" + contextReport.contextName + "\" - CorrelationId wasn't set or is empty!");
            }
        }

        if (Logger.shouldCreateLog(Log.INFO)){
            if (contextReport != null){
                LOG.i(null,"\t" + "[END CONTEXT] = \"" + contextReport.contextName + "\"" + " - due to Start Context.");
                LOG.i(null,"\u2560\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2563");
            } else {
                LOG.i(null,"\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
            }
            LOG.i(null,"\t" + "[START CONTEXT] = \"" + context.contextName + "\"");
        }


        // update new context
        this.brirodexContext = context;
        // The new report uses trigger (not reportTrigger) and a fresh EventTypeCounter. It also
        // copies the context's IDs and its wall-clock and boot timestamps, plus metadata generated
        // from config.
        this.contextReport = new ContextReport(apiKey, MetaDataUtils.generate(config), new EventTypeCounter(),
                this.brirodexContext.contextName, this.sessionId,
                this.brirodexContext.contextId, trigger, context.timestamp,
                context.bootTimestamp, context.initTimestamp,
                context.initBootTimestamp, config.getLabel(),
                config.getAppVersion(), config.getHostSdkVersion());

        // A failure reading input devices is only logged. The new context and report stay in
        // place, just without that device data.
        try {
            // Fetch & Store InputDevices data
            InputDeviceManager.putAllInputDeviceData(contextReport.metaData.inputDevices);
        } catch (Exception e){
            LOG.e("newContext", "Error: At Flow = "+ name + " details = " + e.getMessage());
        }
    }

    @Override
    public void endContext(long timestamp, int trigger, int reportTrigger) {
        // Emit call on end Context
        if (contextReport != null){
            // Uses the stored report's own contextName, since the caller passes none.
            handleEndContext(this.contextReport, contextReport.contextName, trigger, reportTrigger);
        }

        // reset Flow report & Context
        this.contextReport = null;
        this.brirodexContext = null;
    }

    public void handleEndContext(Report contextReport, String contextName, int trigger, int reportTrigger) {
        if (contextReport == null) {
            return;
        }

        // When the end trigger differs from the one the report was created with, the stage-2
        // features and the ReportManager receive contextReport.clone(trigger) instead. For
        // example, a report created with trigger 1 and ended with trigger 2 is cloned with 2.
        if (contextReport.trigger != trigger){
            contextReport = contextReport.clone(trigger);
        }

        if (listEndContext != null) {
            for (int i = 0; i < listEndContext.size(); i++) {
                // A feature returning false stops the remaining end-context features. The report
                // is still sent below.
                if (!listEndContext.get(i).endContext(contextReport)) {
                    break;
                }
            }
        }

        // The missing correlation ID error is not logged in monitoring mode.
        if (!config.isMonitoringMode() && Logger.shouldCreateLog(Log.ERROR)){
            if (this.contextReport.correlationId == null || this.contextReport.correlationId.isEmpty()){
                LOG.e(null, "[!] ERROR: ContextName = \"" + contextName + "\" - CorrelationId wasn't set or is empty!");
            }
        }
        if (Logger.shouldCreateLog(Log.INFO)){
            LOG.i(null,"\t" + "[END CONTEXT] = \"" + contextName + "\"");
            LOG.i(null,"\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        }

        reportManager.onReport(contextReport, reportTrigger);
    }

    @Override
    public void addMetaData(UnMetaData metaData) {
        // Metadata sent while no context is active is discarded. How it is stored in the report is
        // left to brirodexContext.onUnMetaData.
        if (this.contextReport == null){
            return;
        }
        if (Logger.shouldCreateLog(Log.INFO)){
            LOG.i(null,"\t" + " ContextName = \"" + this.contextReport.contextName + "\"" + " -> Key/Value = [\"" + metaData.getKey() + "\"" + ", "+ "\"" + metaData.getValue() + "\"]");
        }
        this.brirodexContext.onUnMetaData(this.contextReport, metaData);
    }

    @Override
    public void addInputDevice(int deviceId, InputDeviceData inputDeviceData) {
        if (this.brirodexContext == null || this.contextReport == null){
            return;
        }

        // Device data is stored into the active report's metadata map keyed by deviceId. Without
        // an active context it is discarded.
        InputDeviceManager.putInputDeviceData(contextReport.metaData.inputDevices, deviceId, inputDeviceData);
        if (Logger.shouldCreateLog(Log.INFO)){
            LOG.i(null,"\t" + " ContextName = \"" + this.contextReport.contextName + "\"" + " -> InputDevice = [\"" + deviceId + "\"" + ", " + "\"" + inputDeviceData.name + "\"]");
        }
    }

    @Override
    public void setUserID(String id) {
        if (this.contextReport == null) {
            return;
        }
        if (Logger.shouldCreateLog(Log.INFO)){
            LOG.i(null,"\t" + " ContextName = \"" + this.contextReport.contextName + "\"" + " -> UserId = \"" + id + "\"");
        }
        this.brirodexContext.onUserID(this.contextReport, id);
    }

    @Override
    public void setCorrelationID(String id, int trigger) {
        // Correlation IDs set before any context or after endContext are dropped. The one-time
        // correlation check in newContext and handleEndContext then logs an error for that
        // context.
        if (this.contextReport == null) {
            return;
        }
        if (Logger.shouldCreateLog(Log.INFO)){
            LOG.i(null,"\t" + " ContextName = \"" + this.contextReport.contextName + "\"" + " -> CorrelationID = \"" + id + "\"");
        }
        this.brirodexContext.onCorrelationID(this.contextReport, id);
    }

    public void incrementSimilarTouchCount() {
        if (this.contextReport == null) {
            return;
        }
        // The counter lives on the current report, so only touches during an active context are
        // counted.
        this.contextReport.counters.similarTouchCounter++;
    }

    public BrirodexContext getBrirodexContext() {
        return this.brirodexContext;
    }

}
