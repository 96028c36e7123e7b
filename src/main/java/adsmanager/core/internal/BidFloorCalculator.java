/*
 * Computes per-AdType bid floors for ad requests from three sources: configuration pushed through
 * onConfigurationChanged, ECPM values recorded as ads are cached or shown, and values persisted by
 * the previous session. calculateBidFloor runs either the dynamic or the corridors algorithm. Both
 * start from a base ECPM chosen by calculateBaseEcpm, and the result is then raised to the
 * player-value floor derived from a per-type impression history. The record methods feed the
 * in-memory aggregates, that history and the last-session store, so floors move as the session
 * goes on. Configuration and load strategy are replaced through volatile fields, while the history
 * and previous-session caches each have their own lock.
 */
package adsmanager.core.internal;

import adsmanager.core.analytics.BidFloorParams;
import adsmanager.core.api.AdType;
import adsmanager.core.configuration.BaseEcpmCalculation;
import adsmanager.core.configuration.BidFloorAlgorithm;
import adsmanager.core.configuration.BidFloorConfig;
import adsmanager.core.configuration.CorridorsBidFloorConfig;
import adsmanager.core.configuration.DefaultBaseEcpmConfig;
import adsmanager.core.configuration.DynamicBidFloorConfig;
import adsmanager.core.configuration.EcpmUserFloorConfig;
import adsmanager.core.configuration.PreviousSessionFallback;
import adsmanager.core.configuration.StaticEcpmFallbackConfig;
import adsmanager.core.configuration.WildAdsConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Stateful per-instance calculator: all floors depend on what has been recorded into this object
 * and on the last configuration it received.
 */
public final class BidFloorCalculator implements IBidFloorCalculator {

  @NotNull
  private final EcpmUserFloorStore ecpmUserFloorStore;
  @NotNull
  private final LastSessionEcpmStore lastSessionEcpmStore;
  @NotNull
  private final Function0 regionProvider;

  /**
   * Stays null until onLoadBehaviorResolved is called, so AUTO resolves to LAST_CACHED_AD before
   * that.
   */
  @Nullable
  private volatile LoadBehavior loadStrategy;

  /**
   * Replaced as a whole map on each configuration change and never mutated in place, so a reader
   * holding the old reference sees a consistent set of entries.
   */
  @NotNull
  private volatile Map<AdType, BidFloorEntry> bidFloorConfigs;

  // ECPM aggregates per AdType, read and written from different threads.
  @NotNull
  private Map<AdType, Double> cachedAdEcpmTotal;
  @NotNull
  private Map<AdType, Integer> cachedAdEcpmCount;
  @NotNull
  private Map<AdType, Double> lastCachedAdEcpm;

  /**
   * Same aggregates for shown ads, updated by recordLatestECPMImpression.
   */
  @NotNull
  private Map<AdType, Double> shownAdEcpmTotal;
  @NotNull
  private Map<AdType, Integer> shownAdEcpmCount;
  @NotNull
  private Map<AdType, Double> lastShownAdEcpm;

  // In-memory player-value history per AdType, newest-last, guarded by historyLock.
  @NotNull
  private final Object historyLock;
  @NotNull
  private final Map<AdType, List<Double>> ecpmHistory;
  /**
   * Types whose history has already been pulled from ecpmUserFloorStore; a type is added at most
   * once, which makes the store load happen once per type.
   */
  @NotNull
  private final Set<AdType> historyLoaded;

  // Cached "previous session" values per AdType, loaded lazily from the store.
  @NotNull
  private final Object previousSessionLock;
  @NotNull
  private final Map<AdType, Double> previousSessionShown;
  @NotNull
  private final Map<AdType, Double> previousSessionCached;
  /**
   * Marks types whose previous-session values were read; after that the cached maps are returned
   * and the store is not consulted again for that type.
   */
  @NotNull
  private final Set<AdType> previousSessionLoaded;
  /**
   * Cross-type shown value and its loaded flag, both read and written only under
   * previousSessionLock.
   */
  private double previousSessionAnyTypeShown;
  private boolean previousSessionAnyTypeLoaded;

