package top.belretix.ajhir;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int splash_tagline = 0x7f0d0026;
        public static int splash_logo_desc = 0x7f0d0025;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
        public static int splash_background = 0x7f050053;
        public static int splash_accent = 0x7f050052;
        public static int splash_text = 0x7f050054;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 0x7f07006e;
        public static int splash_ring = 0x7f070071;
        public static int splash_progress_track = 0x7f070070;
        public static int splash_progress_indeterminate = 0x7f07006f;
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_launcher_logo = 0x7f07005f;
        public static int splash_bg_gradient = 0x7f07006d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int view_splash = 0x7f0b002a;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f0800b7;
        public static int splash = 0x7f08008b;
        public static int splash_logo = 0x7f08008c;
        public static int splash_ring_outer = 0x7f08008d;
        public static int splash_spinner = 0x7f08008e;
        public static int splash_title = 0x7f08008f;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_ajhir = 0x7f0e010a;
        public static int Theme_ajhir_Splash = 0x7f0e010b;
    }
}
