package in.dortarix.android_lib;

public final class R {

    public static final class string {
        public static final int build_version = 2131820606;
        public static final int dui_build_version = 2131820746;
        public static final int dui_version = 2131820747;
        public static final int jp_android_lib_app_name = 2131820834;
        public static final int jp_android_lib_version = 2131820835;
        public static final int dortarix_analytics_endpoint = 2131820837;
        public static final int dortarix_encryption_version = 2131820838;
        public static final int rc_version = 2131820948;

        private string() {
        }
    }

    private R() {
    }
}
