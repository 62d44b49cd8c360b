package com.telnodex;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int brand_lockup = 2131099734;
        public static int crew_office = 2131099762;
        public static int crew_solar = 2131099763;
        public static int hero_spray = 2131099766;
        public static int ic_launcher_background = 2131099773;
        public static int ic_launcher_foreground = 2131099774;
        public static int ic_stat_push = 2131099775;
        public static int svc_car = 2131099789;
        public static int svc_detail = 2131099790;
        public static int svc_facade = 2131099791;
        public static int svc_factory = 2131099792;
        public static int svc_home = 2131099793;
        public static int svc_sofa = 2131099794;
        public static int svc_solar = 2131099795;
        public static int tex_squeegee = 2131099796;
    }

    public static final class color {
        private color() {}
        public static int foam = 2130968635;
    }

    public static final class style {
        private style() {}
        public static int Theme_CleanIt = 2131624205;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558430;
        public static int gcm_defaultSenderId = 2131558462;
        public static int google_api_key = 2131558463;
        public static int google_app_id = 2131558464;
        public static int google_crash_reporting_api_key = 2131558465;
        public static int google_storage_bucket = 2131558466;
        public static int project_id = 2131558537;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
        public static int network_security_config = 2131755011;
    }
}
