/*
 * Binder client for a mediation adapter: each method starts a request parcel with newRequest,
 * writes its arguments in a fixed order, and sends it under its own numeric transaction code
 * through transactVoid or, when a result comes back, transactForReply. Reply-reading methods
 * decode a flag, a parcelable or a binder, then recycle the reply before returning. A binder
 * result becomes the same-process object when queryLocalInterface finds one of the expected type,
 * and is otherwise wrapped in a proxy class. The remote side reads fields by position, so argument
 * order and codes must match it exactly.
 */
package tennis.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public final class AdMediatorProxy extends RemoteProxy implements MediationAdapterApi {
    @Override // tennis.core.MediationAdapterApi
    public final void onPause(ObjectWrapper wrapper) {
        Parcel data = newRequest();
        // onPause, onResume and onDestroy differ only in code (21, 39, 37), and each sends just
        // the wrapper.
        ParcelCodec.writeInterface(data, wrapper);
        transactVoid(data, 21);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadAd(String str, AdRequestParcel request) {
        Parcel data = newRequest();
        // Here the request parcel comes before the string, so the string is the last field read.
        ParcelCodec.writeParcelable(data, request);
        data.writeString(str);
        transactVoid(data, 11);
    }

    @Override // tennis.core.MediationAdapterApi
    public final InterscrollerAd getInterscrollerAd() {
        InterscrollerAd interscrollerAd;
        // The reply carries only a binder, which may be null when the adapter has no interscroller
        // ad.
        Parcel reply = transactForReply(newRequest(), 36);
        IBinder readStrongBinder = reply.readStrongBinder();
        if (readStrongBinder == null) {
            interscrollerAd = null;
        } else {
            // queryLocalInterface returns the object itself when the binder lives in this process
            // and matches the descriptor; otherwise it returns null and a proxy is built.
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IMediationInterscrollerAd");
            if (queryLocalInterface instanceof InterscrollerAd) {
                interscrollerAd = (InterscrollerAd) queryLocalInterface;
            } else {
                interscrollerAd = new InterscrollerAd(readStrongBinder);
            }
        }
        // The reply is recycled only after every field is read, because recycling returns it to
        // the pool for reuse.
        reply.recycle();
        return interscrollerAd;
    }

    @Override // tennis.core.MediationAdapterApi
    public final void initializeMediation(ObjectWrapper wrapper, AdRequestParcel request, RewardedVideoListener rewardedListener, String str) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, request);
        // A null string fills the slot between the request and the listener, which keeps the later
        // fields at the positions the remote side expects.
        data.writeString(null);
        ParcelCodec.writeInterface(data, rewardedListener);
        data.writeString(str);
        transactVoid(data, 10);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadBannerAd(ObjectWrapper wrapper, AdRequestParcel request, String str, String str2, MediationAdListener listener) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, request);
        // str comes before str2; swapping the two strings would not fail locally but would change
        // what the remote side receives.
        data.writeString(str);
        data.writeString(str2);
        ParcelCodec.writeInterface(data, listener);
        transactVoid(data, 7);
    }

    @Override // tennis.core.MediationAdapterApi
    public final NativeAppInstallMapper getNativeAppInstallMapper() {
        NativeAppInstallMapper mapper;
        // Uses the same null, local or proxy unwrapping as getInterscrollerAd under code 15, and
        // getNativeContentMapper repeats it under code 16.
        Parcel reply = transactForReply(newRequest(), 15);
        IBinder readStrongBinder = reply.readStrongBinder();
        if (readStrongBinder == null) {
            mapper = null;
        } else {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.INativeAppInstallAdMapper");
            if (queryLocalInterface instanceof NativeAppInstallMapper) {
                mapper = (NativeAppInstallMapper) queryLocalInterface;
            } else {
                // Unlike the interscroller case, this proxy is built with the descriptor string
                // and a 4, the same shape as this class's own constructor.
                mapper = new NativeAppInstallMapper(readStrongBinder, "com.google.android.gms.ads.internal.mediation.client.INativeAppInstallAdMapper", 4);
            }
        }
        reply.recycle();
        return mapper;
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadInterstitialAd(ObjectWrapper wrapper, AdSizeParcel adSize, AdRequestParcel request, String str, String str2, MediationAdListener listener) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        // Interstitial and native-mapper loads send the same six-field layout, with size before
        // request, and differ only in code (35 versus 6).
        ParcelCodec.writeParcelable(data, adSize);
        ParcelCodec.writeParcelable(data, request);
        data.writeString(str);
        data.writeString(str2);
        ParcelCodec.writeInterface(data, listener);
        transactVoid(data, 35);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void setImmersiveMode(boolean z) {
        Parcel data = newRequest();
        ClassLoader loader = ParcelCodec.classLoader;
        // The boolean travels as an int, 1 for true and 0 for false, which is how isReady and
        // isLoading read it back.
        data.writeInt(z ? 1 : 0);
        transactVoid(data, 25);
    }

    @Override // tennis.core.MediationAdapterApi
    public final AdapterVersionInfo getAdInfo() {
        Parcel reply = transactForReply(newRequest(), 34);
        // The result is decoded with AdapterVersionInfo.CREATOR; getResponseInfo does the same
        // under code 33.
        AdapterVersionInfo info = (AdapterVersionInfo) ParcelCodec.readParcelable(reply, AdapterVersionInfo.CREATOR);
        reply.recycle();
        return info;
    }

    @Override // tennis.core.MediationAdapterApi
    public final void onDestroy(ObjectWrapper wrapper) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        transactVoid(data, 37);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadRewardedAd(ObjectWrapper wrapper, AdRequestParcel request, String str, MediationAdListener listener) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, request);
        // Rewarded, app-open and show calls share this four-field layout and differ only in code
        // (28, 32, 38).
        data.writeString(str);
        ParcelCodec.writeInterface(data, listener);
        transactVoid(data, 28);
    }

    @Override // tennis.core.MediationAdapterApi
    public final NativeContentMapper getNativeContentMapper() {
        NativeContentMapper mapper;
        Parcel reply = transactForReply(newRequest(), 16);
        IBinder readStrongBinder = reply.readStrongBinder();
        if (readStrongBinder == null) {
            mapper = null;
        } else {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.INativeContentAdMapper");
            if (queryLocalInterface instanceof NativeContentMapper) {
                mapper = (NativeContentMapper) queryLocalInterface;
            } else {
                mapper = new NativeContentMapper(readStrongBinder, "com.google.android.gms.ads.internal.mediation.client.INativeContentAdMapper", 4);
            }
        }
        reply.recycle();
        return mapper;
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadNativeAd(ObjectWrapper wrapper, AdRequestParcel request, String str, String str2, MediationAdListener listener, NativeAdOptionsParcel options, ArrayList arrayList) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, request);
        data.writeString(str);
        data.writeString(str2);
        ParcelCodec.writeInterface(data, listener);
        // The options follow the listener, then the string list; writeStringList writes a null
        // list as a null marker.
        ParcelCodec.writeParcelable(data, options);
        data.writeStringList(arrayList);
        transactVoid(data, 14);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadAppOpenAd(ObjectWrapper wrapper, AdRequestParcel request, String str, MediationAdListener listener) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, request);
        data.writeString(str);
        ParcelCodec.writeInterface(data, listener);
        transactVoid(data, 32);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void showAd(ObjectWrapper wrapper, AdRequestParcel request, String str, MediationAdListener listener) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, request);
        data.writeString(str);
        ParcelCodec.writeInterface(data, listener);
        transactVoid(data, 38);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadNativeAds(ObjectWrapper wrapper, InitializationCallback callback, ArrayList arrayList) {
        // The callback takes the place where other loads put a request parcel, and the typed list
        // comes last.
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeInterface(data, callback);
        // writeTypedList writes each element as a Parcelable without its class name, so the remote
        // side must know the element type, and every element must implement Parcelable.
        data.writeTypedList(arrayList);
        transactVoid(data, 31);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void setTestDevices(ObjectWrapper wrapper, RewardedVideoListener rewardedListener, List list) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeInterface(data, rewardedListener);
        data.writeStringList(list);
        transactVoid(data, 23);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void onResume(ObjectWrapper wrapper) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        transactVoid(data, 39);
    }

    @Override // tennis.core.MediationAdapterApi
    public final AdapterVersionInfo getResponseInfo() {
        Parcel reply = transactForReply(newRequest(), 33);
        AdapterVersionInfo info = (AdapterVersionInfo) ParcelCodec.readParcelable(reply, AdapterVersionInfo.CREATOR);
        reply.recycle();
        return info;
    }

    @Override // tennis.core.MediationAdapterApi
    public final VideoControllerApi getVideoController() {
        Parcel reply = transactForReply(newRequest(), 26);
        // Conversion from binder to interface, including the null case, is left to
        // VideoControllerStub.asInterface.
        VideoControllerApi controller = VideoControllerStub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return controller;
    }

    @Override // tennis.core.MediationAdapterApi
    public final void destroy() {
        // destroy, startLoading, stopLoading, resumeAd and pauseAd each send an empty request
        // body, so only the code (12, 4, 5, 8, 9) tells them apart.
        transactVoid(newRequest(), 12);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void loadNativeAdMapper(ObjectWrapper wrapper, AdSizeParcel adSize, AdRequestParcel request, String str, String str2, MediationAdListener listener) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        ParcelCodec.writeParcelable(data, adSize);
        ParcelCodec.writeParcelable(data, request);
        data.writeString(str);
        data.writeString(str2);
        ParcelCodec.writeInterface(data, listener);
        transactVoid(data, 6);
    }

    @Override // tennis.core.MediationAdapterApi
    public final UnifiedNativeMapper getUnifiedNativeMapper() {
        UnifiedNativeMapper mapper;
        // Under code 27 the reply gets the same unwrapping, with a dedicated proxy class for the
        // fallback.
        Parcel reply = transactForReply(newRequest(), 27);
        IBinder readStrongBinder = reply.readStrongBinder();
        if (readStrongBinder == null) {
            mapper = null;
        } else {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.mediation.client.IUnifiedNativeAdMapper");
            if (queryLocalInterface instanceof UnifiedNativeMapper) {
                mapper = (UnifiedNativeMapper) queryLocalInterface;
            } else {
                // The fallback class differs from the checked type, so the declared
                // UnifiedNativeMapper must be a supertype of UnifiedNativeMapperProxy.
                mapper = new UnifiedNativeMapperProxy(readStrongBinder);
            }
        }
        reply.recycle();
        return mapper;
    }

    @Override // tennis.core.MediationAdapterApi
    public final void showAdView(ObjectWrapper wrapper) {
        Parcel data = newRequest();
        ParcelCodec.writeInterface(data, wrapper);
        transactVoid(data, 30);
    }

    @Override // tennis.core.MediationAdapterApi
    public final ObjectWrapper getWrappedContext() {
        return ObjectWrapperReader.readWrapper(transactForReply(newRequest(), 2));
    }

    @Override // tennis.core.MediationAdapterApi
    public final void startLoading() {
        transactVoid(newRequest(), 4);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void stopLoading() {
        transactVoid(newRequest(), 5);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void resumeAd() {
        transactVoid(newRequest(), 8);
    }

    @Override // tennis.core.MediationAdapterApi
    public final void pauseAd() {
        transactVoid(newRequest(), 9);
    }

    @Override // tennis.core.MediationAdapterApi
    public final boolean isReady() {
        Parcel reply = transactForReply(newRequest(), 13);
        ClassLoader loader = ParcelCodec.classLoader;
        // Any nonzero int counts as true, so a reply of 2 still yields true.
        boolean z = reply.readInt() != 0;
        reply.recycle();
        return z;
    }

    @Override // tennis.core.MediationAdapterApi
    public final boolean isLoading() {
        Parcel reply = transactForReply(newRequest(), 22);
        ClassLoader loader = ParcelCodec.classLoader;
        boolean z = reply.readInt() != 0;
        reply.recycle();
        return z;
    }

    /**
     * The binder, descriptor string and int go to RemoteProxy unchanged; the methods above reach
     * the binder only through its helpers.
     */
    public AdMediatorProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
