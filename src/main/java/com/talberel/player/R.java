package com.talberel.player;

public final class R {

    public static final class attr {
    }

    public static final class style {
        public static final int Theme_TeleTech = 0x7f060000;
        public static final int Theme_TeleTech_Player = 0x7f060001;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int app_version = 0x7f050001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int banner = 0x7f020000;
    }
}
