/*
 * Enumerates ad networks, each with a display rawValue, and parses free-form network names into
 * constants. Companion.fromString lowercases the name with Locale.ROOT and matches it against a
 * fixed set of lowercase names, several of which map to the same constant. Anything else returns
 * UNKNOWN, so parsing a non-null name never fails.
 */
package adsmanager.core.api;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;


public enum AdNetwork {

    AD_COLONY("AdColony"),
    ADMOB("Google AdMob"),
    AL_MEDIATION("Al Mediation"),
    APP_LOVIN("AppLovin"),
    APPLOVIN_EXCHANGE("APPLOVIN_EXCHANGE"),
    APS("APS"),
    BID_MACHINE("BidMachine"),
    BIGO_ADS("BigoAds"),
    CHART_BOOST("ChartBoost"),
    DIRECT_DEALS("DirectDeals"),
    DT_EXCHANGE("DT Exchange"),
    FACEBOOK("Facebook"),
    FYBER("Fyber"),
    HYPR_MX("HyprMX"),
    IN_MOBI("InMobi"),
    IN_MOBI_NATIVE("INMOBI_NATIVE_BIDDING"),
    IRON_SOURCE("ironSource"),
    LIFTOFF("Liftoff Monetize"),
    MINTEGRAL("Mintegral"),
    MOBILE_FUX("MobileFux"),
    MOLOCO("Moloco"),
    OGURY("Ogury"),
    PANGLE("Pangle"),
    SCALEMONK("Scalemonk"),
    SMAAO("Smaao"),
    SUPER_AWESOME("SuperAwesome"),
    TAP_JOY("TapJoy"),
    TENCENT("Tencent"),
    UN("Un"),
    UNITY_ADS("Unity Ads"),
    VERVE("Verve"),
    VUNGLE("Vungle"),
    YANDEX("Yandex"),
    UNKNOWN("Unknown");

    /**
     * Holds the constants in declaration order, built once from values() for getEntries.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Display text for the constant, not the key fromString matches on. Lowercasing it hits a case
     * for every constant except AL_MEDIATION.
     */
    @NotNull
    private final String rawValue;

    AdNetwork(@NotNull String rawValue) {
        this.rawValue = rawValue;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getRawValue() {
        return rawValue;
    }

    /** The same as Companion.fromString, for Kotlin callers. */
    @NotNull
    public static AdNetwork fromString(@NotNull String name) {
        return Companion.fromString(name);
    }

    public static final class Companion {

        /**
         * Delegates to the private constructor and ignores the marker; the Companion field below
         * is created through it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        @NotNull
        public static AdNetwork fromString(@NotNull String name) {
            String lowerName = name.toLowerCase(Locale.ROOT);

            // Matching is exact after lowercasing and no trimming is done, so a name with a
            // leading space, or any spelling variant not listed, falls through to UNKNOWN.
            switch (lowerName) {
                // Several spellings map to one constant here. Adding an alias means adding another
                // lowercase case label.
                case "admob":
                case "google ad manager":
                case "google admob":
                case "google admob native":
                    return AdNetwork.ADMOB;

                case "facebook":
                case "meta audience network":
                case "meta":
                    return AdNetwork.FACEBOOK;

                case "applovin":
                    return AdNetwork.APP_LOVIN;

                case "tapjoy":
                    return AdNetwork.TAP_JOY;

                case "mobilefux":
                    return AdNetwork.MOBILE_FUX;

                case "scalemonk":
                    return AdNetwork.SCALEMONK;

                case "amazon ad marketplace":
                case "aps":
                    return AdNetwork.APS;

                case "fyber":
                    return AdNetwork.FYBER;

                case "vungle":
                    return AdNetwork.VUNGLE;

                case "bidmachine":
                    return AdNetwork.BID_MACHINE;

                case "verve":
                    return AdNetwork.VERVE;

                case "liftoff":
                case "liftoff monetize":
                case "liftoff monetize native":
                    return AdNetwork.LIFTOFF;

                case "ironsource":
                case "ironsourceads":
                    return AdNetwork.IRON_SOURCE;

                case "unity ads":
                case "unityads":
                    return AdNetwork.UNITY_ADS;

                case "pangle":
                    return AdNetwork.PANGLE;

                case "smaao":
                    return AdNetwork.SMAAO;

                case "superawesome":
                    return AdNetwork.SUPER_AWESOME;

                case "ogury":
                    return AdNetwork.OGURY;

                case "hyprmx":
                    return AdNetwork.HYPR_MX;

                case "yandex":
                    return AdNetwork.YANDEX;

                case "tencent":
                    return AdNetwork.TENCENT;

                case "applovin_exchange":
                    return AdNetwork.APPLOVIN_EXCHANGE;

                case "directdeals":
                    return AdNetwork.DIRECT_DEALS;

                // Example: AL_MEDIATION.getRawValue() is 'Al Mediation', which lowercases to 'al
                // mediation'. Only 'al_mediation' is listed, so that raw value parses to UNKNOWN.
                case "al_mediation":
                    return AdNetwork.AL_MEDIATION;

                case "adcolony":
                    return AdNetwork.AD_COLONY;

                case "moloco":
                    return AdNetwork.MOLOCO;

                case "inmobi":
                    return AdNetwork.IN_MOBI;

                case "mintegral":
                    return AdNetwork.MINTEGRAL;

                case "chartboost":
                    return AdNetwork.CHART_BOOST;

                case "dt exchange":
                    return AdNetwork.DT_EXCHANGE;

                case "bigoads":
                    return AdNetwork.BIGO_ADS;

                case "un":
                    return AdNetwork.UN;

                case "inmobi_native_bidding":
                    return AdNetwork.IN_MOBI_NATIVE;

                // Any unlisted name returns UNKNOWN rather than throwing, and that includes
                // 'unknown', which is UNKNOWN's own lowercased rawValue.
                default:
                    return AdNetwork.UNKNOWN;
            }
        }
    }

    /**
     * fromString is static and needs no instance; this field gives callers a Companion object to
     * reference.
     */
    @NotNull
    public static final Companion Companion = new Companion(null);
}
