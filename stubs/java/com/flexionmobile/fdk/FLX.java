// Stand-in for the Flexion FDK (not served by any registry): its entry point. This device has no Flexion channel that takes payment: the application and the startup flow start, the billing service starts with no item on sale, and every purchase is refused unpaid.
package com.flexionmobile.fdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.Collections;

public final class FLX {
    private FLX() {
    }

    public static Flow<InitSuccessResult, InitErrorResult> initApplication() {
        return new Flow<>(flow -> flow.success.onResult(new InitSuccessResult()));
    }

    public static Flow<InitStartupFlowSuccessResult, InitStartupFlowErrorResult> initStartupFlow() {
        return new Flow<>(flow -> flow.success.onResult(new InitStartupFlowSuccessResult()));
    }

    public static Flow<BillingServiceInitSuccessResult, BillingServiceInitErrorResult> createBillingService(Activity activity) {
        return new Flow<>(flow -> flow.success.onResult(new BillingServiceInitSuccessResult(
                new BillingService(flow.itemDefinitions), Collections.emptyList(), Collections.emptyList())));
    }

    /** The channel that installed the app (none here) and the app's store page. */
    public static ChannelInfo getCurrentChannelInfo(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return new ChannelInfo(installer == null ? "" : installer, Uri.parse("market://details?id=" + context.getPackageName()));
    }
}