  public BidFloorCalculator(@NotNull EcpmUserFloorStore ecpmUserFloorStore,
      @NotNull LastSessionEcpmStore lastSessionEcpmStore, @NotNull Function0 regionProvider) {
    this.ecpmUserFloorStore = ecpmUserFloorStore;
    this.lastSessionEcpmStore = lastSessionEcpmStore;
    this.regionProvider = regionProvider;
    // Pre-fills every AdType with the same default config so configFor finds an entry before any
    // configuration arrives; capacity is sized from the entry count with a floor of 16.
    Iterable<AdType> entries = AdType.getEntries();
    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
    Map<AdType, BidFloorEntry> map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
    for (AdType type : entries) {
      map.put(type, new BidFloorEntry(
          new BidFloorConfig(false), false));
    }
    bidFloorConfigs = map;
    cachedAdEcpmTotal = new ConcurrentHashMap<>();
    cachedAdEcpmCount = new ConcurrentHashMap<>();
    lastCachedAdEcpm = new ConcurrentHashMap<>();
    shownAdEcpmTotal = new ConcurrentHashMap<>();
    shownAdEcpmCount = new ConcurrentHashMap<>();
    lastShownAdEcpm = new ConcurrentHashMap<>();
    historyLock = new Object();
    ecpmHistory = new LinkedHashMap<>();
    historyLoaded = new LinkedHashSet<>();
    previousSessionLock = new Object();
    previousSessionShown = new LinkedHashMap<>();
    previousSessionCached = new LinkedHashMap<>();
    previousSessionLoaded = new LinkedHashSet<>();
  }

  public BidFloorCalculator() {
    // Mask 7 has bits 1, 2 and 4 set, so all three null arguments are replaced by the in-memory
    // stores and the default region provider.
    this(null, null, null, 7, null);
  }

  public BidFloorCalculator(EcpmUserFloorStore ecpmUserFloorStore, LastSessionEcpmStore lastSessionEcpmStore,
      Function0 regionProvider, int mask, DefaultConstructorMarker marker) {
    // Each mask bit selects a default for one argument; a clear bit keeps the caller's value.
    this((mask & 1) != 0 ? new InMemoryEcpmUserFloorStore() : ecpmUserFloorStore,
        (mask & 2) != 0 ? new InMemoryLastSessionEcpmStore() : lastSessionEcpmStore,
        (mask & 4) != 0 ? (Function0) BidFloorCalculator::defaultRegion : regionProvider);
  }

  /**
   * Resolves the device country code from {@link Locale#getDefault()}, or null when no country
   * is set.
   */
  private static String resolveDefaultCountry() {
    String country = Locale.getDefault().getCountry();
    if (!StringsKt.isBlank(country)) {
      return country;
    }
    return null;
  }

  /**
   * Public entry point to the Locale-based country lookup; returns null when the default locale
   * has no country.
   */
  public static String defaultRegion() {
    return resolveDefaultCountry();
  }

  // ── Public IBidFloorCalculator implementation ────────────────────────────

  @Override
  @Nullable
  public Pair calculateBidFloor(@NotNull AdType type, int retryCount) {
    // Returns null when the type's config is not enabled, so callers must treat null as "no
    // floor".
    BidFloorConfig config = configFor$core_release(type);
    if (!config.getEnabled()) {
      return null;
    }
    BidFloorAlgorithm algorithm = config.getAlgorithm();
    Pair algorithmFloor;
    switch (algorithm) {
      case DYNAMIC:
        algorithmFloor = calculateBidFloorDynamic$core_release(type, retryCount);
        break;
      case CORRIDORS:
        algorithmFloor = calculateBidFloorCorridors$core_release(type, retryCount);
        break;
      default:
        // Unreachable for the two known algorithms; any other enum value ends in an exception
        // instead of a floor.
        throw new NoWhenBranchMatchedException();
    }
    // Pair.first is the base ECPM and Pair.second the algorithm floor, as built by the two
    // algorithm methods.
    double baseEcpm = ((Number) algorithmFloor.getFirst()).doubleValue();
    double floor = ((Number) algorithmFloor.getSecond()).doubleValue();
    // The player-value floor is max-combined with the algorithm-derived floor; 0 when disabled.
    Double playerFloorValue = computePlayerValueFloor(type);
    double playerFloor = playerFloorValue != null ? playerFloorValue.doubleValue() : 0.0;
    // Example: algorithm floor 0.8 and player floor 1.1 give (base, 1.1); with the player floor
    // disabled the algorithm floor is returned unchanged.
    return new Pair(baseEcpm, Math.max(floor, playerFloor));
  }

