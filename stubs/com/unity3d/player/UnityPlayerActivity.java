// Stand-in for the Unity engine's UnityPlayerActivity (ships with Unity, not served by any registry).
// A plain activity: it hosts no engine view.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
