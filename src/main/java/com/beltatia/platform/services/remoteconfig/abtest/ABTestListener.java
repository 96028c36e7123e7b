/*
 * Callback telling the host whether A/B test handling succeeded.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

public interface ABTestListener {
    void onTestsHandled(boolean success);
}