  @NotNull
  public final Pair calculateBidFloorDynamic$core_release(@NotNull AdType type, int retryCount) {
    DynamicBidFloorConfig dynamic = configFor$core_release(type).getDynamicBidFloorConfig();
    double decay = dynamic.getDecay();
    double gain = dynamic.getGain();
    int maxRetries = dynamic.getMaxRetries();
    double baseEcpm = calculateBaseEcpm(type);
    // From maxRetries onward the floor drops to 0.0 while the base ECPM is still reported.
    if (retryCount >= maxRetries) {
      return new Pair(baseEcpm, 0.0);
    }
    return new Pair(baseEcpm, Math.pow(decay, retryCount) * (baseEcpm * gain));
  }

  @NotNull
  public final Pair calculateBidFloorCorridors$core_release(@NotNull AdType type, int retryCount) {
    Double zero = 0.0;
    CorridorsBidFloorConfig corridors = configFor$core_release(type).getCorridorsBidFloorConfig();
    String segmentName = corridors.getSegment();
    Map<String, List<Double>> corridorsPerSegment = corridors.getCorridors();
    boolean optimizeStartIndex = corridors.getOptimizeStartIndex();
    double baseEcpm = calculateBaseEcpm(type);
    List<Double> corridor = corridorsPerSegment.get(segmentName);
    // An unknown segment yields a zero floor rather than an error.
    if (corridor == null) {
      return new Pair(baseEcpm, zero);
    }
    int startIndex = retryCount;
    if (optimizeStartIndex) {
      // Example: corridor [5, 3, 1], base 4 skips index 0 because 5 is not below 4, so retry 1
      // lands on index 2 and returns 1.0.
      startIndex += findFirstSmallerBidFloor(corridor, baseEcpm);
    }
    // Retries past the end of the corridor give a zero floor; retry 2 in the example above reaches
    // index 3 and returns 0.0.
    if (startIndex >= corridor.size()) {
      return new Pair(baseEcpm, zero);
    }
    return new Pair(baseEcpm, corridor.get(startIndex));
  }

  @Override
  @NotNull
  public BidFloorParams getParams(@NotNull AdType type) {
    // Reports the effective calculation, so AUTO appears already resolved against the current load
    // strategy.
    return new BidFloorParams(configFor$core_release(type), effectiveBaseEcpmCalculation$core_release(type));
  }

