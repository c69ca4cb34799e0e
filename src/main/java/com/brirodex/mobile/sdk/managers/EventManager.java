/*
 * Runs every SDK call on one background HandlerThread. The public post, context and session
 * methods wrap their arguments in Messages, and the inner Handler takes them one at a time, in
 * queue order, and dispatches each on its what code to a FlowDealer. The INIT message builds that
 * FlowDealer from a regular flow and, in extra test mode, a test flow. start() must run before any
 * sender. The INIT message from createInitReport() must be handled before context, event or
 * session messages, because those use flowDealer. unContext, sessionEventCounter and
 * sessionEventsCount are written on the handler thread, while start, release and hasStarted guard
 * handler and thread under lock.
 */
package com.brirodex.mobile.sdk.managers;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.engine.FlowDealer;
import com.brirodex.mobile.sdk.engine.features.FilterEpsilon;
import com.brirodex.mobile.sdk.engine.features.FilterSampleRate;
import com.brirodex.mobile.sdk.engine.features.Flow;
import com.brirodex.mobile.sdk.engine.features.LogicAddEvent;
import com.brirodex.mobile.sdk.engine.features.LogicBoostMode;
import com.brirodex.mobile.sdk.engine.features.LogicUpdateCache;
import com.brirodex.mobile.sdk.engine.features.MonitoringFlow;
import com.brirodex.mobile.sdk.engine.features.SessionEventCounter;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.storage.InputDeviceData;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

public class EventManager
{
    public final Logger LOG = new Logger(getClass());
    /**
     * Guards handler and thread in start, release and hasStarted, which may be called from
     * different threads.
     */
    public final Object lock = new Object();
    public final BrirodexManager brirodexManager;
    public final ReportManager reportManager;
    public final ReportManager reportManagerTest;
    public final BrirodexConfig config;
    public final String apiKey;
    public final String apiKeyTest;
    public final String sessionId;
    public final OnSessionEnd onSessionEndListener;

    /**
     * The context currently open. CONTEXT_NEW sets it; CONTEXT_END and Handler.dispose clear it.
     * CONTEXT_END and ON_RESUME do nothing while it is null.
     */
    public BrirodexContext unContext;
    /**
     * A copy of sessionEventCounter's value, refreshed after each added event only when the
     * session max capacity is above 0; otherwise it stays 0.
     */
    public long sessionEventsCount = 0;
    /**
     * Created anew by createRegularFlow on every INIT; cleared by Handler.dispose.
     */
    public SessionEventCounter sessionEventCounter;
    public boolean isReplayMode;

    public HandlerThread thread;
    public Handler handler;

    /**
     * Message what codes handled by Handler.handleMessage; each must be distinct, and any other
     * code throws there and is logged.
     */
    public final int INIT = 1;
    public final int CONTEXT_NEW = 2;
    public final int CONTEXT_END = 3;
    public final int CONTEXT_CONTINUE = 4;
    public final int EVENT_ADD = 5;
    public final int CORRELATION_ID = 6;
    public final int USER_ID = 7;
    public final int METADATA_ADD = 8;
    public final int SESSION_END = 9;
    public final int ON_INPUT_DEVICE = 10;
    public final int ON_RESUME = 11;
    
    public EventManager(String apiKey, String sessionId, BrirodexManager brirodexManager, ReportManager reportManager, ReportManager reportManagerTest, BrirodexConfig config, OnSessionEnd callback)
    {
        this.brirodexManager = brirodexManager;
        this.reportManager = reportManager;
        this.reportManagerTest = reportManagerTest;
        this.apiKey = apiKey;
        this.config = config;
        this.sessionId = sessionId;
        this.onSessionEndListener = callback;

        // The test key is the regular key with "_test" appended, so "abc" becomes "abc_test"; it
        // is null when extra test mode is off.
        this.apiKeyTest = (config.getExtraTestMode()) ? apiKey + "_test" : null;
    }

