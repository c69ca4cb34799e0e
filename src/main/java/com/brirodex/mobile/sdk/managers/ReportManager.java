/*
 * Collects reports on its own background HandlerThread, started in the constructor, and passes
 * them in batches to an OnNetworkReportListener. onReport and onSessionEnd post messages whose
 * what is a Command ordinal. ReportHandler keeps reports in a queue, sends the whole queue when a
 * report arrives with trigger 0, keeps it for trigger 1 and discards it for any other trigger.
 * After SESSION_END the manager tears itself down once the queue is empty or has been sent. It
 * clears the listener, config, handler and thread, so later reports are ignored.
 */
package com.brirodex.mobile.sdk.managers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.Logger;

import java.util.ArrayDeque;
import java.util.Queue;

public class ReportManager
{
    private Logger LOG;

    /**
     * Guards handler, thread and the listener between callers and the report thread.
     */
    private final Object lock = new Object();
    private HandlerThread thread;
    private ReportHandler handler;
    private OnNetworkReportListener onNetworkReportListener;
    private BrirodexConfig config;

    public ReportManager(OnNetworkReportListener onNetworkReportListener, BrirodexConfig config)
    {
        LOG = new Logger(this.getClass());

        this.onNetworkReportListener = onNetworkReportListener;
        this.config = config;

        thread = new HandlerThread("ReportManagerThread", Process.THREAD_PRIORITY_BACKGROUND);

        // Log uncaught exceptions of the thread.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                if (Logger.shouldCreateLog(Log.ERROR))
                {
                    LOG.e("ReportManager", "Thread = " + t.getName(), e);
                }
            }
        });
        thread.start();

        this.handler = new ReportHandler(thread.getLooper());
    }

    //region Private
    private void readyToDispose()
    {
        // Runs on the report thread while a message is handled. The listener and config are
        // cleared before the null check, so even a repeat call clears them. Pending messages are
        // removed and the looper quits, so later messages are never handled.
        synchronized (lock) {
            onNetworkReportListener = null;
            config = null;
            if (handler == null || thread == null) {
                return;
            }

            handler.removeCallbacksAndMessages(null);
            handler.dispose();

            thread.quit();
            handler = null;
            thread = null;

            if(Logger.shouldCreateLog(Log.DEBUG) && LOG != null) {
                LOG.d("readyToDispose", "done");
            }
            LOG = null;
        }
    }
    //endregion

    public void onReport(Report report, int trigger)
    {
        // A null report throws while logging or, with debug logging off, when the handler adds it
        // to the ArrayDeque, which rejects nulls.
        synchronized (lock) {
            if (Logger.shouldCreateLog(Log.DEBUG) && LOG != null) {
                LOG.d("onReport", "Report type: " + report.getClass().getSimpleName() + " received.");
            }

            if(handler == null)
            {
                return;
            }

            // send
            Message message =   new Message();
            message.what =      Command.ON_REPORT.ordinal();
            message.obj =       report;
            // The trigger travels in arg2; arg1 is not used.
            message.arg2 =      trigger;

            handler.sendMessage(message);
        }
    }

    public void onSessionEnd()
    {
        synchronized (lock)
        {
            if (Logger.shouldCreateLog(Log.DEBUG))
            {
                LOG.d("onReport", "requesting to onSessionEnd");
            }
            if(handler == null)
            {
                return;
            }

            // send
            Message message =   new Message();
            message.what =      Command.SESSION_END.ordinal();

            handler.sendMessage(message);
        }
    }

    /**
     * All handling runs on the report thread, so the queue and sessionEndRequested are only
     * touched there.
     */
    public class ReportHandler extends Handler
    {
        //region Members
        private boolean sessionEndRequested = false;
        private Queue<Report> deque = new ArrayDeque<>();
        //endregion

        //region Constructors
        public ReportHandler(Looper looper)
        {
            super(looper);
        }
        //endregion

        //region Public
        public void dispose()
        {
            // After this the queue is null, and handleMessage ignores every further message.
            if (deque != null)
            {
                deque.clear();
            }
            deque = null;
            sessionEndRequested = false;
        }
        //endregion

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                if(deque == null)
                {
                    return;
                }
                // Rejects a what that is not a Command ordinal before it is used as an array
                // index.
                if(msg.what < 0 || msg.what >= Command.values().length)
                {
                    throw new RuntimeException("ReportManager -> handleMessage() : " + "'" + msg.what + "'" + " Command doesn't exists!");
                }

                Command command = Command.values()[msg.what];
                boolean isShouldExit = false;
                switch (command)
                {
                    case ON_REPORT:
                        {
                            Report report = (Report) msg.obj;
                            deque.add(report);

                            // Once the session end was requested no later report would send
                            // the queue, so trigger 1 sends it then, as trigger 0 does.
                            int trigger = msg.arg2 == 1 && sessionEndRequested ? 0 : msg.arg2;

                            // Trigger 1 only queues the report.
                            if(trigger == 1)
                            {
                                isShouldExit = sessionEndRequested;
                                break;

                            }
                            else if(trigger == 0)
                            {
                                // The queue is copied and cleared before sending, so the listener
                                // gets a fixed batch. Two reports held with trigger 1, then one
                                // with trigger 0, give an array of three.
                                Report[] reports = new Report[deque.size()];
                                deque.toArray(reports);
                                deque.clear();

                                try
                                {
                                    // send report
                                    if (onNetworkReportListener != null)
                                    {
                                        onNetworkReportListener.sendReports(reports);
                                    }

                                    // After a session end request, sending this batch is what lets
                                    // the manager tear down.
                                    if (sessionEndRequested)
                                    {
                                        readyToDispose();
                                    }

                                } catch (Exception e)
                                {
                                    if (Logger.shouldCreateLog(Log.ERROR))
                                    {
                                        LOG.e("Handler.sendReports_Cached", e);
                                    }
                                }
                            }
                            else
                            {
                                // Any other trigger, such as 2, discards every queued report,
                                // including this one.
                                deque.clear();
                                isShouldExit = sessionEndRequested;
                                break;
                            }
                            break;
                        }
                    case SESSION_END:
                        {
                            sessionEndRequested = true;
                            // Tears down at once if nothing is queued; otherwise it waits for a
                            // later report with trigger 0 or 1 to send the queue.
                            isShouldExit = deque.isEmpty();
                            break;
                        }
                    default: break;
                }
                if(isShouldExit)
                {
                    readyToDispose();
                }
            } catch (Exception e)
            {
                if (Logger.shouldCreateLog(Log.ERROR))
                {
                    LOG.e("Handler.handleMessage", e);
                }
            }
        }
    }

    //region Enums
    public enum Command
    {
        /**
         * The ordinal is used as the message what on both sides, so reordering the constants
         * changes the codes consistently.
         */
        ON_REPORT,
        SESSION_END
    }
    //endregion
}
