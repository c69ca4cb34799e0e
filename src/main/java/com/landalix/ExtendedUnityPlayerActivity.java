/*
 * Forwards deep-link URIs that open the app to Unity and to Adjust. The launch intent from
 * onCreate and each later intent from onNewIntent both pass through onDeeplink, which acts only on
 * VIEW intents.
 */
package com.landalix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class ExtendedUnityPlayerActivity extends MessagingUnityPlayerActivity {
    /**
     * The URI is delivered by UnitySendMessage to the Unity GameObject with this name, calling the
     * method named below.
     */
    protected static final String gameObject = "UnityDeeplinks";
    protected static final String deeplinkMethod = "OnDeeplink";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onDeeplink(getIntent());
    }

    protected void onDeeplink(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String uri = intent.getDataString();
            // A VIEW intent may carry no data, so Unity is sent only a non-null URI, while Adjust
            // still gets getData, possibly null.
            if (uri != null) {
                UnityPlayer.UnitySendMessage(gameObject, deeplinkMethod, uri);
            }

            Uri data = intent.getData();
            Adjust.appWillOpenUrl(data, getApplicationContext());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers links that arrive while the activity already exists, which onCreate never sees.
        onDeeplink(intent);
    }
}
