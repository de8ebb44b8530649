/*
 * Runs one native WebRTC call for a room and client. It fetches access, ICE servers and call
 * status in parallel, builds the media stack and joins a signaling chat. It then polls that chat
 * for peer messages until the call ends. Nearly all mutable call state is changed only from the
 * single-threaded io executor; network requests run on other executors and hand their results back
 * through enqueue, so handlers never race each other. UI-facing fields are volatile and reported
 * through Listener.changed. Every failure leads to fail, and close runs exactly once to notify the
 * server, dispose native objects and stop all executors.
 */
package store.vstrecha.pilot;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Owns every executor and native object for a single call; an instance cannot be reused, because
 * close shuts all of its executors down.
 */
final class NativeCallEngine {
  /**
   * Cleanup action for quietly, which swallows whatever it throws.
   */
  private interface Step {
    void run() throws Exception;
  }

  /**
   * Unit of work for enqueue; an exception thrown from it ends the call through fail.
   */
  interface Work {
    void run() throws Exception;
  }

  /**
   * UI callbacks. changed is invoked from io, from WebRTC callback threads and from the subtitles
   * host, so it can arrive on several threads. connected fires on the first CONNECTED state, and
   * beforeDispose and finished bracket dispose on io during close.
   */
  interface Listener {
    void beforeDispose();
    void changed();
    void connected();
    void finished();
  }

