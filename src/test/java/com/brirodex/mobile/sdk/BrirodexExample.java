/*
 * Runs a host app's whole use of the SDK under Robolectric. It inits a manager whose listener
 * prints each ContextReport and counts down a latch, opens context "login", feeds a four-step
 * touch gesture and an Enter press, sets the ids and a key/value, ends the context, waits for the
 * report and releases the manager. It asserts nothing: its output is for reading.
 */
package com.brirodex.mobile.sdk;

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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A host app's part, under Robolectric: mvn -B test -Dtest=BrirodexExample
 */
@RunWith(RobolectricTestRunner.class)
public class BrirodexExample {

    @Test
    public void run() throws InterruptedException {
        // The listener is called back by the SDK rather than inside endContext, so the test waits
        // on this latch for one delivery.
        CountDownLatch received = new CountDownLatch(1);
        BrirodexManager brirodex = new BrirodexManager();
        // The arguments are the report listener, the application, the API key, a null session id
        // (BrirodexHost passes "session" there) and a profile 1 config.
        brirodex.init(reports -> {
            for (Report report : reports) {
                // The cast assumes every delivered report is a ContextReport; any other Report
                // type would throw ClassCastException.
                print((ContextReport) report);
            }
            received.countDown();
        }, RuntimeEnvironment.getApplication(), "example-key", null, BrirodexConfig.buildProfile(1).build());

        brirodex.startContext("login", 0);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, so the gesture
        // runs from (100, 200) to (150, 230) over 30 ms.
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 210, 0));
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, 230, 0));
        brirodex.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 150, 230, 0));
        brirodex.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        brirodex.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        brirodex.setCorrelationId("order-42");
        brirodex.setUserId("user-7");
        brirodex.setKeyValue(new UnMetaData("screen", "checkout"));
        brirodex.endContext(0);

        // The result of await is ignored: if no report comes within 10 seconds, the test still
        // passes and simply prints nothing.
        received.await(10, TimeUnit.SECONDS);
        brirodex.release();
    }

    static void print(ContextReport report) {
        // The Android block is reached through the MetaDataContextReport cast, while inputDevices
        // sits on every report's metaData.
        MetaDataUtils.AndroidData android = ((MetaDataUtils.MetaDataContextReport) report.metaData).android;
        System.out.println("ContextReport \"" + report.contextName + "\" (key " + report.apiKey + ", session "
                + report.sessionId + ", trigger " + report.trigger + ")");
        System.out.println("  correlation id " + report.correlationId + ", user id " + report.userId
                + ", key/values " + report.keyValues);
        System.out.println("  device " + android.build.MANUFACTURER + " " + android.build.MODEL + ", SDK "
                + android.version.SDK_INT + ", screen " + android.screen.width + "x" + android.screen.height
                + ", input devices " + report.metaData.inputDevices.keySet());
        // Each event is a double array: element 0 holds the EventType id, element 1 the time in
        // ms, and the rest the values printed after it.
        for (double[] event : report.events) {
            System.out.println("  " + EventType.valueOf((int) event[0]) + " at " + (long) event[1] + " ms: "
                    + Arrays.toString(Arrays.copyOfRange(event, 2, event.length)));
        }
    }
}
