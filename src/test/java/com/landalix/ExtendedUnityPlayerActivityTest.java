/*
 * Checks that ExtendedUnityPlayerActivity passes a VIEW intent's link to Unity and to Adjust, both
 * at launch and through a new intent, and passes nothing for other actions. Unity calls are read
 * from UnityPlayer.sentMessages, and Adjust's copy from its shared preferences.
 */
package com.landalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerActivityTest {

    @Before
    public void clearMessages() {
        // sentMessages is static and outlives each test, so it is emptied first to start every
        // count at zero.
        UnityPlayer.sentMessages.clear();
    }

    /** What Adjust 4.32 keeps of a link that arrives before the SDK is started. */
    private static String adjustDeeplink() {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when no link was stored, as in the case without a VIEW action.
        return context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("deeplink_url", null);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void deepLinksAtColdStartAndOnNewIntentReachUnityAndAdjust() {
        ActivityController<ExtendedUnityPlayerActivity> controller =
                Robolectric.buildActivity(ExtendedUnityPlayerActivity.class, view("landalix://level/3")).setup();
        // Launching with a VIEW intent sends exactly one message, to "UnityDeeplinks" with
        // "OnDeeplink", carrying the link as its third entry.
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals("UnityDeeplinks", UnityPlayer.sentMessages.get(0)[0]);
        assertEquals("OnDeeplink", UnityPlayer.sentMessages.get(0)[1]);
        assertEquals("landalix://level/3", UnityPlayer.sentMessages.get(0)[2]);
        assertEquals("landalix://level/3", adjustDeeplink());

        // The new link adds a second message and replaces the link that Adjust stored.
        controller.newIntent(view("landalix://shop?item=7"));
        assertEquals(2, UnityPlayer.sentMessages.size());
        assertEquals("landalix://shop?item=7", UnityPlayer.sentMessages.get(1)[2]);
        assertEquals("landalix://shop?item=7", adjustDeeplink());
    }

    @Test
    public void intentWithoutViewActionSendsNothing() {
        // The intent carries a link but has the MAIN action, so neither Unity nor Adjust receives
        // it.
        Intent main = new Intent(Intent.ACTION_MAIN, Uri.parse("landalix://level/3"));
        Robolectric.buildActivity(ExtendedUnityPlayerActivity.class, main).setup();
        assertEquals(0, UnityPlayer.sentMessages.size());
        assertNull(adjustDeeplink());
    }
}
