/*
 * Holds the quality findings for one ad: the fixed identity given at construction, plus advertiser
 * details, duration, per-source counters and the advertised app ids. storeAppId is the main
 * writer. It checks that an id looks like an Android package name, records which source reported
 * it, and upgrades that source only when a more reliable one reports the same id. It also keeps a
 * matching Play Store URL list. The counters and collections are swapped for new values rather
 * than changed in place, and snapshot gives a second instance that shares the current values.
 */
package adsmanager.core.adqualitykit.models;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;

public final class AdQualityInfo {
    @NotNull
    public static final Companion companion = new Companion(null);
    @NotNull
    private static final Regex packageNamePattern = new Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");
    @Nullable
    private String advertiserDomain;
    @Nullable
    private String advertiserLink;
    @Nullable
    private Double duration;
    @NotNull
    private final String adUnitId;
    @NotNull
    private final AdQualityAdType adType;
    @NotNull
    private final String networkName;
    @Nullable
    private final Map<String, Object> metadata;
    private final long timestamp;
    /**
     * Ids in first-seen order. An id is appended only when it has no entry in extractionSources,
     * and storeAppId then adds that entry, so no id appears twice.
     */
    @NotNull
    private List<String> appStoreIds;
    @NotNull
    private List<String> appStoreUrls;
    /**
     * Maps each stored app id to the most reliable source that has reported it so far.
     */
    @NotNull
    private Map<String, String> extractionSources;
    @NotNull
    private Map<String, Integer> externalNavigationCounts;
    @NotNull
    private Map<String, Integer> overlayPresentationCounts;

