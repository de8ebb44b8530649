/*
 * Serves a WebView file chooser with an image picker activity and hands the chosen content URI
 * back to the page's callback. show records the callback and the current session, then launches
 * the first picker intent the device accepts. The activity must pass its result for REQUEST to
 * result, which answers the callback once. A pick is delivered only if it is a content URI, the
 * trusted supplier still returns true and the session is unchanged. Every other path answers null
 * so the page's chooser is released.
 */
package store.vstrecha.pilot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class PhotoPicker {
    static final int REQUEST = 19;
    static final String PICK_IMAGES = "android.provider.action.PICK_IMAGES";
    private final Activity activity;
    private final BooleanSupplier trusted;
    private final Supplier<String> session;
    private ValueCallback<Uri[]> callback;
    /**
     * Holds the session captured at show; result compares it to reject picks that finish after a
     * session change.
     */
    private String owner;

    PhotoPicker(Activity activity, BooleanSupplier trusted, Supplier<String> session) {
        this.activity = activity; this.trusted = trusted; this.session = session;
    }

    /**
     * The order is the system photo picker when available, then ACTION_GET_CONTENT, then
     * ACTION_OPEN_DOCUMENT, each limited to JPEG, PNG and WebP.
     */
    static List<Intent> candidates(boolean photoPicker) {
        List<Intent> list = new ArrayList<>();
        if (photoPicker) list.add(new Intent(PICK_IMAGES).setType("image/*"));
        list.add(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        list.add(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"}));
        return list;
    }

    static boolean systemPhotoPickerAvailable() {
        // On API 30 to 32, the picker requires an SDK extension level of at least 2.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
    }

    boolean show(ValueCallback<Uri[]> next, WebChromeClient.FileChooserParams params) {
        boolean image = false;
        for (String type : params.getAcceptTypes()) image |= type != null && type.startsWith("image/");
        // Non-image or non-single-open requests, or a false trusted check, are answered with null
        // but still return true, because the callback has already been handled.
        if (!trusted.getAsBoolean() || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN || !image) {
            next.onReceiveValue(null); return true;
        }
        // A callback that is still pending is answered with null before it is replaced.
        cancel();
        callback = next; owner = session.get();
        for (Intent request : candidates(systemPhotoPickerAvailable())) {
            try { activity.startActivityForResult(request, REQUEST); Log.i("VstrechaPhoto", "picker=" + request.getAction()); return true; }
            catch (ActivityNotFoundException | SecurityException ignored) { Log.w("VstrechaPhoto", "picker_unavailable=" + request.getAction()); }
        }
        cancel();
        Toast.makeText(activity, NativeCallText.t("Не удалось открыть выбор фото на этом устройстве.", "Could not open the photo picker on this device.", "No se pudo abrir el selector de fotos en este dispositivo."), Toast.LENGTH_LONG).show();
        return true;
    }

    boolean pending() { return callback != null; }

    /**
     * Falls back to the first ClipData item when the intent carries no single data URI.
     */
    static Uri picked(Intent data) {
        if (data == null) return null;
        if (data.getData() != null) return data.getData();
        ClipData clip = data.getClipData();
        return clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getUri() : null;
    }

    void result(int code, Intent data) {
        ValueCallback<Uri[]> waiting = callback; callback = null;
        boolean sameSession = Objects.equals(owner, session.get()); owner = null;
        Uri uri = picked(data);
        if (waiting != null) waiting.onReceiveValue(code == Activity.RESULT_OK && uri != null && "content".equals(uri.getScheme()) && trusted.getAsBoolean() && sameSession ? new Uri[]{uri} : null);
    }

    void cancel() {
        ValueCallback<Uri[]> waiting = callback; callback = null; owner = null;
        if (waiting != null) waiting.onReceiveValue(null);
    }
}
