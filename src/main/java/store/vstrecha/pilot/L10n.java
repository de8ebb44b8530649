/*
 * Translates Russian interface strings into English or Spanish. The language comes from
 * preferences, and translations.json maps each normalized Russian string to an array whose entry 0
 * is English and entry 1 is Spanish. With Russian selected, or with no entry found, the input
 * comes back unchanged.
 */
package store.vstrecha.pilot;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class L10n {
    private static volatile String language = "ru";
    private static JSONObject dictionary = new JSONObject();
    private L10n() {}

    static void init(Context context) {
        language = context.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("language", "ru");
        try (InputStream input = context.getAssets().open("translations.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[16_384];
            int count;
            while ((count = input.read(chunk)) != -1) {
                output.write(chunk, 0, count);
                // The catalogue is capped at about 1.5 MB. Any read or parse failure leaves the
                // dictionary empty, so t then returns its input.
                if (output.size() > 1_500_000) throw new IOException("Locale catalogue too large");
            }
            dictionary = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
    static String language() { return language; }
    static void set(Context context, String next) {
        // Only ru, en and es are accepted, and any other value is ignored without saving. Push
        // channels are rebuilt so their names follow the new language.
        if (!next.equals("ru") && !next.equals("en") && !next.equals("es")) return;
        language = next;
        context.getSharedPreferences("locale", Context.MODE_PRIVATE).edit().putString("language", language).apply();
        PushClient.channels(context);
    }

    static String t(String value) {
        if (value == null || language.equals("ru")) return value;
        // The lookup key is trimmed and has each run of whitespace collapsed to one space.
        String key = value.trim().replaceAll("\\s+", " ");
        JSONArray values = dictionary.optJSONArray(key);
        if (values == null) return value;
        String translated = values.optString(language.equals("en") ? 0 : 1, value);
        // The original leading and trailing whitespace is kept. For "  X\n", the result is two
        // spaces, then the translation of "X", then "\n".
        int start = value.indexOf(value.trim());
        return value.substring(0, start) + translated + value.substring(start + value.trim().length());
    }
}
