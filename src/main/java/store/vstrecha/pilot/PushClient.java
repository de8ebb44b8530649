/*
 * Binds Firebase push messaging to the web account whose cookie is held in the app's WebView
 * cookie store, and turns server events into Android notifications. Each server call goes through
 * request, sending that cookie, and event re-fetches an event's details by id rather than trusting
 * the push payload. The "push" preferences hold the enabled flag, a SHA-256 hash of the current
 * session, the device id, per-event "shown:" expiry times, "latest:" chat-tag pointers and an
 * intent key. sync must run after login changes so that a new account gets a fresh token and
 * device id before events are fetched.
 */
package store.vstrecha.pilot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PushClient {
    /**
     * All requests and every URL built for the caller are rooted at this origin, and it is also
     * sent as the Origin header.
     */
    private static final String BASE = OriginPolicy.ORIGIN;
    /**
     * One worker thread, so sync, disable, decline, answer, open and the token follow-up run one
     * at a time, in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Cookie reads and flushes for callers run here, on a separate single thread, so they do not
     * wait behind network work on IO.
     */
    private static final ExecutorService COOKIE_IO = Executors.newSingleThreadExecutor();
    /**
     * Guards the check and update of the stored session hash and device id in syncNow, so that a
     * re-binding and a registration never interleave.
     */
    private static final Object LOCK = new Object();

    /**
     * Receives either a message for the user or, from answer and open, a URL, "DECLINED" or an
     * "ERROR:"-prefixed message.
     */
    public interface Result { void done(String message); }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /**
     * Returns only the account cookie pair, for example "vstrecha_account=" followed by 64 hex
     * digits, taken from a header such as "a=1; vstrecha_account=…" by splitting on ";" and
     * trimming. If there is no cookie or no matching pair, it returns "", which request rejects.
     */
    static String session() {
        String cookie = CookieManager.getInstance().getCookie(BASE);
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String item = part.trim();
            if (item.matches("vstrecha_account=[a-f0-9]{64}")) return item;
        }
        return "";
    }

    static void readSession(Result result) {
        COOKIE_IO.execute(() -> result.done(session()));
    }

    static void flushCookies() {
        COOKIE_IO.execute(() -> CookieManager.getInstance().flush());
    }

    /**
     * Stores a hex SHA-256 hash of the cookie instead of the cookie itself, so prefs can still
     * tell whether the account changed. On failure it returns "", which then no longer matches a
     * stored hash.
     */
    private static String identity(String session) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(session.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : digest) out.append(String.format("%02x", value & 255));
            return out.toString();
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Sends the cookie as-is and returns the parsed JSON body. Redirects are not followed, so a
     * 3xx reply counts as a non-2xx failure. Connect and read time out after 4 s. A null payload
     * makes a GET, anything else a JSON POST.
     */
    static JSONObject request(String session, String path, JSONObject payload) throws Exception {
        if (session.isEmpty()) throw new Exception(L10n.t("Войдите в аккаунт и подтвердите почту."));
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
        connection.setRequestProperty("Cookie", session); connection.setRequestProperty("Origin", BASE);
        try {
            if (payload != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Other statuses put the number into the message, for example "…: 429". receive and
            // syncNow search for those digits in the text.
            if (status < 200 || status >= 300) throw new Exception(
                    status == 401 ? L10n.t("Войдите и подтвердите почту.")
                    : status == 410 ? L10n.t("Уведомление больше не актуально.")
                    : status == 503 ? L10n.t("Push ещё не включены на сервере.")
                    : L10n.t("Не удалось подтвердить действие: ") + status);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The size is checked before each write, so the body never grows past 16000
                    // bytes. For example, 15500 bytes buffered plus a 1024-byte read gives 16524,
                    // which throws.
                    if (out.size() + count > 16000) throw new Exception(L10n.t("Ответ сервера слишком большой."));
                    out.write(buffer, 0, count);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Idempotent, so it is called before every post. The four category channels match the
     * "category" values that receive accepts.
     */
    public static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String[] channel : new String[][]{
                {"friends", L10n.t("Заявки в друзья")}, {"messages", L10n.t("Личные сообщения")},
                {"calls", L10n.t("Пропущенные звонки")}, {"community", L10n.t("Приглашения к общению")}}) {
            NotificationChannel item = new NotificationChannel(channel[0], channel[1],
                    channel[0].equals("calls") ? NotificationManager.IMPORTANCE_HIGH
                    : channel[0].equals("community") ? NotificationManager.IMPORTANCE_LOW
                    : NotificationManager.IMPORTANCE_DEFAULT);
            item.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(item);
        }
        // If incoming_calls already exists, it is re-created with its current importance, so only
        // the label is refreshed and settings the user changed are kept.
        NotificationChannel incoming = manager.getNotificationChannel("incoming_calls");
        if (incoming != null) {
            manager.createNotificationChannel(new NotificationChannel("incoming_calls",
                    L10n.t("Входящие звонки"), incoming.getImportance()));
            return;
        }
        // On first creation, a "calls" channel the user has blocked makes incoming calls start
        // blocked as well. Otherwise they get high importance.
        NotificationChannel calls = manager.getNotificationChannel("calls");
        NotificationChannel call = new NotificationChannel("incoming_calls",
                L10n.t("Входящие звонки"), calls != null && calls.getImportance() == NotificationManager.IMPORTANCE_NONE
                ? NotificationManager.IMPORTANCE_NONE : NotificationManager.IMPORTANCE_HIGH);
        call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        call.enableVibration(true);
        // The pattern begins with 0 ms delay, then alternates 800 ms on and 700 ms off.
        call.setVibrationPattern(new long[]{0, 800, 700, 800, 700});
        call.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(call);
    }

    /**
     * Removes every notification as soon as the logged-in account no longer hashes to the bound
     * one, so alerts for one account never show under another.
     */
    public static void observeSession(Context context, String session) {
        if (!identity(session).equals(prefs(context).getString("session", "")))
            context.getSystemService(NotificationManager.class).cancelAll();
    }

    public static void sync(Context context, Result result) { IO.execute(() -> syncNow(context, result)); }

    /**
     * Does nothing while push is disabled. When the session hash differs from the stored one, it
     * clears notifications, drops the device id, saves the new hash and deletes the Firebase
     * token, then calls sync again. That second pass sees a matching hash and registers with a
     * fresh token.
     */
    private static void syncNow(Context context, Result result) {
        if (!prefs(context).getBoolean("enabled", false)) return;
        channels(context);
        String session = session(), identity = identity(session);
        synchronized (LOCK) {
            if (!identity.equals(prefs(context).getString("session", ""))) {
                context.getSystemService(NotificationManager.class).cancelAll();
                prefs(context).edit().remove("device").putString("session", identity).apply();
                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) sync(context, result);
                    else result.done(L10n.t("Не удалось сменить привязку push. Повторите включение."));
                });
                return;
            }
        }
        // Reached only when the stored hash matches. A logged-out state therefore ends here, and
        // result is never called.
        if (session.isEmpty()) return;
        // The token callback runs on the main thread, so the work is sent back to IO.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> IO.execute(() -> {
            try {
                synchronized (LOCK) {
                    // The account may have changed, or push been disabled, while the token was being
                    // fetched. In that case the registration is dropped silently.
                    if (!session.equals(session()) || !prefs(context).getBoolean("enabled", false)) return;
                    String device = prefs(context).getString("device", "");
                    // The device id is created once per binding and reused until a session change
                    // or re-binding removes it.
                    if (device.isEmpty()) {
                        device = UUID.randomUUID().toString();
                        prefs(context).edit().putString("device", device).apply();
                    }
                    request(session, "/api/push", new JSONObject().put("action", "register")
                            .put("device", device).put("token", token));
                    // Re-checks every visible notification against the server. A chat tag is
                    // mapped to the newest event id recorded for it in postNotification.
                    // Notifications are cancelled only when the fetch fails with a "gone" message
                    // or an authorisation message or status, not on network errors.
                    for (android.service.notification.StatusBarNotification visible : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
                        String tag = visible.getTag();
                        if (tag == null) continue;
                        String eventId = tag.startsWith("chat:") ? prefs(context).getString("latest:" + tag, "") : tag;
                        if (eventId.isEmpty()) continue;
                        try { event(context, eventId); } catch (Exception error) {
                            String message = error.getMessage();
                            if (message != null && (message.contains(L10n.t("Уведомление больше не актуально."))
                                    || message.contains("401") || message.contains("403")
                                    || message.contains(L10n.t("Войдите и подтвердите почту."))))
                                context.getSystemService(NotificationManager.class)
                                        .cancel(visible.getTag(), visible.getId());
                        }
                    }
                    result.done(L10n.t("Push включены для текущего аккаунта."));
                }
            } catch (Exception error) {
                result.done(error.getMessage() == null
                        ? L10n.t("Не удалось включить push. Повторите позже.") : error.getMessage());
            }
        })).addOnFailureListener(error -> result.done(L10n.t("Не удалось получить push-токен. Проверьте сеть и Google Play Services.")));
    }

    /**
     * The flag is saved before sync starts, because syncNow returns early while it is false.
     */
    public static void enable(Context context, Result result) {
        prefs(context).edit().putBoolean("enabled", true).apply(); sync(context, result);
    }

    /**
     * The cookie and device id are read before the background task is queued. Local work is
     * cancelled and notifications are cleared at once.
     */
    public static void disable(Context context, Result result) {
        WorkManager.getInstance(context).cancelAllWorkByTag("vstrecha-push");
        prefs(context).edit().putBoolean("enabled", false).apply();
        context.getSystemService(NotificationManager.class).cancelAll();
        String session = session(), device = prefs(context).getString("device", "");
        IO.execute(() -> {
            // Unregistering is best effort. The finally block still deletes the token and always
            // reports the result.
            try { if (!session.isEmpty() && !device.isEmpty())
                request(session, "/api/push", new JSONObject().put("action", "unregister").put("device", device));
            } catch (Exception ignore) {} finally {
                FirebaseMessaging.getInstance().deleteToken();
                result.done(L10n.t("Уведомления отключены на этом устройстве."));
            }
        });
    }

    /**
     * Accepts only 36-character ids made of hex digits and dashes, and only when enabled,
     * registered and bound to the current account's hash. Both the device and the event go in the
     * query string.
     */
    static JSONObject event(Context context, String eventId) throws Exception {
        if (!prefs(context).getBoolean("enabled", false) || !eventId.matches("[a-f0-9-]{36}"))
            throw new Exception(L10n.t("Уведомление недоступно."));
        String session = session(), device = prefs(context).getString("device", "");
        if (device.isEmpty() || !identity(session).equals(prefs(context).getString("session", "")))
            throw new Exception(L10n.t("Войдите в нужный аккаунт."));
        JSONObject response = request(session, "/api/push?device=" + device + "&event=" + eventId, null);
        // A response fetched while the account switched is discarded rather than shown for the
        // wrong user.
        if (!session.equals(session())) throw new Exception(L10n.t("Аккаунт изменился."));
        return response;
    }

    /**
     * stage records how far processing got, only for the warning log. Handled, filtered and
     * unknown events all return true.
     */
    public static boolean receive(Context context, String id) {
        String stage = "validate";
        try {
            JSONObject event = event(context, id);
            stage = "compose";
            String category = event.getString("category");
            // A "sync" event carries no notification. It names an earlier event to withdraw.
            if (category.equals("sync")) {
                withdraw(context, event.getString("cancelEvent")); return true;
            }
            if (!Arrays.asList("friends", "messages", "calls", "community").contains(category)) return true;
            channels(context);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            String channelId = event.optBoolean("incoming", false) ? "incoming_calls" : category;
            // Skips posting when notifications or the target channel are turned off. The channel
            // is read after channels() has created it.
            if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(channelId)
                    .getImportance() == NotificationManager.IMPORTANCE_NONE) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return true;
            String shown = "shown:" + id;
            // "shown:" keys hold the event's expiry time. A repeat delivery before that time is
            // ignored, so each event appears once.
            if (prefs(context).getLong(shown, 0) > System.currentTimeMillis()) return true;
            stage = "notify"; postNotification(context, id, event);
            Log.i("VstrechaPush", "stage=notify outcome=shown category=" + category);
            SharedPreferences.Editor editor = prefs(context).edit().putLong(shown, event.getLong("expires"));
            // While recording this event, it prunes every "shown:" entry that has expired or is
            // not a long, so the keys do not build up.
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet())
                if (entry.getKey().startsWith("shown:") && (!(entry.getValue() instanceof Long)
                        || (Long) entry.getValue() < System.currentTimeMillis())) editor.remove(entry.getKey());
            editor.apply();
            // For incoming calls it also tells the server, as best effort, that the call reached
            // this device.
            if (!event.optBoolean("incoming", false)) return true;
            try { request(session(), "/api/community", new JSONObject().put("action", "call_received")
                    .put("call", event.getString("call"))); } catch (Exception ignore) {}
            return true;
        } catch (Exception error) {
            Log.w("VstrechaPush", "stage=" + stage + " error=" + error.getClass().getSimpleName());
            String message = error.getMessage();
            // Returns false for I/O errors and for failures whose message contains 429 or 503, or
            // that equals the localized "server not enabled" text that a 503 produces. Every other
            // error returns true.
            return !(error instanceof java.io.IOException)
                    && (message == null || (!message.contains("429") && !message.contains("503")
                    && !message.equals(L10n.t("Push ещё не включены на сервере."))));
        }
    }

    /**
     * The "category" value is also the channel id, except that incoming calls use incoming_calls.
     * callStyle picks between the system call style and plain action buttons.
     */
    static Notification notification(Context context, String id, JSONObject event, boolean callStyle) throws Exception {
        String category = event.getString("category"); boolean incoming = event.optBoolean("incoming", false);
        // The per-event action keeps each event's content intent separate, even though every one
        // uses request code 0.
        Intent intent = new Intent(context, MainActivity.class).setAction("vstrecha.push." + id)
                .putExtra("push_event", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = L10n.t(event.getString("title")), text = L10n.t("Нажмите, чтобы открыть «Встречу»");
        if (category.equals("messages") && !event.optString("room").isEmpty()) {
            String senderName = event.optString("senderName", "").trim();
            // A missing, zero or negative unread count is shown as one new message. For example, 3
            // gives the count text followed by " 3".
            int unread = Math.max(1, event.optInt("unread", 1));
            if (!senderName.isEmpty()) title = senderName;
            text = unread > 1 ? L10n.t("Новых сообщений:") + " " + unread
                    : L10n.t("Новое сообщение");
        }
        Notification.Builder builder = new Notification.Builder(context, incoming ? "incoming_calls" : category)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
                .setContentText(text).setContentIntent(open).setAutoCancel(true)
                .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setTimeoutAfter(Math.max(1000, event.getLong("expires") - System.currentTimeMillis()));
        if (incoming) {
            String caller = event.optString("callerName", "").trim();
            if (caller.isEmpty()) caller = L10n.t("Звонок во Встрече");
            PendingIntent accept = callAction(context, id, "accept");
            PendingIntent decline = callAction(context, id, "decline");
            builder.setCategory(Notification.CATEGORY_CALL).setContentText(caller);
            if (callStyle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                builder.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder()
                        .setName(caller).setImportant(true).build(), decline, accept)
                        .setIsVideo(event.optString("format").equals("video")));
            else {
                builder.addAction(new Notification.Action.Builder(R.drawable.ic_vstrecha,
                        L10n.t("Принять"), accept).build());
                builder.addAction(new Notification.Action.Builder(R.drawable.ic_vstrecha,
                        L10n.t("Отклонить"), decline).build());
            }
        }
        // The lock screen shows only this generic version, because the notification and its
        // channels are VISIBILITY_PRIVATE.
        builder.setPublicVersion(new Notification.Builder(context, incoming ? "incoming_calls" : category)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(L10n.t("Встреча"))
                .setContentText(L10n.t("Новое уведомление")).build());
        Notification result = builder.build();
        // Insistent makes the ringtone repeat until the notification is handled.
        if (incoming) result.flags |= Notification.FLAG_INSISTENT;
        return result;
    }

    /**
     * Chat messages for a room share one tag, so a new message replaces the earlier one for that
     * room. A room id must be 1 to 80 characters of letters, digits, "-" or "_". Everything else
     * is tagged with its own event id.
     */
    static String tag(String id, JSONObject event) {
        String room = event.optString("room", "");
        return "messages".equals(event.optString("category"))
                && room.matches("[-a-zA-Z0-9_]{1,80}") ? "chat:" + room : id;
    }

    /**
     * Always posts with id 0, so tag alone identifies the notification. NotificationPosting
     * decides the callStyle value passed to the builder, and the flag it returns is only logged.
     */
    static void postNotification(Context context, String id, JSONObject event) throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String notificationTag = tag(id, event);
        boolean restricted = NotificationPosting.post(event.optBoolean("incoming", false),
                value -> manager.notify(notificationTag, 0,
                        notification(context, id, event, value)));
        // Records which event a chat tag currently shows. syncNow and withdraw use this record to
        // map tags back to events.
        if (!notificationTag.equals(id)) prefs(context).edit()
                .putString("latest:" + notificationTag, id).apply();
        if (restricted) Log.i("VstrechaPush", "stage=notify outcome=call_style_restricted fallback=actions");
    }

    /**
     * Cancels the event's own tag and any chat tag whose latest event is this id. substring(7)
     * removes the 7-character "latest:" prefix to get the tag back.
     */
    static void withdraw(Context context, String id) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(id, 0);
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet())
            if (entry.getKey().startsWith("latest:") && id.equals(entry.getValue())) {
                manager.cancel(entry.getKey().substring(7), 0);
                editor.remove(entry.getKey());
            }
        editor.apply();
    }

    /**
     * Matches by channel rather than tag, so every visible incoming call is removed.
     */
    static void cancelIncoming(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification visible : manager.getActiveNotifications())
            if ("incoming_calls".equals(visible.getNotification().getChannelId()))
                manager.cancel(visible.getTag(), visible.getId());
    }

    /**
     * A 32-hex value from 16 random bytes, created on first use. It is created again only if the
     * stored value is missing or malformed.
     */
    static String intentKey(Context context) {
        String key = prefs(context).getString("intent_key", "");
        if (key.matches("[a-f0-9]{32}")) return key;
        byte[] data = new byte[16];
        new java.security.SecureRandom().nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte value : data) hex.append(String.format("%02x", value & 255));
        prefs(context).edit().putString("intent_key", hex.toString()).apply();
        return hex.toString();
    }

    /**
     * Accepts an intent only if it carries the stored key in the exact 32-hex format. Intents
     * built by callAction for accept carry it, and content and decline intents do not.
     */
    static boolean ownIntent(Context context, Intent intent) {
        String key = intent.getStringExtra("push_key");
        return key != null && key.matches("[a-f0-9]{32}")
                && key.equals(prefs(context).getString("intent_key", ""));
    }

    /**
     * Decline goes to a broadcast receiver, so it works without opening the UI. Accept opens
     * MainActivity with the key and the action.
     */
    private static PendingIntent callAction(Context context, String id, String action) {
        if ("decline".equals(action))
            return PendingIntent.getBroadcast(context, 0,
                    new Intent(context, CallActionReceiver.class).setAction("vstrecha.call.decline." + id)
                            .putExtra("push_event", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).setAction("vstrecha.call." + action + "." + id)
                        .putExtra("push_event", id).putExtra("push_action", action)
                        .putExtra("push_key", intentKey(context))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Notifies the server only if the event is still an incoming call. The finally block always
     * removes the notification and runs complete, even after errors.
     */
    static void decline(Context context, String id, Runnable complete) {
        IO.execute(() -> {
            try {
                JSONObject event = event(context, id);
                if (event.optBoolean("incoming", false)) request(session(), "/api/community",
                        new JSONObject().put("action", "call_decline").put("call", event.getString("call")));
            } catch (Exception error) {
                Log.w("VstrechaPush", "stage=decline error=" + error.getClass().getSimpleName());
            } finally { context.getSystemService(NotificationManager.class).cancel(id, 0); complete.run(); }
        });
    }

    /**
     * Reports "DECLINED", a call URL, or "ERROR:" followed by the message. The device id is sent
     * as the client so the server can tell which device answered.
     */
    public static void answer(Activity activity, String id, boolean accept, Result result) {
        IO.execute(() -> {
            try {
                String session = session(), device = prefs(activity).getString("device", "");
                if (device.isEmpty()) throw new Exception(L10n.t("Включите push заново."));
                JSONObject event = event(activity, id);
                if (!event.optBoolean("incoming", false)) throw new Exception(L10n.t("Звонок уже завершён."));
                JSONObject response = request(session, "/api/community",
                        new JSONObject().put("action", accept ? "call_accept" : "call_decline")
                                .put("call", event.getString("call")).put("client", device));
                if (!session.equals(session())) throw new Exception(L10n.t("Аккаунт изменился."));
                activity.getSystemService(NotificationManager.class).cancel(id, 0);
                if (!accept) { result.done("DECLINED"); return; }
                String room = response.getString("room");
                String format = response.getString("format");
                // The room must be "fc" followed by 32 hex digits and the format must be audio or
                // video before either goes into the URL. The notification has already been
                // cancelled by this point.
                if (!room.matches("fc[a-f0-9]{32}")
                        || !Arrays.asList("audio", "video").contains(format))
                    throw new Exception(L10n.t("Неверный ответ сервера."));
                result.done(BASE + "/?room=" + room + "&format=" + format + "&callClient=" + device);
            } catch (Exception error) { result.done("ERROR:" + error.getMessage()); }
        });
    }

    /**
     * Only three path shapes are allowed: /friends, a friends call link, or a chat room whose name
     * uses letters, digits, "-" or "%". Anything else is reported as an error, not opened.
     */
    public static void open(Activity activity, String id, Result result) {
        IO.execute(() -> {
            try {
                String path = event(activity, id).getString("path");
                if (!path.equals("/friends") && !path.matches("/friends\\?call=fc[a-f0-9]{32}")
                        && !path.matches("/chats\\?room=[-a-zA-Z0-9%]+"))
                    throw new Exception(L10n.t("Недопустимый адрес уведомления."));
                result.done(BASE + path);
            } catch (Exception error) { result.done("ERROR:" + error.getMessage()); }
        });
    }
}