    /**
     * Every collection starts empty; the findings are filled in later through the release-only
     * setters and storeAppId.
     */
    public AdQualityInfo(@NotNull String adUnitId, @NotNull AdQualityAdType adType, @NotNull String networkName, @Nullable Map<String, ? extends Object> metadata, long timestamp) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.networkName = networkName;
        this.metadata = (Map<String, Object>) metadata;
        this.timestamp = timestamp;
        appStoreUrls = EmptyList.INSTANCE;
        appStoreIds = EmptyList.INSTANCE;
        extractionSources = MapsKt.emptyMap();
        externalNavigationCounts = MapsKt.emptyMap();
        overlayPresentationCounts = MapsKt.emptyMap();
    }

    /**
     * A missing key counts as 0, so the first call for "webview" stores 1 and the second stores 2.
     * The field is reassigned to the result of MapsKt.plus instead of having the held map written
     * into.
     */
    public final void countExternalNavigation(@NotNull String source) {
        Map<String, Integer> map = this.externalNavigationCounts;
        Integer current = map.get(source);
        int count;
        if (current != null) {
            count = current;
        } else {
            count = 0;
        }
        count++;
        Integer newCount = count;
        this.externalNavigationCounts = MapsKt.plus(map, new Pair<>(source, newCount));
    }

    /**
     * Same counting as external navigation, keyed by overlay signal instead of by source.
     */
    public final void countOverlayPresentation(@NotNull String signal) {
        Map<String, Integer> map = this.overlayPresentationCounts;
        Integer current = map.get(signal);
        int intValue;
        if (current != null) {
            intValue = current;
        } else {
            intValue = 0;
        }
        intValue++;
        Integer value = (intValue);
        this.overlayPresentationCounts = MapsKt.plus(map, new Pair<>(signal, value));
    }

    @NotNull
    public final AdQualityAdType getAdType() {
        return this.adType;
    }

    @NotNull
    public final String getAdUnitId() {
        return this.adUnitId;
    }

    @Nullable
    public final String getAdvertiserDomain() {
        return advertiserDomain;
    }

    @Nullable
    public final String getAdvertiserLink() {
        return advertiserLink;
    }

    @NotNull
    public final List<String> getAppStoreIds() {
        return appStoreIds;
    }

    @NotNull
    public final List<String> getAppStoreUrls() {
        return appStoreUrls;
    }

    @Nullable
    public final Double getDuration() {
        return duration;
    }

    @NotNull
    public final Map<String, Integer> getExternalNavigationCounts() {
        return externalNavigationCounts;
    }

    @NotNull
    public final Map<String, String> getExtractionSources() {
        return extractionSources;
    }

    /**
     * True as soon as storeAppId has accepted one valid package name.
     */
    public final boolean getHasAdvertisedAppInfo() {
        return !appStoreIds.isEmpty();
    }

    @Nullable
    public final Map<String, Object> getMetadata() {
        return this.metadata;
    }

    @NotNull
    public final String getNetworkName() {
        return this.networkName;
    }

    @NotNull
    public final Map<String, Integer> getOverlayPresentationCounts() {
        return overlayPresentationCounts;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setAdvertiserDomain(@Nullable String domain) {
        this.advertiserDomain = domain;
    }

    public final void setAdvertiserLink(@Nullable String link) {
        this.advertiserLink = link;
    }

    public final void setAppStoreIds$core_release(@NotNull List<String> list) {
        appStoreIds = list;
    }

    public final void setAppStoreUrls$core_release(@NotNull List<String> list) {
        appStoreUrls = list;
    }

    public final void setDuration(@Nullable Double d) {
        duration = d;
    }

    public final void setExternalNavigationCounts$core_release(@NotNull Map<String, Integer> map) {
        externalNavigationCounts = map;
    }

    public final void setExtractionSources$core_release(@NotNull Map<String, String> map) {
        extractionSources = map;
    }

    public final void setOverlayPresentationCounts$core_release(@NotNull Map<String, Integer> map) {
        overlayPresentationCounts = map;
    }

    /**
     * The new instance gets the same list and map references, not copies. The update methods here
     * reassign those fields instead of writing into them, so later counts and ids on this object
     * do not show up in the snapshot.
     */
    @NotNull
    public final AdQualityInfo snapshot() {
        AdQualityInfo info = new AdQualityInfo(adUnitId, adType, networkName, metadata, timestamp);
        info.appStoreIds = appStoreIds;
        info.appStoreUrls = appStoreUrls;
        info.extractionSources = extractionSources;
        info.externalNavigationCounts = externalNavigationCounts;
        info.overlayPresentationCounts = overlayPresentationCounts;
        info.advertiserDomain = advertiserDomain;
        info.advertiserLink = advertiserLink;
        info.duration = duration;
        return info;
    }

    // Returns true when the app id is new or now comes from a more reliable source.
    public final boolean storeAppId(@NotNull String appId, @NotNull String source) {
        // An invalid id returns false before any state changes. Example: "com.a" from
        // HTML_ID_Pattern is appended and returns true. The same id later from Ad_Response scores
        // 90 against 30, so the source is upgraded and true is returned. A third report from
        // HTML_URL_Full scores 60 against 90 and returns false.
        Companion companion = AdQualityInfo.companion;
        boolean validPackageName = companion.isValidPackageName(appId);
        boolean changed = false;
        if (!validPackageName) {
            return false;
        }
        String previous = extractionSources.get(appId);
        if (previous == null) {
            appStoreIds = CollectionsKt.plus((Collection) appStoreIds, appId);
            changed = true;
        } else if (companion.reliability(source) > companion.reliability(previous)) {
            changed = true;
        }
        if (changed) {
            Map<String, String> map = extractionSources;
            Map value;
            // A one-entry map serves the first id. Later ids get a LinkedHashMap copy, so
            // insertion order is kept and an upgraded id keeps its position.
            if (map.isEmpty()) {
                value = Collections.singletonMap(appId, source);
            } else {
                value = new LinkedHashMap<>(map);
                value.put(appId, source);
            }
            extractionSources = value;
        }
        // This runs even when nothing changed, and the contains check keeps each Play Store URL
        // listed once.
        String str = companion.playStoreUrl(appId);
        if (!appStoreUrls.contains(str)) {
            appStoreUrls = CollectionsKt.plus((Collection) appStoreUrls, str);
        }
        return changed;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Higher values mark more trustworthy extraction sources.
        private final int reliability(String source) {
            // Unrecognised sources score 20, below every named one. Because storeAppId needs a
            // strictly higher score, a tie such as Overlay against External_App_Store_Navigation
            // (both 100) leaves the recorded source unchanged.
            switch (source) {
                case "Play_Store_Overlay":
                    return 100;
                case "HTML_URL_Full":
                    return 60;
                case "HTML_URL_Generic":
                    return 40;
                case "Ad_Response":
                    return 90;
                case "External_App_Store_Navigation":
                    return 100;
                case "HTML_ID_Pattern":
                    return 30;
                default:
                    break;
            }
            return 20;
        }

        public final boolean isValidPackageName(@NotNull String packageName) {
            // The length limit is checked before the pattern, so names over 255 characters are
            // rejected without being matched.
            return packageName.length() <= 255 && AdQualityInfo.packageNamePattern.matches(packageName);
        }

        @NotNull
        public final String playStoreUrl(@NotNull String packageName) {
            // The package name is appended as it is, without URL encoding. Ids that pass
            // isValidPackageName contain only letters, digits, underscores and dots.
            return "https://play.google.com/store/apps/details?id=".concat(packageName);
        }

        private Companion() {
        }
    }

    /**
     * These constants hold exactly the strings that reliability scores, so passing one of them
     * avoids the default score of 20.
     */
    public static final class ExtractionSource {
        @NotNull
        public static final String AD_RESPONSE = "Ad_Response";
        @NotNull
        public static final String EXTERNAL_NAVIGATION = "External_App_Store_Navigation";
        @NotNull
        public static final String HTML_ID_PATTERN = "HTML_ID_Pattern";
        @NotNull
        public static final String HTML_URL_FULL = "HTML_URL_Full";
        @NotNull
        public static final String HTML_URL_GENERIC = "HTML_URL_Generic";
        @NotNull
        public static final String OVERLAY = "Play_Store_Overlay";
        @NotNull
        public static final ExtractionSource INSTANCE = new ExtractionSource();

        private ExtractionSource() {
        }
    }
}
