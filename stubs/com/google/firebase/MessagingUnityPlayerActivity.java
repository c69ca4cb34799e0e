// Stand-in for Firebase's Unity messaging activity (ships inside the Firebase Unity plug-in, not served
// by any registry). It adds nothing to the Unity player activity here: no message is forwarded.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
