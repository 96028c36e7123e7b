/*
 * Runs one deferred action chosen by an integer opcode, casting the target and the argument to the
 * types that opcode expects. Most opcodes pass both values straight to a method of another
 * component. A few carry their own logic: swapping a video surface, scheduling or de-duplicating
 * view-tree uploads, passing cancellation between futures, and sending a single custom app event.
 * The casts depend on the opcode, so a caller must pair each opcode with values of matching types
 * in the matching constructor slots, or run fails with a ClassCastException.
 */
package tennis.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;

import com.applovin.sdk.AppLovinAd;
import com.facebook.appevents.codeless.ViewIndexer;
import com.mbridge.msdk.config.component.style.StyleCpt;
import com.tapjoy.TapjoyPluginAPI;
import com.tiktok.appevents.TTAppEventLogger;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.InitializationListener;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.core.properties.SdkProperties;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.RemoteConfigOnlineSource$retrieve$1;
import com.beltatia.platform.services.remoteconfig.RemoteConfigSource;
import com.beltatia.platform_unity.services.androidnotifications.TennisNotificationRestartReceiver;
import com.beltatia.platform_unity.services.androidnotifications.UnityNotificationManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Runs one of several deferred actions, selected by {@code opcode}, on a target and an argument.
 */
public final class ActionRunnable implements Runnable {
    public final int opcode;
    public final Object target;
    public final Object argument;

    public ActionRunnable(int opCode, Object object, Object object2) {
        this.opcode = opCode;
        this.target = object;
        this.argument = object2;
    }

    /**
     * Unlike the other constructor, this one puts the String into target and the object into
     * argument; opcodes such as 3, 4, 8, 9 and 17 rely on this, because they cast target to String
     * and argument to the listener or owner.
     */
    public ActionRunnable(int opCode, Object object, String string) {
        this.opcode = opCode;
        this.argument = object;
        this.target = string;
    }