  @Override
  @NotNull
  public BidFloorDebugSnapshot getDebugSnapshot() {
    // Reads the volatile map once so all rows use the same configuration snapshot for the
    // overridden flag.
    Map<AdType, BidFloorEntry> snapshot = bidFloorConfigs;
    Iterable<AdType> entries = AdType.getEntries();
    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
    Map<AdType, BidFloorAdTypeDebug> rows = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
    for (AdType type : entries) {
      BidFloorConfig config = configFor$core_release(type);
      Integer shownCountValue = shownAdEcpmCount.get(type);
      int shownCount = shownCountValue != null ? shownCountValue : 0;
      Integer cachedCountValue = cachedAdEcpmCount.get(type);
      int cachedCount = cachedCountValue != null ? cachedCountValue : 0;
      // Triggers the lazy previous-session load for each type as a side effect.
      Pair prev = previousSessionEcpm(type);
      double prevShown = ((Number) prev.getFirst()).doubleValue();
      double prevCached = ((Number) prev.getSecond()).doubleValue();
      boolean enabled = config.getEnabled();
      BidFloorEntry entry = snapshot.get(type);
      boolean overridden = entry != null && entry.overridden;
      BaseEcpmCalculation configured = config.getBaseEcpmCalculation();
      BaseEcpmCalculation effective = effectiveBaseEcpmCalculation$core_release(type);
      // Shows both values when AUTO was resolved, e.g. "AUTO -> DEFAULT"; otherwise just the
      // configured name.
      String baseEcpmCalculation = configured == effective ? String.valueOf(configured)
          : configured + " -> " + effective;
      String algorithm = config.getAlgorithm().toString();
      String previousSessionFallback = config.getDefaultBaseEcpmConfig().getPreviousSessionFallback().toString();
      double previousSessionMultiplier = config.getDefaultBaseEcpmConfig().getPreviousSessionMultiplier();
      boolean staticFallbackEnabled = config.getDefaultBaseEcpmConfig().getStaticEcpmFallbackConfig().getEnabled();
      Double lastShownValue = lastShownAdEcpm.get(type);
      double lastShown = lastShownValue != null ? lastShownValue.doubleValue() : 0.0;
      double meanShown;
      if (shownCount > 0) {
        Double total = shownAdEcpmTotal.get(type);
        meanShown = (total != null ? total.doubleValue() : 0.0) / shownCount;
      } else {
        meanShown = 0.0;
      }
      Double lastCachedValue = lastCachedAdEcpm.get(type);
      double lastCached = lastCachedValue != null ? lastCachedValue.doubleValue() : 0.0;
      double meanCached;
      if (cachedCount > 0) {
        Double total = cachedAdEcpmTotal.get(type);
        meanCached = (total != null ? total.doubleValue() : 0.0) / cachedCount;
      } else {
        meanCached = 0.0;
      }
      // Recomputed here with the same logic as calculateBidFloor, so it reflects live aggregates
      // and fallbacks.
      double effectiveBaseEcpm = calculateBaseEcpm(type);
      rows.put(type, new BidFloorAdTypeDebug(enabled, overridden, baseEcpmCalculation, algorithm,
          previousSessionFallback, previousSessionMultiplier, staticFallbackEnabled, lastShown, shownCount,
          meanShown, lastCached, cachedCount, meanCached, prevShown, prevCached, effectiveBaseEcpm));
    }
    // Read straight from the store rather than through the cached previousSessionAnyType, so it
    // shows whatever the store currently holds.
    Double previousSessionAnyType = lastSessionEcpmStore.loadShownAnyType();
    return new BidFloorDebugSnapshot((String) regionProvider.invoke(),
        previousSessionAnyType != null ? previousSessionAnyType.doubleValue() : 0.0, rows);
  }

  @Override
  public void onConfigurationChanged(@NotNull WildAdsConfig config) {
    // Builds a fresh map and publishes it with a single volatile write, so a floor calculation
    // never sees a half-built configuration.
    List<AdType> overriddenTypes = config.overriddenBidFloorAdTypes();
    Iterable<AdType> entries = AdType.getEntries();
    int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
    Map<AdType, BidFloorEntry> map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
    for (AdType type : entries) {
      map.put(type, new BidFloorEntry(config.bidFloorConfigFor(type), overriddenTypes.contains(type)));
    }
    bidFloorConfigs = map;
  }

  @Override
  public void onLoadBehaviorResolved(@NotNull LoadBehavior loadStrategy) {
    this.loadStrategy = loadStrategy;
  }

  @Override
  public void recordLatestECPMCached(@NotNull AdType type, double value) {
    // Updates count, total and latest value, then persists the value so a later session can use it
    // as a previous-session fallback.
    cachedAdEcpmCount.merge(type, 1, Integer::sum);
    cachedAdEcpmTotal.merge(type, value, Double::sum);
    lastCachedAdEcpm.put(type, value);
    lastSessionEcpmStore.saveCached(type, value);
  }

  @Override
  public void recordLatestECPMImpression(@NotNull AdType type, double value) {
    // Mirrors recordLatestECPMCached for shown ads, and additionally feeds the player-value
    // history and the cross-type last-shown value.
    shownAdEcpmCount.merge(type, 1, Integer::sum);
    shownAdEcpmTotal.merge(type, value, Double::sum);
    lastShownAdEcpm.put(type, value);
    // One history entry per recorded impression.
    appendToUserFloorHistory(type, value);
    lastSessionEcpmStore.saveShown(type, value);
    lastSessionEcpmStore.saveShownAnyType(value);
  }

