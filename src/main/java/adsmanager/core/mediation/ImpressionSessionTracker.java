/*
 * Tracks ad impressions for the whole process in static state reached through one shared instance.
 * It keeps per-type last-impression times, session view counts, and in-app foreground time built
 * from lifecycle start and stop callbacks. Banner revenue samples are stamped with monotonic
 * seconds into a bounded deque, and a pause timeline records when banners could not accrue time
 * (background, full-screen ad, none visible). The estimator combines the samples, timeline and
 * settings into the banner basis. Banner reads and writes all take one lock, while impression and
 * foreground fields are used without it; the static initializer pauses the timeline before any
 * call, and reset returns to that same state.
 */
package adsmanager.core.mediation;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.CostAdjustedConfig;
import adsmanager.core.internal.Clock;
import adsmanager.core.internal.ElapsedRealtimeClock;
import adsmanager.core.internal.SystemClock;
import adsmanager.core.mediation.strategies.AdStrategy;
import adsmanager.core.mediation.strategies.BannerBasis;
import adsmanager.core.mediation.strategies.BannerBasisEstimator;
import adsmanager.core.mediation.strategies.BannerBasisSettings;
import adsmanager.core.mediation.strategies.BannerStamp;
import adsmanager.core.mediation.strategies.EligibleTimeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Process-wide impression tracking plus banner-revenue bookkeeping.
 *
 * Time-based values are derived on demand from `Clock`, which defaults to the system clock.
 */
public final class ImpressionSessionTracker implements DefaultLifecycleObserver {

    // Reasons the banner timeline can be paused; several can be active at once.
    public enum BannerPause {

        // The app is not in the foreground.
        BACKGROUND,

        // A full-screen ad is showing.
        FULL_SCREEN_AD,

        // No banner is currently visible.
        BANNER_HIDDEN;

        /**
         * Built once from values(), so getEntries hands every caller the same object.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Every field is static, so all calls through this instance share one process-wide store.
     */
    public static final @NotNull ImpressionSessionTracker INSTANCE = new ImpressionSessionTracker();

    /**
     * Wall-clock source for impression ages and foreground time; setClock$core_release swaps it
     * for all later reads.
     */
    private static @NotNull Clock clock = SystemClock.INSTANCE;
    /**
     * Used only for banner timing, through nowSeconds.
     */
    private static @NotNull Clock monotonicClock = ElapsedRealtimeClock.INSTANCE;

    // Lifecycle-tracked in-app foreground time.
    private static long foregroundAccumulatedMs = 0L;
    /**
     * Wall-clock ms when the current foreground span began, or null while not in the foreground;
     * onStart sets it only when null.
     */
    private static @Nullable Long foregroundStart = null;

    // Latest impressions.
    private static @Nullable Long lastImpressionForegroundMs = null;
    /**
     * Holds the epoch ms passed by the caller to recordImpression, not a clock reading.
     */
    private static @Nullable Long lastImpressionTimestamp = null;
    private static @Nullable AdType lastImpressionAdType = null;
    private static @Nullable AdStrategy lastImpressionStrategy = null;
    /**
     * Latest epoch ms per type, filled by recordImpression and, for banners, also by
     * recordBannerImpression; a missing key means no impression since the last reset.
     */
    private static final @NotNull Map<@NotNull AdType, @NotNull Long> lastImpressionByAdType = new LinkedHashMap<>();

    /**
     * Only countSessionView increments these, and a missing key reads as zero.
     */
    private static final @NotNull Map<@NotNull AdType, @NotNull Integer> viewCountByAdType = new LinkedHashMap<>();

    // Banner eligible-time tracking. All banner state is guarded by `bannerLock`.

    private static final @NotNull Object bannerLock = new Object();

    /**
     * Revenue stamps in arrival order, oldest first; every writer trims from the front until the
     * size is at most bufferSize.
     */
    private static final @NotNull ArrayDeque<BannerStamp> bannerStamps = new ArrayDeque<>();

    // Pause timeline for eligible-time computation. Starts paused.
    private static final @NotNull EligibleTimeline bannerTimeline = new EligibleTimeline();