  final String room;
  final String client;
  final NativeCallApi api;
  final long started = SystemClock.elapsedRealtime();
  /**
   * UI-visible lifecycle label: loading, pending, connecting, connected, reconnecting, failed,
   * ended, or a non-live status string copied from the server.
   */
  volatile String state = "loading";
  /**
   * Display fields read by the UI; error holds the current user-facing message and diagnostic
   * holds the stage timing line built by mark.
   */
  volatile String name = "", nameStyle = "default", format = "audio", country = "", error = "", diagnostic = "";
  /**
   * muted is the user toggle and systemMuted an external override; the audio track is enabled only
   * when both are false.
   */
  volatile boolean muted, cameraOn, systemMuted, speaker;
  /**
   * Elapsed-realtime stamps where zero means the event has not happened yet.
   */
  volatile long connectedAt, endedAt;
  volatile String mediaStats = "";
  /**
   * Set on io and cleared in dispose; read by the UI for rendering.
   */
  volatile VideoTrack localVideo, remoteVideo;
  /**
   * Chat log shown by the UI with entries formatted as sender: text; incoming messages keep it at
   * 100 entries by dropping the oldest.
   */
  final List<String> messages = Collections.synchronizedList(new ArrayList<>());
  private final Context context;
  private final boolean accept, relayOnly;
  private final Listener listener;
  /**
   * Single thread that owns the peer connection and all non-volatile call state; tick, poll
   * handling and every enqueue task run here one after another.
   */
  private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "vstrecha-native-rtc"));
  /**
   * Background requests whose outcome is secondary: call status checks, presence, metadata polls
   * and the connected acknowledgement.
   */
  private final ExecutorService auxiliary = Executors.newSingleThreadExecutor(r -> new Thread(r, "vstrecha-native-metadata"));
  /**
   * Carries the call_accept action and the transport poll; only one poll is in flight at a time,
   * because tick posts the next one only after the previous result has been handled.
   */
  private final ExecutorService transport = Executors.newSingleThreadExecutor(r -> new Thread(r, "vstrecha-native-poll"));
  /**
   * Two threads, so the access and ICE prefetches run together; it also carries the subtitles
   * configuration request.
   */
  private final ExecutorService signaling = Executors.newFixedThreadPool(2, r -> new Thread(r, "vstrecha-native-signal"));
  /**
   * Outgoing signals, one at a time, so the peer gets them in the order io made them.
   */
  private final ExecutorService outgoing = Executors.newSingleThreadExecutor(r -> new Thread(r, "vstrecha-native-send"));
  /**
   * Set once by close; every loop and queued task checks it and stops.
   */
  private final AtomicBoolean closing = new AtomicBoolean();
  /**
   * Remote ICE candidates that arrived before any remote description was set; receive flushes
   * them.
   */
  private final List<IceCandidate> candidates = new ArrayList<>();
  /**
   * First elapsed time per stage name, kept in insertion order for the diagnostic string.
   */
  private final Map<String, Long> timing = new LinkedHashMap<>();
  private final CallMetrics metrics = new CallMetrics();
  /**
   * True while a stats request from the measurement schedule is queued or being issued, so the 100
   * ms schedule never stacks requests.
   */
  private final AtomicBoolean measuring = new AtomicBoolean();
  private final ScheduledExecutorService measurements = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "vstrecha-rtc-metrics"));
  /**
   * Caller-supplied display name of at most 80 chars, used when the accept path skips the call
   * lookup.
   */
  private volatile String hintName = "";
  /**
   * Flags changed only from io tasks. joined means prepare finished, created means the peer
   * exists, acked means the server confirmed the connection, remoteSet gates candidate buffering,
   * and restarted limits ICE restart to once per disconnect.
   */
  private boolean authorized, joined, created, acked, initiator, remoteSet, restarted, callChecking, ackPending;
  private volatile boolean screenVisible = true;
  /**
   * Prefetched in start so that prepare usually finds them already complete; unwrap waits at most
   * 10 s for each.
   */
  private Future<JSONObject> accessReply, iceReply;
  private EglBase egl;
  private PeerConnectionFactory factory;
  private JavaAudioDeviceModule audioModule;
  private PeerConnection pc;
  /**
   * Volatile because sendMessage reads it on the caller's thread while bind sets it on io.
   */
  private volatile DataChannel channel;
  private AudioSource audioSource;
  private AudioTrack audioTrack;
  private CameraVideoCapturer camera;
  private SurfaceTextureHelper texture;
  private VideoSource videoSource;
  private List<PeerConnection.IceServer> iceServers;
  /**
   * cursor is the id of the last signaling message applied and is sent with each poll; failures
   * counts consecutive poll errors.
   */
  private int cursor, failures;
  /**
   * Throttle stamps for tick and handlePoll. acceptedAt is the estimated local moment the call was
   * answered, and disconnectedAt is when the peer first left CONNECTED in the current outage.
   */
  private long lastPresence, lastStats, lastCallCheck, lastMetadata, acceptedAt, disconnectedAt;
  private JSONObject callInfo;
  final NativeSubtitles subtitles;

  /**
   * Checks both ids first, then wires the subtitles host to this call's mute state and room; no
   * request is made until start.
   */
  NativeCallEngine(Context context, String room, String client, String base, boolean accept,
      boolean relayOnly, Listener listener) {
    if (!NativeCallPolicy.room(room) || !NativeCallPolicy.client(client)) {
      throw new IllegalArgumentException("Invalid call");
    }
    this.context = context.getApplicationContext();
    this.room = room;
    this.client = client;
    this.api = new NativeCallApi(base);
    this.accept = accept;
    this.relayOnly = relayOnly;
    this.listener = listener;
    this.subtitles = new NativeSubtitles(new NativeSubtitles.Host() {
      @Override public void changed() { listener.changed(); }
      // Captions take audio only while the microphone is effectively open, using the same rule as
      // the audio track.
      @Override public boolean micOpen() { return !muted && !systemMuted; }
      @Override public JSONObject ticket(String speakerLang, String listenerLang) throws Exception {
        return api.request("/api/subtitles", new JSONObject()
            .put("room", room).put("from", speakerLang).put("to", listenerLang));
      }
    }, L10n.language());
  }

  /**
   * Null until initFactory has run on io.
   */
  EglBase.Context eglContext() { return egl == null ? null : egl.getEglBaseContext(); }
  boolean active() { return !closing.get(); }
  boolean video() { return "video".equals(format); }

  /**
   * Always forwards to metrics, but only the first mark of a name is stored, so repeated events
   * such as candidate keep their earliest time. The diagnostic string is rebuilt on each new name;
   * for example, connectedAt 9000 and acceptedAt 6500 append acceptedToConnectedMs=2500.
   */
  private void mark(String name) {
    metrics.mark(name);
    if (timing.containsKey(name)) return;
    timing.put(name, SystemClock.elapsedRealtime() - started);
    diagnostic = timing.toString() + (connectedAt > 0 && acceptedAt > 0
        ? " acceptedToConnectedMs=" + (connectedAt - acceptedAt) : "");
    Log.i("VstrechaNative", "stage=" + name + " elapsedMs=" + (SystemClock.elapsedRealtime() - started));
  }

  /**
   * Ignores null and names longer than 80 chars, keeping the previous hint.
   */
  void hint(String value) { if (value != null && value.length() <= 80) hintName = value; }

  /**
   * Fires all independent requests at once on their own executors, then does the blocking work on
   * io: factory init, waiting for the accept reply and call data, validation, and the first tick.
   */
  void start() {
    // Only futures are stored here; prepare collects them later.
    accessReply = signaling.submit(() -> api.request("/api/chat/access", null));
    iceReply = signaling.submit(() -> api.request("/api/ice", null));
    Future<JSONObject> call = auxiliary.submit(() -> api.call(room, client));
    signaling.submit(() -> {
      try {
        JSONObject subtitles = api.request("/api/subtitles", null);
        this.subtitles.configure(subtitles.optBoolean("enabled"), subtitles.optString("operator"));
      } catch (Exception ignored) {
        // Captions are intentionally best-effort and never block the call.
      }
      return null;
    });
    // Answering is sent immediately on the transport thread so that it overlaps with factory
    // setup.
    Future<JSONObject> accepted = accept ? transport.submit(() -> api.action("call_accept", room, client)) : null;
    io.execute(() -> {
      try {
        initFactory();
        mark("factoryReady");
        JSONObject answer = null;
        if (accepted != null) {
          // A failed accept request falls through to the regular call lookup, while a 10 s timeout
          // throws and ends in fail.
          try { answer = accepted.get(10, TimeUnit.SECONDS); } catch (ExecutionException ignored) {}
        }
        // When the server confirms acceptance, call info is built from the accept reply. The
        // lookup is awaited only when no hint name is known, and even then it supplies only the
        // name and style.
        if (answer != null && "accepted".equals(answer.optString("status"))) {
          JSONObject direct = null;
          try { if (hintName.isEmpty()) direct = call.get(10, TimeUnit.SECONDS); } catch (Exception ignored) {}
          callInfo = new JSONObject().put("status", "accepted").put("direction", "incoming")
              .put("format", answer.optString("format", "audio")).put("answered", answer.optLong("answered"))
              .put("serverNow", answer.optLong("serverNow"))
              .put("name", direct != null ? direct.optString("name") : hintName)
              .put("nameStyle", direct != null ? direct.optString("nameStyle", "default") : "default");
        } else {
          // Otherwise the lookup result decides, and unwrap rethrows its server error.
          callInfo = unwrap(call);
        }
        validate(callInfo);
        name = callInfo.optString("name");
        nameStyle = callInfo.optString("nameStyle", "default");
        format = callInfo.optString("format", "audio");
        // Only audio and video are allowed, since video() and the join request depend on this
        // value.
        if (!format.equals("audio") && !format.equals("video")) throw new Exception("Invalid format");
        // Starts the status-check interval now, so the first tick does not recheck immediately.
        lastCallCheck = SystemClock.elapsedRealtime();
        authorized = true;
        mark("authorized");
        // A pending call stays pending until its status changes; tick holds back capture until
        // then.
        state = callInfo.optString("status").equals("pending") ? "pending" : "connecting";
        listener.changed();
        tick();
      } catch (Exception error) {
        fail(error);
      }
    });
  }

  /**
   * Waits up to 10 s and rethrows the task's own exception, so a NativeCallApi.Failure keeps its
   * status for callers; a timeout surfaces as TimeoutException.
   */
  private static JSONObject unwrap(Future<JSONObject> future) throws Exception {
    try {
      return future.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException error) {
      throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
    }
  }

  /**
   * Runs on io before anything else touches WebRTC. The audio module feeds recorded samples to
   * subtitles, and the encoder and decoder share the EGL context created here.
   */
  private void initFactory() {
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
        .builder(context).createInitializationOptions());
    egl = EglBase.create();
    audioModule = JavaAudioDeviceModule.builder(context)
        .setUseHardwareAcousticEchoCanceler(true)
        .setUseHardwareNoiseSuppressor(true)
        .setSamplesReadyCallback(samples -> subtitles.onSamples(samples))
        .createAudioDeviceModule();
    factory = PeerConnectionFactory.builder()
        .setAudioDeviceModule(audioModule)
        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
        .createPeerConnectionFactory();
  }

  /**
   * Rejects calls that may not proceed, using statuses that pollFailure and fail treat as final:
   * 410 for a non-live status, and 409 when another device answered or an incoming pending call
   * was not accepted here.
   */
  private void validate(JSONObject call) throws Exception {
    if (!NativeCallPolicy.live(call.optString("status"))) {
      throw new NativeCallApi.Failure(410, NativeCallText.state(call.optString("status")));
    }
    if (call.optBoolean("acceptedElsewhere"))
      throw new NativeCallApi.Failure(409, NativeCallText.t("Звонок принят на другом устройстве",
          "Call answered on another device", "Llamada aceptada en otro dispositivo"));
    if ("pending".equals(call.optString("status")) && "incoming".equals(call.optString("direction")) && !accept)
      throw new NativeCallApi.Failure(409, NativeCallText.t("Сначала примите звонок",
          "Accept the call first", "Acepta la llamada primero"));
    // Sets acceptedAt only once, moving the current local time back by the server-side age. For
    // example, serverNow 50000 and answered 47000 give acceptedAt = now - 3000; a negative age is
    // clamped to 0.
    if (call.optLong("answered") > 0 && acceptedAt == 0) metrics.at("acceptedEstimate", acceptedAt = SystemClock.elapsedRealtime()
        - Math.max(0, call.optLong("serverNow") - call.optLong("answered")));
  }

  /**
   * One pass of the main loop on io. Each pass may post presence and a status check, waits while
   * capture is not allowed, runs prepare once, then posts one transport poll whose result
   * schedules the next pass.
   */
  private void tick() {
    if (closing.get()) return;
    try {
      long now = SystemClock.elapsedRealtime();
      // Presence is best-effort and posted at most once per 20 s.
      if (now - lastPresence > 20_000) {
        lastPresence = now;
        auxiliary.execute(() -> {
          try { if (!closing.get()) api.request("/api/presence", new JSONObject().put("tab", client)); }
          catch (Exception ignored) {}
        });
      }
      // callChecking keeps a single lookup in flight; the check interval is 500 ms while pending
      // and 2 s otherwise.
      if (!callChecking
          && now - lastCallCheck > ("pending".equals(callInfo.optString("status")) ? 500 : 2_000)) {
        lastCallCheck = now;
        callChecking = true;
        auxiliary.execute(() -> {
          try {
            JSONObject current = api.call(room, client);
            // The result is applied on io, so callInfo is never replaced while another io step
            // reads it. A non-live status ends the call without notifying the server; otherwise
            // validate can still end it.
            enqueue(() -> {
              callChecking = false;
              callInfo = current;
              if (!current.optString("name").isEmpty()) name = current.optString("name");
              if (current.has("nameStyle")) nameStyle = current.optString("nameStyle", "default");
              if (!NativeCallPolicy.live(current.optString("status"))) {
                state = current.optString("status");
                close(false);
              } else validate(current);
            });
          } catch (Exception error) {
            // Client errors end the call, while 5xx and network errors are skipped and a later
            // tick retries.
            enqueue(() -> {
              callChecking = false;
              if (error instanceof NativeCallApi.Failure && ((NativeCallApi.Failure) error).status < 500) fail(error);
            });
          }
        });
      }
      // Until capture is allowed, nothing else happens: tick retries every 250 ms without polling.
      if (!NativeCallPolicy.canCapture(callInfo.optString("status"), callInfo.optBoolean("acceptedElsewhere"))) {
        schedule(250);
        return;
      }
      if (!joined) {
        // prepare may block on the prefetches and the join request, so closing is checked
        // afterwards in case end arrived meanwhile.
        try { prepare(); } catch (Exception error) { fail(error); return; }
        if (closing.get()) return;
        joined = true;
      }
      // Cursor is captured on io, so the poll thread never reads it while handlePoll advances it.
      int fromCursor = cursor;
      transport.execute(() -> {
        try {
          JSONObject data = api.chat("poll", new JSONObject().put("cursor", fromCursor).put("transportOnly", true));
          enqueue(() -> handlePoll(data));
        } catch (Exception error) {
          enqueue(() -> pollFailure(error));
        }
      });
    } catch (Exception error) {
      pollFailure(error);
    }
  }

  /**
   * Applies one transport poll on io. The first matched reply creates the peer, and the side
   * marked initiator opens the chat channel and sends the offer. Messages are applied in order,
   * and the cursor moves past each one.
   */
  private void handlePoll(JSONObject data) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (closing.get()) return;
        // A server-ended call closes without a leave notice.
        if (data.optBoolean("ended")) { state = "ended"; close(false); return; }
        if (data.optBoolean("matched")) {
          country = data.optString("country", "");
          if (!data.optString("name").isEmpty()) name = data.optString("name");
          if (!created) {
            created = true;
            initiator = data.optBoolean("initiator");
            mark("matched");
            createPeer();
            if (initiator) {
              bind(pc.createDataChannel("chat", new DataChannel.Init()));
              offer(false);
            }
          }
          JSONArray items = data.optJSONArray("messages");
          if (items != null) for (int i = 0; i < items.length() && !closing.get(); i++) {
            JSONObject item = items.getJSONObject(i);
            receive(new JSONObject(item.getString("payload")));
            // Because the cursor advances only after receive, a message that throws is not counted
            // as consumed.
            cursor = item.getInt("id");
          }
        }
        // Chores done only while connected: the ack until confirmed, a media stats line every 5 s,
        // and a metadata poll every 10 s whose reply is ignored.
        if (pc != null && pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
          ack();
          if (now - lastStats > 5_000) {
            lastStats = now;
            stats();
          }
          if (now - lastMetadata > 10_000) {
            lastMetadata = now;
            auxiliary.execute(() -> {
              try { if (!closing.get()) api.chat("poll", new JSONObject().put("cursor", cursor)
                  .put("transportOnly", false).put("details", false)); } catch (Exception ignored) {}
            });
          }
        }
        // Disconnection budget: after 2 s the initiator tries one ICE restart if no negotiation is
        // underway; after 20 s this exception reaches fail through enqueue.
        if (disconnectedAt > 0 && now - disconnectedAt > 20_000) throw new Exception("Connection lost");
        if (disconnectedAt > 0 && now - disconnectedAt > 2_000 && initiator && !restarted
            && pc.signalingState() == PeerConnection.SignalingState.STABLE) {
          restarted = true;
          offer(true);
        }
        // A handled poll clears the retry counter and any retry banner.
        failures = 0;
        error = "";
        listener.changed();
        // Polls every 100 ms while setting up and every 1 s once connected.
        schedule(connectedAt > 0 ? 1_000 : 100);
  }

  /**
   * Decides whether a poll error ends the call. A 410 after connecting is a normal end, and other
   * 4xx statuses are fatal. 5xx and network errors are retried after 1 s each, and the fourth
   * consecutive one fails the call.
   */
  private void pollFailure(Exception failure) {
        if (closing.get()) return;
        if (failure instanceof NativeCallApi.Failure && ((NativeCallApi.Failure) failure).status == 410 && connectedAt > 0) {
          state = "ended";
          close(false);
          return;
        }
        if (failure instanceof NativeCallApi.Failure && ((NativeCallApi.Failure) failure).status < 500) {
          fail(failure);
          return;
        }
        failures++;
        if (failures > 3) {
          fail(failure);
        } else {
          error = NativeCallText.t("Нет ответа сервера. Повторяем подключение…",
              "Server is not responding. Retrying…", "El servidor no responde. Reintentando…");
          listener.changed();
          schedule(1_000);
        }
  }

  /**
   * The only path that re-arms tick; once closing is set the loop stops.
   */
  private void schedule(long delay) {
    if (!closing.get()) io.schedule(this::tick, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs once on io before joining. It checks chat access, builds the ICE servers, creates local
   * audio and optional video, then joins the signaling chat to get the token used by later
   * api.chat calls.
   */
  private void prepare() throws Exception {
    state = "connecting";
    listener.changed();
    JSONObject access = unwrap(accessReply);
    // Any non-empty code in the access reply blocks the call with a 403.
    if (!access.isNull("code") && !access.optString("code").isEmpty())
      throw new NativeCallApi.Failure(403, L10n.t("Войдите в аккаунт и подтвердите почту."));

    JSONObject ice = unwrap(iceReply);
    JSONArray servers = ice.getJSONArray("iceServers");
    iceServers = new ArrayList<>();
    boolean relay = false;
    for (int i = 0; i < servers.length(); i++) {
      JSONObject server = servers.getJSONObject(i);
      // urls may be a single string or an array; both become a list.
      Object raw = server.get("urls");
      List<String> urls = new ArrayList<>();
      if (raw instanceof JSONArray) for (int j = 0; j < ((JSONArray) raw).length(); j++) urls.add(((JSONArray) raw).getString(j));
      else urls.add(String.valueOf(raw));
      // Records whether any TURN server exists, which is required when relayOnly is set.
      for (String url : urls) if (url.startsWith("turn:") || url.startsWith("turns:")) relay = true;
      iceServers.add(PeerConnection.IceServer.builder(urls)
          .setUsername(server.optString("username")).setPassword(server.optString("credential"))
          .createIceServer());
    }
    if (relayOnly && !relay) throw new Exception("TURN unavailable");
    mark("iceReady");
    // Stops without error if the call closed while waiting on the network.
    if (closing.get()) return;

    audioSource = factory.createAudioSource(new MediaConstraints());
    audioTrack = factory.createAudioTrack("native-audio", audioSource);
    // The track starts with the current combined mute state, since mute toggles can arrive before
    // prepare.
    audioTrack.setEnabled(!muted && !systemMuted);

    if (video()) {
      CameraEnumerator cameras = new Camera2Enumerator(context);
      String selected = null;
      // The front camera is preferred; otherwise the first listed camera is used.
      for (String candidate : cameras.getDeviceNames()) {
        if (cameras.isFrontFacing(candidate)) {
          selected = candidate;
          break;
        }
      }
      if (selected == null && cameras.getDeviceNames().length > 0) selected = cameras.getDeviceNames()[0];
      if (selected == null) throw new Exception("Camera unavailable");
      camera = cameras.createCapturer(selected, null);
      if (camera == null) throw new Exception("Camera unavailable");
      texture = SurfaceTextureHelper.create("native-camera", egl.getEglBaseContext());
      videoSource = factory.createVideoSource(false);
      camera.initialize(texture, context, videoSource.getCapturerObserver());
      localVideo = factory.createVideoTrack("native-video", videoSource);
      // Capture starts only if the screen is visible; otherwise cameraOn stays false until
      // camera(true).
      if (screenVisible) {
        camera.startCapture(640, 360, 24);
        cameraOn = true;
      }
    }
    if (closing.get()) return;
    mark("mediaReady");

    // The join reply's token authenticates later chat calls and tells close to send leave instead
    // of a call action.
    JSONObject join = api.chat("join", new JSONObject().put("room", room).put("callClient", client)
        .put("mode", "chat").put("format", format).put("topic", "Все темы")
        .put("country", "OTHER").put("wanted", "ALL").put("language", L10n.language()));
    api.token = join.getString("token");
    mark("joined");
    listener.changed();
  }

  /**
   * Builds the peer connection once, on the first matched poll, using unified plan and max bundle;
   * relayOnly forces relay candidates. Observer callbacks arrive on WebRTC threads and pass state
   * changes to io through enqueue.
   */
  private void createPeer() throws Exception {
    PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
    configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    configuration.iceTransportsType = relayOnly ? PeerConnection.IceTransportsType.RELAY
        : PeerConnection.IceTransportsType.ALL;
    pc = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
      @Override public void onIceCandidate(IceCandidate candidate) {
        metrics.mark("candidateProduced");
        // Each local candidate is signaled on its own as it is gathered.
        enqueue(() -> { mark("candidate"); send(new JSONObject().put("type", "candidate")
            .put("candidate", new JSONObject().put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))); });
      }

      @Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) metrics.mark("transportConnected");
        enqueue(() -> {
          // The first CONNECTED records connectedAt, the diagnostic line and listener.connected;
          // later reconnects only reset the disconnect timer and the restart flag.
          // acceptedToConnectedMs is -1 when no accept time is known.
          if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
            if (connectedAt == 0) {
              connectedAt = SystemClock.elapsedRealtime();
              mark("connected");
              diagnostic = timing.toString() + " acceptedToConnectedMs="
                  + (acceptedAt > 0 ? connectedAt - acceptedAt : -1);
              listener.connected();
            }
            state = "connected";
            disconnectedAt = 0;
            restarted = false;
            try { ack(); } catch (Exception ignored) {}
          } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED
              || newState == PeerConnection.PeerConnectionState.FAILED) {
            // Keeps the first disconnect time, so repeated DISCONNECTED or FAILED events do not
            // extend the 20 s budget.
            if (disconnectedAt == 0) disconnectedAt = SystemClock.elapsedRealtime();
            state = "reconnecting";
          } else return;
          listener.changed();
        });
      }

      // The non-initiating side receives the chat channel here.
      @Override public void onDataChannel(DataChannel remote) { enqueue(() -> bind(remote)); }
      @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        track(receiver.track());
      }
      @Override public void onTrack(RtpTransceiver transceiver) {
        track(transceiver.getReceiver().track());
      }
      // Only video tracks are kept for rendering; other kinds are ignored here.
      private void track(MediaStreamTrack incoming) {
        if (incoming instanceof VideoTrack) enqueue(() -> {
          remoteVideo = (VideoTrack) incoming;
          mark("remoteTrack");
          listener.changed();
        });
      }

      @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
      // These ICE callbacks only record metrics and never touch call state.
      @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        if (newState == PeerConnection.IceConnectionState.CHECKING) metrics.mark("iceChecking");
        if (newState == PeerConnection.IceConnectionState.CONNECTED
            || newState == PeerConnection.IceConnectionState.COMPLETED) metrics.mark("iceConnected");
      }
      @Override public void onIceConnectionReceivingChange(boolean receiving) {}
      @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        if (newState == PeerConnection.IceGatheringState.GATHERING) metrics.mark("gathering");
        if (newState == PeerConnection.IceGatheringState.COMPLETE) metrics.mark("gathered");
      }
      @Override public void onAddStream(MediaStream stream) {}
      @Override public void onRemoveStream(MediaStream stream) {}
      @Override public void onRenegotiationNeeded() {}
      @Override public void onSignalingChange(PeerConnection.SignalingState newState) {}
    });
    if (pc == null) throw new Exception("Peer connection unavailable");
    metrics.mark("peerCreated");
    // Negotiated channel: both peers create it with the same id, no in-band announcement.
    DataChannel.Init subtitleTransport = new DataChannel.Init();
    subtitleTransport.negotiated = true;
    subtitleTransport.id = 7;
    // Subtitles are attached only when the channel was created.
    DataChannel subtitles = pc.createDataChannel("subtitles", subtitleTransport);
    if (subtitles != null) this.subtitles.attach(subtitles);
    // Tracks are added after the channels and before any offer, so they are part of the first
    // negotiation.
    pc.addTrack(audioTrack, List.of("vstrecha"));
    if (localVideo != null) pc.addTrack(localVideo, List.of("vstrecha"));
    // Measurement runs every 100 ms until first audio, and first video for video calls, has been
    // seen or 60 s pass, then shuts down its own executor.
    long deadline = SystemClock.elapsedRealtime() + 60_000;
    measurements.scheduleWithFixedDelay(() -> {
      if (closing.get() || NativeCallPolicy.measurementsDone(metrics.has("firstAudio"),
          metrics.has("firstVideo"), video(), SystemClock.elapsedRealtime(), deadline)) {
        measurements.shutdown();
        return;
      }
      // Skips this run while the previous stats request has not yet been issued on io.
      if (!measuring.compareAndSet(false, true)) return;
      enqueue(() -> {
        // The flag is cleared once getStats is issued; the report is handled later by measureStats
        // on a WebRTC thread.
        try { if (pc != null) pc.getStats(this::measureStats); }
        finally { measuring.set(false); }
      });
    }, 0, 100, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs work on io in submission order, dropping it once closing is set, both at submission and
   * at execution; exceptions end the call. Rejection after io has shut down is ignored.
   */
  private void enqueue(Work work) {
    if (closing.get()) return;
    try {
      io.execute(() -> {
        if (closing.get()) return;
        try { work.run(); } catch (Exception error) { fail(error); }
      });
    } catch (RejectedExecutionException ignored) {}
  }

  /**
   * Tells the server once that media connected. ackPending blocks duplicates while the request
   * runs, and a failed request clears it so the next connected poll retries.
   */
  private void ack() {
    if (acked || ackPending || pc == null
        || pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) return;
    ackPending = true;
    auxiliary.execute(() -> {
      try { api.chat("connected", new JSONObject()); enqueue(() -> {
        acked = true;
        ackPending = false;
        mark("serverAcknowledged");
      }); }
      catch (Exception error) { enqueue(() -> ackPending = false); }
    });
  }

  /**
   * Posts a signal off io, and any failure to deliver it ends the call.
   */
  private void send(JSONObject payload) {
    outgoing.execute(() -> {
      if (closing.get()) return;
      try { api.chat("signal", new JSONObject().put("payload", payload)); }
      catch (Exception error) { enqueue(() -> fail(error)); }
    });
  }

  /**
   * Creates and applies a local offer on io, blocking up to 8 s per step, then signals it; restart
   * adds IceRestart so the offer carries new ICE credentials.
   */
  private void offer(boolean restart) throws Exception {
    MediaConstraints constraints = new MediaConstraints();
    if (restart) constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
    SessionDescription local = create(true, constraints);
    set(true, local);
    send(new JSONObject().put("type", "offer").put("sdp", local.description));
  }

  /**
   * Applies one signaling message. Candidates wait in candidates until a remote description
   * exists. An offer or answer sets that description and flushes the buffer, and an offer is also
   * answered. Other types are ignored.
   */
  private void receive(JSONObject msg) throws Exception {
    if (msg.optString("type").equals("candidate")) {
      JSONObject value = msg.getJSONObject("candidate");
      IceCandidate candidate = new IceCandidate(value.optString("sdpMid"),
          value.optInt("sdpMLineIndex"), value.getString("candidate"));
      if (remoteSet) pc.addIceCandidate(candidate); else candidates.add(candidate);
      return;
    }
    String type = msg.getString("type");
    if (!type.equals("offer") && !type.equals("answer")) return;
    set(false, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), msg.getString("sdp")));
    remoteSet = true;
    mark("remoteDescription");
    for (IceCandidate candidate : candidates) pc.addIceCandidate(candidate);
    candidates.clear();
    if (type.equals("offer")) {
      SessionDescription local = create(false, new MediaConstraints());
      set(true, local);
      send(new JSONObject().put("type", "answer").put("sdp", local.description));
    }
  }

  /**
   * Blocks io for at most 8 s until WebRTC calls back through Sdp; a failure callback surfaces as
   * an ExecutionException.
   */
  private SessionDescription create(boolean offer, MediaConstraints constraints) throws Exception {
    String label = offer ? "offer" : "answer";
    metrics.mark(label + "Start");
    Sdp sdp = new Sdp();
    if (offer) pc.createOffer(sdp, constraints);
    else pc.createAnswer(sdp, constraints);
    SessionDescription value = sdp.future.get(8, TimeUnit.SECONDS);
    metrics.mark(label + "Created");
    return value;
  }

  private void set(boolean local, SessionDescription description) throws Exception {
    // Metric labels look like localoffer or remoteanswer, with Start and Applied appended.
    String label = (local ? "local" : "remote") + description.type.canonicalForm();
    metrics.mark(label + "Start");
    Sdp sdp = new Sdp();
    if (local) pc.setLocalDescription(sdp, description);
    else pc.setRemoteDescription(sdp, description);
    sdp.future.get(8, TimeUnit.SECONDS);
    metrics.mark(label + "Applied");
  }

  /**
   * Sets one-time metrics from a stats report: DTLS connected, first audio bytes received and
   * first video frame decoded; these marks end the measurement schedule.
   */
  private void measureStats(RTCStatsReport report) {
    if (closing.get()) return;
    for (RTCStats stat : report.getStatsMap().values()) {
      Map<String, Object> values = stat.getMembers();
      if (stat.getType().equals("transport") && "connected".equals(values.get("dtlsState"))) {
        metrics.mark("dtlsConnected");
      }
      if (stat.getType().equals("inbound-rtp")) {
        if ("audio".equals(values.get("kind")) && values.get("bytesReceived") instanceof Number
            && ((Number) values.get("bytesReceived")).longValue() > 0) metrics.mark("firstAudio");
        if ("video".equals(values.get("kind")) && values.get("framesDecoded") instanceof Number
            && ((Number) values.get("framesDecoded")).longValue() > 0) metrics.mark("firstVideo");
      }
    }
  }

  /**
   * Adopts a chat channel, whichever side created it. Incoming text is size-checked, labeled with
   * the current peer name and appended to messages.
   */
  private void bind(DataChannel value) {
    channel = value;
    value.registerObserver(new DataChannel.Observer() {
      @Override public void onMessage(DataChannel.Buffer buffer) {
        // Binary frames and payloads over 8000 bytes are ignored before any copy; decoded text
        // over 2000 chars is dropped as well.
        if (buffer.binary || buffer.data.remaining() > 8000) return;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > 2000) return;
        synchronized (messages) {
          // At 100 entries the oldest is dropped; the lock makes the size check and the add atomic
          // with respect to other list users.
          if (messages.size() >= 100) messages.remove(0);
          messages.add(name + ": " + text);
        }
        listener.changed();
      }
      @Override public void onBufferedAmountChange(long amount) {}
      @Override public void onStateChange() { listener.changed(); }
    });
  }

  /**
   * Returns false without sending when the call is closed, the channel is not open, or the trimmed
   * text is empty or longer than 2000 chars. The local echo is added only if the send succeeded.
   */
  boolean sendMessage(String text) {
    if (closing.get() || channel == null || channel.state() != DataChannel.State.OPEN) return false;
    String clean = text.trim();
    if (clean.isEmpty() || clean.length() > 2000) return false;
    boolean sent = channel.send(new DataChannel.Buffer(ByteBuffer.wrap(clean.getBytes(StandardCharsets.UTF_8)), false));
    if (sent) { messages.add(NativeCallText.t("Вы", "You", "Tú") + ": " + clean); listener.changed(); }
    return sent;
  }

  /**
   * Toggles rather than sets, and runs on io so that it is ordered with prepare creating the
   * track.
   */
  void mute() {
    enqueue(() -> {
      muted = !muted;
      if (audioTrack != null) audioTrack.setEnabled(!muted && !systemMuted);
      listener.changed();
    });
  }

  /**
   * Sets the external override; the effective state still includes the user's toggle.
   */
  void systemMute(boolean value) {
    enqueue(() -> {
      systemMuted = value;
      if (audioTrack != null) audioTrack.setEnabled(!muted && !systemMuted);
      listener.changed();
    });
  }

  /**
   * Hiding stops the camera, but becoming visible does not restart it; a later camera(true) is
   * needed.
   */
  void visible(boolean value) {
    screenVisible = value;
    if (!value) camera(false);
  }

  /**
   * Does nothing before prepare creates the capturer. A request to enable is honored only while
   * the screen is visible, so cameraOn becomes true only when capture actually starts here.
   */
  void camera(boolean enabled) {
    enqueue(() -> {
      if (camera == null) return;
      if (enabled && screenVisible) {
        camera.startCapture(640, 360, 24);
        localVideo.setEnabled(true);
      } else {
        localVideo.setEnabled(false);
        camera.stopCapture();
      }
      cameraOn = enabled && screenVisible;
      listener.changed();
    });
  }

  /**
   * User hang-up: closes and notifies the server, and is ignored once close has begun.
   */
  void end() {
    if (closing.get()) return;
    state = "ended";
    close(true);
  }

  /**
   * A null reason blocks the peer; otherwise the peer is reported with the reason. The call then
   * ends without the leave notice, while a failed request ends it through fail instead.
   */
  void report(String reason) {
    enqueue(() -> {
      api.chat(reason == null ? "block" : "report",
          reason == null ? new JSONObject() : new JSONObject().put("reason", reason));
      state = "ended";
      close(false);
    });
  }

  /**
   * Sets a user-facing error, localizing Failure messages and replacing all other errors with a
   * generic text, then marks the state failed and closes with a server notice.
   */
  private void fail(Exception reason) {
        if (closing.get()) return;
        error = reason instanceof NativeCallApi.Failure ? L10n.t(reason.getMessage())
            : NativeCallText.t("Связь прервалась. Завершите звонок и повторите попытку.",
                "Connection lost. End the call and try again.",
                "Se perdió la conexión. Finaliza la llamada e inténtalo de nuevo.");
        state = "failed";
        Log.w("VstrechaNative", "failure=" + reason.getClass().getSimpleName()
            + " stage=" + (joined ? "transport" : "prepare"));
        close(true);
  }

  /**
   * Runs only once. The synchronous part flags closing and notifies the UI. The rest is queued on
   * io behind any task already there: it silences media, tells the server when notify is set and
   * the call was authorized, then disposes and shuts down all executors.
   */
  private void close(boolean notify) {
    if (!closing.compareAndSet(false, true)) return;
    subtitles.close();
    measurements.shutdownNow();
    metrics.summary();
    endedAt = SystemClock.elapsedRealtime();
    listener.changed();
    io.execute(() -> {
      if (audioTrack != null) audioTrack.setEnabled(false);
      if (localVideo != null) localVideo.setEnabled(false);
      if (camera != null) { try { camera.stopCapture(); } catch (Exception ignored) {} }
      try {
        if (notify && authorized) {
          // A token means the chat was joined, so leave is used. Before that, the call action
          // matches the state: failed, cancelled while pending, or ended.
          if (!api.token.isEmpty()) {
            api.chat("leave", new JSONObject().put("failed", state.equals("failed")));
          } else {
            String action = state.equals("failed") ? "call_failed"
                : callInfo != null && callInfo.optString("status").equals("pending")
                    ? "call_cancel" : "call_end";
            try {
              api.action(action, room, client);
            } catch (NativeCallApi.Failure resolved) {
              // If cancelling finds the call already gone with 410, call_end is tried instead; any
              // other error is logged as unconfirmed.
              if (resolved.status != 410 || !action.equals("call_cancel")) throw resolved;
              api.action("call_end", room, client);
            }
          }
        }
      } catch (Exception ignored) {
        Log.w("VstrechaNative", "end=unconfirmed");
      } finally {
        // beforeDispose runs before native objects are released, and finished runs after.
        listener.beforeDispose();
        dispose();
        listener.finished();
        // io gets shutdown rather than shutdownNow because this task runs on it; the other
        // executors are interrupted.
        io.shutdown();
        auxiliary.shutdownNow();
        transport.shutdownNow();
        signaling.shutdownNow();
        outgoing.shutdownNow();
      }
    });
  }

  /**
   * Runs in the WebRTC stats callback, off io. It builds mediaStats from the nominated, succeeded
   * candidate pair and each inbound stream, for example pair=connected sent=1200 received=3400
   * transport=relay/udp inbound-audio=3400.
   */
  private void stats() {
    pc.getStats(report -> {
      if (closing.get()) return;
      StringBuilder result = new StringBuilder();
      for (RTCStats stat : report.getStatsMap().values()) {
        Map<String, Object> values = stat.getMembers();
        if (stat.getType().equals("candidate-pair") && Boolean.TRUE.equals(values.get("nominated"))
            && "succeeded".equals(values.get("state"))) {
          result.append("pair=connected sent=").append(values.get("bytesSent"))
              .append(" received=").append(values.get("bytesReceived"));
          Object local = values.get("localCandidateId");
          RTCStats candidate = report.getStatsMap().get(String.valueOf(local));
          if (candidate != null) result.append(" transport=").append(candidate.getMembers().get("candidateType"))
              .append('/').append(candidate.getMembers().get("protocol"));
        }
        if (stat.getType().equals("inbound-rtp")) result.append(" inbound-").append(values.get("kind"))
            .append('=').append(values.get("bytesReceived"));
      }
      mediaStats = result.toString();
      Log.i("VstrechaNative", "media " + mediaStats);
      listener.changed();
    });
  }

  /**
   * Runs one cleanup step and swallows its exception so later steps still run; an interrupt is
   * re-flagged on the current thread.
   */
  private static void quietly(Step step) {
    try { step.run(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); } catch (Exception ignored) {}
  }

  /**
   * Releases native objects in dependency order: capture and channel first, then the peer
   * connection, then tracks and sources, then the factory and audio module, with EGL last. The
   * token and video track references are cleared even if a step throws.
   */
  private void dispose() {
    try {
      if (camera != null) {
        quietly(camera::stopCapture);
        quietly(camera::dispose);
      }
      if (channel != null) {
        quietly(channel::unregisterObserver);
        quietly(channel::close);
        quietly(channel::dispose);
      }
      if (pc != null) {
        quietly(pc::close);
        quietly(pc::dispose);
      }
      if (localVideo != null) quietly(localVideo::dispose);
      if (videoSource != null) quietly(videoSource::dispose);
      if (texture != null) quietly(texture::dispose);
      if (audioTrack != null) quietly(audioTrack::dispose);
      if (audioSource != null) quietly(audioSource::dispose);
      if (factory != null) quietly(factory::dispose);
      if (audioModule != null) quietly(audioModule::release);
      if (egl != null) quietly(egl::release);
    } finally {
      api.token = "";
      remoteVideo = null;
      localVideo = null;
    }
  }

  /**
   * Turns WebRTC's callback style into a future for create and set; a successful set completes
   * with null.
   */
  private static class Sdp implements SdpObserver {
    final CompletableFuture<SessionDescription> future = new CompletableFuture<>();
    @Override public void onCreateSuccess(SessionDescription value) { future.complete(value); }
    @Override public void onSetSuccess() { future.complete(null); }
    @Override public void onCreateFailure(String ignored) { future.completeExceptionally(new Exception("SDP create failed")); }
    @Override public void onSetFailure(String ignored) { future.completeExceptionally(new Exception("SDP apply failed")); }
  }
}
