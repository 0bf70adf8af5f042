package net.garrerel.tevolve.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int cdv_splashscreen_background=0x7f050029;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_cdv_splashscreen=0x7f07006e;
        public static int icon=0x7f07006f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_background=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_monochrome=0x7f0c0003;
        public static int icon=0x7f0c0004;
    }
    public static final class string {
        private string() {}
        public static int BACKGROUND_APP_REFRESH_IMG=0x7f0e0000;
        public static int BACKGROUND_APP_REFRESH_MSG=0x7f0e0001;
        public static int BACKGROUND_LOCATION_ALERT_IMG=0x7f0e0002;
        public static int DISMISS=0x7f0e0003;
        public static int FORCE_CLOSE_MSG=0x7f0e0004;
        public static int GEOLOCATION_RATIONALE_DIALOG_CONTENT=0x7f0e0005;
        public static int GEOLOCATION_RATIONALE_DIALOG_TITLE=0x7f0e0006;
        public static int GEOLOCATION_WARNING=0x7f0e0007;
        public static int LOCATION_MSG=0x7f0e0008;
        public static int LOCATION_PERMISSION_MSG=0x7f0e0009;
        public static int MANUFACTURER_MSG=0x7f0e000a;
        public static int MANUFACTURER_WARNING=0x7f0e000b;
        public static int MORE_INFO=0x7f0e000c;
        public static int OK=0x7f0e000d;
        public static int SETTINGS=0x7f0e000e;
        public static int SYNC_MSG=0x7f0e000f;
        public static int SYNC_WARNING=0x7f0e0010;
        public static int WARNING=0x7f0e0011;
        public static int account_type=0x7f0e002d;
        public static int activity_name=0x7f0e002e;
        public static int app_name=0x7f0e0030;
        public static int content_authority=0x7f0e0044;
        public static int launcher_name=0x7f0e0046;
    }
    public static final class style {
        private style() {}
        public static int Theme_App_SplashScreen=0x7f0f0100;
    }
    public static final class xml {
        private xml() {}
        public static int authenticator=0x7f110000;
        public static int cdv_core_file_provider_paths=0x7f110001;
        public static int config=0x7f110002;
        public static int syncadapter=0x7f110003;
    }
}
