/*
 * Base of the SDK tests. It keeps every report the manager delivers in a blocking queue that
 * next() polls, and it sends touches built from an action and an x. settle drains the manager's
 * loopers around a move of the Robolectric clock, so timed SDK work runs at a point the test
 * chooses. Subclasses call init before the rest.
 */
package com.brirodex.mobile.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.brirodex.mobile.sdk.managers.BrirodexManager;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A host app's side of the SDK: it calls BrirodexManager and keeps the reports it receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrirodexHost {
    /**
     * These are the ids that press down, move and press up touches are expected to carry in a
     * report's events.
     */
    static final int DOWN = EventType.ON_PRESS_DOWN.id, MOVE = EventType.ON_MOVE.id, UP = EventType.ON_PRESS_UP.id;

    /**
     * The listener fills this queue and the test thread polls it, so it must be a thread-safe
     * queue.
     */
    final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();
    final BrirodexManager manager = new BrirodexManager();

    void init(BrirodexConfig.Builder config) {
        // All reports of one delivery are added in the order given.
        manager.init(rs -> Collections.addAll(reports, rs), RuntimeEnvironment.getApplication(), "key", "session", config.build());
    }

    Report next() throws InterruptedException {
        // poll returns null after 10 seconds without a report, and the assertion turns that into a
        // failure.
        Report report = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report", report);
        return report;
    }

    void touch(int action, float x) {
        // Every touch has time 0 and y 50, so tests tell events apart by x alone.
        manager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
    }

    void tap(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        touch(MotionEvent.ACTION_UP, x);
    }

    /** Lets the SDK's threads handle what is queued, then moves the clock on by millis and lets them handle what fell due. */
    void settle(long millis) {
        // The first idle runs queued work at the current time, before the clock moves. The second
        // one runs what the move made due, which would otherwise wait for a later call.
        idle();
        ShadowSystemClock.advanceBy(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    private void idle() {
        // The manager's looper is drained before the event manager's, so anything the event
        // manager posts back to the manager waits for the next idle.
        shadowOf(manager.thread.getLooper()).idle();
        shadowOf(manager.eventManager.thread.getLooper()).idle();
    }

    static List<Integer> types(Report report) {
        List<Integer> types = new ArrayList<>();
        // The cast assumes an EventsReport; element 0 of each event is read as its type id.
        for (double[] event : ((EventsReport) report).events) {
            types.add((int) event[0]);
        }
        return types;
    }

    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // This is a substring match on any message captured by ShadowLog, whatever its tag or
            // level.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
