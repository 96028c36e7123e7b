/*
 * Implements many unrelated one-argument callbacks in one class. The constructor stores a target
 * object and a dispatch number, and invoke casts the target and its argument to the types that
 * number requires before doing that case's work. Cases range from string rendering for collections
 * and maps, percent-encoding single bytes and installing a plugin to reacting when a job or effect
 * ends, where the argument is the ending Throwable or null. Cases that only act return
 * VoidResult.INSTANCE, while the rest return a string, a snapshot or a helper's result. A target
 * or argument of the wrong type surfaces only as ClassCastException inside invoke.
 */
package tennis.core;

import adsmanager.core.mediation.aps.ApsBid;
import adsmanager.core.mediation.aps.ApsBidRunner;
import adsmanager.core.mediation.aps.ApsController;
import adsmanager.core.mediation.max.MaxInterstitialAdapter;
import adsmanager.core.mediation.max.MaxRewardedAdapter;
import adsmanager.core.telemetry.AdsTelemetry;

import android.os.Bundle;
import android.os.Handler;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.appset.AppSetIdInfo;
import com.unity3d.ads.adplayer.AndroidFullscreenWebViewAdPlayer;
import com.unity3d.ads.core.data.datasource.AndroidAppSetIdDataSource;
import com.unity3d.ads.core.data.datasource.CachedFIdDataSource;
import com.unity3d.ads.core.data.datasource.MaxAdRevenueListener;
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository;
import com.unity3d.ads.core.domain.events.AdRevenueObserver;
import com.unity3d.ads.core.domain.events.LifecycleEventObserver;
import com.unity3d.services.core.di.UnityAdsModule;

import java.util.Map;
import java.util.concurrent.CancellationException;

import kotlinx.serialization.descriptors.SerialDescriptor;

// Shared callback whose behaviour is selected by dispatchId.
public final class SwitchCallback implements UnaryFunction {
    /**
     * Chooses the case in invoke: 0 to 27 are explicit, and any other value reaches the default
     * case.
     */
    public final int dispatchId;
    public final Object target;

