// Stand-in for Unity Ads' client properties (com.unity3d.ads, not on any registry): the application context of the game.
package com.unity3d.services.core.properties;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class ClientProperties {
    public static Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
}
