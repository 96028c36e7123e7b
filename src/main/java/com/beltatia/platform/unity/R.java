package com.beltatia.platform.unity;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}

        public static int icon_text_notification = 2131558468;
        public static int custom_notification_base = 2131558440;
    }

    public static final class id {
        private id() {}

        public static int notification_texts = 2131362402;
        public static int notification_description = 2131362398;
        public static int notification_background = 2131362397;
        public static int background_icon = 2131361904;
        public static int background_back = 2131361902;
        public static int background_front = 2131361903;
        public static int icon_right = 2131362098;
        public static int icon_right_text = 2131362099;
        public static int icon_left = 2131362096;
        public static int title_text = 2131362554;
        public static int description_text = 2131361978;
        public static int notification_icon = 2131362399;
        public static int notification_title = 2131362403;
    }

    public static final class dimen {
        private dimen() {}

        public static int notification_background_right_padding = 2131165679;
        public static int notification_background_icon_height = 2131165677;
        public static int notification_background_icon_width = 2131165678;
        public static int notification_battle_background_icon_height = 2131165680;
        public static int notification_battle_background_icon_width = 2131165681;
        public static int notification_chest_starburst_marginEnd = 2131165683;
        public static int notification_icon_size = 2131165687;
        public static int notification_height = 2131165685;
        public static int notification_icon_left_margin = 2131165686;
        public static int notification_starburst_height = 2131165696;
        public static int notification_starburst_width = 2131165699;
        public static int notification_starburst_marginTop = 2131165698;
        public static int notification_starburst_marginEnd = 2131165697;
        public static int layout_icontext_icon_left_width = 2131165407;
        public static int layout_icontext_icon_right_width = 2131165409;
        public static int layout_icontext_icon_right_height = 2131165408;
        public static int layout_icontext_notification_height = 2131165410;
    }

    public static final class drawable {
        private drawable() {}

        public static int im_milky_way_01 = 2131231035;
        public static int ic_info_outline_white_18dp = 2131231019;
        public static int im_milky_way_02 = 2131231036;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131886127;
    }
}
