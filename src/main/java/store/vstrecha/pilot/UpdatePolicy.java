/*
 * Decides whether the direct-distribution build may offer its own updates, and accepts only
 * positive integer version codes within int range.
 */
package store.vstrecha.pilot;

import java.util.Set;

public final class UpdatePolicy {
    public static final String METADATA = "https://calls.example/api/android-release";
    public static final String DOWNLOAD_PAGE = "https://calls.example/android";

    private UpdatePolicy() {}

    public static boolean direct(String flavor, String installerPackage) {
        if (!"direct".equals(flavor)) return false;
        // Installs from the listed stores count as not direct; a null installer is treated as
        // empty and so passes.
        return !Set.of("com.android.vending", "com.sec.android.app.samsungapps", "com.huawei.appmarket",
                "ru.vk.store", "com.amazon.venezia").contains(installerPackage == null ? "" : installerPackage);
    }

    public static boolean shouldOffer(long installed, long available, long skipped) {
        // With installed 10 and skipped 12, available 11 is offered and 12 is not; values above
        // Integer.MAX_VALUE never are.
        return installed > 0 && available > installed && available <= Integer.MAX_VALUE && available != skipped;
    }

    public static long versionCode(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) return 0;
        long number = ((Number) value).longValue();
        return number > 0 && number <= Integer.MAX_VALUE ? number : 0;
    }
}
