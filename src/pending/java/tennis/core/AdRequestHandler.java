/*
 * Builds and starts an ad load in one of three formats, chosen by which constructor set kind: 0
 * for rewarded, 1 for app open, 2 for slot-based. create fills the shared AdConfigBuilder with the
 * request context, the extras and a CallbackBridge that wraps the listener, callback and state
 * tracker. It then applies overrides gated by flags, builds a format-specific component under the
 * parent component, and asks that component's loader to load a prepared request. The builder is
 * the same object on every call, so each create overwrites the fields the previous call set.
 */
package tennis.core;

import android.os.Bundle;

public final class AdRequestHandler extends AdLoaderFactory {
    /**
     * Selects the branch in create; params must hold the matching type, because that branch casts
     * it.
     */
    public final int kind;

    public final AdComponent component;

    public final AdConfigBuilder configBuilder;

    public final AdLoaderParams loaderParams;

    /**
     * Holds an AdSlot, RewardedAdParams or AppOpenAdParams depending on the constructor, typed
     * Object so that one field serves all three.
     */
    public final Object params;

    public final AdStateTracker stateTracker;

    public final AdMonitor monitor;

    public AdRequestHandler(AdComponent component, AdConfigBuilder configBuilder, AdLoaderParams loaderParams, AdSlot adSlot, AdStateTracker stateTracker, AdMonitor monitor) {
        // This constructor takes an AdSlot and selects the slot branch.
        this.kind = 2;
        this.component = component;
        this.configBuilder = configBuilder;
        this.loaderParams = loaderParams;
        this.params = adSlot;
        this.stateTracker = stateTracker;
        this.monitor = monitor;
    }

    @Override // tennis.core.AdLoaderFactory
    public final PendingResult create(AdRequestContext requestContext, Bundle extras, AdLoadCallback loadCallback, AdLoadListener loadListener) {
        switch (this.kind) {
            case 0:
                {
                    AdConfigBuilder config = this.configBuilder;
                    config.requestContext = requestContext;
                    config.extras = extras;
                    config.callbackBridge = new CallbackBridge(loadListener, loadCallback, this.stateTracker, 21);
                    Flag monitorFlag = Flags.MONITOR_ENABLED;
                    // The flag value is unboxed, so a null stored for it would throw; when the
                    // flag is false, the builder keeps whatever monitor it already had.
                    if ((Boolean) FlagRegistry.instance.store.get(monitorFlag)) {
                        config.monitor = this.monitor;
                    }
                    AdComponent parent = this.component.parentComponent;
                    ConfigModule configModule = new ConfigModule(config);
                    // The cast matches the RewardedAdParams stored by the kind 0 constructor; any
                    // other type throws ClassCastException.
                    RewardedAdParams rewardedParams = (RewardedAdParams) this.params;
                    FormatModule formatModule = new FormatModule(null, 3);
                    Class<AdLoaderParams> paramsClass = AdLoaderParams.class;
                    AdLoaderParams adParams = this.loaderParams;
                    BuilderChecks.requireSet(paramsClass, adParams);
                    BuilderChecks.requireSet(RewardedAdParams.class, rewardedParams);
                    AdLoader loader = (AdLoader) new RewardedAdComponent(parent, formatModule, rewardedParams, new ClockModule(0), adParams, configModule, new EventModule(), null, null).loaderProvider.provide();
                    // prepareRequest runs first and load starts on its result; the returned
                    // PendingResult is handed straight back.
                    return loader.load(loader.prepareRequest());
                }
            case 1:
                {
                    AdConfigBuilder config = this.configBuilder;
                    config.requestContext = requestContext;
                    config.extras = extras;
                    config.callbackBridge = new CallbackBridge(loadListener, loadCallback, this.stateTracker, 21);
                    Flag monitorFlag = Flags.MONITOR_ENABLED;
                    if ((Boolean) FlagRegistry.instance.store.get(monitorFlag)) {
                        config.monitor = this.monitor;
                    }
                    AdComponent parent = this.component.parentComponent;
                    ConfigModule configModule = new ConfigModule(config);
                    AppOpenAdParams appOpenParams = (AppOpenAdParams) this.params;
                    Class<AdLoaderParams> paramsClass = AdLoaderParams.class;
                    AdLoaderParams adParams = this.loaderParams;
                    BuilderChecks.requireSet(paramsClass, adParams);
                    BuilderChecks.requireSet(AppOpenAdParams.class, appOpenParams);
                    // App open uses no FormatModule; otherwise the wiring mirrors the rewarded
                    // branch.
                    AdLoader loader = (AdLoader) new AppOpenAdComponent(parent, new ClockModule(0), adParams, configModule, new EventModule(), appOpenParams, null, null).loaderProvider.provide();
                    return loader.load(loader.prepareRequest());
                }
            // Reached for kind 2, the only other value any constructor sets.
            default:
                {
                    AdConfigBuilder config = this.configBuilder;
                    config.requestContext = requestContext;
                    config.extras = extras;
                    config.callbackBridge = new CallbackBridge(loadListener, loadCallback, this.stateTracker, 21);
                    Flag slotFlag = Flags.SLOT_OVERRIDE_ENABLED;
                    FlagRegistry registry = FlagRegistry.instance;
                    // The slot override applies only when the flag is on and a slot was given;
                    // otherwise the builder keeps its existing adSlot.
                    if ((Boolean) registry.store.get(slotFlag)) {
                        AdSlot slot = (AdSlot) this.params;
                        if (slot != null) {
                            config.adSlot = slot;
                        }
                    }
                    Flag monitorFlag = Flags.MONITOR_ENABLED;
                    if ((Boolean) registry.store.get(monitorFlag)) {
                        config.monitor = this.monitor;
                    }
                    AdComponent parent = this.component.parentComponent;
                    ConfigModule configModule = new ConfigModule(config);
                    Class<AdLoaderParams> paramsClass = AdLoaderParams.class;
                    AdLoaderParams adParams = this.loaderParams;
                    BuilderChecks.requireSet(paramsClass, adParams);
                    // Unlike the other branches, the loader comes from loader() rather than
                    // loaderProvider.provide(), with no cast.
                    AdLoader loader = new SlotAdComponent(parent, new ClockModule(0), adParams, configModule, new EventModule(), null, null).loader();
                    return loader.load(loader.prepareRequest());
                }
        }
    }

    public AdRequestHandler(AdComponent component, RewardedAdParams rewardedParams, AdConfigBuilder configBuilder, AdLoaderParams loaderParams, AdStateTracker stateTracker, AdMonitor monitor) {
        // Selects the rewarded branch, with params holding the rewarded parameters.
        this.kind = 0;
        this.component = component;
        this.params = rewardedParams;
        this.configBuilder = configBuilder;
        this.loaderParams = loaderParams;
        this.stateTracker = stateTracker;
        this.monitor = monitor;
    }

    public AdRequestHandler(AdComponent component, AdConfigBuilder configBuilder, AppOpenAdParams appOpenParams, AdLoaderParams loaderParams, AdStateTracker stateTracker, AdMonitor monitor) {
        // Selects the app-open branch.
        this.kind = 1;
        this.component = component;
        this.configBuilder = configBuilder;
        this.params = appOpenParams;
        this.loaderParams = loaderParams;
        this.stateTracker = stateTracker;
        this.monitor = monitor;
    }
}
