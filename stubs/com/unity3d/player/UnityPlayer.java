// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here.
// It keeps the current activity and prints each message that the game's scripts would hear.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity = null;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