  // ── Internals ────────────────────────────────────────────────────────────

  /**
   * Appends {@code value} to {@code type}'s in-memory player-value history, trimming the oldest
   * samples when the configured list size is exceeded, and persists the history. No-op when the
   * player-value floor is disabled.
   */
  private void appendToUserFloorHistory(AdType type, double value) {
    EcpmUserFloorConfig config = configFor$core_release(type).getEcpmUserFloorConfig();
    if (!config.getEnabled()) {
      return;
    }
    // A list size below 1 is treated as 1, so at least the newest sample is kept.
    int cap = Math.max(1, config.getListSize());
    synchronized (historyLock) {
      List<Double> list = ensureLoaded(type);
      list.add(value);
      while (list.size() > cap) {
        // Example: cap 3 with [1, 2, 3] plus 4 becomes [2, 3, 4].
        list.remove(0); // oldest first
      }
      // Saves a copy so the store never shares the list mutated under the lock.
      ecpmUserFloorStore.save(type, CollectionsKt.toList(list));
    }
  }

  // Returns the player-value floor for this AdType, or null when ecpmUserFloorConfig is disabled.
  // For INTERSTITIAL the minimum of the interstitial and rewarded floors is used.
  private Double computePlayerValueFloor(AdType type) {
    EcpmUserFloorConfig config = configFor$core_release(type).getEcpmUserFloorConfig();
    if (!config.getEnabled()) {
      return null;
    }
    Double own = playerValueFloorFor(type, config);
    if (type != AdType.INTERSTITIAL) {
      return own;
    }
    Double rewarded = playerValueFloorFor(AdType.REWARDED, config);
    // Uses the interstitial config for both histories; a null from either side counts as 0.0, so
    // the minimum is then 0.0.
    return Math.min(own != null ? own.doubleValue() : 0.0, rewarded != null ? rewarded.doubleValue() : 0.0);
  }

  private Double playerValueFloorFor(AdType type, EcpmUserFloorConfig config) {
    List<Double> history;
    synchronized (historyLock) {
      // Copies the history under the lock so the floor computation runs without holding it.
      history = CollectionsKt.toList(ensureLoaded(type));
    }
    // Percentile is clamped to 0–100 and scaled to a fraction, e.g. 150 becomes 1.0 and 90 becomes
    // 0.9.
    double p = RangesKt.coerceIn(config.getPercentile(), 0, 100) / 100.0;
    // A minHistory below 1 is raised to 1 before being passed on.
    return EcpmUserFloorComputer.INSTANCE.computeFloor(history, p, Math.max(1, config.getMinHistory()),
        config.getMinShowPercentage());
  }

  /** Loads history from the store on first access for each AdType. Caller holds historyLock. */
  private List<Double> ensureLoaded(AdType type) {
    // add returns true only on first access, so the stored history replaces the map entry exactly
    // once per type.
    if (historyLoaded.add(type)) {
      ecpmHistory.put(type, CollectionsKt.toMutableList(ecpmUserFloorStore.load(type)));
    }
    List<Double> list = ecpmHistory.get(type);
    // Guards against a missing entry so callers always receive a list they can append to.
    if (list == null) {
      list = new ArrayList<>();
      ecpmHistory.put(type, list);
    }
    return list;
  }

  /** Finds the index of the first element in {@code bidFloorSeries} smaller than {@code ecpm}, or its size if none. */
  private int findFirstSmallerBidFloor(List<Double> bidFloorSeries, double ecpm) {
    for (int i = 0; i < bidFloorSeries.size(); i++) {
      // Strict comparison: an entry equal to the ECPM is skipped. Example: [5, 4, 3] with ecpm 4
      // returns 2.
      if (ecpm > bidFloorSeries.get(i).doubleValue()) {
        return i;
      }
    }
    return bidFloorSeries.size();
  }

