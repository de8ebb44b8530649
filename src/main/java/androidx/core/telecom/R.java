package androidx.core.telecom;

public final class R {
    private R() {
    }

    public static final class string {
        public static int callendpoint_name_earpiece = 0x7f0a0009;
        public static int callendpoint_name_speaker = 0x7f0a000a;
        public static int callendpoint_name_wiredheadset = 0x7f0a000b;

        private string() {
        }
    }
}
