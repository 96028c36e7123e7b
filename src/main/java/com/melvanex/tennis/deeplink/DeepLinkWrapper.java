/*
 * Static entry point that tells the deep-link activity its receiver is ready, so buffered URLs can
 * be flushed.
 */
package com.melvanex.tennis.deeplink;

public final class DeepLinkWrapper {
    private DeepLinkWrapper() { }

    public static void DeepLinkReceiverIsAlive() {
        TennisClashDeepLinkActivity.onDeepLinkReceiverIsAlive();
    }
}
