// Stand-in for the Unity engine's UnityPlayer (ships with Unity, not served by any registry).
// It runs no engine: UnitySendMessage keeps each message it is sent so that a run can show it.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent to the game, in order, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[] {gameObject, methodName, message});
        }
    }
}
