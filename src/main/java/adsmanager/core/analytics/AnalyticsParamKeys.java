/*
 * Holds the string keys for analytics event parameters as public constants, and what gets emitted
 * is each constant's string, which does not always match its name. The constants fall into prefix
 * groups: bid floor and ceiling settings, caching, configuration, memory, elapsed times, session
 * view counts, strategy comparisons, and three per-source revenue groups prefixed LP_, MAX_ and
 * X3M_. The class holds no behaviour and no mutable state, and INSTANCE is its only object.
 */
package adsmanager.core.analytics;

import org.jetbrains.annotations.NotNull;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant that
 * javac copies into any class that reads it; changing a value means recompiling those callers too,
 * or they go on sending the old string.
 */
public final class AnalyticsParamKeys {
    @NotNull
    public static final String ADNET_MULTIPLIER = "adnet_multiplier";
    @NotNull
    public static final String ADS_CLEARED_COUNT = "ads_cleared_count";
    @NotNull
    public static final String AD_NETWORK = "ad_network";
    /**
     * AD_UNIT's string is "provider_placement_id", not "ad_unit"; searches over emitted events
     * must use the string, and renaming the constant alone leaves the emitted key unchanged.
     */
    @NotNull
    public static final String AD_UNIT = "provider_placement_id";
    @NotNull
    public static final String ANALYTICS_STACK = "analytics_stack";
    /**
     * The APS_ keys, through APS_TEST_MODE, cover one bid source's state, test mode, configured
     * slot count and app-key presence, plus each bid's result, error and latency in milliseconds.
     */
    @NotNull
    public static final String APS_APP_KEY_PRESENT = "aps_app_key_present";
    @NotNull
    public static final String APS_BID_ERROR = "aps_bid_error";
    @NotNull
    public static final String APS_BID_LATENCY_MS = "aps_bid_latency_ms";
    @NotNull
    public static final String APS_BID_RESULT = "aps_bid_result";
    @NotNull
    public static final String APS_SLOTS_CONFIGURED = "aps_slots_configured";
    @NotNull
    public static final String APS_STATE = "aps_state";
    @NotNull
    public static final String APS_TEST_MODE = "aps_test_mode";
    /**
     * Keys ending in _ms, _mb, _dp or _seconds name their unit in the key itself; for example,
     * BACKOFF_DELAY_MS is a delay in milliseconds, and a value of 2000 under it means two seconds.
     */
    @NotNull
    public static final String BACKOFF_DELAY_MS = "backoff_delay_ms";
    /**
     * The BACK_TO_BACK_ keys use the same seven suffixes as the SWAP_ group further down: blocked
     * network, blocked term, config fixed threshold, config mode, config percentage threshold,
     * revenue and state. Keep the two groups aligned when one gains a key.
     */
    @NotNull
    public static final String BACK_TO_BACK_BLOCKED_NETWORK = "back_to_back_blocked_network";
    @NotNull
    public static final String BACK_TO_BACK_BLOCKED_TERM = "back_to_back_blocked_term";
    @NotNull
    public static final String BACK_TO_BACK_CONFIG_FIXED_THRESHOLD = "back_to_back_config_fixed_threshold";
    @NotNull
    public static final String BACK_TO_BACK_CONFIG_MODE = "back_to_back_config_mode";
    @NotNull
    public static final String BACK_TO_BACK_CONFIG_PERCENTAGE_THRESHOLD = "back_to_back_config_percentage_threshold";
    @NotNull
    public static final String BACK_TO_BACK_REVENUE = "back_to_back_revenue";
    @NotNull
    public static final String BACK_TO_BACK_STATE = "back_to_back_state";
    /**
     * Banner keys through BANNER_WIDTH cover the adaptive flag, format, height, width and slot
     * width; only the slot width names its unit, dp, in the key.
     */
    @NotNull
    public static final String BANNER_ADAPTIVE = "banner_adaptive";
    @NotNull
    public static final String BANNER_FORMAT = "banner_format";
    @NotNull
    public static final String BANNER_HEIGHT = "banner_height";
    @NotNull
    public static final String BANNER_SLOT_WIDTH_DP = "banner_slot_width_dp";
    @NotNull
    public static final String BANNER_WIDTH = "banner_width";
    /**
     * The BID_CEILING_ keys describe the ceiling: its value, algorithm, base eCPM, enabled flag,
     * fixed value and multiplier.
     */
    @NotNull
    public static final String BID_CEILING = "bid_ceiling";
    @NotNull
    public static final String BID_CEILING_ALGORITHM = "bid_ceiling_algorithm";
    @NotNull
    public static final String BID_CEILING_BASE_ECPM = "bid_ceiling_base_ecpm";
    @NotNull
    public static final String BID_CEILING_ENABLED = "bid_ceiling_enabled";
    @NotNull
    public static final String BID_CEILING_FIXED_VALUE = "bid_ceiling_fixed_value";
    @NotNull
    public static final String BID_CEILING_MULTIPLIER = "bid_ceiling_multiplier";
    /**
     * The BID_FLOOR_ group, the largest here, runs through BID_FLOOR_STATIC_FALLBACK_ENABLED and
     * splits into dynamic (decay, gain, max retries), corridor and eCPM user floor subgroups
     * around the shared floor, algorithm and enabled keys.
     */
    @NotNull
    public static final String BID_FLOOR = "bid_floor";
    @NotNull
    public static final String BID_FLOOR_ALGORITHM = "bid_floor_algorithm";
    @NotNull
    public static final String BID_FLOOR_ALLOW_ZERO = "bid_floor_allow_zero";
    @NotNull
    public static final String BID_FLOOR_BASE_ECPM_CALCULATION = "bid_floor_base_ecpm_calculation";
    @NotNull
    public static final String BID_FLOOR_CORRIDOR_OPTIMIZE_ENABLED = "bid_floor_corridor_optimize_enabled";
    @NotNull
    public static final String BID_FLOOR_CORRIDOR_VALUES = "bid_floor_corridor_values";
    @NotNull
    public static final String BID_FLOOR_DEFAULT_PREVIOUS_SESSION_FALLBACK = "bid_floor_default_previous_session_fallback";
    @NotNull
    public static final String BID_FLOOR_DYNAMIC_DECAY = "bid_floor_dynamic_decay";
    @NotNull
    public static final String BID_FLOOR_DYNAMIC_GAIN = "bid_floor_dynamic_gain";
    @NotNull
    public static final String BID_FLOOR_DYNAMIC_MAX_RETRIES = "bid_floor_dynamic_max_retries";
    /**
     * The five ECPM_USER_FLOOR keys carry that floor's settings: enabled flag, list size, minimum
     * history, minimum show percentage and percentile.
     */
    @NotNull
    public static final String BID_FLOOR_ECPM_USER_FLOOR_ENABLED = "bid_floor_ecpm_user_floor_enabled";
    @NotNull
    public static final String BID_FLOOR_ECPM_USER_FLOOR_LIST_SIZE = "bid_floor_ecpm_user_floor_list_size";
    @NotNull
    public static final String BID_FLOOR_ECPM_USER_FLOOR_MIN_HISTORY = "bid_floor_ecpm_user_floor_min_history";
    @NotNull
    public static final String BID_FLOOR_ECPM_USER_FLOOR_MIN_SHOW_PERCENTAGE = "bid_floor_ecpm_user_floor_min_show_percentage";
    @NotNull
    public static final String BID_FLOOR_ECPM_USER_FLOOR_PERCENTILE = "bid_floor_ecpm_user_floor_percentile";
    @NotNull
    public static final String BID_FLOOR_ENABLED = "bid_floor_enabled";
    @NotNull
    public static final String BID_FLOOR_HISTORY = "bid_floor_history";
    @NotNull
    public static final String BID_FLOOR_STATIC_FALLBACK_ENABLED = "bid_floor_static_fallback_enabled";
    /**
     * CACHE_ATTEMPT_ID pairs with EXPIRED_CACHE_ATTEMPT_ID further down; both use the same
     * cache_attempt_id wording so the two values can be matched in reports.
     */
    @NotNull
    public static final String CACHE_ATTEMPT_ID = "cache_attempt_id";
    @NotNull
    public static final String CACHE_RETRY_COUNT = "cache_retry_count";
    @NotNull
    public static final String CACHE_STRATEGY = "cache_strategy";
    /**
     * CONFIG_ keys describe a configuration fetch and its contents: what triggered it, a field and
     * its value, the size and the source.
     */
    @NotNull
    public static final String CONFIG_FETCH_TRIGGER = "config_fetch_trigger";
    @NotNull
    public static final String CONFIG_FIELD = "config_field";
    @NotNull
    public static final String CONFIG_SIZE = "config_size";
    @NotNull
    public static final String CONFIG_SOURCE = "config_source";
    @NotNull
    public static final String CONFIG_VALUE = "config_value";
    @NotNull
    public static final String CONSENT_CHANGED = "consent_changed";
    @NotNull
    public static final String CREATIVE_ID = "creative_id";
    @NotNull
    public static final String CREATIVE_MULTIPLIER = "creative_multiplier";
    @NotNull
    public static final String CURRENCY = "currency";
    @NotNull
    public static final String DEVICE_TYPE = "device_type";
    @NotNull
    public static final String DO_NOT_SELL = "do_not_sell";
    /**
     * ECPM and ECPM_BASE sit alongside three multiplier keys, ECPM_MULTIPLIER, ADNET_MULTIPLIER
     * and CREATIVE_MULTIPLIER, each reported as its own parameter.
     */
    @NotNull
    public static final String ECPM = "ecpm";
    @NotNull
    public static final String ECPM_BASE = "ecpm_base";
    @NotNull
    public static final String ECPM_MULTIPLIER = "ecpm_multiplier";
    @NotNull
    public static final String ERROR_CODE = "error_code";
    @NotNull
    public static final String ERROR_DESCRIPTION = "error_description";
    @NotNull
    public static final String ERROR_SOURCE = "error_source";
    @NotNull
    public static final String EXPIRED_CACHE_ATTEMPT_ID = "expired_cache_attempt_id";
    @NotNull
    public static final String FAILURE_REASON = "failure_reason";
    @NotNull
    public static final String FETCH_DURATION = "fetch_duration";
    /**
     * FIU's string is "first_install_id"; the constant's letters do not appear in it, so find this
     * key in event data by the string.
     */
    @NotNull
    public static final String FIU = "first_install_id";
    @NotNull
    public static final String FLOOR_RETRY_COUNT = "floor_retry_count";
    @NotNull
    public static final String FORCE_CLOSE_CLICKED = "force_close_clicked";
    @NotNull
    public static final String FORCE_CLOSE_DELAY_SECONDS = "force_close_delay_seconds";
    @NotNull
    public static final String FORCE_CLOSE_SHOWN = "force_close_shown";
    @NotNull
    public static final String FREE_MEMORY_MB = "free_memory_mb";
    /**
     * The two constants after IMPRESSION_TRIGGER drop its prefix in their strings, and
     * IMPRESSION_TRIGGER_REVENUE holds "revenue", exactly the same string as REVENUE, so the two
     * cannot be told apart once emitted.
     */
    @NotNull
    public static final String IMPRESSION_TRIGGER = "impression_trigger";
    @NotNull
    public static final String IMPRESSION_TRIGGER_DISPLAY_FALLBACK = "display_fallback";
    @NotNull
    public static final String IMPRESSION_TRIGGER_REVENUE = "revenue";
    /**
     * INIT_DURATION and MEDIATION_INIT_DURATION have shortened names but spelled-out strings,
     * "initialization_duration" and "mediation_initialization_duration".
     */
    @NotNull
    public static final String INIT_DURATION = "initialization_duration";
    @NotNull
    public static final String INTERRUPT_CAUSE = "interrupt_cause";
    @NotNull
    public static final String INTERRUPT_SIGNAL = "interrupt_signal";
    /**
     * IS_RTB ("isRTB") and MEDIATION_SDK_VERSION ("sdkVersion") are camelCase while every other
     * string here is snake_case, so key matching must use these exact spellings.
     */
    @NotNull
    public static final String IS_RTB = "isRTB";
    @NotNull
    public static final String LAST_AD_IMPRESSION_COUNT = "last_ad_impression_count";
    @NotNull
    public static final String LAST_IMPRESSION_AD_TYPE = "last_impression_ad_type";
    @NotNull
    public static final String LAST_IMPRESSION_SELECTED_STRATEGY = "last_impression_selected_strategy";
    @NotNull
    public static final String LOAD_LATENCY_MS = "load_latency_ms";
    @NotNull
    public static final String LOAD_TRIGGER = "load_trigger";
    /**
     * The LP_ group, like the MAX_ and X3M_ groups below it, has its own revenue, precision and
     * creative id keys; the prefix keeps them apart from the plain REVENUE, CREATIVE_ID and
     * CURRENCY keys.
     */
    @NotNull
    public static final String LP_AB = "lp_ab";
    @NotNull
    public static final String LP_AD_FORMAT = "lp_ad_format";
    @NotNull
    public static final String LP_AD_ID = "lp_ad_id";
    @NotNull
    public static final String LP_AD_NETWORK = "lp_ad_network";
    @NotNull
    public static final String LP_AD_SIZE = "lp_ad_size";
    @NotNull
    public static final String LP_AD_UNIT_NAME = "lp_ad_unit_name";
    @NotNull
    public static final String LP_AUCTION_ID = "lp_auction_id";
    @NotNull
    public static final String LP_CONVERSION_VALUE = "lp_conversion_value";
    @NotNull
    public static final String LP_COUNTRY = "lp_country";
    @NotNull
    public static final String LP_CREATIVE_ID = "lp_creative_id";
    @NotNull
    public static final String LP_ENCRYPTED_CPM = "lp_encrypted_cpm";
    @NotNull
    public static final String LP_INSTANCE_ID = "lp_instance_id";
    @NotNull
    public static final String LP_INSTANCE_NAME = "lp_instance_name";
    @NotNull
    public static final String LP_PLACEMENT_NAME = "lp_placement_name";
    @NotNull
    public static final String LP_PRECISION = "lp_precision";
    @NotNull
    public static final String LP_REVENUE = "lp_revenue";
    @NotNull
    public static final String LP_SEGMENT_NAME = "lp_segment_name";
    /**
     * MAX_ keys cover ad unit, creative, DSP, format, network, placement, revenue with its
     * precision, and waterfall details, including latency in milliseconds.
     */
    @NotNull
    public static final String MAX_AD_UNIT_ID = "max_ad_unit_id";
    @NotNull
    public static final String MAX_CREATIVE_ID = "max_creative_id";
    @NotNull
    public static final String MAX_DSP_NAME = "max_dsp_name";
    @NotNull
    public static final String MAX_FORMAT = "max_format";
    @NotNull
    public static final String MAX_NETWORK_NAME = "max_network_name";
    @NotNull
    public static final String MAX_NETWORK_PLACEMENT = "max_network_placement";
    @NotNull
    public static final String MAX_PLACEMENT = "max_placement";
    @NotNull
    public static final String MAX_REVENUE = "max_revenue";
    @NotNull
    public static final String MAX_REVENUE_PRECISION = "max_revenue_precision";
    @NotNull
    public static final String MAX_WATERFALL = "max_waterfall";
    /**
     * MAX_WATERFALL_LATENCY_MS is one of three latency keys in milliseconds, with LOAD_LATENCY_MS
     * and APS_BID_LATENCY_MS.
     */
    @NotNull
    public static final String MAX_WATERFALL_LATENCY_MS = "max_waterfall_latency_ms";
    @NotNull
    public static final String MAX_WATERFALL_NAME = "max_waterfall_name";
    @NotNull
    public static final String MAX_WATERFALL_TEST_NAME = "max_waterfall_test_name";
    @NotNull
    public static final String MEDIATION = "mediation";
    @NotNull
    public static final String MEDIATION_INIT_DURATION = "mediation_initialization_duration";
    @NotNull
    public static final String MEDIATION_SDK_VERSION = "sdkVersion";
    /**
     * MEMORY_THRESHOLD_MB shares its megabyte unit with FREE_MEMORY_MB, TOTAL_MEMORY_MB and
     * USED_MEMORY_MB, so a threshold and a reading can be compared directly.
     */
    @NotNull
    public static final String MEMORY_THRESHOLD_MB = "memory_threshold_mb";
    /**
     * The MILLISECONDS_SINCE_ keys, through MILLISECONDS_SINCE_VIEW_START, carry elapsed times
     * measured from a starting event; BannerViewOpportunityKt.millisecondsSinceStart computes this
     * kind of figure as current time minus a stored timestamp.
     */
    @NotNull
    public static final String MILLISECONDS_SINCE_CACHE_FIRST_START = "milliseconds_since_cache_first_start";
    @NotNull
    public static final String MILLISECONDS_SINCE_CACHE_LAST_START = "milliseconds_since_cache_last_start";
    @NotNull
    public static final String MILLISECONDS_SINCE_INITIALIZATION_START = "milliseconds_since_initialization_start";
    @NotNull
    public static final String MILLISECONDS_SINCE_INITIALIZATION_SUCCESS = "milliseconds_since_initialization_success";
    @NotNull
    public static final String MILLISECONDS_SINCE_LAST_BANNER_IMPRESSION = "milliseconds_since_last_banner_impression";
    @NotNull
    public static final String MILLISECONDS_SINCE_LAST_IMPRESSION_CONCURRENT = "milliseconds_since_last_impression_concurrent";
    @NotNull
    public static final String MILLISECONDS_SINCE_LAST_IMPRESSION_IN_APP = "milliseconds_since_last_impression_in_app";
    @NotNull
    public static final String MILLISECONDS_SINCE_OPPORTUNITY_START = "milliseconds_since_opportunity_start";
    @NotNull
    public static final String MILLISECONDS_SINCE_SESSION_LAST_IMPRESSION = "milliseconds_since_session_last_impression";
    @NotNull
    public static final String MILLISECONDS_SINCE_SESSION_LAST_VIDEO_IMPRESSION = "milliseconds_since_session_last_video_impression";
    @NotNull
    public static final String MILLISECONDS_SINCE_VIEW_START = "milliseconds_since_view_start";
    @NotNull
    public static final String OPPORTUNITY_ID = "opportunity_id";
    @NotNull
    public static final String PAUSE_AUTO_REFRESH_DURING_FULL_SCREEN_ADS = "pause_auto_refresh_during_full_screen_ads";
    @NotNull
    public static final String PHASED_MODE = "phased_mode";
    @NotNull
    public static final String PLACEMENT = "placement";
    @NotNull
    public static final String PLACEMENT_AD_TYPE = "placement_ad_type";
    /**
     * PLACEMENT_STRATEGY_REVENUE and PLACEMENT_STRATEGY_STATE follow the revenue-plus-state
     * pattern of the SWAP_ and BACK_TO_BACK_ groups.
     */
    @NotNull
    public static final String PLACEMENT_STRATEGY_REVENUE = "placement_strategy_revenue";
    @NotNull
    public static final String PLACEMENT_STRATEGY_STATE = "placement_strategy_state";
    @NotNull
    public static final String PLATFORM = "platform";
    @NotNull
    public static final String PLAYER_ID = "player_id";
    /**
     * PREVIOUS_RUNTIME_ID and RUNTIME_ID are separate keys, so one event can carry both the
     * current and the prior runtime id.
     */
    @NotNull
    public static final String PREVIOUS_RUNTIME_ID = "previous_runtime_id";
    @NotNull
    public static final String PROVIDER = "provider";
    @NotNull
    public static final String REPLACED_EXPIRED_AD = "replaced_expired_ad";
    @NotNull
    public static final String RETRY_COUNT = "retry_count";
    @NotNull
    public static final String REVENUE = "revenue";
    @NotNull
    public static final String RUNTIME_ID = "runtime_id";
    /**
     * The RV_PRIORITY_OVER_B2B_ keys repeat only the mode, fixed threshold and percentage
     * threshold settings of the BACK_TO_BACK_ config keys, with no network, term, revenue or state
     * keys.
     */
    @NotNull
    public static final String RV_PRIORITY_OVER_B2B_CONFIG_MODE = "rv_priority_over_b2b_config_mode";
    @NotNull
    public static final String RV_PRIORITY_OVER_B2B_FIXED_THRESHOLD = "rv_priority_over_b2b_fixed_threshold";
    @NotNull
    public static final String RV_PRIORITY_OVER_B2B_PERCENTAGE_THRESHOLD = "rv_priority_over_b2b_percentage_threshold";
    @NotNull
    public static final String SELECTED_STRATEGY = "selected_strategy";
    /**
     * Four per-session view counters: banner, interstitial, rewarded and video.
     */
    @NotNull
    public static final String SESSION_BANNER_VIEWS = "session_banner_views";
    @NotNull
    public static final String SESSION_INTERSTITIAL_VIEWS = "session_interstitial_views";
    @NotNull
    public static final String SESSION_REWARDED_VIEWS = "session_rewarded_views";
    @NotNull
    public static final String SESSION_VIDEO_VIEWS = "session_video_views";
    @NotNull
    public static final String SHOW_WAIT_MAX_MS = "show_wait_max_ms";
    @NotNull
    public static final String START_MEDIATION = "start_mediation";
    @NotNull
    public static final String SUB_NETWORK_NAME = "sub_network_name";
    @NotNull
    public static final String SUCCESS = "success";
    /**
     * The SWAP_ group uses the same seven suffixes as BACK_TO_BACK_, listed in the same order.
     */
    @NotNull
    public static final String SWAP_BLOCKED_NETWORK = "swap_blocked_network";
    @NotNull
    public static final String SWAP_BLOCKED_TERM = "swap_blocked_term";
    @NotNull
    public static final String SWAP_CONFIG_FIXED_THRESHOLD = "swap_config_fixed_threshold";
    @NotNull
    public static final String SWAP_CONFIG_MODE = "swap_config_mode";
    @NotNull
    public static final String SWAP_CONFIG_PERCENTAGE_THRESHOLD = "swap_config_percentage_threshold";
    @NotNull
    public static final String SWAP_REVENUE = "swap_revenue";
    @NotNull
    public static final String SWAP_STATE = "swap_state";
    @NotNull
    public static final String TIMESTAMP = "timestamp";
    @NotNull
    public static final String TOTAL_AD_IMPRESSION_COUNT = "total_ad_impression_count";
    @NotNull
    public static final String TOTAL_MEMORY_MB = "total_memory_mb";
    /**
     * TTL_MS is a lifetime in milliseconds, in the same unit as the other _ms keys.
     */
    @NotNull
    public static final String TTL_MS = "ttl_ms";
    @NotNull
    public static final String TYPE = "type";
    @NotNull
    public static final String UNIT_ATTEMPT_SEQ = "unit_attempt_seq";
    @NotNull
    public static final String USED_MEMORY_MB = "used_memory_mb";
    @NotNull
    public static final String USER_CONSENT = "user_consent";
    @NotNull
    public static final String VIEWABILITY_FLAGS = "viewability_flags";
    @NotNull
    public static final String WEBVIEW_VERSION = "webview_version";
    @NotNull
    public static final String WILD_ADS_SDK_VERSION = "wild_ads_sdk_version";
    /**
     * The X3M_ group mirrors the other per-source groups and adds ad space, impression id, segment
     * id, sub-network, used mediation and waterfall id keys.
     */
    @NotNull
    public static final String X3M_AD_FORMAT = "x3m_ad_format";
    @NotNull
    public static final String X3M_AD_SPACE = "x3m_ad_space";
    @NotNull
    public static final String X3M_CREATIVE_ID = "x3m_creative_id";
    @NotNull
    public static final String X3M_CURRENCY = "x3m_currency";
    @NotNull
    public static final String X3M_IMPRESSION_ID = "x3m_impression_id";
    @NotNull
    public static final String X3M_NETWORK_NAME = "x3m_network_name";
    @NotNull
    public static final String X3M_PLACEMENT_ID = "x3m_placement_id";
    @NotNull
    public static final String X3M_PRECISION = "x3m_precision";
    @NotNull
    public static final String X3M_REVENUE = "x3m_revenue";
    @NotNull
    public static final String X3M_SEGMENT_ID = "x3m_segment_id";
    @NotNull
    public static final String X3M_SUB_NETWORK_NAME = "x3m_sub_network_name";
    @NotNull
    public static final String X3M_USED_MEDIATION = "x3m_used_mediation";
    @NotNull
    public static final String X3M_WATERFALL_ID = "x3m_waterfall_id";
    /**
     * The private constructor limits the class to this single object, which carries nothing beyond
     * the static constants.
     */
    @NotNull
    public static final AnalyticsParamKeys INSTANCE = new AnalyticsParamKeys();

    private AnalyticsParamKeys() {}
}