  @NotNull
  public final BidFloorConfig configFor$core_release(@NotNull AdType type) {
    BidFloorEntry entry = bidFloorConfigs.get(type);
    if (entry != null) {
      BidFloorConfig config = entry.config;
      if (config != null) {
        return config;
      }
    }
    // Falls back to a newly built default config with the same arguments used to seed the
    // constructor's map.
    return new BidFloorConfig(false);
  }

  @NotNull
  public final BaseEcpmCalculation effectiveBaseEcpmCalculation$core_release(@NotNull AdType type) {
    BaseEcpmCalculation configured = configFor$core_release(type).getBaseEcpmCalculation();
    if (configured != BaseEcpmCalculation.AUTO) {
      return configured;
    }
    // AUTO maps to DEFAULT under HYBRID loading, otherwise to LAST_CACHED_AD.
    if (loadStrategy == LoadBehavior.HYBRID) {
      return BaseEcpmCalculation.DEFAULT;
    }
    return BaseEcpmCalculation.LAST_CACHED_AD;
  }

  /**
   * Resolves the base ECPM for {@code type} following the effective base-ECPM calculation. The
   * DEFAULT branch walks its own fallback chain
   * (lastImpression → lastCached → previous session → staticRegionEcpm).
   */
  private double calculateBaseEcpm(AdType type) {
    // All aggregates are computed up front, with a zero count or missing entry giving 0.0, before
    // the effective calculation picks one of them.
    Double lastCachedValue = lastCachedAdEcpm.get(type);
    double lastCached = lastCachedValue != null ? lastCachedValue.doubleValue() : 0.0;
    Integer cachedCountValue = cachedAdEcpmCount.get(type);
    int cachedCount = cachedCountValue != null ? cachedCountValue : 0;
    double meanCached;
    if (cachedCount > 0) {
      Double total = cachedAdEcpmTotal.get(type);
      meanCached = (total != null ? total.doubleValue() : 0.0) / cachedCount;
    } else {
      meanCached = 0.0;
    }
    Double lastShownValue = lastShownAdEcpm.get(type);
    double lastShown = lastShownValue != null ? lastShownValue.doubleValue() : 0.0;
    Integer shownCountValue = shownAdEcpmCount.get(type);
    int shownCount = shownCountValue != null ? shownCountValue : 0;
    double meanShown = 0.0;
    if (shownCount > 0) {
      Double total = shownAdEcpmTotal.get(type);
      if (total != null) {
        meanShown = total.doubleValue();
      }
      meanShown /= (double) shownCount;
    }

    // AUTO is listed alongside LAST_CACHED_AD because both return the last cached value.
    switch (effectiveBaseEcpmCalculation$core_release(type)) {
      case AUTO:
      case LAST_CACHED_AD:
        return lastCached;
      case MEAN_CACHED_ADS:
        return meanCached;
      case LAST_IMPRESSION_AD:
        return lastShown;
      case MEAN_IMPRESSION_ADS:
        return meanShown;
      case DEFAULT:
        return resolveDefaultBaseEcpm(type, lastShown, lastCached);
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  /**
   * Fallback chain ending with {@link #staticRegionEcpm(AdType)}.
   */
  private double resolveDefaultBaseEcpm(AdType type, double lastShown, double lastCached) {
    // Only positive values count as present, so a recorded 0.0 falls through to the next source.
    if (lastShown > 0.0) {
      return lastShown;
    }
    if (lastCached > 0.0) {
      return lastCached;
    }
    // Previous-session value is tried only when nothing has been shown or cached this session for
    // the type.
    double previousSessionGuarded = previousSessionBaseEcpm(type);
    if (previousSessionGuarded > 0.0) {
      return previousSessionGuarded;
    }
    // Final step; returns 0.0 when the static fallback is disabled.
    return staticRegionEcpm(type);
  }

  /** Returns the configured previous-session fallback value for {@code type} (0.0 if none). */
  private double previousSessionBaseEcpm(AdType type) {
    DefaultBaseEcpmConfig defaultBase = configFor$core_release(type).getDefaultBaseEcpmConfig();
    PreviousSessionFallback fallback = defaultBase.getPreviousSessionFallback();
    double raw;
    switch (fallback) {
      // NONE skips the multiplier and returns 0.0, which moves resolveDefaultBaseEcpm on to the
      // static fallback.
      case NONE:
        return 0.0;
      case LAST_IMPRESSION:
        raw = ((Number) previousSessionEcpm(type).getFirst()).doubleValue();
        break;
      case LAST_CACHED:
        raw = ((Number) previousSessionEcpm(type).getSecond()).doubleValue();
        break;
      case LAST_IMPRESSION_ANY_TYPE:
        raw = previousSessionAnyType();
        break;
      default:
        throw new NoWhenBranchMatchedException();
    }
    Double multiplier = defaultBase.getPreviousSessionMultiplier();
    // A zero or negative multiplier is ignored and treated as 1.0. Example: raw 1.2 with
    // multiplier 0.5 gives 0.6, and with multiplier 0 gives 1.2.
    if (!(multiplier.doubleValue() > 0.0)) {
      multiplier = null;
    }
    return raw * (multiplier != null ? multiplier.doubleValue() : 1.0);
  }

  /**
   * Lazy-loads the per-AdType previous-session shown and cached values from the last-session store.
   * Returns (shown, cached).
   */
  private Pair previousSessionEcpm(AdType type) {
    synchronized (previousSessionLock) {
      // Both values are loaded together on first access for the type; a missing stored value is
      // cached as 0.0.
      if (previousSessionLoaded.add(type)) {
        Double loadedShown = lastSessionEcpmStore.loadShown(type);
        previousSessionShown.put(type, loadedShown != null ? loadedShown.doubleValue() : 0.0);
        Double loadedCached = lastSessionEcpmStore.loadCached(type);
        previousSessionCached.put(type, loadedCached != null ? loadedCached.doubleValue() : 0.0);
      }
      Double shown = previousSessionShown.get(type);
      Double cached = previousSessionCached.get(type);
      return new Pair(shown != null ? shown.doubleValue() : 0.0, cached != null ? cached.doubleValue() : 0.0);
    }
  }

  /** Lazy-loads the cross-AdType "last session shown" value. */
  private double previousSessionAnyType() {
    synchronized (previousSessionLock) {
      // Loaded once per instance; later saves through saveShownAnyType do not change this cached
      // value.
      if (!previousSessionAnyTypeLoaded) {
        Double loaded = lastSessionEcpmStore.loadShownAnyType();
        previousSessionAnyTypeShown = loaded != null ? loaded.doubleValue() : 0.0;
        previousSessionAnyTypeLoaded = true;
      }
      return previousSessionAnyTypeShown;
    }
  }

  /**
   * Resolves a static region-keyed fallback ECPM for {@code type}, the configured default when the
   * region is not found, or 0.0 when disabled. Region key is uppercased.
   */
  private double staticRegionEcpm(AdType type) {
    StaticEcpmFallbackConfig staticConfig = configFor$core_release(type).getDefaultBaseEcpmConfig()
        .getStaticEcpmFallbackConfig();
    if (!staticConfig.getEnabled()) {
      return 0.0;
    }
    // Region comes from the injected provider, not from the Locale lookup in this class.
    String rawRegion = (String) regionProvider.invoke();
    String region = null;
    if (rawRegion != null) {
      // Uppercased with Locale.ROOT so lookups do not depend on the device locale. Example: "de"
      // is looked up as "DE".
      String upper = rawRegion.toUpperCase(Locale.ROOT);
      if (!StringsKt.isBlank(upper)) {
        region = upper;
      }
    }
    if (region != null) {
      Double value = (Double) staticConfig.getByRegion().get(region);
      if (value != null) {
        return value;
      }
    }
    // Used when the region is null, blank or absent from the per-region map.
    return staticConfig.getDefaultEcpm();
  }

  /** One ad type's bid floor config, and whether it came from a per-type override. */
  private static final class BidFloorEntry {
    final BidFloorConfig config;
    final boolean overridden;

    BidFloorEntry(BidFloorConfig config, boolean overridden) {
      this.config = config;
      this.overridden = overridden;
    }
  }
}
