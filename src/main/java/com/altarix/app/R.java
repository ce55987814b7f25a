package com.altarix.app;

public final class R {
    private R() {}
    public static final class drawable {
        public static int tv_banner = 2131034214;
        public static int app_icon = 2131034113;
        private drawable() {}
    }
}
