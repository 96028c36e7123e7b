/*
 * No-op A/B test listener that ignores every notice that tests were handled.
 */
package com.eldatec.libs.remoteconfig;

import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener;

public final class DefaultABTestListener implements ABTestListener {

    @Override
    public void onTestsHandled(boolean anyVariantChanged) {
    }
}