    /**
     * Builds the flow set as filtered on the FlowDealer; it is called on the handler thread while
     * INIT is handled and replaces sessionEventCounter.
     */
    private Flow createRegularFlow()
    {
        Flow regularFlow = createFlow(config.isMonitoringMode(), "regular", apiKey, false, reportManager);
        sessionEventCounter = regularFlow.createSessionEventCounter("SessionEventCounter");

        LogicAddEvent addEvent =        regularFlow.createAddEventLogic("Input"); // add input to the flow
        FilterEpsilon epsilonFilter =   regularFlow.createEpsilonFeature("Epsilon");
        FilterSampleRate sampler =      regularFlow.createSampleRateFeature("Enforcer", epsilonFilter, addEvent);
        LogicBoostMode boostMode =      regularFlow.createBoostModeLogic("BoostMode", false); // boost mode
        LogicUpdateCache updateCache =  regularFlow.createUpdateCacheLogic("UpdateCache"); // update cache

        // build tree flow
        regularFlow.addFeature(1, sampler, boostMode, epsilonFilter);
        // Each addFeature call registers features under a stage number. The sampler is built
        // around the epsilon filter and addEvent and is also attached to the flow directly.
        regularFlow.addFeature(2, sampler, boostMode, epsilonFilter);
        regularFlow.addFeature(3, boostMode, epsilonFilter, sampler, updateCache, addEvent);

        // Boost mode and the update-cache logic both notify the epsilon filter and the sampler, so
        // those two take part in both listener lists.
        boostMode.addBoostModeListeners(epsilonFilter, sampler); // add listeners
        boostMode.addFeature(3, addEvent); // add event
        sampler.addFeature(4, addEvent);
        updateCache.addUpdateCacheListeners(epsilonFilter, sampler); // update cache

        // The counter is attached only when a capacity is set, the same condition under which
        // EVENT_ADD reads it; with capacity 0 it is created but never fed.
        if(config.getSessionMaxCapacity() > 0) // add event count limit
        {
            addEvent.addFeature(3, sessionEventCounter); // count events
        }

        // Called after every addFeature so the flow's stage lists include all the features
        // registered above.
        regularFlow.updateStageLists();

        return regularFlow;
    }

    /**
     * Builds the flow set as unfiltered: it reports through reportManagerTest under apiKeyTest
     * with test mode on, and has only boost mode and addEvent, without the sampler or epsilon
     * filter.
     */
    private Flow createTestFlow()
    {
        Flow flowTest = createFlow(config.isMonitoringMode(), "test", apiKeyTest, true, reportManagerTest);

        // logic collectors
        LogicBoostMode boostModeTest = flowTest.createBoostModeLogic("BoostMode-Test", true); // boost mode
        LogicAddEvent addEventTest = flowTest.createAddEventLogic("Input-Test"); // add input to the flow

        // build tree
        flowTest.addFeature(1, boostModeTest);
        flowTest.addFeature(2, boostModeTest);
        flowTest.addFeature(3, boostModeTest, addEventTest);

        boostModeTest.addFeature(3, addEventTest); // add event

        flowTest.updateStageLists();
        return flowTest;
    }

    /**
     * Queues a continue of the current context. unContext is read on the caller thread as obj, but
     * the handler uses only arg1 (trigger) and arg2 (subTrigger).
     */
    public void continueContext(int trigger, int subTrigger, boolean reset)
    {
        Message message =   new Message();
        message.what =      CONTEXT_CONTINUE;
        message.obj =       unContext;
        message.arg1 =      trigger;
        message.arg2 =      subTrigger;

        if(reset) // handle ahead of the messages already queued
        {
            handler.sendMessageAtFrontOfQueue(message);
        }
        else
        {
            handler.sendMessage(message);
        }
    }

    /**
     * Both kinds of flow get the same name, key, session, report manager, config and flags; a
     * MonitoringFlow also gets this manager and brirodexManager.
     */
    public Flow createFlow(boolean isMonitoringMode, String flow, String apiKey, boolean isTestMode, ReportManager reportManager)
    {
        // monitoring mode uses a MonitoringFlow, otherwise a plain Flow
        return (isMonitoringMode) ? new MonitoringFlow(flow, apiKey, sessionId, reportManager, this, brirodexManager, config, isTestMode, isReplayMode) :
                                    new Flow(          flow, apiKey, sessionId, reportManager,                                           config, isTestMode, isReplayMode);
    }

    /**
     * Must be sent before any other message that uses flowDealer. If such a message is handled
     * before INIT, it throws on the null flowDealer, and the exception is caught and logged.
     */
    public void createInitReport()
    {
        Message message =   new Message();
        message.what =      INIT;
        message.obj =       sessionId;

        handler.sendMessage(message);
    }

    public void endContext()
    {
        // Defaults to error code 0, with CONTEXT_END (3) as the trigger.
        endContext(0, CONTEXT_END);
    }

