package plugin.comscore;

public final class R {

    public static final class string {

        public static final int app_name = 2131427359;
        public static final int extractor_code = 2131427395;
        public static final int predator_code = 2131427404;
        public static final int refdb_code = 2131427405;
        public static final int user_id = 2131427408;
        public static final int license_file = 2131427397;
    }
}
