/*
 * Drives BrirodexManager as a host app would and checks what reaches the host: the contents of a
 * context report, how a new start closes the open context and how track limits stop capture, how a
 * session ends at its event cap or timeout and releases the manager, the second flow of extra test
 * mode, and how calls made before init or with bad values are handled. Time-dependent cases use
 * BrirodexHost.settle so the SDK's loopers and clock move only when the test says.
 */
package com.brirodex.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brirodex.mobile.sdk.events.UnMetaData;
import com.brirodex.mobile.sdk.managers.BrirodexManager;
import com.brirodex.mobile.sdk.model.EventType;
import com.brirodex.mobile.sdk.reports.ContextReport;
import com.brirodex.mobile.sdk.reports.Report;
import com.brirodex.mobile.sdk.storage.BrirodexConfig;
import com.brirodex.mobile.sdk.utils.MetaDataUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's jobs, driven through BrirodexManager as a host app drives it.
 */
public class BrirodexManagerTest extends BrirodexHost {

    @Test
    public void contextReportHoldsFilteredEventsIdsKeyValueAndDevices() throws Exception {
        InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // One shadow input device is registered before init, so the report's inputDevices has an
        // entry to check at the end.
        shadowOf(inputManager).addInputDevice(ShadowInputDevice.makeInputDeviceNamed("touchscreen"));
        init(BrirodexConfig.buildProfile(1));
        manager.startContext("login", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 15);
        touch(MotionEvent.ACTION_MOVE, 25);
        touch(MotionEvent.ACTION_MOVE, 20);
        touch(MotionEvent.ACTION_UP, 20);
        manager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        manager.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        manager.setCorrelationId("order-1");
        manager.setUserId("user-1");
        manager.setKeyValue(new UnMetaData("screen", "checkout"));
        manager.endContext(0);

        ContextReport report = (ContextReport) next();
        // init is expected to log this line with the default label and profile.
        assertTrue(logged("Brirodex-initialised (label = UNKNOWN, profile = DEFAULT)"));
        assertEquals("key", report.apiKey);
        assertEquals("session", report.sessionId);
        assertEquals("login", report.contextName);
        // A context closed by endContext is expected to carry trigger 3, against -1 and -2 for the
        // session ends below.
        assertEquals(3, report.trigger);
        // The first move passes, the farthest of the later ones (x 25) is held in its 25 ms
        // window and flushed by the press up.
        assertEquals(Arrays.asList(DOWN, MOVE, MOVE, UP, EventType.ON_KEY_DOWN.id, EventType.ON_KEY_UP.id), types(report));
        // events.get(2) is the second move, and index 4 is expected to hold its x.
        assertEquals(25, report.events.get(2)[4], 0);
        assertEquals("order-1", report.correlationId);
        assertEquals("user-1", report.userId);
        assertEquals(Collections.singletonMap("screen", "checkout"), report.keyValues);
        MetaDataUtils.MetaDataContextReport metaData = (MetaDataUtils.MetaDataContextReport) report.metaData;
        assertEquals(Build.MODEL, metaData.android.build.MODEL);
        assertEquals(1, metaData.config.profile);
        // inputDevices is keyed by device id, and the one device added is expected under id 0.
        assertEquals("touchscreen", metaData.inputDevices.get(0).name);
    }

    /**
     * Puts the context name first and the event type ids after it, so one assertEquals checks
     * both.
     */
    static List<Object> nameAndTypes(ContextReport report) {
        List<Object> result = new ArrayList<>(types(report));
        result.add(0, report.contextName);
        return result;
    }

