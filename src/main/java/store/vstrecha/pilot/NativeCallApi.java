/*
 * Sends JSON requests to the single configured origin, using the account cookie and, on /api/chat
 * only, a bearer token. request checks the path, sends a POST when there is a body and a GET when
 * there is none, and reads the response under a size cap. A non-2xx reply becomes a Failure that
 * carries its status. chat, action and call build the three request shapes the call layer uses.
 */
package store.vstrecha.pilot;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeCallApi {
    static final String BASE = OriginPolicy.ORIGIN;
    final String accountCookie;
    private final String cookies;
    volatile String token = "";

    NativeCallApi(String cookie) {
        // The cookie must be exactly vstrecha_account= followed by 64 lowercase hex digits.
        // Otherwise construction fails.
        if (cookie == null || !cookie.matches("vstrecha_account=[a-f0-9]{64}"))
            throw new IllegalArgumentException("Missing session");
        accountCookie = cookie;
        // Each instance sends fresh random visitor and presence ids along with the fixed account
        // cookie.
        cookies = accountCookie + "; vstrecha_visitor=" + UUID.randomUUID() + "; vstrecha_presence=" + UUID.randomUUID();
    }

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    JSONObject request(String path, JSONObject body) throws Exception {
        long started = SystemClock.elapsedRealtime();
        // This is the label for the timing log. GET /api/community?view=call… becomes
        // "/api/community", and a body whose action is A becomes "/api/chat/A".
        String stage = path.split("\\?")[0] + (body == null ? "" : "/" + body.optString("action"));
        if (!path.startsWith("/api/") || path.contains("\\") || path.contains("..") || path.contains("\n")) throw new IllegalArgumentException("Invalid API path");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx is returned as a status and becomes a Failure.
        // Connecting and reading each time out after 6 s.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(6000); connection.setReadTimeout(6000);
        connection.setRequestProperty("Cookie", cookies); connection.setRequestProperty("Origin", BASE);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Android VstrechaAndroid/" + BuildConfig.VERSION_NAME);
        if (path.equals("/api/chat") && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        int status = 0;
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            status = connection.getResponseCode();
            // Error replies are read from the error stream. If that stream is null or its body is
            // not JSON (a proxy's error page), result stays an empty object.
            InputStream response = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject result = new JSONObject();
            if (response != null) try (InputStream input = response; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int count;
                // Cap oversized bodies explicitly.
                while ((count = input.read(chunk)) != -1) {
                    // The check runs before writing. With 260000 bytes buffered, a further
                    // 8192-byte chunk would pass 262144, so the read stops with an IOException.
                    if (output.size() + count > 262_144) throw new IOException("Response too large");
                    output.write(chunk, 0, count);
                }
                try { result = new JSONObject(output.toString(StandardCharsets.UTF_8.name())); }
                catch (JSONException notJson) { if (status >= 200 && status < 300) throw notJson; }
            }
            // The message is the server's "error" field, or for example "HTTP 404" when that field
            // is absent.
            if (status < 200 || status >= 300) throw new Failure(status, result.optString("error", "HTTP " + status));
            return result;
        } finally {
            // The log is written even on failure. The status stays 0 when no response code was
            // read.
            Log.i("VstrechaTiming", "http=" + stage + " status=" + status + " ms=" + (SystemClock.elapsedRealtime() - started));
        }
    }

    /**
     * The caller's body object is changed in place by adding the action.
     */
    JSONObject chat(String action, JSONObject body) throws Exception { return request("/api/chat", body.put("action", action)); }
    JSONObject action(String action, String id, String clientId) throws Exception {
        return request("/api/community", new JSONObject().put("action", action).put("call", id).put("client", clientId));
    }
    JSONObject call(String id, String clientId) throws Exception {
        // Passing a null body makes this a GET request.
        return request("/api/community?view=call&details=0&id=" + id + "&client=" + clientId, null);
    }
}
