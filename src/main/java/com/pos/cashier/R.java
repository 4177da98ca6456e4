package com.pos.cashier;

public final class R {
    private R() {}

    public static final class drawable {
        public static int scan_frame = 2131165422;

        private drawable() {}
    }

    public static final class id {
        public static int webview = 2131231172;

        // 扫码页
        public static int scan_preview = 2131231061;
        public static int scan_window = 2131231062;
        public static int scan_hint = 2131231060;
        public static int btn_torch = 2131230811;
        public static int btn_scan_cancel = 2131230810;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        // 扫码页
        public static int activity_scan = 2131427357;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755019;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886081;

        public static int file_paths = 2131886080;

        private xml() {}
    }
}
