package store.vstrecha.pilot;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_call_cc = 0x7f050019;
        public static int ic_call_chat = 0x7f05001a;
        public static int ic_call_close = 0x7f05001b;
        public static int ic_call_end = 0x7f05001e;
        public static int ic_call_info = 0x7f05001f;
        public static int ic_call_mic = 0x7f050020;
        public static int ic_call_mic_off = 0x7f050021;
        public static int ic_call_send = 0x7f050022;
        public static int ic_call_shield = 0x7f050023;
        public static int ic_call_speaker = 0x7f050024;
        public static int ic_call_video = 0x7f050025;
        public static int ic_call_video_off = 0x7f050026;
        public static int ic_notification = 0x7f050027;
        public static int ic_planet_mark = 0x7f050028;
        public static int ic_vstrecha = 0x7f050029;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int gcm_defaultSenderId = 0x7f0a001f;
        public static int google_api_key = 0x7f0a0020;
        public static int google_app_id = 0x7f0a0021;
        public static int project_id = 0x7f0a0022;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
        private xml() {}
    }
}