    // Time of the most recent banner load, in monotonic seconds.
    private static double lastBannerLoadSeconds = Double.NEGATIVE_INFINITY;

    // Reference views currently displaying a loaded banner; the banner-hidden pause bit tracks
    // whether it is empty.
    private static final @NotNull Set<Object> visibleBanners = new LinkedHashSet<>();

    // Tunables behind the banner clock and value estimate; starts with every config default.
    private static @NotNull BannerBasisSettings basisSettings = new BannerBasisSettings(new CostAdjustedConfig());

    static {
        // Pauses BACKGROUND and BANNER_HIDDEN at time 0, so no eligible time accrues until onStart
        // and a visible banner have cleared both.
        INSTANCE.startPaused(bannerTimeline);
    }

    private ImpressionSessionTracker() {
    }

    private static long currentForegroundMs() {
        // Closed spans plus the open one. Example: 5000 accumulated, start at 10000, now 12500
        // gives 7500; in the background only the 5000 is returned.
        return foregroundAccumulatedMs + (foregroundStart != null ? clock.nowMs() - foregroundStart : 0L);
    }

    /** Monotonic seconds source for the banner clock. */
    private static double nowSeconds() {
        // Converts milliseconds to fractional seconds, e.g. 1500 ms gives 1.5.
        return monotonicClock.nowMs() / 1000.0;
    }

    /**
     * Cutoff for pruning the pause timeline: the TTL boundary, pulled back to the newest stamp
     * while the post-load grace window is active.
     */
    private static double pruneBoundary(final double now) {
        // Example: now 100 s with a 30 s TTL gives 70.
        final double ttlBoundary = now - basisSettings.getBannerBufferEntryTtlSeconds();
        // Before any load lastBannerLoadSeconds is negative infinity, so the difference is
        // infinite and the grace branch is skipped.
        if (now - lastBannerLoadSeconds < basisSettings.getLoadGraceSeconds()) {
            final @Nullable BannerStamp newest = bannerStamps.lastOrNull();
            if (newest != null) {
                // Example: load 2 s ago with 5 s grace and newest stamp at 60 gives min(70, 60) =
                // 60, so pause records back to that stamp are kept.
                return Math.min(ttlBoundary, newest.getRawSeconds());
            }
        }
        return ttlBoundary;
    }

    /**
     * Both pauses start at time 0; FULL_SCREEN_AD is left clear.
     */
    private void startPaused(final @NotNull EligibleTimeline timeline) {
        timeline.setPaused(BannerPause.BACKGROUND, true, 0);
        timeline.setPaused(BannerPause.BANNER_HIDDEN, true, 0);
    }

    /**
     * Estimate the banner basis from the buffered revenue samples.
     */
    @NotNull
    public static BannerBasis bannerBasis() {
        synchronized (bannerLock) {
            // Stamps, timeline, a single reading of now and the settings are all taken under the
            // lock, so the estimate reflects one consistent moment.
            return BannerBasisEstimator.INSTANCE.estimate(CollectionsKt.toList(bannerStamps), bannerTimeline, nowSeconds(), basisSettings);
        }
    }

