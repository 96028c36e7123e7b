/*
 * Packs a deferred call into a Runnable. The constructor fixes a numeric kind plus a target and an
 * argument, and run later uses kind to pick one static method on an imported SDK class, casting
 * target and argument to that method's parameter types. Nothing is computed or returned here, and
 * all effects come from the chosen static method, which run calls again each time it executes.
 * Because the casts happen only inside run, a kind paired with objects of the wrong types is not
 * caught at construction; it fails with ClassCastException when the Runnable executes.
 */
package tennis.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.webkit.WebView;

import com.applovin.impl.l6;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.impl.sdk.AppLovinError;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinBidTokenCollectionListener;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.tapjoy.TJSetUserIDListener;

import java.lang.ref.WeakReference;

public final class CallbackRunnable implements Runnable {
    /**
     * Selects the case in run: values 0 to 28 map to distinct calls, and any other value,
     * including a negative one, falls to the default case.
     */
    public final int kind;
    /**
     * Receiver-side value for the chosen static method, and its required type depends on kind. In
     * cases 16, 26, 28 and the default it is a String, a WebView or a listener rather than an
     * owner object.
     */
    public final Object target;
    /**
     * Second value for the chosen method, cast in run to the type that kind requires, such as a
     * Context, a WebView, a Long, a WeakReference or a String.
     */
    public final Object argument;

    public CallbackRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each case returns right after its single call, so there is no fall-through between kinds
        // and exactly one static method runs per invocation.
        switch (this.kind) {
            case 0:
                com.applovin.impl.sdk.nativeAd.b.e((com.applovin.impl.sdk.nativeAd.b) this.target, (AppLovinNativeAdImpl) this.argument);
                return;
            case 1:
                com.applovin.impl.mediation.b.a((com.applovin.impl.mediation.b) this.target, (com.applovin.impl.g3) this.argument);
                return;
            case 2:
                com.applovin.impl.mediation.c.a((com.applovin.impl.mediation.c) this.target, (com.applovin.impl.g3) this.argument);
                return;
            case 3:
                // Kinds 3 and 4 reach two different static methods of the same class, told apart
                // only by the argument: a listener object for 3, a Context for 4.
                com.mbridge.msdk.config.component.info.provider.subprovider.e.b((com.mbridge.msdk.config.component.info.provider.subprovider.e) this.target,
                        (com.mbridge.msdk.config.component.info.provider.listener.a) this.argument);
                return;
            case 4:
                com.mbridge.msdk.config.component.info.provider.subprovider.e.a((com.mbridge.msdk.config.component.info.provider.subprovider.e) this.target,
                        (Context) this.argument);
                return;
            case 5:
                com.applovin.impl.mediation.h.f((com.applovin.impl.mediation.h) this.target, (Runnable) this.argument);
                return;
            case 6:
                com.applovin.impl.h0.b((com.applovin.impl.h0) this.target, (SensorEventListener) this.argument);
                return;
            case 7:
                // Kind 7 is the only case where the argument goes first and the target second in
                // the static call, so the String must be stored as argument and the owner as
                // target.
                com.mbridge.msdk.setting.i setting = (com.mbridge.msdk.setting.i) this.target;
                com.mbridge.msdk.setting.i.a((String) this.argument, setting);
                return;
            case 8:
                com.applovin.impl.k4.g((com.applovin.impl.k4) this.target, (String) this.argument);
                return;
            case 9:
                com.applovin.impl.k4.c((com.applovin.impl.k4) this.target, (WebView) this.argument);
                return;
            case 10:
                com.applovin.impl.k6.e((com.applovin.impl.k6) this.target, (MaxErrorImpl) this.argument);
                return;
            case 11:
                com.applovin.impl.sdk.l.m((com.applovin.impl.sdk.l) this.target, (String) this.argument);
                return;
            case 12:
                com.applovin.impl.sdk.l.n((com.applovin.impl.sdk.l) this.target, (AppLovinSdkInitializationConfiguration) this.argument);
                return;
            case 13:
                l6.f((l6) this.target, (MaxErrorImpl) this.argument);
                return;
            case 14:
                // The callee receives the WeakReference wrapper itself, not the object it refers
                // to.
                com.applovin.impl.l8.a((com.applovin.impl.l8) this.target, (WeakReference) this.argument);
                return;
            case 15:
                com.applovin.impl.sdk.m.c((com.applovin.impl.sdk.m) this.target, (AppLovinBidTokenCollectionListener) this.argument);
                return;
            case 16:
                // Kind 16 has no owner object: the target slot carries a String and the argument a
                // set-user-id listener, both forwarded unchanged.
                com.tapjoy.m1.a((String) this.target, (TJSetUserIDListener) this.argument);
                return;
            case 17:
                com.applovin.impl.sdk.o.b((com.applovin.impl.sdk.o) this.target, (Long) this.argument);
                return;
            case 18:
                com.applovin.impl.p5.e((com.applovin.impl.p5) this.target, (com.applovin.impl.o3) this.argument);
                return;
            case 19:
                com.applovin.impl.q3.b((com.applovin.impl.q3) this.target, (Context) this.argument);
                return;
            case 20:
                com.applovin.impl.q5.e((com.applovin.impl.q5) this.target, (AppLovinAdLoadListener) this.argument);
                return;
            case 21:
                com.applovin.impl.q8.f((com.applovin.impl.q8) this.target, (String) this.argument);
                return;
            case 22:
                com.applovin.impl.q8.e((com.applovin.impl.q8) this.target, (WebView) this.argument);
                return;
            case 23:
                com.applovin.impl.r2.a((com.applovin.impl.r2) this.target, (Context) this.argument);
                return;
            case 24:
                com.applovin.impl.r2.e((com.applovin.impl.r2) this.target, (AppLovinAd) this.argument);
                return;
            case 25:
                com.applovin.impl.r2.b((com.applovin.impl.r2) this.target, (com.applovin.impl.sdk.ad.b) this.argument);
                return;
            case 26:
                // Here the WebView itself is the target and a String the argument.
                com.applovin.impl.s8.c((WebView) this.target, (String) this.argument);
                return;
            case 27:
                com.applovin.impl.v0.c((com.applovin.impl.v0) this.target, (Activity) this.argument);
                return;
            case 28:
                com.applovin.impl.x2.c((AppLovinAdClickListener) this.target, (AppLovinAd) this.argument);
                return;
            // The default catches every kind other than 0 to 28. An out-of-range or negative kind
            // therefore still attempts this call, and it throws ClassCastException unless target
            // and argument are a native-ad load listener and an error.
            default:
                com.applovin.impl.x2.e((AppLovinNativeAdLoadListener) this.target, (AppLovinError) this.argument);
                return;
        }
    }
}
