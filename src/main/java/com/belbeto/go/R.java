package com.belbeto.go;

/** Resource ids. */
public final class R {
    private R() {}
    public static final class drawable {
        public static int bg = 0x7F040000;
        public static int ic_bg = 0x7F040016;
        public static int ic_fg = 0x7F040017;
        public static int ic_n = 0x7F040018;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7F080000;
        private mipmap() {}
    }
    public static final class style {
        public static int App = 0x7F0B0000;
        private style() {}
    }
    public static final class xml {
        public static int net = 0x7F0D0000;
        private xml() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId = 0x7F0A0013;
        public static int google_api_key = 0x7F0A0014;
        public static int google_app_id = 0x7F0A0015;
        public static int google_crash_reporting_api_key = 0x7F0A0016;
        public static int google_storage_bucket = 0x7F0A0017;
        public static int project_id = 0x7F0A0018;
        private string() {}
    }
}
