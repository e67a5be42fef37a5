// Stand-in for the Unity engine's UnityPlayer: holds the current activity and prints each message sent to the game on standard output.
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {

    /** The activity the game runs in; set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    private UnityPlayer() {
    }

    /** Prints {@code UnitySendMessage <obj> <method> <message>}, one line, flushed. */
    public static void UnitySendMessage(String obj, String method, String message) {
        synchronized (System.out) {
            System.out.println("UnitySendMessage " + obj + " " + method + " " + message);
            System.out.flush();
        }
    }
}