    @Test
    public void newStartClosesTheReportAndTrackLimitsStopCapture() throws Exception {
        // "login" may be started once, and "game" is tracked for 1 second.
        init(BrirodexConfig.buildProfile(1).contextTrackAmount("login", 1).contextTrackDuration("game", 1, TimeUnit.SECONDS));
        manager.startContext("login", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        // Starting "game" while "login" is open sends the login report, which holds only its one
        // press.
        manager.startContext("game", 0);
        assertEquals(Arrays.asList("login", DOWN), nameAndTypes((ContextReport) next()));

        touch(MotionEvent.ACTION_DOWN, 10);
        // 1001 ms passes game's 1 second track duration, so the press at x 30 is expected to be
        // left out of the game report.
        settle(1001);
        touch(MotionEvent.ACTION_DOWN, 30);
        // "login" may start once only: its second start ends the open context instead.
        manager.startContext("login", 0);
        assertEquals(Arrays.asList("game", DOWN), nameAndTypes((ContextReport) next()));
        touch(MotionEvent.ACTION_DOWN, 50);
        manager.endContext(0);
        // No context is open after the second "login" start, so neither the press nor endContext
        // should yield a report within a second.
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    /**
     * The session end listener counts this down once.
     */
    final CountDownLatch ended = new CountDownLatch(1);

    /** The report of the ended session went out, the host heard of the end and the manager released itself. */
    void assertSessionEnded(int trigger, Integer... types) throws InterruptedException {
        Report report = next();
        assertEquals(trigger, report.trigger);
        assertEquals(Arrays.asList(types), types(report));
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        // The thread is kept in a local because the manager is expected to null its field when it
        // releases itself.
        HandlerThread thread = manager.thread;
        // Draining the looper lets release work posted to it run, after which the manager must
        // report that it drops input.
        shadowOf(thread.getLooper()).idle();
        assertTrue(manager.shouldDrop());
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
        // Moving the clock lets the thread's delayed work run; join then waits at most 10 seconds
        // for the thread to end.
        thread.join(10_000);
        assertNull(manager.eventManager);
        assertNull(manager.thread);
    }

    @Test
    public void sessionEndsByItselfAtItsEventCap() throws Exception {
        // With a cap of 2, the press down and up fill the session. The third touch is expected to
        // end it with trigger -1 and a report holding only the first two.
        init(BrirodexConfig.buildProfile(1).setSessionMaxCapacity(2));
        manager.setSessionEndListener(ended::countDown);
        manager.startContext("login", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_UP, 10);
        // settle(0) handles the first two events without moving the clock, so they are counted
        // before the third touch arrives.
        settle(0);
        touch(MotionEvent.ACTION_DOWN, 40);
        assertSessionEnded(-1, DOWN, UP);
    }

    @Test
    public void sessionEndsByItselfAtItsTimeout() throws Exception {
        init(BrirodexConfig.buildProfile(1).setSessionTimeoutDuration(5, TimeUnit.SECONDS));
        manager.setSessionEndListener(ended::countDown);
        manager.startContext("login", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        // 5000 ms reaches the 5 second timeout, which is expected to end the session with trigger
        // -2.
        settle(5000);
        assertSessionEnded(-2, DOWN);
    }

    @Test
    public void extraTestModeSendsTheUnfilteredFlowUnderTheTestKey() throws Exception {
        init(BrirodexConfig.buildProfile(1).setExtraTestMode(true));
        manager.startContext("login", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_DOWN, 10);
        manager.endContext(0);
        Report first = next(), second = next();
        // The two reports may arrive in either order, so they are told apart by API key.
        Report regular = first.apiKey.equals("key") ? first : second;
        Report test = first == regular ? second : first;
        assertEquals("key_test", test.apiKey);
        // The repeated press is dropped by the epsilon filter of the regular flow only, and the
        // test flow records entering boost mode.
        assertEquals(Collections.singletonList(DOWN), types(regular));
        assertEquals(Arrays.asList(EventType.ON_BOOST_MODE_CHANGE.id, DOWN, DOWN), types(test));
    }

    @Test
    public void mistakenCallsAreIgnoredRefusedOrTrimmed() throws Exception {
        // These calls come before init, so they must create no thread and no report.
        manager.startContext("login", 0);
        touch(MotionEvent.ACTION_DOWN, 10);
        manager.endContext(0);
        assertNull(manager.thread);

        init(BrirodexConfig.buildProfile(1));
        // Monitoring mode is off in this config, so the call is expected to be ignored with the
        // log line checked below.
        manager.startMonitoring("game", 0);
        manager.startContext("login", 0);
        // An empty user id is expected to leave userId null and log the warning checked below.
        manager.setUserId("");
        // A key/value whose key is empty is expected not to be kept.
        manager.setKeyValue(new UnMetaData("", "value"));
        // The 70-character correlation id is expected to be cut to 64 with a warning logged.
        manager.setCorrelationId("c123456789012345678901234567890123456789012345678901234567890123456789");
        manager.endContext(0);
        ContextReport report = (ContextReport) next();
        assertNull(report.userId);
        assertTrue(report.keyValues.isEmpty());
        assertEquals(64, report.correlationId.length());
        assertTrue(logged("setUserId() was called using null or empty String!"));
        assertTrue(logged("String's length exceed 64 letters"));
        assertTrue(logged("startMonitoring() was called while Monitoring Mode is deactivated, call is ignored."));
    }
}
