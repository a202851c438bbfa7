package com.jalberia.assistant;

public final class R {
    public static final class drawable {
        public static final int splash_bg = 2130837504;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class string {
        public static final int app_name = 2130968576;
    }
    public static final class color {
        public static final int brand_green = 2130771968;
        public static final int surface_light = 2130771969;
    }
    public static final class style {
        public static final int AppTheme = 2131034112;
    }
    public static final class xml {
        public static final int network_security_config = 2131099648;
    }
}