    public void endContext(int errorCode, int trigger)
    {
        // The trigger travels in arg1 and the error code in arg2, matching how CONTEXT_END reads
        // them.
        Message message =   new Message();
        message.what =      CONTEXT_END;
        message.arg1 =      trigger;
        message.arg2 =      errorCode;

        handler.sendMessage(message);
    }

    /**
     * Returns the last value copied on the handler thread; it is always 0 when no session capacity
     * is configured.
     */
    public long getEventCount()
    {
        return sessionEventsCount;
    }

    public BrirodexContext getUnContext()
    {
        return unContext;
    }

    // can call trough Threads
    public boolean hasStarted()
    {
        // True only between start() and release().
        synchronized (lock)
        {
            return (handler != null && thread != null);
        }
    }

    public void newContext(BrirodexContext brirodexContext)
    {
        // Defaults to trigger 0 and reason 3.
        newContext(brirodexContext, 0);
    }

    public void newContext(BrirodexContext brirodexContext, int trigger)
    {
        newContext(brirodexContext, trigger, 3);
    }

    public void newContext(BrirodexContext brirodexContext, int trigger, int reason)
    {
        // The reason travels in arg1 and the trigger in arg2. The handler passes them to
        // flowDealer.newContext in that order, reason first and then trigger.
        Message message =   new Message();
        message.what =      CONTEXT_NEW;
        message.obj =       brirodexContext;
        message.arg1 =      reason;
        message.arg2 =      trigger;

        handler.sendMessage(message);
    }

    /**
     * Returns quietly before start() or after release(). Otherwise the resume jumps ahead of all
     * queued messages.
     */
    public void onResume()
    {
        if(handler == null)
        {
            return;
        }
        Message message =   new Message();
        message.what =      ON_RESUME;

        handler.sendMessageAtFrontOfQueue(message);
    }

    /**
     * Returns quietly when not started or when the id is null; the reason goes in arg1.
     */
    public void postCorrelationId(String correlationId, int reason, boolean reset)
    {
        if(handler == null || correlationId == null)
        {
            return;
        }

        Message message =   new Message();
        message.what =      CORRELATION_ID;
        message.obj =       correlationId;
        message.arg1 =      reason;

        if(reset) // handle ahead of the messages already queued
        {
            handler.sendMessageAtFrontOfQueue(message);
        }
        else
        {
            handler.sendMessage(message);
        }
    }

    /**
     * Returns quietly when not started or when the event is null; otherwise events are queued in
     * call order.
     */
    public void postEvent(UnEvent unEvent)
    {
        if(handler == null || unEvent == null)
        {
            return;
        }

        Message message =   new Message();
        message.what =      EVENT_ADD;
        message.obj =       unEvent;

        handler.sendMessage(message);
    }

    /**
     * The device id travels in arg1 and the data in obj.
     */
    public void postInputDeviceAdded(int deviceId, InputDeviceData data)
    {
        if(handler == null || data == null)
        {
            return;
        }

        Message message =   new Message();
        message.what =      ON_INPUT_DEVICE;
        message.obj =       data;
        message.arg1 =      deviceId;

        handler.sendMessage(message);
    }

    public void postMetaData(UnMetaData metaData)
    {
        if(handler == null || metaData == null)
        {
            return;
        }
        Message message =   new Message();
        message.what =      METADATA_ADD;
        message.obj =       metaData;

        handler.sendMessage(message);
    }

    /**
     * Returns quietly when not started or when the id is null; reset puts the id ahead of queued
     * messages.
     */
    public void postUserId(String userId, boolean reset)
    {
        if(handler == null || userId == null)
        {
            return;
        }

        Message message =   new Message();
        message.what =      USER_ID;
        message.obj =       userId;

        if(reset) // handle ahead of the messages already queued
        {
            handler.sendMessageAtFrontOfQueue(message);
        }
        else
        {
            handler.sendMessage(message);
        }
    }

    /**
     * MetaDataUtils and Logger are released on every call, even before start() or after an earlier
     * release(); only the handler and thread teardown is skipped then.
     */
    public void release()
    {
        // can call trough Threads
        synchronized (lock)
        {
            MetaDataUtils.release();
            Logger.release();

            if (handler == null || thread == null)
            {
                return;
            }

            // Pending messages are dropped first, so none runs against the state that dispose()
            // clears. dispose() then waits for any message being handled, because both are
            // synchronized.
            handler.removeCallbacksAndMessages(null);
            handler.dispose();

            // Stops the looper, and then both fields are cleared so hasStarted() turns false and a
            // later start() can build a new thread.
            thread.quit();
            handler =   null;
            thread =    null;

            if(Logger.shouldCreateLog(Log.DEBUG))
            {
                LOG.d("release", "done");
            }
        }
    }

