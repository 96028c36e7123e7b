// Stand-in for the Unity engine's player (Unity's classes.jar, not on any registry): the current activity, the game view and
// UnitySendMessage, which prints and keeps each message so that the host example and the tests can read what the game receives.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    private final FrameLayout frameLayout;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        frameLayout = new FrameLayout(activity);
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[Unity] " + gameObject + "." + method + "(" + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }
}