    /**
     * Observable raw inputs of the active banner estimate.
     */
    @NotNull
    public static BannerClockSnapshot bannerClockSnapshot() {
        synchronized (bannerLock) {
            final double nowSeconds = nowSeconds();
            final int lastIndex = bannerStamps.getSize() - 1;
            final Iterable<?> pausedBy = bannerTimeline.getPausedBy();
            // Pause sources are reported by their toString, which for the enum is the constant
            // name.
            final List<String> pauseNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pausedBy, 10));
            for (final Object source : pausedBy) {
                pauseNames.add(source.toString());
            }
            final int visibleBannerCount = visibleBanners.size();
            final List<BannerClockSnapshot.Stamp> stamps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bannerStamps, 10));
            int index = 0;
            for (final Object element : bannerStamps) {
                final BannerStamp stamp = (BannerStamp) element;
                final double eligibleAge = bannerTimeline.eligibleBetween(stamp.getRawSeconds(), nowSeconds);
                // A stamp is flagged when its eligible age exceeds the TTL, but the newest stamp
                // (index equal to lastIndex) never is; with stamps aged 50, 20 and 40 s and TTL
                // 30, only the first is flagged.
                final boolean wouldPrune = index < lastIndex && eligibleAge > basisSettings.getBannerBufferEntryTtlSeconds();
                stamps.add(new BannerClockSnapshot.Stamp(stamp.getRevenue(), eligibleAge, wouldPrune));
                index++;
            }
            // Infinite when no load has been recorded since the last reset.
            final double sinceLastLoad = nowSeconds - lastBannerLoadSeconds;
            // The abs check fails for infinity and for NaN, so secondsSinceLastLoad is null before
            // the first load; the basis is computed with the same now as the stamp ages.
            return new BannerClockSnapshot(
                /* pauseSources =*/ CollectionsKt.toList(pauseNames),
                /* visibleBannerCount =*/ visibleBannerCount,
                /* stamps =*/ stamps,
                /* secondsSinceLastLoad =*/ Math.abs(sinceLastLoad) <= Double.MAX_VALUE ? Double.valueOf(sinceLastLoad) : null,
                /* loadGraceActive =*/ nowSeconds - lastBannerLoadSeconds < basisSettings.getLoadGraceSeconds(),
                /* basis =*/ BannerBasisEstimator.INSTANCE.estimate(CollectionsKt.toList(bannerStamps), bannerTimeline, nowSeconds, basisSettings),
                /* bufferSize =*/ basisSettings.getBufferSize(),
                /* bannerBufferEntryTtlSeconds =*/ basisSettings.getBannerBufferEntryTtlSeconds(),
                /* bannerDurationFloorSeconds =*/ basisSettings.getBannerDurationFloorSeconds(),
                /* bannerDurationCeilSeconds =*/ basisSettings.getBannerDurationCeilSeconds());
        }
    }

    /** The buffered revenue samples the banner estimate is built from. */
    @NotNull
    public static List<@NotNull Double> bannerRevenues() {
        synchronized (bannerLock) {
            // Values come out oldest first in a new list, so later buffer changes don't alter it.
            final List<Double> revenues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bannerStamps, 10));
            for (final Object element : bannerStamps) {
                revenues.add(((BannerStamp) element).getRevenue());
            }
            return revenues;
        }
    }

    /** Apply new banner tunables to the local estimate pipeline. */
    public static void configureBannerBasis(final @NotNull CostAdjustedConfig config) {
        synchronized (bannerLock) {
            // Replaces all tunables at once, then drops the oldest stamps if the new buffer size
            // is smaller; the pause timeline is not pruned here.
            basisSettings = new BannerBasisSettings(config);
            // Keep the retained stamps within the new buffer size.
            while (bannerStamps.getSize() > basisSettings.getBufferSize()) {
                bannerStamps.removeFirst();
            }
        }
    }

    /**
     * Count one session view for this ad type.
     */
    public static void countSessionView(final @NotNull AdType adType) {
        // A first call for a type stores 1, since sessionViewCount returns 0 for a missing key.
        viewCountByAdType.put(adType, sessionViewCount(adType) + 1);
    }

    /**
     * Session view count for banners.
     */
    public static int getBannerImpressionCount() {
        // Reads the view counter, which recordBannerImpression does not change.
        return sessionViewCount(AdType.BANNER);
    }

    @NotNull
    public static Clock getClock$core_release() {
        return clock;
    }

    @Nullable
    public static AdType getLastImpressionAdType() {
        return lastImpressionAdType;
    }

    @Nullable
    public static AdStrategy getLastImpressionStrategy() {
        return lastImpressionStrategy;
    }

    @Nullable
    public static Long getLastImpressionTimestamp() {
        return lastImpressionTimestamp;
    }

    @NotNull
    public static Clock getMonotonicClock$core_release() {
        return monotonicClock;
    }

    /** Milliseconds since the last impression, measured against in-app foreground time. */
    @Nullable
    public static Long inAppMillisecondsSinceLastImpression() {
        final Long snapshot = lastImpressionForegroundMs;
        // Uses foreground time, so background periods are excluded: impression at 60000 foreground
        // ms, now 75000, gives 15000; null before any recordImpression.
        return snapshot != null ? currentForegroundMs() - snapshot : null;
    }

    public static long millisecondsSinceSessionLastImpression(final @NotNull AdType adType) {
        // Returns -1 when the type has no entry; otherwise subtracts the stored epoch ms from the
        // current clock, which can be negative if the caller passed a future timestamp.
        return lastImpressionByAdType.get(adType) != null ? clock.nowMs() - lastImpressionByAdType.get(adType) : -1L;
    }

    /** Milliseconds since the most recent video impression in this process, or -1 when none. */
    public static long millisecondsSinceSessionLastVideoImpression() {
        final Long persistedInterstitial = lastImpressionByAdType.get(AdType.INTERSTITIAL);
        final Long persistedRewarded = lastImpressionByAdType.get(AdType.REWARDED);
        final List<Long> candidates = new ArrayList<>();
        if (persistedInterstitial != null) {
            candidates.add(persistedInterstitial);
        }
        if (persistedRewarded != null) {
            candidates.add(persistedRewarded);
        }
        // Keeps the later of the two times. Example: interstitial 1000, rewarded 3000, now 4000
        // gives 1000; neither present gives -1.
        Long last = null;
        for (final Long candidate : candidates) {
            if (last == null || last.compareTo(candidate) < 0) {
                last = candidate;
            }
        }
        return last != null ? clock.nowMs() - last : -1L;
    }

    /**
     * Only onStart and onStop affect state; the other lifecycle callbacks do nothing.
     */
    @Override
    public void onCreate(@NotNull LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(@NotNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NotNull LifecycleOwner owner) {
    }

    @Override
    public void onResume(@NotNull LifecycleOwner owner) {
    }

    // Foreground tracking. Returning to the foreground clears only the BACKGROUND pause, not every
    // pause source.
    @Override
    public void onStart(@NotNull LifecycleOwner owner) {
        // A second onStart without an onStop keeps the original start, so the running span isn't
        // restarted and no time is lost.
        if (foregroundStart == null) {
            foregroundStart = clock.nowMs();
        }
        setBannerPaused(BannerPause.BACKGROUND, false);
    }

    @Override
    public void onStop(@NotNull LifecycleOwner owner) {
        // Closes the open span into the total; a stop without a start adds nothing but still sets
        // the BACKGROUND pause.
        final Long snapshot = foregroundStart;
        if (snapshot != null) {
            foregroundAccumulatedMs += clock.nowMs() - snapshot;
            foregroundStart = null;
        }
        setBannerPaused(BannerPause.BACKGROUND, true);
    }

    public static void recordBannerImpression() {
        // Uses the clock rather than a caller time, and updates neither the last-impression fields
        // nor the view counts.
        lastImpressionByAdType.put(AdType.BANNER, clock.nowMs());
    }

    /**
     * Record a banner load; starts the post-load grace window.
     */
    public static void recordBannerLoaded() {
        synchronized (bannerLock) {
            // Opens the grace window read by pruneBoundary and by the snapshot's loadGraceActive;
            // it ends once loadGraceSeconds of monotonic time has passed.
            lastBannerLoadSeconds = nowSeconds();
        }
    }

    /**
     * Append a revenue sample to the eligible-time buffer, trimming beyond the configured buffer
     * size, and prune the pause timeline before the prune boundary.
     */
    public static void recordBannerRevenue(final double microVnd) {
        synchronized (bannerLock) {
            final double now = nowSeconds();
            // Revenue is stored with the raw monotonic time; eligible ages are derived from it
            // later through the timeline.
            bannerStamps.addLast(new BannerStamp(microVnd, now));
            // With a buffer size of 3 and four stamps, the oldest is removed.
            while (bannerStamps.getSize() > basisSettings.getBufferSize()) {
                bannerStamps.removeFirst();
            }
            // Pause history is trimmed on every sample, using the boundary that respects the grace
            // window.
            bannerTimeline.pruneBefore(pruneBoundary(now));
        }
    }

    /**
     * Record that an impression was shown.
     */
    public static void recordImpression(final long forEpochMs, final @NotNull AdType forAdType, final @NotNull AdStrategy forStrategy) {
        // Captures foreground time now, while the stored timestamp is whatever the caller passed;
        // the view count is left to countSessionView.
        lastImpressionForegroundMs = currentForegroundMs();
        lastImpressionTimestamp = forEpochMs;
        lastImpressionAdType = forAdType;
        lastImpressionStrategy = forStrategy;
        lastImpressionByAdType.put(forAdType, forEpochMs);
    }

    /**
     * Clears impression state without the lock, then banner state under it. The open foreground
     * span is dropped and BACKGROUND is paused again, so neither foreground time nor banner time
     * grows until the next onStart.
     */
    public static void reset() {
        foregroundAccumulatedMs = 0L;
        foregroundStart = null;
        lastImpressionForegroundMs = null;
        lastImpressionTimestamp = null;
        lastImpressionAdType = null;
        lastImpressionStrategy = null;
        lastImpressionByAdType.clear();
        viewCountByAdType.clear();

        synchronized (bannerLock) {
            bannerStamps.clear();
            visibleBanners.clear();
            bannerTimeline.reset();
            // Re-applies the initial pauses after the timeline reset, matching the static
            // initializer.
            INSTANCE.startPaused(bannerTimeline);
            lastBannerLoadSeconds = Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Eligible banner-clock seconds since the most recent revenue sample, or null when the buffer
     * is empty.
     */
    @Nullable
    public static Double secondsSinceLastBanner() {
        synchronized (bannerLock) {
            final @Nullable BannerStamp lastStamp = bannerStamps.lastOrNull();
            // Eligible seconds from the newest stamp to now, as computed by the timeline's
            // eligibleBetween.
            return lastStamp != null ? bannerTimeline.eligibleBetween(lastStamp.getRawSeconds(), nowSeconds()) : null;
        }
    }

    /**
     * Interstitial plus rewarded session view count.
     */
    public static int sessionVideoViewCount() {
        // Sum of interstitial and rewarded counts; banners are not included.
        return sessionViewCount(AdType.INTERSTITIAL) + sessionViewCount(AdType.REWARDED);
    }

    /**
     * Session view count for the ad type since the last reset.
     */
    public static int sessionViewCount(final @NotNull AdType adType) {
        final Integer count = viewCountByAdType.get(adType);
        return count != null ? count : 0;
    }

    /**
     * Set or clear one reason banner sampling is paused.
     */
    public static void setBannerPaused(final @NotNull BannerPause source, final boolean paused) {
        synchronized (bannerLock) {
            final double now = nowSeconds();
            // Sources are independent, so clearing one leaves the others in force.
            bannerTimeline.setPaused(source, paused, now);
            // Pause history is pruned only when a source is cleared, not when one is set.
            if (!paused) {
                bannerTimeline.pruneBefore(pruneBoundary(now));
            }
        }
    }

    /**
     * Register or unregister one live reference view as visually displaying a loaded banner.
     */
    public static void setBannerVisible(final @NotNull Object view, final boolean visible) {
        synchronized (bannerLock) {
            if (visible) {
                // Set semantics mean adding the same view twice is one entry, and removing an
                // unknown view does nothing.
                visibleBanners.add(view);
            } else {
                visibleBanners.remove(view);
            }
            // The nested setBannerPaused takes the same lock again, which Java monitors allow;
            // BANNER_HIDDEN is set exactly when no view remains.
            INSTANCE.setBannerPaused(BannerPause.BANNER_HIDDEN, visibleBanners.isEmpty());
        }
    }

    public static void setClock$core_release(@NotNull Clock clock) {
        // Affects impression ages and foreground time from the next read; values already stored
        // keep the old clock's timebase.
        ImpressionSessionTracker.clock = clock;
    }

    /** Set the monotonic clock that drives the banner timing. */
    public static void setMonotonicClock$core_release(@NotNull Clock clock) {
        // Stamps already stored keep the old clock's seconds, so ages compare values from both
        // clocks until they leave the buffer.
        ImpressionSessionTracker.monotonicClock = clock;
    }
}
