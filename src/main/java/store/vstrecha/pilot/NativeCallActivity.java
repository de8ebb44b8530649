/*
 * The screen of a native call, built in code. It reads everything from the engine that
 * NativeCallService.current holds: the peer's name, state, timer, error and country, remote and
 * local video, chat and subtitles; its buttons drive the engine (mute, camera, hang up, report or
 * block, chat, subtitles) and the service (speaker). While the screen is started it is the
 * service's observer, so every engine change refreshes it, and a one-second tick runs the timer
 * and subtitles.tick(). It closes once the call has finished. All of it runs on the main thread.
 */
package store.vstrecha.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public final class NativeCallActivity extends Activity {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable observer = this::refresh, releaseViews = this::release;
  /** Runs every second while started: the timer moves and an unanswered subtitles request expires. */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      NativeCallEngine engine = engine();
      if (engine != null) engine.subtitles.tick();
      refresh();
      main.postDelayed(this, 1_000);
    }
  };
  TextView name, state, timer, country, error, messages, caption, notice;
  Button mute, camera, speaker, subtitles, chat, info, report, end, send;
  EditText input;
  private LinearLayout chatPanel;
  private ScrollView chatScroll;
  private FrameLayout videos;
  private final Picture remote = new Picture(false), local = new Picture(true);
  private AlertDialog incoming;
  /** opened starts the grace period for a service that hasn't started yet; seen ends it. */
  private long opened;
  private boolean seen, closing;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    opened = SystemClock.elapsedRealtime();
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    LinearLayout root = column();
    root.setBackgroundColor(Color.rgb(16, 24, 40));
    root.setPadding(dp(16), dp(16), dp(16), dp(8));
    root.addView(name = text(24));
    root.addView(state = text(16));
    root.addView(timer = text(16));
    root.addView(country = text(14));
    // The planet mark is sized to the text, e.g. 18 dp beside 14 sp.
    Drawable planet = getDrawable(R.drawable.ic_planet_mark);
    planet.setBounds(0, 0, dp(18), dp(18));
    country.setCompoundDrawables(planet, null, null, null);
    country.setCompoundDrawablePadding(dp(6));
    root.addView(error = text(14));
    error.setTextColor(Color.rgb(255, 138, 128));
    // The middle takes the free height: video above, chat below, each half when both show.
    LinearLayout middle = column();
    root.addView(middle, new LinearLayout.LayoutParams(-1, 0, 1));
    middle.addView(videos = new FrameLayout(this), new LinearLayout.LayoutParams(-1, 0, 1));
    middle.addView(chatPanel = column(), new LinearLayout.LayoutParams(-1, 0, 1));
    chatPanel.addView(chatScroll = new ScrollView(this), new LinearLayout.LayoutParams(-1, 0, 1));
    chatScroll.addView(messages = text(15));
    LinearLayout compose = new LinearLayout(this);
    chatPanel.addView(compose);
    compose.addView(input = new EditText(this), new LinearLayout.LayoutParams(0, -2, 1));
    input.setTextColor(Color.WHITE);
    input.setHintTextColor(Color.GRAY);
    input.setHint(NativeCallText.t("Сообщение", "Message", "Mensaje"));
    compose.addView(send = control(R.drawable.ic_call_send, NativeCallText.t("Отправить", "Send", "Enviar"), v -> {
      NativeCallEngine engine = engine();
      if (engine != null && engine.sendMessage(input.getText().toString())) input.setText("");
    }));
    root.addView(caption = text(18));
    root.addView(notice = text(14));
    LinearLayout first = new LinearLayout(this), second = new LinearLayout(this);
    root.addView(first);
    root.addView(second);
    mute = control(R.drawable.ic_call_mic, NativeCallText.t("Микрофон", "Mic", "Micro"), v -> {
      NativeCallEngine engine = engine();
      if (engine != null) engine.mute();
    });
    camera = control(R.drawable.ic_call_video, NativeCallText.t("Камера", "Camera", "Cámara"), v -> {
      NativeCallEngine engine = engine();
      if (engine != null) engine.camera(!engine.cameraOn);
    });
    speaker = control(R.drawable.ic_call_speaker, NativeCallText.t("Динамик", "Speaker", "Altavoz"), v -> {
      NativeCallService service = NativeCallService.current;
      if (service != null && service.engine != null) service.speaker(!service.engine.speaker);
    });
    subtitles = control(R.drawable.ic_call_cc, "", v -> subtitles());
    chat = control(R.drawable.ic_call_chat, NativeCallText.t("Чат", "Chat", "Chat"),
      v -> chatPanel.setVisibility(chatPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    info = control(R.drawable.ic_call_info, NativeCallText.t("Инфо", "Info", "Info"), v -> info());
    report = control(R.drawable.ic_call_shield, NativeCallText.t("Жалоба", "Report", "Denunciar"), v -> report());
    end = control(R.drawable.ic_call_end, NativeCallText.t("Завершить", "End", "Colgar"), v -> {
      NativeCallEngine engine = engine();
      // Before the engine exists, the service's own END action stops the call.
      if (engine != null) engine.end();
      else startService(new Intent(this, NativeCallService.class).setAction(NativeCallService.END));
    });
    for (Button button : new Button[] {mute, camera, speaker, subtitles})
      first.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    for (Button button : new Button[] {chat, info, report, end})
      second.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    setContentView(root);
    refresh();
  }

  @Override protected void onStart() {
    super.onStart();
    NativeCallService.observer = observer;
    NativeCallService.releaseViews = releaseViews;
    NativeCallService.screenVisible = true;
    NativeCallEngine engine = engine();
    if (engine != null) engine.visible(true);
    main.post(tick);
  }

  @Override protected void onStop() {
    main.removeCallbacks(tick);
    // Cleared only while still ours, e.g. a newer screen instance may already have taken over.
    if (NativeCallService.observer == observer) NativeCallService.observer = null;
    if (NativeCallService.releaseViews == releaseViews) NativeCallService.releaseViews = null;
    NativeCallService.screenVisible = false;
    NativeCallEngine engine = engine();
    if (engine != null) engine.visible(false);
    // Hidden renderers are let go; the next refresh after onStart attaches new ones.
    release();
    super.onStop();
  }

  @Override protected void onDestroy() {
    main.removeCallbacksAndMessages(null);
    if (incoming != null) incoming.dismiss();
    super.onDestroy();
  }

  private static NativeCallEngine engine() {
    NativeCallService service = NativeCallService.current;
    return service == null ? null : service.engine;
  }

  /**
   * Copies the engine's state into the views; a finished call closes the screen, and its final
   * state (e.g. "Call ended" with its error) stays as the last thing shown.
   */
  private void refresh() {
    if (closing) return;
    NativeCallService service = NativeCallService.current;
    NativeCallEngine engine = service == null ? null : service.engine;
    boolean live = NativeCallService.active();
    if (live) seen = true;
    // A service that never shows up within 5 s (e.g. its start was refused) also closes the screen.
    else if (seen || SystemClock.elapsedRealtime() - opened > 5_000) {
      closing = true;
      // An error stays readable for 3 s; a plain end closes at once.
      main.postDelayed(this::finish, engine != null && !engine.error.isEmpty() ? 3_000 : 0);
    }
    name.setText(engine == null ? "" : engine.name);
    name.setTextColor(NativeNameStyle.color(engine == null ? null : engine.nameStyle));
    state.setText(NativeCallText.state(engine == null ? "loading" : engine.state));
    // For example, connected 83 s ago shows 01:23; after the end it stays at the call's length.
    long since = engine == null || engine.connectedAt == 0 ? -1
      : (engine.endedAt > 0 ? engine.endedAt : SystemClock.elapsedRealtime()) - engine.connectedAt;
    timer.setText(since < 0 ? "" : String.format(Locale.ROOT, "%02d:%02d", since / 60_000, since / 1_000 % 60));
    shown(country, engine == null ? "" : engine.country);
    shown(error, engine == null ? "" : engine.error);
    boolean on = engine != null && live;
    boolean video = on && engine.video() && engine.eglContext() != null;
    remote.show(video ? engine.remoteVideo : null, engine);
    local.show(video ? engine.localVideo : null, engine);
    videos.setVisibility(video ? View.VISIBLE : View.GONE);
    String log = engine == null ? "" : String.join("\n", engine.messages.toArray(new String[0]));
    if (!log.contentEquals(messages.getText())) {
      messages.setText(log);
      chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }
    send.setEnabled(on);
    icon(mute, on && engine.muted ? R.drawable.ic_call_mic_off : R.drawable.ic_call_mic);
    icon(camera, on && engine.cameraOn ? R.drawable.ic_call_video : R.drawable.ic_call_video_off);
    visible(mute, on);
    visible(camera, on && engine.video());
    visible(speaker, on && service.canSwitchSpeaker());
    speaker.setAlpha(on && engine.speaker ? 1f : 0.55f);
    visible(report, on);
    visible(info, engine != null);
    subtitles(engine, on);
  }

  /** The cc button, caption, notice and the incoming-request prompt. */
  private void subtitles(NativeCallEngine engine, boolean on) {
    NativeSubtitles captions = engine == null ? null : engine.subtitles;
    String mode = captions == null ? "off" : captions.state;
    visible(subtitles, on && captions.available());
    boolean stop = mode.equals("asking") || mode.equals("on");
    icon(subtitles, stop ? R.drawable.ic_call_close : R.drawable.ic_call_cc);
    subtitles.setText(stop ? NativeCallText.t("Выкл. субтитры", "Stop subtitles", "Quitar subtítulos")
      : NativeCallText.t("Субтитры", "Subtitles", "Subtítulos"));
    shown(caption, !mode.equals("on") ? "" : (captions.caption + " " + captions.partial).trim());
    // A notice shows for 10 s, except "waiting", which lasts as long as the request.
    String note = captions == null || captions.notice.isEmpty() || !captions.notice.equals("waiting")
      && System.currentTimeMillis() - captions.noticeAt > 10_000 ? "" : captions.notice;
    shown(notice, notice(note));
    // An incoming request asks at once; the prompt goes when the request does (e.g. withdrawn).
    if (on && mode.equals("incoming") && incoming == null) incoming = new AlertDialog.Builder(this)
      .setTitle(NativeCallText.t("Собеседник предлагает субтитры", "The other person asks for subtitles",
        "La otra persona pide subtítulos"))
      .setMessage(NativeCallText.t("Вы говорите: ", "You speak: ", "Hablas: ") + language(captions.incomingMine)
        + "\n" + NativeCallText.t("Собеседник: ", "The other person: ", "La otra persona: ") + language(captions.incomingPeer))
      .setCancelable(false)
      .setPositiveButton(NativeCallText.t("Принять", "Accept", "Aceptar"), (d, w) -> captions.accept(captions.incomingMine))
      .setNegativeButton(NativeCallText.t("Отклонить", "Decline", "Rechazar"), (d, w) -> captions.decline())
      .setOnDismissListener(d -> incoming = null).show();
    else if (incoming != null && !(on && mode.equals("incoming"))) incoming.dismiss();
  }

  /** The cc button: "off" asks for a language pair, "incoming" answers, "asking" and "on" stop. */
  private void subtitles() {
    NativeCallEngine engine = engine();
    if (engine == null) return;
    NativeSubtitles captions = engine.subtitles;
    switch (captions.state) {
      // The prompt is already up (it can't be cancelled); refresh brings it back if it isn't.
      case "incoming": refresh(); break;
      case "asking": case "on": captions.stop(); break;
      default: {
        String[] names = Arrays.stream(NativeSubtitles.LANGS).map(NativeCallActivity::language).toArray(String[]::new);
        Spinner mine = spinner(names, captions.mine), peer = spinner(names, captions.peer);
        LinearLayout pair = column();
        pair.setPadding(dp(20), dp(8), dp(20), 0);
        pair.addView(label(NativeCallText.t("Я говорю", "I speak", "Hablo")));
        pair.addView(mine);
        pair.addView(label(NativeCallText.t("Собеседник говорит", "The other person speaks", "La otra persona habla")));
        pair.addView(peer);
        new AlertDialog.Builder(this).setTitle(NativeCallText.t("Субтитры", "Subtitles", "Subtítulos")).setView(pair)
          .setPositiveButton(NativeCallText.t("Запросить", "Request", "Solicitar"), (d, w) -> {
            String a = NativeSubtitles.LANGS[mine.getSelectedItemPosition()], b = NativeSubtitles.LANGS[peer.getSelectedItemPosition()];
            // The same language on both sides needs no subtitles, e.g. ru and ru is not sent.
            if (!a.equals(b)) captions.request(a, b);
          })
          .setNegativeButton(NativeCallText.t("Отмена", "Cancel", "Cancelar"), null).show();
      }
    }
  }

  private void info() {
    NativeCallEngine engine = engine();
    if (engine == null) return;
    new AlertDialog.Builder(this).setTitle(NativeCallText.t("О соединении", "Connection details", "Detalles de la conexión"))
      .setMessage(engine.diagnostic + "\n\n" + engine.mediaStats).setPositiveButton("OK", null).show();
  }

  /** Reporting or blocking ends the call (the engine closes it once the server has the request). */
  private void report() {
    NativeCallEngine engine = engine();
    if (engine == null) return;
    String[] reasons = {"spam", "abuse", null};
    new AlertDialog.Builder(this).setTitle(NativeCallText.t("Жалоба или блокировка", "Report or block", "Denunciar o bloquear"))
      .setItems(new String[] {
        NativeCallText.t("Пожаловаться: спам", "Report: spam", "Denunciar: spam"),
        NativeCallText.t("Пожаловаться: оскорбления", "Report: abuse", "Denunciar: abuso"),
        NativeCallText.t("Заблокировать", "Block", "Bloquear")}, (d, which) -> engine.report(reasons[which]))
      .setNegativeButton(NativeCallText.t("Отмена", "Cancel", "Cancelar"), null).show();
  }

  /** Detaches both videos and releases their renderers; the service runs it before disposing. */
  private void release() {
    remote.show(null, null);
    local.show(null, null);
  }

  /** One video: a renderer attached to one track, replaced when the track changes. */
  private final class Picture {
    private final boolean mine;
    private SurfaceViewRenderer view;
    private VideoTrack track;
    Picture(boolean mine) { this.mine = mine; }
    void show(VideoTrack next, NativeCallEngine engine) {
      if (next == track) return;
      if (view != null) {
        // A track already disposed refuses removeSink; the renderer is released all the same.
        try { track.removeSink(view); } catch (IllegalStateException ignored) {}
        view.release();
        videos.removeView(view);
      }
      view = null;
      track = null;
      if (next == null) return;
      view = new SurfaceViewRenderer(NativeCallActivity.this);
      view.init(engine.eglContext(), null);
      if (mine) { view.setMirror(true); view.setZOrderMediaOverlay(true); }
      // The own picture is a small mirrored preview in the top corner, over the remote one.
      videos.addView(view, mine ? new FrameLayout.LayoutParams(dp(96), dp(128), Gravity.TOP | Gravity.END)
        : new FrameLayout.LayoutParams(-1, -1));
      (track = next).addSink(view);
    }
  }

  private static String notice(String code) {
    switch (code) {
      case "": return "";
      case "waiting": return NativeCallText.t("Ждём ответа собеседника…", "Waiting for the other person…", "Esperando a la otra persona…");
      case "declined": return NativeCallText.t("Собеседник отклонил субтитры", "Subtitles declined", "Subtítulos rechazados");
      case "no-answer": return NativeCallText.t("Собеседник не ответил", "No answer", "Sin respuesta");
      case "outdated": return NativeCallText.t("У собеседника нет субтитров: нужна новая версия", "The other person's app can't do subtitles yet", "La app de la otra persona aún no admite subtítulos");
      case "slow": return NativeCallText.t("Субтитры запаздывают", "Subtitles are lagging", "Los subtítulos van con retraso");
      case "peer-unavailable": return NativeCallText.t("Субтитры собеседника недоступны", "Subtitles unavailable on the other side", "Subtítulos no disponibles al otro lado");
      case "stopped": return NativeCallText.t("Субтитры выключены", "Subtitles stopped", "Subtítulos desactivados");
      // "unavailable" and any other code.
      default: return NativeCallText.t("Субтитры недоступны", "Subtitles unavailable", "Subtítulos no disponibles");
    }
  }

  /** A language's own name, e.g. "es" gives "español"; null gives "". */
  private static String language(String code) {
    return code == null ? "" : new Locale(code).getDisplayLanguage(new Locale(code));
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private TextView text(int size) {
    TextView view = new TextView(this);
    view.setTextSize(size);
    view.setTextColor(Color.WHITE);
    return view;
  }

  private TextView label(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    return view;
  }

  private Spinner spinner(String[] names, String selected) {
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    spinner.setSelection(Math.max(0, Arrays.asList(NativeSubtitles.LANGS).indexOf(selected)));
    return spinner;
  }

  /** An icon over a short word, e.g. the microphone over "Mic". */
  private Button control(int icon, String word, View.OnClickListener click) {
    Button button = new Button(this);
    button.setAllCaps(false);
    button.setTextSize(12);
    button.setTextColor(Color.WHITE);
    button.setBackgroundColor(Color.TRANSPARENT);
    // Without the default side padding a word such as "Завершить" fits a quarter of the width.
    button.setPadding(0, dp(4), 0, dp(4));
    button.setText(word);
    icon(button, icon);
    button.setOnClickListener(click);
    return button;
  }

  /** The icon is set only when it changes, since refresh runs every second. */
  private static void icon(Button button, int icon) {
    if (Integer.valueOf(icon).equals(button.getTag())) return;
    button.setTag(icon);
    button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
  }

  private static void visible(View view, boolean shown) { view.setVisibility(shown ? View.VISIBLE : View.GONE); }

  private static void shown(TextView view, String value) {
    view.setText(value);
    visible(view, !value.isEmpty());
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
