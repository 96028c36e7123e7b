package adsmanager.core;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131886127;
        public static int banner = 2131886140;
        public static int close = 2131886152;
        public static int destroy = 2131886210;
        public static int initialize = 2131886304;
        public static int initializing = 2131886305;
        public static int interstitial = 2131886306;
        public static int interstitialAvailable = 2131886307;
        public static int isButtonState = 2131886308;
        public static int levelplay_mediation = 2131886312;
        public static int load = 2131886313;
        public static int loading = 2131886314;
        public static int mediation_selection = 2131886368;
        public static int rewardAvailable = 2131886412;
        public static int rewarded_dialog_header = 2131886413;
        public static int rewarded_dialog_message = 2131886414;
        public static int rewarded_video = 2131886415;
        public static int rvButtonState = 2131886416;
        public static int show = 2131886428;
        public static int showBanner = 2131886429;
        public static int showInterstitial = 2131886430;
        public static int showReward = 2131886431;
        public static int test_mediation = 2131886439;
        public static int version = 2131886603;
        public static int wild_ads_force_close_content_description = 2131886605;
    }

    public static final class style {
        private style() {
        }

        public static int AdUnderlayTheme = 2131951616;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int card_background = 2131230869;
        public static int ic_analytics = 2131230995;
        public static int ic_chevron_right = 2131231003;
        public static int ic_close = 2131231004;
        public static int ic_settings = 2131231015;
        public static int levelplay_button_shape = 2131231019;
        public static int primary_button_background = 2131231206;
        public static int secondary_button_background = 2131231207;
        public static int wild_ads_logo = 2131231316;
    }

    public static final class color {
        private color() {
        }

        public static int md_theme_background = 2131099838;
        public static int md_theme_error = 2131099839;
        public static int md_theme_error_container = 2131099840;
        public static int md_theme_on_background = 2131099841;
        public static int md_theme_on_error = 2131099842;
        public static int md_theme_on_error_container = 2131099843;
        public static int md_theme_on_primary = 2131099844;
        public static int md_theme_on_primary_container = 2131099845;
        public static int md_theme_on_secondary = 2131099846;
        public static int md_theme_on_secondary_container = 2131099847;
        public static int md_theme_on_surface = 2131099848;
        public static int md_theme_on_surface_variant = 2131099849;
        public static int md_theme_on_tertiary = 2131099850;
        public static int md_theme_on_tertiary_container = 2131099851;
        public static int md_theme_outline = 2131099852;
        public static int md_theme_outline_variant = 2131099853;
        public static int md_theme_primary = 2131099854;
        public static int md_theme_primary_container = 2131099855;
        public static int md_theme_secondary = 2131099856;
        public static int md_theme_secondary_container = 2131099857;
        public static int md_theme_surface = 2131099858;
        public static int md_theme_surface_variant = 2131099859;
        public static int md_theme_tertiary = 2131099860;
        public static int md_theme_tertiary_container = 2131099861;
        public static int wild_ads_blue = 2131099895;
        public static int wild_ads_green = 2131099896;
        public static int wild_ads_orange = 2131099897;
        public static int wild_ads_red = 2131099898;
    }

    public static final class array {
        private array() {
        }

        public static int mediation_options = 2130903041;
    }
}
