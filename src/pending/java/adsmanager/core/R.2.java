/*
 * Android resource identifier table: nested classes group int IDs by resource kind (array, color,
 * drawable, string, style), so references can use field names instead of raw numbers. R and each
 * nested class have private constructors, so only the static fields are used. The fields are not
 * final, so each read goes through the field at runtime instead of being inlined as a constant,
 * unlike the strings in AnalyticsParamKeys.
 */
package adsmanager.core;

public final class R {
    private R() {}

    /**
     * Holds a single array resource ID.
     */
    public static final class array {
        public static int mediation_options = 2130903041;

        private array() {}
    }

    /**
     * Every md_theme_ base color except outline and outline_variant has an on_ partner; for
     * example md_theme_primary_container pairs with md_theme_on_primary_container. Add both
     * members when a new role appears.
     */
    public static final class color {
        public static int md_theme_background = 2131099899;
        public static int md_theme_error = 2131099900;
        public static int md_theme_error_container = 2131099901;
        public static int md_theme_on_background = 2131099902;
        public static int md_theme_on_error = 2131099903;
        public static int md_theme_on_error_container = 2131099904;
        public static int md_theme_on_primary = 2131099905;
        public static int md_theme_on_primary_container = 2131099906;
        public static int md_theme_on_secondary = 2131099907;
        public static int md_theme_on_secondary_container = 2131099908;
        public static int md_theme_on_surface = 2131099909;
        public static int md_theme_on_surface_variant = 2131099910;
        public static int md_theme_on_tertiary = 2131099911;
        public static int md_theme_on_tertiary_container = 2131099912;
        public static int md_theme_outline = 2131099913;
        public static int md_theme_outline_variant = 2131099914;
        public static int md_theme_primary = 2131099915;
        public static int md_theme_primary_container = 2131099916;
        public static int md_theme_secondary = 2131099917;
        public static int md_theme_secondary_container = 2131099918;
        public static int md_theme_surface = 2131099919;
        public static int md_theme_surface_variant = 2131099920;
        public static int md_theme_tertiary = 2131099921;
        public static int md_theme_tertiary_container = 2131099922;
        /**
         * Four extra colors share the wild_ads_ prefix, one each for blue, green, orange and red,
         * outside the md_theme_ set.
         */
        public static int wild_ads_blue = 2131100010;
        public static int wild_ads_green = 2131100011;
        public static int wild_ads_orange = 2131100012;
        public static int wild_ads_red = 2131100013;

        private color() {}
    }

    /**
     * Drawable IDs for backgrounds, icons, a logo and button shapes; the three button entries are
     * named per button kind.
     */
    public static final class drawable {
        public static int card_background = 2131230877;
        public static int ic_analytics = 2131231008;
        public static int ic_chevron_right = 2131231016;
        public static int ic_close = 2131231018;
        public static int ic_settings = 2131231034;
        public static int levelplay_button_shape = 2131231038;
        public static int primary_button_background = 2131231246;
        public static int secondary_button_background = 2131231247;
        public static int wild_ads_logo = 2131231253;

        private drawable() {}
    }

    /**
     * Several string names are camelCase, such as interstitialAvailable and rvButtonState, while
     * others are snake_case; resource lookups must use each name exactly as written.
     */
    public static final class string {
        public static int app_name = 2131886127;
        public static int banner = 2131886141;
        public static int close = 2131886160;
        public static int destroy = 2131886218;
        public static int initialize = 2131886318;
        public static int initializing = 2131886319;
        public static int interstitial = 2131886320;
        public static int interstitialAvailable = 2131886321;
        public static int isButtonState = 2131886322;
        public static int levelplay_mediation = 2131886325;
        public static int load = 2131886326;
        public static int loading = 2131886327;
        public static int mediation_selection = 2131886401;
        public static int rewardAvailable = 2131886483;
        public static int rewarded_dialog_header = 2131886484;
        public static int rewarded_dialog_message = 2131886485;
        public static int rewarded_video = 2131886486;
        public static int rvButtonState = 2131886487;
        public static int show = 2131886499;
        public static int showBanner = 2131886500;
        public static int showInterstitial = 2131886501;
        public static int showReward = 2131886502;
        public static int test_mediation = 2131886510;
        public static int version = 2131886515;
        /**
         * Its name marks it as a content description, and it uses the same force_close wording as
         * the FORCE_CLOSE_ keys in AnalyticsParamKeys.
         */
        public static int wild_ads_force_close_content_description = 2131886517;

        private string() {}
    }

    public static final class style {
        /**
         * The only style ID.
         */
        public static int AdUnderlayTheme = 2131951616;

        private style() {}
    }
}
