/*
 * Builds an EventManager directly, without BrirodexManager, and replays events on Robolectric's
 * clock at chosen offsets from the context start. It then reads the EventsReport for one api key
 * and compares {type, timestamp, value} triples. Both ReportManagers write into a single queue, so
 * end() skips reports of other keys, such as "key_test" from the test flow. The cases cover the
 * epsilon filter, sampling windows that keep the farthest value, boost mode after touches, the
 * session cap, and a ReportManager after its session ended.
 */
package com.brirodex.mobile.sdk;

import static com.brirodex.mobile.sdk.BrirodexHost.DOWN;
import static com.brirodex.mobile.sdk.BrirodexHost.MOVE;
import static com.brirodex.mobile.sdk.BrirodexHost.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.util.Log;

import com.brirodex.mobile.sdk.contexts.CircularContext;
import com.brirodex.mobile.sdk.events.TouchUnEvent;
import com.brirodex.mobile.sdk.events.UnEvent;
import com.brirodex.mobile.sdk.managers.EventManager;
import com.brirodex.mobile.sdk.managers.ReportManager;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.reports.EventsReport;
import com.brirodex.mobile.sdk.reports.MonitoringReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The rules of the regular and the test flow, as EventManager builds them: each event is posted
 * at a chosen time after the context start.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest {
    /**
     * Type ids of the two non-touch events used here. The touch ids come from BrirodexHost.
     */
    static final int LIGHT = EventType.ON_LIGHT.id, ACCELEROMETER = EventType.ON_ACCELEROMETER.id;

    /**
     * Shared sink: both report managers add every report they emit here, in order.
     */
    final BlockingQueue<Report> reports = new LinkedBlockingQueue<>();
    EventManager eventManager;
    /**
     * elapsedRealtime at the context start. Every offset passed to at() is measured from it.
     */
    long boot;

    void start(BrirodexConfig.Builder builder) {
        BrirodexConfig config = builder.build();
        // The test-flow ReportManager exists only in extra test mode; otherwise null is passed.
        ReportManager testReports = config.getExtraTestMode() ? new ReportManager(rs -> Collections.addAll(reports, rs), config) : null;
        eventManager = new EventManager("key", "session", null, new ReportManager(rs -> Collections.addAll(reports, rs), config),
                testReports, config, null);
        eventManager.start();
        eventManager.createInitReport();
        // boot is read after start and createInitReport and then given to the context, so that the
        // event offsets count from the context's boot timestamp.
        boot = SystemClock.elapsedRealtime();
        eventManager.newContext(new CircularContext.Builder(config).setContextName("c").setBootTimestamp(boot).build(), 0, 3);
    }

    void at(long millis, UnEvent event) {
        // Moves the shadow clock so that elapsedRealtime equals boot + millis. Two calls with the
        // same millis, as at 1000, advance it by 0.
        ShadowSystemClock.advanceBy(boot + millis - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
        eventManager.postEvent(event);
        // Idling the manager's own looper runs the posted event before the next time step, so each
        // event sees the clock set for it.
        shadowOf(eventManager.thread.getLooper()).idle();
    }

    EventsReport end(String apiKey) throws InterruptedException {
        eventManager.endContext();
        // Waits up to 10 s for each report and skips reports of other keys. The AssertionError is
        // thrown only once the queue stays empty for that long.
        for (Report report; (report = reports.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (report.apiKey.equals(apiKey)) {
                return (EventsReport) report;
            }
        }
        throw new AssertionError("no report for " + apiKey);
    }

    static TouchUnEvent touch(EventType type, float x) {
        // Only x varies; the other arguments are the same for every touch.
        return new TouchUnEvent(type, 0, 0, x, 50, 1, 1);
    }

    /** Each event as {type id, timestamp, value}: x for touches, else the first value. */
    static List<List<Double>> events(EventsReport report) {
        List<List<Double>> events = new ArrayList<>();
        for (double[] e : report.events) {
            // Type ids up to UP's are touches, whose x sits at index 4. For the other types the
            // first value sits at index 2.
            events.add(Arrays.asList(e[0], e[1], e[e[0] <= UP ? 4 : 2]));
        }
        return events;
    }

    static List<Double> e(int type, long timestamp, double value) {
        return Arrays.asList((double) type, (double) timestamp, value);
    }

    @Test
    public void epsilonFilterDropsValuesWithinTheTypesEpsilonTighterInBoostMode() throws Exception {
        start(BrirodexConfig.buildProfile(1));
        at(0, new UnEvent(EventType.ON_LIGHT, 100));
        at(10, new UnEvent(EventType.ON_LIGHT, 101));    // within 2.0: dropped
        at(20, new UnEvent(EventType.ON_LIGHT, 103));
        at(30, touch(EventType.ON_PRESS_DOWN, 10));       // boost mode for 1000 ms
        at(40, touch(EventType.ON_PRESS_UP, 10));
        at(50, touch(EventType.ON_PRESS_DOWN, 10));       // same press again: dropped and counted
        at(60, new UnEvent(EventType.ON_LIGHT, 103.6f));  // beyond the boost epsilon 0.5
        at(2000, new UnEvent(EventType.ON_LIGHT, 104));   // boost over: within 2.0 again
        ContextReport report = (ContextReport) end("key");
        // For light, 101 is 1 from 100, within 2.0, so it is dropped; 103 is 3 away and kept.
        // 103.6 is 0.6 from 103, past the boost epsilon 0.5, so it is kept. 104 is 0.4 from 103.6
        // and is dropped.
        assertEquals(Arrays.asList(e(LIGHT, 0, 100), e(LIGHT, 20, 103), e(DOWN, 30, 10), e(UP, 40, 10), e(LIGHT, 60, 103.6f)),
                events(report));
        assertEquals(1, report.counters.similarTouchCounter);
    }

    @Test
    public void sampleRateKeepsTheFarthestEventOfEachWindowAtTheBoostRateAfterATouch() throws Exception {
        start(BrirodexConfig.buildProfile(1));
        at(0, new UnEvent(EventType.ON_ACCELEROMETER, 0));
        // The first reading goes out at once. 1 is then held, 3 replaces it because it lies
        // farther from 0, and 2 at 300 is nearer and is dropped.
        at(100, new UnEvent(EventType.ON_ACCELEROMETER, 1));
        at(200, new UnEvent(EventType.ON_ACCELEROMETER, 3));
        at(300, new UnEvent(EventType.ON_ACCELEROMETER, 2));
        at(700, new UnEvent(EventType.ON_ACCELEROMETER, 5));  // 500 ms window over: 3 goes out, 5 is held
        at(1000, touch(EventType.ON_PRESS_DOWN, 0));
        at(1000, touch(EventType.ON_MOVE, 1));
        at(1010, touch(EventType.ON_MOVE, 2));
        at(1020, touch(EventType.ON_MOVE, 4));
        at(1040, touch(EventType.ON_MOVE, 5));                 // 25 ms boost window over: 4 goes out
        at(1045, touch(EventType.ON_PRESS_UP, 5));             // flushes the held move 5
        EventsReport report = end("key");
        // Rows are in release order. Reading 3 keeps its own time of 200, and the 5 held since 700
        // comes last, after every touch, because no later accelerometer reading released it.
        assertEquals(Arrays.asList(e(ACCELEROMETER, 0, 0), e(ACCELEROMETER, 200, 3), e(DOWN, 1000, 0), e(MOVE, 1000, 1),
                e(MOVE, 1020, 4), e(MOVE, 1040, 5), e(UP, 1045, 5), e(ACCELEROMETER, 700, 5)), events(report));
    }

    @Test
    public void boostModeStartsAtATouchAndEndsItsDurationAfterTheLastTouch() throws Exception {
        start(BrirodexConfig.buildProfile(1).setExtraTestMode(true));
        at(100, touch(EventType.ON_PRESS_DOWN, 10));
        at(300, touch(EventType.ON_PRESS_UP, 10));
        at(2000, new UnEvent(EventType.ON_LIGHT, 50));
        at(2500, touch(EventType.ON_PRESS_DOWN, 20));
        int boost = EventType.ON_BOOST_MODE_CHANGE.id;
        // A boost row with value 0 marks the start at a touch and value 1 marks the end. The
        // press-up at 300 plus the 1000 ms duration gives 1300, and the press at 2500 starts boost
        // again. These rows are read from the "key_test" report.
        assertEquals(Arrays.asList(e(boost, 100, 0), e(DOWN, 100, 10), e(UP, 300, 10), e(boost, 1300, 1), e(LIGHT, 2000, 50),
                e(boost, 2500, 0), e(DOWN, 2500, 20)), events(end("key_test")));
    }

    @Test
    public void sessionCapCountsAddedEventsAndDropsEveryLaterOne() throws Exception {
        start(BrirodexConfig.buildProfile(1).setSessionMaxCapacity(2));
        at(0, new UnEvent(EventType.ON_LIGHT, 100));
        at(10, new UnEvent(EventType.ON_LIGHT, 100.5f));  // filtered out: not counted
        at(20, new UnEvent(EventType.ON_LIGHT, 110));
        at(30, new UnEvent(EventType.ON_LIGHT, 120));
        // getEventCount stops at the cap of 2 although four events were posted.
        assertEquals(2, eventManager.getEventCount());
        assertEquals(Arrays.asList(e(LIGHT, 0, 100), e(LIGHT, 20, 110)), events(end("key")));
    }

    @Test
    public void reportsQueuedWhenTheSessionEndsGoOutWithTheNextOneThenTheManagerIgnoresReports() throws Exception {
        // Debug logging for the "Brirodex" tag must be on, so that the "readyToDispose: done" line
        // the loop below waits for is logged.
        ShadowLog.setLoggable("Brirodex", Log.DEBUG);
        ReportManager manager = new ReportManager(rs -> Collections.addAll(reports, rs), BrirodexConfig.buildProfile(1).build());
        Report first = new MonitoringReport("key", null, null, "session", "c", 1, 7, 0, 0), second = first.clone(8);
        manager.onReport(first, 1);    // trigger 1 queues it
        manager.onSessionEnd();
        // After onSessionEnd, a report with trigger 1 goes out together with the one queued before
        // it, first, then second.
        manager.onReport(second, 1);
        assertEquals(Arrays.asList(first, second), Arrays.asList(reports.poll(10, TimeUnit.SECONDS), reports.poll(10, TimeUnit.SECONDS)));
        // Polls the log for at most about 10 s: 1000 tries, 10 ms apart.
        for (int i = 0; i < 1000 && !BrirodexHost.logged("readyToDispose: done"); i++) {
            Thread.sleep(10);
        }
        // Once disposed, the manager drops even a report with trigger 0, so nothing reaches the
        // queue.
        manager.onReport(second, 0);
        assertEquals(0, reports.size());
    }
}
