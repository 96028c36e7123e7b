package com.beltatia.platform_unity.services.analytics;

/**
 * Implemented by the game (a Unity proxy): told the length, in seconds, of each session that closes.
 */
public interface IAnalyticsUnityAndroidCallbackBridge {
   void OnSessionClosed(double length);
}