    /**
     * Queued behind every earlier message, so all pending events and context changes reach the
     * flows before the session ends.
     */
    public void sessionEnd()
    {
        Message message =   new Message();
        message.what =      SESSION_END;

        handler.sendMessage(message);
    }

    /**
     * Does nothing when already started. A second call only logs "Starting" and returns.
     */
    public void start()
    {
        // can call trough Threads
        synchronized (lock)
        {
            if (Logger.shouldCreateLog(Log.DEBUG))
            {
                LOG.d("start", "Starting");
            }

            if (handler != null || thread != null) {
                return;
            }

            // The thread priority comes from the config.
            thread = new HandlerThread("EventManagerThread", config.getThreadPriority());

            // Log uncaught exceptions of the thread.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    if (Logger.shouldCreateLog(Log.ERROR))
                    {
                        LOG.e("start", "Thread = " + t.getName(), e);
                    }
                }
            });
            thread.start();

            // HandlerThread.getLooper() blocks until the started thread has prepared its looper,
            // so the thread must be started before this line.
            handler = new Handler(thread.getLooper(), config);
        }
    }

    /**
     * Non-static, so it writes the outer unContext, sessionEventCounter and sessionEventsCount.
     * Its own config and sessionId fields hide the outer ones of the same name.
     */
    public class Handler extends android.os.Handler {
        public FlowDealer flowDealer;
        public BrirodexConfig config;
        public String sessionId;

        /**
         * Handler
         * @param looper Looper - looper object for the handler thread
         * @param config BrirodexConfig
         */
        public Handler(Looper looper, BrirodexConfig config)
        {
            super(looper);
            this.config = config;
        }

        /**
         * reset; synchronized with handleMessage, so release() on another thread waits for the
         * message being handled
         */
        public synchronized void dispose()
        {

            // Besides its own fields, it clears the outer unContext and sessionEventCounter.
            if(flowDealer != null){flowDealer.dispose();}

            flowDealer = null;
            sessionEventCounter =   null;
            sessionId =             null;
            unContext =             null;
            config =                null;
        }

        /**
         * Synchronized, so dispose() cannot run in the middle of a message. Every exception is
         * caught and logged, so one failing message does not stop the looper.
         */
        @Override
        public synchronized void handleMessage(Message msg)
        {
            try
            {
                int token;
                switch (msg.what)
                {
                    case INIT:
                        {
                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "INIT_REPORT");
                            }

                            // Sets the handler's own sessionId from the message, not the outer
                            // final one.
                            sessionId = (String) msg.obj;
                            // A repeated INIT disposes the previous dealer before building a new
                            // one.
                            if (flowDealer != null)
                            {
                                flowDealer.dispose();
                            }

                            // create end send flows
                            flowDealer = new FlowDealer();
                            Flow regularFlow = createRegularFlow();
                            flowDealer.setFiltered(regularFlow);

                            // test flow
                            if (config.getExtraTestMode())
                            {
                                // Extra test mode with monitoring mode logs an error and returns.
                                // The filtered flow stays set, but no unfiltered test flow is
                                // added.
                                if (config.isMonitoringMode())
                                {
                                    LOG.e(null, "[!] ERROR: ExtraTestMode doesn't work in" +
                                        " Monitoring Mode! please disabled it.");
                                    return;
                                }
                                Flow testFlow = createTestFlow();
                                flowDealer.setUnfiltered(testFlow);
                            }
                            break;
                        }
                    case CONTEXT_NEW:
                        {
                            // Replaces any open context without ending it first.
                            unContext = (BrirodexContext) msg.obj;
                            token = msg.arg1;
                            int arg = msg.arg2;

                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "CONTEXT_NEW, " + "name: '" + unContext + "', arg: " + arg + ", trigger: " + token);
                            }
                            flowDealer.newContext(unContext, token, arg);
                            break;
                        }
                    case CONTEXT_END:
                        {
                            token = msg.arg1;
                            int errorCode = msg.arg2;
                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "CONTEXT_END, " + "name: '" + unContext + "', arg: " + errorCode + ", trigger: " + token);
                            }
                            // With no open context, a CONTEXT_END only logs a warning and never
                            // reaches flowDealer.
                            if (unContext == null)
                            {
                                if(Logger.shouldCreateLog(Log.WARN))
                                {
                                    LOG.w(null, "[!] Unnecessary extra call to End Context.");
                                }
                                return;
                            }

                            // Context end uses wall-clock time, while EVENT_ADD uses
                            // SystemClock.elapsedRealtime(), so the two timestamps are on
                            // different clocks.
                            long timestamp = System.currentTimeMillis();
                            flowDealer.endContext(timestamp, token, errorCode);
                            unContext = null;
                            break;
                        }
                    case CONTEXT_CONTINUE:
                        {
                            int trigger = msg.arg1;
                            int arg = msg.arg2;
                            flowDealer.continueContext(trigger, arg);
                            break;
                        }
                    case EVENT_ADD:
                        {
                            // With a capacity of 100 and a count of 100, every further event is
                            // dropped without a log. The check uses the count copied after the
                            // previous event.
                            if (config.getSessionMaxCapacity() > 0 && sessionEventsCount >= config.getSessionMaxCapacity())
                            {
                                return;
                            }

                            UnEvent unEvent = (UnEvent) msg.obj;
                            if (unEvent == null)
                            {
                                if (Logger.shouldCreateLog(Log.ERROR))
                                {
                                    LOG.e("handleMessage", "Event is null!");
                                }
                                return;
                            }

                            // Time since boot, unaffected by changes to the wall clock.
                            long timestamp = SystemClock.elapsedRealtime();
                            flowDealer.addEvent(unEvent, timestamp);

                            if(config.getSessionMaxCapacity() > 0)
                            {
                                // The count comes from the counter attached to addEvent in the
                                // regular flow, not from the number of messages posted.
                                sessionEventsCount = sessionEventCounter.getEventCounter();
                            }

                            break;
                        }
                    case CORRELATION_ID:
                        {
                            token = msg.arg1;
                            String correlationId = (String) msg.obj;
                            if (correlationId == null)
                            {
                                if (Logger.shouldCreateLog(Log.ERROR))
                                {
                                    LOG.e("handleMessage", "correlationId is null!");
                                }
                                return;
                            }

                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "CORRELATION_ID = " + correlationId);
                            }
                            flowDealer.setCorrelationID(correlationId, token);
                            break;
                        }
                    case USER_ID:
                        {
                            String userId = (String) msg.obj;
                            if (userId == null)
                            {
                                if (Logger.shouldCreateLog(Log.ERROR))
                                {
                                    LOG.e("handleMessage", "UserId is null!");
                                }
                                return;
                            }

                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "USER_ID = " + userId);
                            }
                            flowDealer.setUserID(userId);
                            break;
                        }
                    case ON_INPUT_DEVICE:
                        {
                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "ON_INPUT_DEVICE");
                            }

                            InputDeviceData data = (InputDeviceData) msg.obj;
                            if(data == null)
                            {
                                return;
                            }

                            token = msg.arg1;
                            flowDealer.addInputDevice(token, data);

                            break;
                        }
                    case METADATA_ADD:
                        {
                            UnMetaData unMetaData = (UnMetaData) msg.obj;
                            if (unMetaData == null)
                            {
                                if (Logger.shouldCreateLog(Log.ERROR))
                                {
                                    LOG.e("handleMessage", "MetaData is null!");
                                }
                                return;
                            }

                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "METADATA_ADD = " + unMetaData);
                            }
                            flowDealer.addMetaData(unMetaData);

                            break;
                        }
                    case SESSION_END:
                        {
                            if (Logger.shouldCreateLog(Log.DEBUG))
                            {
                                LOG.d("handleMessage", "SESSION_END");
                            }

                            // The flows get the session end first. Then the remaining queued
                            // messages are discarded, and then the listener runs, on this handler
                            // thread.
                            flowDealer.onSessionEnd();
                            // This handler's own queue, not the outer field, which release() may
                            // have set to null from another thread.
                            removeCallbacksAndMessages(null);
                            onSessionEndListener.onEnd();
                            break;
                        }
                    case ON_RESUME:
                    {
                        // only resume while a context is open
                        if(unContext == null)
                        {
                            break;
                        }
                        flowDealer.onResume();
                        break;
                    }
                    // The exception is caught by the handler below and logged.
                    default:  throw new RuntimeException("EventManager -> handleMessage() : " + "'" + msg.what + "'" + " Command doesn't exists!");
                }
            }
            catch (Exception e)
            {
                if (Logger.shouldCreateLog(Log.ERROR))
                {
                    LOG.e("handleMessage", e);
                }
            }
        }
    }
}
