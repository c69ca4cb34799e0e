/*
 * Turns host-app key, touch and session calls into Messages on one background HandlerThread, where
 * the inner Handler applies them in order to an EventManager, a SensorManager and the touch
 * manager. Each public entry point first checks shouldDrop, so nothing is queued before init or
 * after ON_RELEASE has run; it then posts a Message whose what field selects a case in
 * handleMessage, with arg1, arg2 and obj carrying the parameters. init must come first: it starts
 * the thread and posts ON_INIT, which builds the managers that every later case uses. The
 * dropEvents flag is shared state: context starts and resumes clear it, and context ends, stops
 * and release timers set it. release works in two stages, blocking input at once and tearing
 * everything down a second later.
 */
package com.brirodex.mobile.sdk.managers;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.contexts.CircularContext;
import com.brirodex.mobile.sdk.contexts.BrirodexContext;
import com.brirodex.mobile.sdk.events.KeyUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.model.SensorType;
import com.brirodex.mobile.sdk.storage.InputDeviceData;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static com.brirodex.mobile.sdk.utils.Logger.shouldCreateLog;

public class BrirodexManager {

    public final Logger LOG = new Logger(this.getClass());
    /**
     * Values for Message.what, one per handleMessage case; ON_POST_RELEASE and
     * ON_SESSION_END_TIMER are tested before the released and capacity guards, and all other codes
     * only after both guards pass.
     */
    public final int ON_INIT = 1;
    public final int ON_SESSION_END_LISTENER = 2;
    public final int ON_EVENT = 3;
    public final int ON_CORRELATION_ID = 4;
    public final int ON_USER_ID = 5;
    public final int ON_KEY_VALUE = 6;
    public final int ON_CIRCULAR_CONTEXT = 7;
    public final int ON_MONITORING_CONTEXT = 8;
    public final int ON_END_CONTEXT = 9;
    public final int ON_HANDLE_SENSORS = 10;
    public final int ON_RELEASE = 11;
    public final int ON_POST_RELEASE = 12;
    public final int ON_RESUME = 13;
    public final int ON_STOP = 14;
    public final int ON_RELEASE_TIMER = 15;
    public final int ON_SESSION_END_TIMER = 16;
    public final int ON_INPUT_DEVICE = 17;

    /**
     * Guards only init and isWasInit; the other entry points read wasInit and isReleased through
     * their volatile fields without taking this lock.
     */
    public final Object lock = new Object();

    /**
     * Registered during ON_INIT with this manager's Handler, so device callbacks arrive on the
     * worker thread; it is unregistered during ON_POST_RELEASE.
     */
    public InputManager.InputDeviceListener inputDeviceListener;
    public InputManager inputManager;
    /**
     * Receives MotionEvents on the caller's thread through dispatchTouchEvent; it is released at
     * init and released and set to null at post-release.
     */
    public MultiTouchManager touchManager = new MultiTouchManager();

    public EventManager eventManager;
    public OnNetworkReportListener onNetworkReportListener;
    public String sessionId;
    /**
     * Internal listener built in ON_INIT and handed to the EventManager; it releases this manager
     * and then calls the host listener held in the next field.
     */
    public OnSessionEnd onSessionEndListener;
    public OnSessionEnd onSessionEndListenerHost;
    public Context context;
    public android.hardware.SensorManager androidSensorManager;
    public SensorManager sensorManager;
    public BrirodexConfig config;
    public Handler handler;
    public HandlerThread thread;
    public String apiKey;

    /**
     * Wall-clock and boot-clock times recorded when ON_INIT runs and copied into every context
     * built later.
     */
    public long initTimestamp;
    public long initBootTimestamp;
    /**
     * Set on the first accepted context start and never reset by the code here; checkSessionMaxCap
     * stays inactive while it is still 0.
     */
    public long startTimestamp;
    /**
     * Set by either the capacity cap or the session timeout, so the session is ended at most once
     * by these two paths.
     */
    public boolean isSessionEnded;
    /**
     * Both flags are volatile because shouldDrop reads them on caller threads, while isReleased is
     * written on the worker thread in ON_RELEASE.
     */
    public volatile boolean wasInit;
    public volatile boolean isReleased;
    /**
     * Gates key and touch dispatch and ON_EVENT; context starts and resumes set it to false, and
     * context ends, ON_STOP and ON_RELEASE_TIMER set it to true.
     */
    public boolean dropEvents;


    public BrirodexManager() {

    }