    /**
     * Fixes dispatchId at 21, so invoke cancels the given task; owner is not kept.
     */
    public SwitchCallback(CancellableTask task, TaskOwner owner) {
        this.target = task;
        this.dispatchId = 21;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.dispatchId) {
            case 0:
                // Identity check against the target: a collection that holds itself prints the
                // placeholder instead of calling its own toString again.
                if (value == (BaseCollection) this.target) {
                    return "(this Collection)";
                }
                return String.valueOf(value);
            case 1:
                BaseMap map = (BaseMap) this.target;
                Map.Entry<Object, Object> entry = (Map.Entry) value;
                // getClass serves only as a null check, throwing NullPointerException for a null
                // entry before any formatting.
                entry.getClass();
                // Entry ("a", 1) yields "a=1"; a key or value that is the map itself prints as
                // "(this Map)", so self-reference never recurses.
                StringBuilder append = new StringBuilder().append(entry.getKey() == map ? "(this Map)" : String.valueOf(entry.getKey())).append('=');
                return append.append(entry.getValue() == map ? "(this Map)" : String.valueOf(entry.getValue())).toString();
            case 2:
                // Cases 2 to 8, 17 to 20 and the default each return the result of a static helper
                // on the class named in the cast, handing it the target and the argument.
                Throwable revenueError = (Throwable) value;
                return AdRevenueObserver.a((AdRevenueObserver) this.target, revenueError);
            case 3:
                return AndroidAppSetIdDataSource.b((AndroidAppSetIdDataSource) this.target, (AppSetIdInfo) value);
            case 4:
                return AndroidFullscreenWebViewAdPlayer.b((AndroidFullscreenWebViewAdPlayer) this.target, (Throwable) value);
            case 5:
                return ApsBidRunner.a((Handler) this.target, (Action) value);
            case 6:
                return ApsBidRunner.e((BidConsumer) this.target, (ApsBid) value);
            case 7:
                return ApsController.b((AdsTelemetry) this.target, (Throwable) value);
            case 8:
                Throwable fidError = (Throwable) value;
                return CachedFIdDataSource.a((CachedFIdDataSource) this.target, fidError);
            case 9:
                StringBuilder sb = (StringBuilder) this.target;
                byte b = ((Byte) value).byteValue();
                // Each call appends one encoded byte to the shared StringBuilder. A space (32)
                // becomes "%20", bytes in either safe set are kept as characters, and every other
                // byte goes through percentEncode; calling once per byte in order builds the whole
                // encoded string.
                if (b == 32) {
                    sb.append("%20");
                } else if (UrlEncoding.SAFE_BYTES.contains(Byte.valueOf(b)) || UrlEncoding.EXTRA_SAFE_BYTES.contains(Byte.valueOf(b))) {
                    sb.append((char) b);
                } else {
                    sb.append(UrlEncoding.percentEncode(b));
                }
                return VoidResult.INSTANCE;
            case 10:
                ((com.moloco.sdk.internal.http.a) this.target).invoke((ClientSettings) value);
                return VoidResult.INSTANCE;
            case 11:
                // As in cases 13, 15 and 21, the Throwable is ignored: the target is completed,
                // closed, disposed or cancelled the same way whether it is null or not.
                Throwable jobCause = (Throwable) value;
                ((JobBase) this.target).complete();
                return VoidResult.INSTANCE;
            case 12:
                ClientPlugin plugin = (ClientPlugin) this.target;
                PluginHost host = (PluginHost) value;
                host.getClass();
                // getClass above null-checks the host. The installed-plugins map is created on
                // first use by computeIfAbsent, so later plugins on the same host add to one
                // shared map.
                AttributeMap installed = (AttributeMap) host.attributes.computeIfAbsent(PluginKeys.INSTALLED_PLUGINS, new IndexedSupplier(11));
                Object config = host.config.pluginConfigs.get(plugin.getKey());
                // A plugin with no config under its key fails here with NullPointerException
                // before prepare or install runs.
                config.getClass();
                Object prepared = plugin.prepare((UnaryFunction) config);
                // Installing before recording means a plugin whose install throws is not listed
                // under INSTALLED_PLUGINS.
                plugin.install(prepared, host);
                installed.put(plugin.getKey(), prepared);
                return VoidResult.INSTANCE;
            case 13:
                Throwable serviceCause = (Throwable) value;
                ClosableService service = (ClosableServiceImpl) this.target;
                service.close();
                return VoidResult.INSTANCE;
            case 14:
                JobBase engineJob = (CompletableJob) this.target;
                Throwable engineCause = (Throwable) value;
                // A non-null cause means the engine job failed, so the target job is cancelled
                // carrying that cause; null means it finished normally, and the target job is
                // completed instead.
                if (engineCause != null) {
                    EngineLogging.LOGGER.log("Cancelling request because engine Job failed with error: " + engineCause);
                    JobCancellation.cancel(engineJob, "Engine failed", engineCause);
                } else {
                    EngineLogging.LOGGER.log("Cancelling request because engine Job completed");
                    engineJob.complete();
                }
                return VoidResult.INSTANCE;
            case 15:
                Throwable disposeCause = (Throwable) value;
                ((DisposeHandle) this.target).dispose();
                return VoidResult.INSTANCE;
            case 16:
                RequestExecution execution = (RequestExecution) this.target;
                Throwable executionCause = (Throwable) value;
                CompletableJob executionJob = execution.executionJob;
                executionJob.getClass();
                // A null cause completes the execution job normally; otherwise the cause is
                // wrapped in CompletedWithError, so the job finishes carrying that Throwable.
                if (executionCause == null) {
                    executionJob.complete();
                } else {
                    executionJob.makeCompleting(new CompletedWithError(false, executionCause));
                }
                return VoidResult.INSTANCE;
            case 17:
                return LifecycleEventObserver.a((LifecycleEventObserver) this.target, (Throwable) value);
            case 18:
                return MaxAdRevenueListener.a((Bundle) this.target, (String) value);
            case 19:
                MaxAdListener maxAdListener = (MaxAdListener) value;
                return MaxInterstitialAdapter.k((MaxInterstitialAd) this.target, maxAdListener);
            case 20:
                return MaxRewardedAdapter.i((MaxRewardedAdapter) this.target, (MaxRewardedAdListener) value);
            case 21:
                Throwable taskCause = (Throwable) value;
                CancellableTask task = (CancellableTask) this.target;
                task.cancel((CancellationException) null);
                return VoidResult.INSTANCE;
            case 22:
                int intValue = ((Integer) value).intValue();
                // Joins two lookups for the same element index with ": ".
                return ((SerialDescriptor) this.target).e(intValue) + ": " + ((SerialDescriptor) this.target).g(intValue).h();
            case 23:
                ((ValueSink) this.target).accept(value);
                return VoidResult.INSTANCE;
            case 24:
                Throwable effectCause = (Throwable) value;
                RecomposeController controller = (RecomposeController) this.target;
                CancellationException cancellation = Cancellations.create("Recomposer effect job completed", effectCause);
                Object stateLock = controller.stateLock;
                // Holding stateLock makes the state change, job cancellation and field updates one
                // step for any other code synchronizing on the same lock.
                synchronized (stateLock) {
                    JobHandle runnerJob = controller.runnerJob;
                    // With a runner job present, the state moves to ShuttingDown, the runner is
                    // cancelled with the cause wrapped in a CancellationException, the work
                    // continuation is cleared and a completion handler is attached. Without a
                    // runner job, the cancellation is stored as closeCause and the state goes
                    // straight to ShutDown.
                    if (runnerJob != null) {
                        MutableStateValue stateFlow = controller.stateFlow;
                        RecomposeState shuttingDown = RecomposeState.ShuttingDown;
                        stateFlow.getClass();
                        stateFlow.updateState((Object) null, shuttingDown);
                        runnerJob.cancel(cancellation);
                        controller.workContinuation = null;
                        runnerJob.invokeOnCompletion(new com.moloco.sdk.internal.publisher.f(13, controller, effectCause));
                    } else {
                        controller.closeCause = cancellation;
                        MutableStateValue stateFlow = controller.stateFlow;
                        RecomposeState shutDown = RecomposeState.ShutDown;
                        stateFlow.getClass();
                        stateFlow.updateState((Object) null, shutDown);
                    }
                }
                return VoidResult.INSTANCE;
            case 25:
                StateSnapshot snapshot = (StateSnapshot) ((UnaryFunction) this.target).invoke((SnapshotInput) value);
                // The new snapshot's id is added to the global open-snapshot set under
                // SnapshotGlobals.LOCK, and the result of plus is assigned back to the shared
                // field.
                synchronized (SnapshotGlobals.LOCK) {
                    SnapshotGlobals.openSnapshots = SnapshotGlobals.openSnapshots.plus(snapshot.getId());
                }
                return snapshot;
            case 26:
                ValueCollector collector = (ValueCollector) this.target;
                // Tracked values get markState(4) before being added, and every other value is
                // added unchanged.
                if (value instanceof TrackedValue) {
                    ((TrackedValue) value).markState(4);
                    collector.add(value);
                } else {
                    collector.add(value);
                }
                return VoidResult.INSTANCE;
            case 27:
                StateObserverRegistry registry = (StateObserverRegistry) this.target;
                Object observerLock = registry.lock;
                // Reads are recorded under the registry lock, and currentScope must be non-null
                // because getClass throws on null.
                synchronized (observerLock) {
                    ObservedScopeMap scopeMap = (ObservedScopeMap) registry.activeScopeMap;
                    scopeMap.getClass();
                    Object scope = scopeMap.currentScope;
                    scope.getClass();
                    int token = scopeMap.currentToken;
                    ValueCountMap values = scopeMap.currentValues;
                    // The first read in a scope creates the count map and stores it both as
                    // currentValues and under the scope in scopeValues, so later reads in that
                    // scope reuse it.
                    if (values == null) {
                        values = new ValueCountMap();
                        scopeMap.currentValues = values;
                        scopeMap.scopeValues.set(scope, values);
                    }
                    scopeMap.recordRead(value, token, scope, values);
                }
                return VoidResult.INSTANCE;
            // Any dispatchId outside 0 to 27 lands here, treating the target as a diagnostic-event
            // repository and the argument as a Throwable.
            default:
                Throwable diagnosticError = (Throwable) value;
                return UnityAdsModule.b((DiagnosticEventRepository) this.target, diagnosticError);
        }
    }

    /**
     * General constructor; nothing here checks that dispatchId matches the target type that invoke
     * will cast to.
     */
    public SwitchCallback(Object target, int dispatchId) {
        this.dispatchId = dispatchId;
        this.target = target;
    }
}
