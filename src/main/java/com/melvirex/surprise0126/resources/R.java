package com.melvirex.surprise0126.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int btn_background = 2131165310;
        public static final int ic_launcher_background = 2131165376;
        public static final int ic_static_notification = 2131165388;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 2131558442;

        private string() {}
    }

    public static final class color {
        public static final int colorAccent = 2131034176;

        private color() {}
    }
}
