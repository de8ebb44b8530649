/*
 * Classifies URLs against one fixed HTTPS origin. trusted compares scheme, host and effective port
 * and rejects any user info. excluded and officialApk apply path rules on top of trusted, while
 * externalHttps accepts any HTTPS host.
 */
package store.vstrecha.pilot;

import java.net.URI;
import java.util.Set;

public final class OriginPolicy {
    public static final String ORIGIN = "https://calls.example";
    public static final String HOME = ORIGIN + "/";
    private static final Set<String> EXCLUDED = Set.of("/premium", "/gifts", "/support", "/account/rewards", "/admin/rewards");

    private OriginPolicy() {}

    public static boolean trusted(String candidate) {
        try {
            URI url = new URI(candidate);
            URI base = new URI(ORIGIN);
            // A missing port defaults by scheme, so an explicit :443 and no port compare equal.
            int port = url.getPort() == -1 ? "https".equalsIgnoreCase(url.getScheme()) ? 443 : 80 : url.getPort();
            int basePort = base.getPort() == -1 ? 443 : base.getPort();
            return base.getScheme().equalsIgnoreCase(url.getScheme())
                    && base.getHost().equalsIgnoreCase(url.getHost())
                    && port == basePort
                    && url.getRawUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }

    public static boolean excluded(String candidate) {
        if (!trusted(candidate)) return true;
        try {
            // Paths are normalized first, so "/gifts/../premium" is excluded. A root matches
            // itself or a subpath, so "/premiumx" is not excluded. Under /api/auth/ only
            // /api/auth/password is allowed, and unparseable input counts as excluded.
            String path = new URI(candidate).normalize().getPath();
            return (path.startsWith("/api/auth/") && !path.equals("/api/auth/password"))
                    || EXCLUDED.stream().anyMatch(root -> path.equals(root) || path.startsWith(root + "/"));
        } catch (Exception ignored) { return true; }
    }

    public static boolean officialApk(String candidate) {
        if (!trusted(candidate)) return false;
        try {
            URI url = new URI(candidate).normalize();
            String path = url.getPath();
            // Only a single .apk file directly under /downloads, with no query or fragment,
            // passes.
            return url.getRawQuery() == null && url.getRawFragment() == null
                    && path != null && path.matches("/downloads/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception ignored) { return false; }
    }

    public static boolean externalHttps(String candidate) {
        try {
            URI url = new URI(candidate);
            return "https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
                    && url.getRawUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }
}
