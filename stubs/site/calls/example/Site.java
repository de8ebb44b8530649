/*
 * Stand-in for the app's site at https://calls.example, which can't be had here, built on
 * MockWebServer with a Dispatcher. It serves HTTPS on 127.0.0.1:443 with the key "site" from the
 * PKCS12 keystore named by -Dsite.keystore (password in -Dsite.keystore.password) and answers the
 * /api endpoints the app calls. It holds in memory: accounts, push devices (device -> account,
 * token), push events, calls (room -> parties, status, answering client, queued signals per side,
 * action and signal log), chat join tokens, caption tickets, unread counts per account and chat room, and the
 * published Android release. The public methods after start() are the other side of the site for
 * tests and runs. State is guarded by this object's lock, since each connection has its own thread.
 */
package calls.example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Site extends Dispatcher {
    static final String ORIGIN = "https://calls.example";
    static final String AUTH = "Войдите в аккаунт и подтвердите почту.", DENIED = "Нет доступа.",
            MISSING = "Не найдено.", BAD = "Неверный запрос.", STALE = "Уведомление больше не актуально.",
            OVER = "Звонок уже завершён.", ELSEWHERE = "Звонок принят на другом устройстве.",
            NOT_YET = "Звонок ещё не принят.";
    private static final Pattern COOKIE = Pattern.compile("(?:^|;)\\s*vstrecha_account=([a-f0-9]{64})\\s*(?:;|$)");
    private static final String THREAD = "calls.example stand-in";
    private static final long RING = 60_000, TTL = 600_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Site instance;

    private record Account(String name, String nameStyle, String country, boolean verified) {}
    private record Join(Call call, String account, boolean caller) {}
    private static final class Event {
        final String account; final JSONObject body; boolean withdrawn;
        Event(String account, JSONObject body) { this.account = account; this.body = body; }
    }
    private static final class Call {
        final String room, caller, callee, format; final long created = System.currentTimeMillis();
        String status = "pending", acceptedClient, event; long answered; boolean callerJoined, calleeJoined;
        final List<JSONObject> toCaller = new ArrayList<>(), toCallee = new ArrayList<>();
        final List<String> log = new ArrayList<>();
        Call(String room, String caller, String callee, String format) {
            this.room = room; this.caller = caller; this.callee = callee; this.format = format;
        }
    }
    private static final class Fail extends RuntimeException {
        final int code; Fail(int code, String text) { super(text, null, false, false); this.code = code; }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String[]> devices = new LinkedHashMap<>();
    private final Map<String, Event> events = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Join> joins = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, Integer> unread = new HashMap<>();
    private final MockWebServer server = new MockWebServer();
    private long versionCode = 30; private String versionName = "1.0.7";
    private final Map<String, MockResponse> once = new HashMap<>();
    private int signalId;
    private long offerHold;

    private Site() {}

    /** Starts the stand-in once per process, first stopping a copy from another class loader (sandbox). */
    public static synchronized Site start() {
        if (instance != null) return instance;
        halt();
        Site site = new Site();
        try {
            char[] password = System.getProperty("site.keystore.password", "").toCharArray();
            KeyStore all = KeyStore.getInstance("PKCS12"), one = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) { all.load(in, password); }
            one.load(null, null); one.setKeyEntry("site", all.getKey("site", password), password, all.getCertificateChain("site"));
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(one, password);
            SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
            site.server.useHttps(tls.getSocketFactory(), false);
            site.server.setProtocols(List.of(Protocol.HTTP_1_1));
            site.server.setDispatcher(site);
            site.server.start(InetAddress.getByName("127.0.0.1"), 443);
        } catch (Exception e) { throw new IllegalStateException("calls.example stand-in did not start", e); }
        // MockWebServer's threads are not daemons; the keeper stops the server when the JVM's main
        // thread has returned, when stop() is called, or when another class loader's start() asks.
        Thread main = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getId() == 1 && t.getName().equals("main")).findFirst().orElse(null);
        Thread keeper = new Thread(() -> {
            try { if (main != null) main.join(); else Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ignored) {}
            try { site.server.shutdown(); } catch (Exception ignored) {}
        }, THREAD);
        keeper.setDaemon(true); keeper.start();
        return instance = site;
    }

    /** Shuts the stand-in down; a later start() begins with empty state. */
    public static synchronized void stop() { halt(); instance = null; }

    private static void halt() {
        for (Thread other : Thread.getAllStackTraces().keySet()) if (THREAD.equals(other.getName())) {
            other.interrupt();
            try { other.join(5_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    // ---- the other side of the site ----

    public String account(String name, String nameStyle, String country) { return newAccount(name, nameStyle, country, true); }
    public String unverified(String name) { return newAccount(name, "default", "", false); }
    public String friendRequest(String cookie, String fromName) {
        return event(id(cookie), json("category", "friends", "title", "Новая заявка в друзья", "path", "/friends", "senderName", fromName), TTL);
    }
    public synchronized String chatMessage(String cookie, String room, String senderName) {
        String account = id(cookie);
        int count = unread.merge(account + " " + room, 1, Integer::sum);
        return event(account, json("category", "messages", "title", "Новое сообщение", "room", room, "senderName", senderName,
                "unread", count, "path", "/chats?room=" + URLEncoder.encode(room, StandardCharsets.UTF_8)), TTL);
    }
    public String invite(String cookie, String fromName) {
        return event(id(cookie), json("category", "community", "title", "Приглашение к общению", "path", "/friends", "senderName", fromName), TTL);
    }
    /** Creates a pending call with a fresh room and the callee's incoming-call event; returns the room. */
    public synchronized String call(String callerCookie, String calleeCookie, String format) {
        if (!"audio".equals(format) && !"video".equals(format)) throw new IllegalArgumentException("format " + format);
        String caller = id(callerCookie), callee = id(calleeCookie), room = "fc" + hex(16);
        Call call = new Call(room, caller, callee, format);
        calls.put(room, call);
        call.event = event(callee, json("category", "calls", "title", "Входящий звонок", "path", "/friends?call=" + room,
                "incoming", true, "call", room, "callerName", accounts.get(caller).name(), "format", format), RING);
        return room;
    }
    public synchronized String incomingEvent(String room) { return known(room).event; }
    /** Withdraws an event and creates the sync event that tells the device so. */
    public synchronized String sync(String cookie, String cancelEventId) {
        String account = id(cookie);
        Event target = events.get(cancelEventId);
        if (target != null && target.account.equals(account)) target.withdrawn = true;
        return event(account, json("category", "sync", "cancelEvent", cancelEventId), TTL);
    }
    public synchronized void end(String room) { Call call = known(room); if (live(call)) call.status = "ended"; }
    public synchronized String status(String room) { Call call = known(room); live(call); return call.status; }
    public synchronized List<String> log(String room) { return new ArrayList<>(known(room).log); }
    public synchronized Map<String, String> devices(String cookie) {
        String account = id(cookie);
        Map<String, String> result = new LinkedHashMap<>();
        devices.forEach((device, owner) -> { if (owner[0].equals(account)) result.put(device, owner[1]); });
        return result;
    }
    public synchronized void release(long versionCode, String versionName) { this.versionCode = versionCode; this.versionName = versionName; }
    /** Test hook: the next request to path (without query) gets this status and body, once; status 0 breaks the body off midway, as a dropped connection does. */
    public synchronized void answerNext(String path, int status, String body) {
        once.put(path, status == 0 ? new MockResponse().setChunkedBody(body, 1).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : new MockResponse().setResponseCode(status).setBody(body));
    }

    /** Test hook: the next signal that carries an offer is held this long before the site takes it in, as a slow link does. */
    public synchronized void holdNextOffer(long millis) { offerHold = millis; }

    private synchronized String newAccount(String name, String nameStyle, String country, boolean verified) {
        String account = hex(32);
        accounts.put(account, new Account(name, nameStyle, country, verified));
        return "vstrecha_account=" + account;
    }
    private synchronized String id(String cookie) {
        Matcher match = COOKIE.matcher(String.valueOf(cookie));
        if (!match.find() || !accounts.containsKey(match.group(1))) throw new IllegalArgumentException("unknown account");
        return match.group(1);
    }
    private Call known(String room) { return Objects.requireNonNull(calls.get(room), "unknown call"); }
    private synchronized String event(String account, JSONObject body, long ttl) {
        String id = UUID.randomUUID().toString();
        put(body, "expires", System.currentTimeMillis() + ttl);
        events.put(id, new Event(account, body));
        return id;
    }

    // ---- HTTP ----

    @Override public MockResponse dispatch(RecordedRequest request) {
        try { while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {} } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath(), method = request.getMethod();
        synchronized (this) { MockResponse next = once.remove(path); if (next != null) return next; }
        try {
            if (path.equals("/api/subtitles/socket") && "GET".equals(method)) return new MockResponse().withWebSocketUpgrade(new Captions(this));
            if (path.equals("/api/android-release") && "GET".equals(method)) synchronized (this) {
                return reply(200, json("versionCode", versionCode, "versionName", versionName,
                        "apk", ORIGIN + "/downloads/vstrecha-" + versionName + ".apk"));
            }
            long hold = 0;
            if (path.equals("/api/chat") && request.getBody().clone().readUtf8().contains("\"type\":\"offer\"")) synchronized (this) { hold = offerHold; offerHold = 0; }
            if (hold > 0) Thread.sleep(hold);
            synchronized (this) { return reply(200, route(request, method + " " + path, url)); }
        } catch (Fail fail) { return reply(fail.code, json("error", fail.getMessage()));
        } catch (Exception e) { return reply(400, json("error", BAD)); }
    }

    private JSONObject route(RecordedRequest request, String route, HttpUrl url) throws JSONException {
        Matcher match = COOKIE.matcher(String.valueOf(request.getHeader("Cookie")));
        String account = match.find() ? match.group(1) : "";
        if (!accounts.containsKey(account)) throw new Fail(401, AUTH);
        JSONObject body = "POST".equals(request.getMethod()) ? new JSONObject(request.getBody().readUtf8()) : null;
        switch (route) {
            case "GET /api/push": return pushEvent(account, url.queryParameter("device"), url.queryParameter("event"));
            case "POST /api/push": return push(account, body);
            case "GET /api/community":
                if (!"call".equals(url.queryParameter("view"))) throw new Fail(404, MISSING);
                return view(account, url.queryParameter("id"), String.valueOf(url.queryParameter("client")));
            case "POST /api/community": return community(account, body);
            case "GET /api/chat/access": return json("code", accounts.get(account).verified() ? JSONObject.NULL : "verify");
            case "GET /api/ice":
                return json("iceServers", new JSONArray().put(json("urls", new JSONArray().put("stun:calls.example:3478")))
                        .put(json("urls", "turn:calls.example:3478?transport=udp", "username",
                                (System.currentTimeMillis() / 1000 + 86_400) + ":" + account.substring(0, 16), "credential", hex(16))));
            case "POST /api/presence": return new JSONObject();
            case "POST /api/chat": return chat(account, request.getHeader("Authorization"), body);
            case "GET /api/subtitles": return json("enabled", true, "operator", "stand-in");
            case "POST /api/subtitles": {
                Call call = party(body.optString("room"), account);
                if (!live(call)) throw new Fail(410, OVER);
                if (!lang(body.optString("from")) || !lang(body.optString("to"))) throw new Fail(400, BAD);
                String token = hex(16);
                tickets.put(token, call.room);
                return json("url", "wss://calls.example/api/subtitles/socket", "token", token);
            }
            default: throw new Fail(404, MISSING);
        }
    }

    private JSONObject push(String account, JSONObject body) {
        String device = body.optString("device"), action = body.optString("action");
        if (device.isEmpty()) throw new Fail(400, BAD);
        if (action.equals("register") && !body.optString("token").isEmpty()) devices.put(device, new String[]{account, body.optString("token")});
        else if (action.equals("unregister")) { String[] owner = devices.get(device); if (owner != null && owner[0].equals(account)) devices.remove(device); }
        else throw new Fail(400, BAD);
        return new JSONObject();
    }

    private JSONObject pushEvent(String account, String device, String id) {
        String[] owner = device == null ? null : devices.get(device);
        if (owner == null || !owner[0].equals(account)) throw new Fail(403, DENIED);
        Event event = id == null ? null : events.get(id);
        if (event == null || !event.account.equals(account)) throw new Fail(404, MISSING);
        if (event.withdrawn || event.body.optLong("expires") < System.currentTimeMillis()) throw new Fail(410, STALE);
        return event.body;
    }

    private JSONObject view(String account, String room, String client) {
        Call call = party(room, account);
        live(call);
        boolean caller = callerSide(call, account, client);
        Account other = accounts.get(caller ? call.callee : call.caller);
        return json("status", call.status, "direction", caller ? "outgoing" : "incoming", "format", call.format,
                "name", other.name(), "nameStyle", other.nameStyle(), "country", other.country(), "answered", call.answered,
                "serverNow", System.currentTimeMillis(),
                "acceptedElsewhere", !caller && call.acceptedClient != null && !call.acceptedClient.equals(client));
    }

    private JSONObject community(String account, JSONObject body) {
        String action = body.optString("action"), client = body.optString("client");
        Call call = party(body.optString("call"), account);
        boolean live = live(call), pending = call.status.equals("pending"), callee = account.equals(call.callee);
        switch (action) {
            case "call_accept":
                if (!callee) throw new Fail(403, DENIED);
                if (!live) throw new Fail(410, OVER);
                if (pending) { call.status = "accepted"; call.answered = System.currentTimeMillis(); call.acceptedClient = client; }
                else if (!client.equals(call.acceptedClient)) throw new Fail(409, ELSEWHERE);
                call.log.add(action);
                return json("status", "accepted", "room", call.room, "format", call.format, "answered", call.answered,
                        "serverNow", System.currentTimeMillis());
            case "call_decline": case "call_received":
                if (!callee) throw new Fail(403, DENIED);
                if (action.equals("call_decline")) { if (!pending) throw new Fail(410, OVER); call.status = "declined"; }
                break;
            case "call_cancel":
                if (!account.equals(call.caller)) throw new Fail(403, DENIED);
                if (!pending) throw new Fail(410, OVER);
                call.status = "cancelled";
                break;
            case "call_end": case "call_failed":
                if (!live) throw new Fail(410, OVER);
                call.status = action.equals("call_end") ? "ended" : "failed";
                break;
            default: throw new Fail(400, BAD);
        }
        call.log.add(action);
        return json("status", call.status);
    }

    private JSONObject chat(String account, String authorization, JSONObject body) throws JSONException {
        String action = body.optString("action");
        if (action.equals("join")) {
            Call call = party(body.optString("room"), account);
            if (!live(call)) throw new Fail(410, OVER);
            if (call.status.equals("pending")) throw new Fail(409, NOT_YET);
            boolean caller = callerSide(call, account, body.optString("callClient"));
            if (caller) call.callerJoined = true; else call.calleeJoined = true;
            String token = hex(16);
            joins.put(token, new Join(call, account, caller));
            call.log.add("join");
            return json("token", token);
        }
        Join join = authorization != null && authorization.startsWith("Bearer ") ? joins.get(authorization.substring(7)) : null;
        if (join == null || !join.account().equals(account)) throw new Fail(401, AUTH);
        Call call = join.call();
        boolean live = live(call);
        switch (action) {
            case "poll": {
                if (!live) return json("ended", true);
                if (!call.callerJoined || !call.calleeJoined) return json("matched", false);
                JSONArray messages = new JSONArray();
                int cursor = body.optInt("cursor");
                for (JSONObject signal : join.caller() ? call.toCaller : call.toCallee) if (signal.getInt("id") > cursor) messages.put(signal);
                Account other = accounts.get(join.caller() ? call.callee : call.caller);
                return json("matched", true, "initiator", join.caller(), "name", other.name(), "nameStyle", other.nameStyle(),
                        "country", other.country(), "messages", messages);
            }
            case "signal": {
                JSONObject payload = body.optJSONObject("payload");
                if (payload == null) throw new Fail(400, BAD);
                if (!live) throw new Fail(410, OVER);
                (join.caller() ? call.toCallee : call.toCaller).add(json("id", ++signalId, "payload", payload.toString()));
                call.log.add("signal:" + payload.optString("type"));
                return json("id", signalId);
            }
            case "connected":
                if (!live) throw new Fail(410, OVER);
                if (call.status.equals("accepted")) call.status = "active";
                call.log.add("connected");
                return json("status", call.status);
            case "leave": case "report": case "block": {
                boolean failed = action.equals("leave") && body.optBoolean("failed");
                call.log.add(action.equals("report") ? "report:" + body.optString("reason") : failed ? "leave:failed" : action);
                if (live) call.status = failed ? "failed" : "ended";
                return json("status", call.status);
            }
            default: throw new Fail(400, BAD);
        }
    }

    /** Hands a caption ticket to the socket once; the call must still be live. */
    synchronized boolean admit(String token) {
        String room = token == null ? null : tickets.remove(token);
        return room != null && live(calls.get(room));
    }

    private Call party(String room, String account) {
        Call call = room == null ? null : calls.get(room);
        if (call == null) throw new Fail(404, MISSING);
        if (!account.equals(call.caller) && !account.equals(call.callee)) throw new Fail(403, DENIED);
        return call;
    }

    /** A pending call that rang for longer than its incoming event lives becomes missed. */
    private static boolean live(Call call) {
        if (call.status.equals("pending") && System.currentTimeMillis() - call.created > RING) call.status = "missed";
        return call.status.equals("pending") || call.status.equals("accepted") || call.status.equals("active");
    }

    /** The caller's side, unless one account is on both ends and this is the client that answered. */
    private static boolean callerSide(Call call, String account, String client) {
        return account.equals(call.caller) && !(account.equals(call.callee) && client.equals(call.acceptedClient));
    }

    private static boolean lang(String value) { return value.equals("ru") || value.equals("en") || value.equals("es"); }

    private static MockResponse reply(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static String hex(int bytes) { byte[] data = new byte[bytes]; RANDOM.nextBytes(data); return HexFormat.of().formatHex(data); }
}