    @Override
    public final void run() {
        // Any opcode without its own case, including values above 28 or below 0, runs the default
        // branch; opcode 0 instead leaves the switch and runs the app-event code that follows it.
        switch (this.opcode) {
            default:
                com.applovin.impl.adview.a.o((com.applovin.impl.adview.a)this.target, (AppLovinAd)this.argument);
                return;
            case 28: {
                com.applovin.impl.adview.a.s((com.applovin.impl.adview.a)this.target, (WebView)this.argument);
                return;
            }
            case 27: {
                com.mbridge.msdk.config.manager.a.h((com.mbridge.msdk.config.manager.callback.a)this.target, (HashMap)this.argument);
                return;
            }
            case 26: {
                com.applovin.impl.adview.a.a((com.applovin.impl.adview.a)this.target, (MotionEvent)this.argument);
                return;
            }
            case 25: {
                com.mbridge.msdk.config.component.info.provider.subprovider.a.a((com.mbridge.msdk.config.component.info.provider.subprovider.a)this.target,
                        (com.mbridge.msdk.config.component.info.provider.listener.a)this.argument);
                return;
            }
            case 24: {
                WorkRunner workRunner = (WorkRunner)this.target;
                Future future = (ObservableFuture)this.argument;
                // Passes cancellation along: the argument future is cancelled, with interruption,
                // only when the runner's result future is already in a cancelled state; otherwise
                // nothing happens.
                if (workRunner.resultFuture.state instanceof CancellationState) {
                    future.cancel(true);
                }
                return;
            }
            case 23: {
                ForegroundUpdateRunnable updateRunnable = (ForegroundUpdateRunnable)this.target;
                ResultFuture resultFuture = (ResultFuture)this.argument;
                // A cancelled outer future cancels the result future and skips asking the worker
                // for foreground info; otherwise the result future is set from the worker's
                // foreground-info future.
                if (updateRunnable.future.state instanceof CancellationState) {
                    resultFuture.cancel(true);
                    return;
                }
                resultFuture.setFuture(updateRunnable.worker.getForegroundInfoAsync());
                return;
            }
            case 22: {
                ViewIndexer viewIndexer = (ViewIndexer)this.target;
                IndexingTask indexingTask = (IndexingTask)this.argument;
                String tag = ViewIndexer.e;
                // When crash protection has disabled the ViewIndexer class, this action does
                // nothing.
                if (CrashShield.disabledClasses.contains(ViewIndexer.class)) {
                    return;
                }
                try {
                    try {
                        Long initialDelay = 0L;
                        // Any existing timer is cancelled first, so only one indexing schedule
                        // runs at a time.
                        Timer timer = viewIndexer.c;
                        if (timer != null) {
                            timer.cancel();
                        }
                        // Clearing the stored digest makes the next tree sent by opcode 21 count
                        // as changed, because a computed digest never equals null.
                        viewIndexer.d = null;
                        Timer timer2 = new Timer();
                        // Runs the task immediately and then every 1000 ms.
                        timer2.scheduleAtFixedRate(indexingTask, initialDelay, 1000L);
                        viewIndexer.c = timer2;
                    }
                    catch (Exception exception) {
                        Log.e((String)ViewIndexer.e, (String)"Error scheduling indexing job", (Throwable)exception);
                    }
                    return;
                }
                catch (Throwable th) {
                    CrashShield.handleThrowable(ViewIndexer.class, th);
                    return;
                }
            }
            case 21: {
                String string = (String)this.target;
                ViewIndexer viewIndexer = (ViewIndexer)this.argument;
                String tag = ViewIndexer.e;
                if (CrashShield.disabledClasses.contains(ViewIndexer.class)) {
                    return;
                }
                try {
                    Charset charset = TextEncoding.CHARSET;
                    // The view-tree string is hashed so that an unchanged tree can be detected and
                    // not sent again.
                    byte[] bytes = string.getBytes(charset);
                    String digestHex = null;
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance((String)"");
                        messageDigest.update(bytes);
                        byte[] digest = messageDigest.digest();
                        StringBuilder stringBuilder = new StringBuilder();
                        int startIndex = 0;
                        int stopIndex = digest.length;
                        while (startIndex < stopIndex) {
                            // Each digest byte becomes two lowercase hex digits, and masking after
                            // the shift removes sign extension: byte -93 gives (-93 >> 4) & 0xF =
                            // 10 and -93 & 0xF = 3, written as "a3".
                            int value = digest[startIndex];
                            stringBuilder.append(Integer.toHexString(value >> 4 & 0xF));
                            stringBuilder.append(Integer.toHexString(value & 0xF));
                            ++startIndex;
                        }
                        digestHex = stringBuilder.toString();
                    }
                    catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                        // Without the algorithm the digest stays null and the tree is always sent.
                    }
                    Date date = com.facebook.c.l;
                    com.facebook.c credentials = com.facebook.appevents.i.q();
                    // Sends the request only when the digest differs from the one stored on the
                    // indexer, or when no digest could be computed; the new digest is passed along
                    // with the request.
                    if (digestHex == null || !digestHex.equals(viewIndexer.d)) {
                        viewIndexer.c(IndexingRequests.create(string, credentials, com.facebook.g0.b()), digestHex);
                    }
                }
                catch (Throwable th) {
                    CrashShield.handleThrowable(ViewIndexer.class, th);
                }
                return;
            }
            case 20: {
                ListenerEntry entry = (ListenerEntry)this.target;
                DecoderCounters counters = (DecoderCounters)this.argument;
                // Takes the counters' lock so their latest values are visible here.
                synchronized (counters) {}
                PlayerComponentListener componentListener = (PlayerComponentListener)entry.listener;
                int sdkInt = PlatformInfo.sdkInt;
                AnalyticsCollector collector = componentListener.player.analyticsCollector;
                // The event time is built from the period the player is currently reading, so the
                // decoder counters are tied to that period.
                EventTime eventTime = collector.generateEventTime((MediaPeriodId)collector.periodQueueTracker.readingPeriodId);
                collector.sendEvent(eventTime, 1020, new AnalyticsEvent(eventTime, counters, 12));
                return;
            }
            case 19: {
                ListenerEntry entry = (ListenerEntry)this.target;
                VideoSize videoSize = (VideoSize)this.argument;
                PlayerComponentListener componentListener = (PlayerComponentListener)entry.listener;
                int sdkInt = PlatformInfo.sdkInt;
                PlayerImpl player = componentListener.player;
                // The player's stored video size is updated before listeners are told, so a
                // listener that reads it during event 25 sees the new size.
                player.videoSize = videoSize;
                player.listeners.sendEvent(25, new VideoSizeChangedEvent(videoSize));
                return;
            }
            case 18: {
                UnityNotificationManager.a((UnityNotificationManager)this.target, (Integer)this.argument);
                return;
            }
            case 17: {
                UnityAdsImplementation.b((IUnityAdsLoadListener)this.argument, (String)this.target);
                return;
            }
            case 16: {
                Runnable runnable = (Runnable)this.target;
                TaskCompletion completion = (TaskCompletion)this.argument;
                try {
                    // The finally block reports completion even when the runnable throws; the
                    // exception still propagates out of run.
                    runnable.run();
                }
                finally {
                    completion.onComplete();
                }
                return;
            }
            case 15: {
                TennisNotificationRestartReceiver.a((Context)this.target, (BroadcastReceiver.PendingResult)this.argument);
                return;
            }
            case 14: {
                TapjoyPluginAPI.a((Activity)this.target, (DisplayMetrics)this.argument);
                return;
            }
            case 13: {
                TTAppEventLogger.i((TTAppEventLogger)this.target, (TTAppEventLogger.FlushReason)this.argument);
                return;
            }
            case 12: {
                StyleCpt.h((StyleCpt)this.target, (View)this.argument);
                return;
            }
            case 11: {
                StyleCpt.i((StyleCpt)this.target, (com.mbridge.msdk.config.component.style.model.b)this.argument);
                return;
            }
            case 10: {
                SurfaceTextureOwner owner = (SurfaceTextureOwner)this.target;
                SurfaceTexture surfaceTexture = (SurfaceTexture)this.argument;
                SurfaceTexture oldTexture = owner.surfaceTexture;
                Surface oldSurface = owner.surface;
                // Wraps the new texture in a surface and records both on the owner before any
                // player is switched.
                Surface surface = new Surface(surfaceTexture);
                owner.surfaceTexture = surfaceTexture;
                owner.surface = surface;
                for (PlayerComponentListener listener : (CopyOnWriteArrayList<PlayerComponentListener>)owner.listeners) {
                    listener.player.setVideoOutput(surface);
                }
                // The old texture and surface are released only after every listener's player has
                // been given the new surface, so none is still handed the old one when it is
                // released; null old values, as on first use, are skipped.
                if (oldTexture != null) {
                    oldTexture.release();
                }
                if (oldSurface != null) {
                    oldSurface.release();
                }
                return;
            }
            case 9: {
                SdkProperties.b((IUnityAdsInitializationListener)this.argument, (String)this.target);
                return;
            }
            case 8: {
                SdkProperties.c((InitializationListener)this.argument, (String)this.target);
                return;
            }
            case 7: {
                ((FontCallback)this.target).deliverTypeface((Typeface)this.argument);
                return;
            }
            case 6: {
                UploadTrigger trigger = (UploadTrigger)this.target;
                CountDownLatch countDownLatch = (CountDownLatch)this.argument;
                try {
                    ContextHolder holder = trigger.contextHolder;
                    Priority priority = Priority.HIGHEST;
                    // Requests an upload for the held transport context, raised to the highest
                    // priority.
                    TransportContext context = ((TransportContext)holder.context).withPriority(priority);
                    TransportRuntime.getInstance().uploader.upload(context, 1);
                }
                catch (Exception ignored) {
                    // Upload failures are ignored; the latch is released either way.
                }
                countDownLatch.countDown();
                return;
            }
            case 5: {
                RemoteConfigOnlineSource$retrieve$1.b((RemoteConfigSource.Listener)this.target, (Exception)this.argument);
                return;
            }
            case 4: {
                RemoteConfigOnlineSource$retrieve$1.a((RemoteConfigSource.Listener)this.argument, (String)this.target);
                return;
            }
            case 3: {
                RemoteConfig.c((RemoteConfig)this.argument, (String)this.target);
                return;
            }
            case 2: {
                MediaPeriodLoader loader = (MediaPeriodLoader)this.target;
                SeekMap seekMap = (SeekMap)this.argument;
                // A loader with metadata headers gets an unseekable map, but the duration and
                // seekability reported below still come from the received seek map.
                loader.seekMap = loader.metadataHeaders == null ? seekMap : new UnseekableSeekMap(-9223372036854775807L);
                loader.durationUs = seekMap.getDurationUs();
                boolean live = false;
                // The stream counts as live only when the length is unknown and the seek map
                // reports the same duration value the unseekable map is built with; a live stream
                // sets data type 7, otherwise 1.
                boolean unknownDuration = !loader.lengthKnown && seekMap.getDurationUs() == -9223372036854775807L;
                loader.isLive = unknownDuration;
                if (loader.isLive) {
                    live = true;
                }
                loader.dataType = live ? 7 : 1;
                loader.listener.onSourceInfoRefreshed(loader.durationUs, seekMap.isSeekable(), loader.isLive);
                // Preparation is finished at most once; a loader that is already prepared only
                // gets the source-info refresh.
                if (loader.prepared) return;
                loader.maybeFinishPrepare();
                return;
            }
            case 1: {
                ((TaskQueue)this.target).submit((QueuedTask)this.argument, false);
                return;
            }
            case 0: 
        }
        // Opcode 0 arrives here with the event key in target and the event in argument.
        String eventKey = (String)this.target;
        com.facebook.appevents.g appEvent = (com.facebook.appevents.g)this.argument;
        Set set = CrashShield.disabledClasses;
        // Two crash-protection layers apply: nothing runs if the relay class is disabled, and
        // sending is skipped if the sender class is disabled; a failure while sending is reported
        // under the sender class, and anything else thrown is reported under the relay class.
        if (set.contains(AppEventRelay.class)) {
            return;
        }
        try {
            AppEventSender sender = AppEventSender.INSTANCE;
            // The single event is wrapped in a one-element list and sent as custom app events
            // under the event key.
            List events = ListUtils.listOf(appEvent);
            if (!CrashShield.disabledClasses.contains(AppEventSender.class)) {
                try {
                    AppEventSender.INSTANCE.send(AppEventType.CUSTOM_APP_EVENTS, eventKey, events);
                }
                catch (Throwable th) {
                    CrashShield.handleThrowable(AppEventSender.class, th);
                }
            }
        }
        catch (Throwable th) {
            CrashShield.handleThrowable(AppEventRelay.class, th);
            return;
        }
    }
}
