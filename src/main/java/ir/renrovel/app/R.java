package ir.renrovel.app;

public final class R {
    public static final class drawable {
        public static final int brand_wordmark = 0x7f020001;
        public static final int brand_mark = 0x7f020000;
        public static final int google_g = 0x7f020002;
        public static final int launch_background = 0x7f020003;
        public static final int launcher_foreground = 0x7f020004;
        public static final int splash_icon = 0x7f020005;
    }

    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int LaunchTheme = 0x7f040001;
    }
}