    /**
     * Factory that init uses to bind the inner Handler to the new thread's Looper, with this
     * manager as its back reference.
     */
    public Handler createHandler(Looper looper) {
        return new Handler(looper, this);
    }

    /**
     * Runs at most once while wasInit is true, since a later call returns straight away. The
     * config must not be null, because its thread priority is read while the lock is still held.
     */
    public void init(OnNetworkReportListener onNetworkReportListener, Context context, String apiKey, String sessionId, BrirodexConfig config) {
        synchronized (lock) {
            if (wasInit) return;
            if (touchManager != null) touchManager.release();
            this.onNetworkReportListener = onNetworkReportListener;
            this.context = context;
            this.config = config;
            this.apiKey = apiKey;

            HandlerThread oldThread = thread;
            Handler oldHandler = handler;

            thread = new HandlerThread("BrirodexManagerThread", this.config.getThreadPriority());
            // Only logs; handleMessage already catches Exception, so this handler sees throwables
            // that escape that catch, such as Errors.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (shouldCreateLog(Log.ERROR))
                        LOG.e("start", "Thread = " + thread.getName(), ex);
                }
            });
            thread.start();

            // HandlerThread.getLooper blocks until the started thread has prepared its Looper, so
            // the handler is bound before anything is posted to it.
            handler = createHandler(thread.getLooper());

            // The new handler already exists at this point, so any previous handler has its queue
            // cleared and any previous looper is asked to quit without losing messages meant for
            // the new thread.
            if (oldHandler != null) {
                oldHandler.removeCallbacksAndMessages(null);
            }
            if (oldThread != null) {
                oldThread.quit();
            }
            if (shouldCreateLog(Log.DEBUG))
                LOG.d("start", "Starting");

            // A null sessionId is replaced by a random UUID string; a non-null value is kept as
            // passed.
            if (sessionId == null) sessionId = UUID.randomUUID().toString();
            this.sessionId = sessionId;

            // Set before ON_INIT is posted, because handleMessage discards every message while
            // wasInit is false and shouldDrop would reject every public call.
            wasInit = true;

            handler.sendEmptyMessage(ON_INIT);
        }
    }

    public boolean isWasInit() {
        synchronized (lock) {
            return wasInit;
        }
    }


    /**
     * Only ACTION_DOWN and ACTION_UP produce a KeyUnEvent; any other action returns without
     * posting. The raw source bits are mapped through InputDeviceData.getSource, and the event
     * then goes through onEvent, which checks shouldDrop again.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        if (event == null) return;
        if (dropEvents) return;
        if (shouldDrop()) return;

        UnEvent unEvent;

        int action = event.getAction();
        int sourceId = InputDeviceData.getSource(event.getSource());
        int deviceId = event.getDeviceId();

        switch (action) {
            case KeyEvent.ACTION_DOWN:
                unEvent = new KeyUnEvent(EventType.ON_KEY_DOWN, sourceId, deviceId);
                break;
            case KeyEvent.ACTION_UP:
                unEvent = new KeyUnEvent(EventType.ON_KEY_UP, sourceId, deviceId);
                break;
            default:
                return;
        }

        onEvent(unEvent);
    }

    /**
     * Unlike key events, the MotionEvent is handed to the touch manager on the caller's thread,
     * together with this manager as its first argument.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (event == null) return;
        if (shouldDrop()) return;
        if(dropEvents) return;
        touchManager.dispatchTouchEvent(this, event);
    }

    public void setCorrelationId(String correlationId) {
        // Uses 0 as the client type.
        setCorrelationId(correlationId, 0);
    }

    /**
     * Checks on the id (null or empty rejected, longer than 64 characters trimmed) run later on
     * the worker thread, so this call never reports a problem back to its caller.
     */
    public void setCorrelationId(String correlationId, int clientType) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_CORRELATION_ID;
        msg.obj = correlationId;
        msg.arg1 = clientType;
        handler.sendMessage(msg);
    }

    public void setUserId(String userId) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_USER_ID;
        msg.obj = userId;
        handler.sendMessage(msg);
    }


    /**
     * Null or empty keys and values are filtered out later in ON_KEY_VALUE without any log.
     */
    public void setKeyValue(UnMetaData unMetaData) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_KEY_VALUE;
        msg.obj = unMetaData;
        handler.sendMessage(msg);
    }

    /**
     * The listener is stored on the worker thread and only called from the internal listener,
     * after it has called release().
     */
    public void setSessionEndListener(OnSessionEnd onSessionEndListener) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_SESSION_END_LISTENER;
        msg.obj = onSessionEndListener;
        handler.sendMessage(msg);
    }


    /**
     * Posts context type 3; handleStartContext treats every type except 6, 11, 12 and 13 as
     * circular, so this start is ignored while monitoring mode is on.
     */
    public void startContext(String contextName, int monCode) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_CIRCULAR_CONTEXT;
        msg.obj = contextName;
        msg.arg1 = monCode;
        msg.arg2 = 3;
        handler.sendMessage(msg);
    }

    public void startMonitoring(String contextName, int monCode) {
        // Type 6 is one of the monitoring types, so this start is ignored unless monitoring mode
        // is on.
        startMonitoring(contextName, null, monCode, 6);
    }

    public void startMonitoring(String contextName, int monCode, int contextType) {
        startMonitoring(contextName, null, monCode, contextType);
    }

    public void startMonitoring(String contextName, String tagContext, int monCode, int contextType) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_MONITORING_CONTEXT;
        // A plain String when there is no tag, otherwise a two-element array {name, tag};
        // ON_MONITORING_CONTEXT tells the two apart with instanceof.
        msg.obj = tagContext == null ? contextName : new String[]{contextName, tagContext};
        msg.arg1 = monCode;
        msg.arg2 = contextType;
        handler.sendMessage(msg);
    }

    public void endContext(int resultCode) {
        // Type 3 marks a circular context end; ON_END_CONTEXT rejects it while monitoring mode is
        // on.
        endContext(resultCode, 3);
    }

    public void endContext(int resultCode, int contextType) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_END_CONTEXT;
        msg.arg1 = resultCode;
        msg.arg2 = contextType;
        handler.sendMessage(msg);
    }

    /**
     * Posts the same message as endContext but with monitoring type 6, so ON_END_CONTEXT accepts
     * it only in monitoring mode.
     */
    public void stopMonitoring(int resultCode) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_END_CONTEXT;
        msg.arg1 = resultCode;
        msg.arg2 = 6;
        handler.sendMessage(msg);
    }

    /**
     * The worker restarts capture only if a context exists and its configured track duration has
     * not run out.
     */
    public void onResume() {
        if (shouldDrop()) return;
        handler.sendEmptyMessage(ON_RESUME);
    }


    /**
     * Besides stopping capture, ON_STOP removes ON_EVENT messages that are queued but not yet
     * handled.
     */
    public void onStop() {
        if (shouldDrop()) return;
        handler.sendEmptyMessage(ON_STOP);
    }

    /**
     * arg1 is 1 to register and 0 to unregister the given sensors; this differs from
     * Handler.handleSensors(boolean), which always acts on the config's acceptable sensors.
     */
    public void handleSensors(boolean isRegister, SensorType... sensorTypes) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_HANDLE_SENSORS;
        msg.obj = sensorTypes;
        msg.arg1 = isRegister ? 1 : 0;
        handler.sendMessage(msg);
    }

    /**
     * First stage of shutdown: ON_RELEASE marks the manager released and schedules the teardown
     * one second later.
     */
    public void release() {
        if (shouldDrop()) return;
        handler.sendEmptyMessage(ON_RELEASE);
    }

    /**
     * Queued regardless of dropEvents; ON_EVENT checks dropEvents again, and that no context has
     * been started, before posting to the EventManager.
     */
    public void onEvent(UnEvent unEvent) {
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_EVENT;
        msg.obj = unEvent;
        handler.sendMessage(msg);
    }

    /**
     * The device listener passes isSendOnFront as true, so device details jump ahead of events
     * already queued.
     */
    public void onInputDeviceAdded(int deviceId, InputDeviceData inputDeviceData, boolean isSendOnFront) {
        if (inputDeviceData == null) return;
        if (shouldDrop()) return;

        Message msg = new Message();
        msg.what = ON_INPUT_DEVICE;
        msg.obj = inputDeviceData;
        msg.arg1 = deviceId;

        if (isSendOnFront) {
            handler.sendMessageAtFrontOfQueue(msg);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * isReleased is only set when ON_RELEASE runs on the worker, so calls made between release()
     * and that moment are still queued; ON_RELEASE then clears them.
     */
    public boolean shouldDrop() {
        return !wasInit || isReleased;
    }


    /**
     * Non-static inner class that reads and writes the outer manager's fields directly;
     * contextTrackAmount counts the starts each context name has left.
     */
    public class Handler extends android.os.Handler {
        public BrirodexManager brirodexManager;
        public Map<String, Integer> contextTrackAmount;

        public Handler(Looper looper, BrirodexManager brirodexManager) {
            super(looper);
            this.brirodexManager = brirodexManager;
            contextTrackAmount = new HashMap<>();
        }

        /**
         * Returns true, meaning skip the message, while the EventManager has not started; it
         * assumes ON_INIT has already created the EventManager.
         */
        public boolean checkError() {
            if (!eventManager.hasStarted()) {
                if (shouldCreateLog(Log.DEBUG)) {
                    LOG.d("checkError", "Call Brirodex.newContext(...) before capturing events!");
                }
                return true;
            }
            return false;
        }

        public boolean checkReleased() {
            return isReleased;
        }

        /**
         * Checked before every message except post-release and session timeout. Once the event
         * count reaches a positive cap it ends the context (code 0, type -1) and the session, and
         * the triggering message is dropped; with a cap of 500 and a count of 500, the next
         * message of any kind does this.
         */
        public boolean checkSessionMaxCap() {
            if (!isSessionEnded && startTimestamp > 0) {
                long sessionMaxCapacity = config.getSessionMaxCapacity();
                if (sessionMaxCapacity > 0 && eventManager != null && eventManager.getEventCount() >= sessionMaxCapacity) {
                    // The queue is cleared before the session end is posted, not after, so the
                    // release that the session end posts back from the event thread is kept.
                    removeCallbacksAndMessages(null);
                    if (eventManager.hasStarted()) {
                        eventManager.endContext(0, -1);
                        eventManager.sessionEnd();
                    }
                    isSessionEnded = true;
                    return true;
                }
            }
            return false;
        }

        public int getContextTrackAmount(String contextName) {
            // Returns -1 when the name has never been counted, which handleStartContext reads as
            // "start from the configured amount".
            return contextTrackAmount.containsKey(contextName) ? contextTrackAmount.get(contextName) : -1;
        }


        /**
         * Checks run in a fixed order: wasInit, post-release, session timer, released, capacity
         * cap, then the switch. Any Exception is caught and logged, so one failing message does
         * not stop the looper.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                if (!wasInit) return;

                // Runs one second after ON_RELEASE and must come before checkReleased, because
                // isReleased is already true at that point.
                if (msg.what == ON_POST_RELEASE) {
                    if (shouldCreateLog(Log.DEBUG)) LOG.d("handleMessage", "ON_POST_RELEASE");

                    // Queued messages are cleared before the managers are released, so nothing
                    // runs against a released manager.
                    brirodexManager.handler.removeCallbacksAndMessages(null);

                    if (eventManager != null) {
                        eventManager.release();
                    }
                    if (sensorManager != null) {
                        sensorManager.release();
                    }
                    if (touchManager != null) {
                        touchManager.release();
                    }

                    // Unregisters only when a listener was registered, which ON_INIT does only on
                    // API 16 and above.
                    if (BrirodexManager.this.inputDeviceListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        BrirodexManager.this.inputManager.unregisterInputDeviceListener(BrirodexManager.this.inputDeviceListener);
                    }

                    sessionId = null;
                    context = null;
                    eventManager = null;
                    sensorManager = null;
                    touchManager = null;
                    androidSensorManager = null;
                    config = null;
                    onSessionEndListener = null;
                    onSessionEndListenerHost = null;
                    // Later public calls are stopped by shouldDrop, because isReleased is already
                    // true, so they never use the null handler; quit ends the looper after this
                    // message returns.
                    handler = null;
                    thread.quit();
                    thread = null;
                    return;
                }

                // Posted by ON_INIT when a session timeout is configured; it clears the queue,
                // including any pending release timer, and then ends the session once.
                if (msg.what == ON_SESSION_END_TIMER) {
                    if (shouldCreateLog(Log.DEBUG)) LOG.d("handleMessage", "ON_SESSION_END_TIMER");
                    removeCallbacksAndMessages(null);
                    onSessionTimeout();
                    return;
                }

                // After release, every other message is discarded together with everything still
                // queued.
                if (checkReleased()) {
                    removeCallbacksAndMessages(null);
                    return;
                }
                if (checkSessionMaxCap()) return;

                switch (msg.what) {
                    case ON_INIT:
                        if (shouldCreateLog(Log.DEBUG)) LOG.d("handleMessage", "ON_INIT");

                        initTimestamp = System.currentTimeMillis();
                        initBootTimestamp = SystemClock.elapsedRealtime();

                        // The system SensorManager lookup can fail; it is then null, and that null
                        // is passed on to MetaDataUtils and sensorManager.init.
                        sensorManager = new SensorManager(brirodexManager);
                        try {
                            androidSensorManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                        } catch (Exception e) {
                            LOG.e("handleMessage", "init() -> cannot get SensorManager from context!", e);
                            androidSensorManager = null;
                        }

                        onSessionEndListener = new OnSessionEnd() {
                            @Override
                            public void onEnd() {
                                // The host listener is copied before release() runs, so it is
                                // still called even if the teardown later clears the field.
                                OnSessionEnd onSessionEndListenerHostCopy = onSessionEndListenerHost;
                                release();
                                if (onSessionEndListenerHostCopy != null) {
                                    onSessionEndListenerHostCopy.onEnd();
                                }
                            }
                        };

                        // A second ReportManager is built only when extra test mode is on;
                        // otherwise null is passed in its place.
                        eventManager = new EventManager(
                                apiKey,
                                sessionId,
                                brirodexManager,
                                new ReportManager(onNetworkReportListener, config),
                                config.getExtraTestMode()
                                        ? new ReportManager(onNetworkReportListener, config)
                                        : null,
                                config,
                                onSessionEndListener);

                        MetaDataUtils.init(context, androidSensorManager);

                        if (!eventManager.hasStarted()) {
                            eventManager.start();
                            eventManager.createInitReport();
                            sensorManager.init(context, androidSensorManager, config);
                        }

                        // On API 16 and above, any earlier listener is removed before a new one is
                        // registered on this handler, so device callbacks run on the worker
                        // thread; a failure leaves both fields null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            try {
                                if (inputManager != null && inputDeviceListener != null) {
                                    inputManager.unregisterInputDeviceListener(inputDeviceListener);
                                }

                                inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
                                inputDeviceListener = new InputManager.InputDeviceListener() {
                                    @Override
                                    public void onInputDeviceAdded(int deviceId) {
                                        InputDeviceData inputDeviceData = InputDeviceManager.getInputDeviceData(deviceId);
                                        BrirodexManager.this.onInputDeviceAdded(deviceId, inputDeviceData, true);
                                    }

                                    @Override
                                    public void onInputDeviceRemoved(int deviceId) {
                                    }

                                    @Override
                                    public void onInputDeviceChanged(int deviceId) {
                                    }
                                };

                                inputManager.registerInputDeviceListener(BrirodexManager.this.inputDeviceListener, handler);
                            } catch (Exception e) {
                                inputManager = null;
                                inputDeviceListener = null;
                                if (shouldCreateLog(Log.ERROR))
                                    LOG.e("init", e);
                            }
                        } else {
                            inputManager = null;
                            inputDeviceListener = null;
                        }

                        // A timeout of 0 or less schedules no session end timer.
                        long timeout = config.getSessionTimeoutDurationMillis();
                        if (timeout > 0) {
                            sendEmptyMessageDelayed(ON_SESSION_END_TIMER, timeout);
                        }

                        // Builds the startup log line; for example, label 1 with profile 10 gives
                        // "Brirodex-initialised (label = HUMAN, profile = LOW TOUCH)" after a tab.
                        String label = "\tBrirodex-initialised";
                        boolean isInvalidParameter = false;


                        switch (config.getLabel()) {
                            case 0:
                                label += " (label = UNKNOWN";
                                break;
                            case 1:
                                label += " (label = HUMAN";
                                break;
                            case -1:
                                label += " (label = BOTS";
                                break;
                            case 2:
                                label += " (label = CLICK WORKER";
                                break;
                            default:
                                isInvalidParameter = true;
                                break;
                        }

                        // This break leaves the ON_INIT case, skipping the profile check, but all
                        // setup above has already run, so an unsupported label changes only the
                        // logging.
                        if (isInvalidParameter) {
                            LOG.e(null, "ERROR: incorrect label was set! label: " + config.getLabel() + " is not support!");
                            break;
                        }

                        switch (config.getProfile()) {
                            case -1:
                                label += ", profile = CUSTOM)";
                                break;
                            case 1:
                                label += ", profile = DEFAULT)";
                                break;
                            case 2:
                                label += ", profile = A)";
                                break;
                            case 10:
                                label += ", profile = LOW TOUCH)";
                                break;
                            default:
                                isInvalidParameter = true;
                                break;
                        }


                        if (isInvalidParameter) {
                            LOG.e(null, "ERROR: incorrect profile was set! profile: " + config.getProfile() + " is not support!");

                        } else {
                            LOG.i(null, label);
                        }


                        break;

                    case ON_SESSION_END_LISTENER:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_SESSION_END_LISTENER");

                        onSessionEndListenerHost = (OnSessionEnd) msg.obj;
                        break;

                    case ON_EVENT:
                        // Events are discarded while capture is paused or no context has started;
                        // a null event is skipped.
                        if (dropEvents || checkError()) break;
                        UnEvent unEvent = (UnEvent) msg.obj;
                        if (unEvent == null) break;
                        eventManager.postEvent(unEvent);
                        break;

                    case ON_CORRELATION_ID:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_CORRELATION_ID");
                        if (checkError()) break;
                        int clientType = msg.arg1;
                        String correlationId = (String) msg.obj;
                        // Null or empty ids are rejected with an error log. Longer ones are cut to
                        // 64 characters, so a 70-character id keeps its first 64 characters.
                        if (correlationId == null || correlationId.isEmpty()) {
                            if (shouldCreateLog(Log.ERROR))
                                LOG.e(null, "[!] ERROR: setCorrelationId() was called using null or empty String!");
                            break;
                        }

                        if (correlationId.length() > 64 && shouldCreateLog(Log.ERROR))
                            LOG.e(null, "[!] ERROR: setCorrelationId() String's length exceed 64 letters, String will be trimmed!");

                        correlationId = correlationId.length() > 64 ? correlationId.substring(0, 64) : correlationId;
                        eventManager.postCorrelationId(correlationId, clientType, false);
                        break;

                    case ON_USER_ID:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_USER_ID");
                        if (checkError()) break;
                        // Null or empty user ids are rejected with an error log and nothing is
                        // posted.
                        String userId = (String) msg.obj;
                        if (userId == null || userId.isEmpty()) {
                            if (shouldCreateLog(Log.ERROR))
                                LOG.e(null, "[!] ERROR: setUserId() was called using null or empty String!");
                            break;
                        }

                        if (userId.length() > 64 && shouldCreateLog(Log.ERROR))
                            LOG.e(null, "[!] ERROR: setUserId() String's length exceed 64 letters, String will be trimmed!");


                        // Same bound as the correlation id: up to 64 characters are kept.
                        userId = userId.length() > 64 ? userId.substring(0, 64) : userId;


                        eventManager.postUserId(userId, false);

                        break;


                    case ON_KEY_VALUE:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_KEY_VALUE");
                        if (checkError()) break;
                        UnMetaData unMetaData = (UnMetaData) msg.obj;

                        // Any null or empty part makes the call a silent no-op.
                        if (unMetaData == null) break;
                        if (unMetaData.getKey() == null || unMetaData.getValue() == null) break;
                        if (unMetaData.getKey().isEmpty() || unMetaData.getValue().isEmpty()) break;


                        eventManager.postMetaData(unMetaData);

                        break;


                    case ON_CIRCULAR_CONTEXT:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_CIRCULAR_CONTEXT");

                        // obj holds only the context name; arg2 holds the type set by
                        // startContext.
                        handleStartContext(
                                (String) msg.obj,
                                null,
                                msg.arg1,
                                msg.arg2);

                        break;

                    case ON_MONITORING_CONTEXT:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_MONITORING_CONTEXT");

                        int monCode = msg.arg1;
                        int contextType = msg.arg2;
                        String parentContext = null;
                        String tagContext = null;

                        // A String[] means a tag was supplied, with the name at index 0 and the
                        // tag at index 1.
                        if (msg.obj instanceof String[]) {
                            String[] array = ((String[]) msg.obj);
                            parentContext = array[0];
                            tagContext = array[1];
                        } else {
                            parentContext = (String) msg.obj;
                        }

                        handleStartContext(
                                parentContext,
                                tagContext,
                                monCode,
                                contextType);

                        break;

                    case ON_HANDLE_SENSORS:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_HANDLE_SENSORS");

                        SensorType[] sensorTypes = (SensorType[]) msg.obj;

                        // arg1 of 0 unregisters the given sensors; any other value registers them.
                        if (msg.arg1 == 0) {
                            sensorManager.unregisterSensor(sensorTypes);
                        } else {
                            sensorManager.registerSensor(context, sensorTypes);
                        }
                        break;

                    case ON_INPUT_DEVICE:
                        InputDeviceData inputDeviceData = (InputDeviceData) msg.obj;
                        // Returning here has the same effect as break, since nothing follows the
                        // switch.
                        if (inputDeviceData == null) return;
                        eventManager.postInputDeviceAdded(msg.arg1, inputDeviceData);
                        break;

                    case ON_END_CONTEXT:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_END_CONTEXT");

                        int resultCode = msg.arg1;
                        int endContextType = msg.arg2;
                        // Uses the same split as handleStartContext: types 6, 11, 12 and 13 are
                        // monitoring ends, and anything else is circular. endContext's type 3 is
                        // circular, while stopMonitoring's type 6 is not.
                        boolean isCircularContext = endContextType != 6 && endContextType != 11 && endContextType != 12 && endContextType != 13;


                        if (config == null) {
                            if (shouldCreateLog(Log.ERROR))
                                LOG.e(null, "[!] ERROR: "
                                        + (isCircularContext ? "startContext()" : "startMonitoring()")
                                        + " was called without initialising the SDK!");
                            return;
                        } else if (isCircularContext == config.isMonitoringMode()) {
                            if (shouldCreateLog(Log.ERROR))
                                LOG.e(null, "[!] ERROR: "
                                        + (isCircularContext ? "startContext()" : "startMonitoring()")
                                        + " was called while Monitoring Mode is "
                                        + (config.isMonitoringMode() ? "activated" : "deactivated") + ", call is ignored.");
                            return;
                        }

                        // The pending release timer is cancelled because capture is being stopped
                        // right now.
                        removeMessages(ON_RELEASE_TIMER);

                        if (eventManager.hasStarted()) {
                            eventManager.endContext(resultCode, endContextType);
                        }

                        // Capture stays off, and the configured sensors stay unregistered, until
                        // the next accepted context start or resume.
                        BrirodexManager.this.dropEvents = true;

                        handleSensors(false);
                        break;

                    case ON_RESUME:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_RESUME");

                        // Without a current context this only logs. In monitoring mode the
                        // EventManager is told about the resume before the duration check.
                        BrirodexContext onResumeContext = eventManager.getUnContext();

                        if (onResumeContext == null) {
                            if (shouldCreateLog(Log.INFO)) LOG.i(null, "\tonResume()");
                            break;
                        }

                        if (shouldCreateLog(Log.INFO))
                            LOG.i(null, "\t ContextName = \"" + onResumeContext.contextName + "\"" + " -> onResume()");

                        if (config.isMonitoringMode()) {
                            eventManager.onResume();
                        }


                        long onResumeDuration = config.getContextTrackDuration(onResumeContext.contextName);
                        // A context whose positive track duration has passed stays paused; with
                        // 30000 ms and a context started 45 s ago, capture is not restarted.
                        if (onResumeDuration > 0 && (System.currentTimeMillis() - onResumeContext.timestamp) > onResumeDuration) {
                            break;
                        }


                        BrirodexManager.this.dropEvents = false;

                        handleSensors(true);
                        break;

                    case ON_STOP:
                        if (shouldCreateLog(Log.DEBUG)) LOG.d("handleMessage", "ON_STOP");
                        if (shouldCreateLog(Log.INFO)) {
                            BrirodexContext onStopContext = eventManager.getUnContext();
                            LOG.i(null, onStopContext == null ? "\tonStop()" : "\t ContextName = \"" + onStopContext.contextName + "\"" + " -> onStop()");
                        }
                        // Pending events are removed before capture is paused, so events queued
                        // before the stop are lost.
                        removeMessages(ON_EVENT);
                        BrirodexManager.this.dropEvents = true;

                        handleSensors(false);
                        break;

                    // Scheduled by handleStartContext when a context's track duration is non-zero;
                    // it pauses capture but does not end the context.
                    case ON_RELEASE_TIMER:
                        if (shouldCreateLog(Log.DEBUG))
                            LOG.d("handleMessage", "ON_RELEASE_TIMER");
                        BrirodexManager.this.dropEvents = true;

                        handleSensors(false);
                        break;

                    case ON_RELEASE:
                        if (shouldCreateLog(Log.DEBUG)) LOG.d("handleMessage", "ON_RELEASE");
                        // From here shouldDrop turns away new calls; the queue is cleared and the
                        // teardown is delayed by 1000 ms.
                        isReleased = true;
                        brirodexManager.handler.removeCallbacksAndMessages(null);
                        sendEmptyMessageDelayed(ON_POST_RELEASE, 1000);
                        break;

                }
            } catch (Exception e) {
                LOG.e("handleMessage", e);
            }
        }

        /**
         * Acts on the config's acceptable sensors; a null or empty list makes it a no-op.
         */
        public void handleSensors(boolean isRegister) {

            SensorType[] sensors = config.getAcceptableSensors();
            if (sensors == null || sensors.length == 0) return;
            if (isRegister) {
                sensorManager.registerSensor(context, sensors);
            } else {
                sensorManager.unregisterSensor(sensors);
            }
        }

        /**
         * A start is accepted only when its kind matches the monitoring mode. It cancels any
         * release timer, uses up one start from the context's budget, restarts capture and
         * sensors, opens a new context, and may schedule a new release timer.
         */
        public void handleStartContext(String parentContext, String tagContext, int monCode, int contextType) {
            boolean isCircularContext;

            switch (contextType) {
                case 6:
                case 11:
                case 12:
                case 13:
                    isCircularContext = false;
                    break;
                default:
                    isCircularContext = true;
                    break;
            }

            // monitoring calls are only accepted in monitoring mode, context calls only outside of it
            if (config == null) {
                if (shouldCreateLog(Log.ERROR))
                    LOG.e(null, "[!] ERROR: "
                            + (isCircularContext ? "startContext()" : "startMonitoring()")
                            + " was called without initialising the SDK!");
                return;
            } else if (isCircularContext == config.isMonitoringMode()) {
                if (shouldCreateLog(Log.ERROR))
                    LOG.e(null, "[!] ERROR: "
                            + (isCircularContext ? "startContext()" : "startMonitoring()")
                            + " was called while Monitoring Mode is "
                            + (config.isMonitoringMode() ? "activated" : "deactivated") + ", call is ignored.");
                return;
            }

            removeMessages(ON_RELEASE_TIMER);

            // A configured amount of -1 means no limit. With an amount of 2, the first start finds
            // -1 and stores 1, the second stores 0, and the third ends the context through
            // endContext, with monCode as the result code, instead of starting it.
            int trackAmount = config.getContextTrackAmount(parentContext);
            if (trackAmount != -1) {
                int currentAmount = getContextTrackAmount(parentContext);
                currentAmount = currentAmount == -1 ? trackAmount : currentAmount;

                if (currentAmount == 0) {
                    endContext(monCode);
                    return;
                } else {
                    this.contextTrackAmount.put(parentContext, --currentAmount);
                }
            }

            BrirodexManager.this.dropEvents = false;

            handleSensors(true);

            CircularContext brirodexContext = buildBrirodexContext(
                    parentContext,
                    initTimestamp,
                    initBootTimestamp);

            // The tag is stored as the context's correlation id; it is null when no tag was given.
            brirodexContext.correlationId = tagContext;

            eventManager.newContext(brirodexContext, monCode, contextType);

            // Only the first accepted start sets this, which switches on the capacity check.
            if (startTimestamp == 0) {
                startTimestamp = System.currentTimeMillis();
            }

            // Any non-zero duration schedules ON_RELEASE_TIMER; with 60000, capture pauses one
            // minute later unless another start cancels the timer first.
            long duration = config.getContextTrackDuration(parentContext);
            if (duration != 0) {
                sendEmptyMessageDelayed(ON_RELEASE_TIMER, duration);
            }
        }

        /**
         * Does nothing once the session has ended. It passes end type -2, where checkSessionMaxCap
         * passes -1, so the two kinds of ending reach the EventManager with different types.
         */
        public void onSessionTimeout() {
            if (BrirodexManager.this.isSessionEnded) return;

            if (eventManager != null && eventManager.hasStarted()) {
                eventManager.endContext(0, -2);
                eventManager.sessionEnd();
            }
            BrirodexManager.this.isSessionEnded = true;
        }
    }

    /**
     * Each context gets a new random id and the current wall-clock and boot-clock times, plus the
     * init times recorded in ON_INIT; the builder is created from the current config.
     */
    public CircularContext buildBrirodexContext(String contextName, long initTimestamp, long initBootTimestamp) {
        return new CircularContext.Builder(config)
                .setContextId(UUID.randomUUID().toString())
                .setTimestamp(System.currentTimeMillis())
                .setBootTimestamp(SystemClock.elapsedRealtime())
                .setInitTimestamp(initTimestamp)
                .setInitBootTimestamp(initBootTimestamp)
                .setContextName(contextName)
                .build();

    }
}
