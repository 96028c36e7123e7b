package com.qualarel.unity;

public final class R {

    private R() { }

    public static final class id {
        public static int native_share_app_icon = 2131362384;
        public static int native_share_app_name = 2131362385;
        public static int native_share_grid_view_holder = 2131362386;

        private id() { }
    }

    public static final class layout {
        public static int native_share_custom_dialog_holder = 2131558581;
        public static int native_share_grid_element = 2131558582;
        public static int native_share_grid_view = 2131558583;

        private layout() { }
    }

    public static final class style {
        public static int Theme_NativeShareTransparent = 2131952163;

        private style() { }
    }
}
