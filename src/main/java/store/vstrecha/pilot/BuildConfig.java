package store.vstrecha.pilot;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "store.vstrecha.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.7";
    public static final int VERSION_CODE = 30;
    public static final String UPDATE_CHANNEL = "direct";
    public static final String DEV_ORIGIN = "";
}
