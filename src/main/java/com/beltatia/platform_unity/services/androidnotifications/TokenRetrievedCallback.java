package com.beltatia.platform_unity.services.androidnotifications;

/**
 * The game's callback (a Unity proxy) that receives the device's push token.
 */
public interface TokenRetrievedCallback {
    void onTokenRetrieved(String token);
}
