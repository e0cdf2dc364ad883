package peldalin.qsolink.pmr;

public final class R {
    private R() {}

    // --- String Identifiers ---
    public static final class string {
        public static int accessibility_description = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int fatal_error_msg = 0x7f0e0026;
        public static int bundle_local_qt_libs = 0x7f0e001e;
        public static int use_local_qt_libs = 0x7f0e002a;
        public static int system_libs_prefix = 0x7f0e0029;

        private string() {}
    }

    // --- Mipmap Identifiers ---
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;

        private mipmap() {}
    }

    // --- Array Identifiers ---
    public static final class array {
        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030001;
        public static int qt_libs = 0x7f030002;

        private array() {}
    }

    // --- Style Identifiers ---
    public static final class style {
        public static int NormalTheme = 0x7f0f00a1;

        private style() {}
    }

    // --- XML Identifiers ---
    public static final class xml {
        public static int qtprovider_paths = 0x7f110003;
        public static int accessibility_config = 0x7f110000;
        public static int automotive_app_desc = 0x7f110001;
        public static int device_filter = 0x7f110002;

        private xml() {}
    }
}
