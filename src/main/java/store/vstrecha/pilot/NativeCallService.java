/*
 * Runs a single native call as a foreground service. A start request is checked for a valid room
 * and client and refused if another call exists; otherwise the service claims the static current
 * slot, shows an ongoing call notification and takes a wake lock. It then reads the session
 * asynchronously and builds a NativeCallEngine on the main thread. Engine listener callbacks are
 * reposted to the main handler, where they lazily create the NativeTelecom bridge, refresh the
 * notification and run the screen's observer. Hang-up, task removal and session changes go through
 * engine.end() when an engine exists, and onDestroy releases telecom, the wake lock and the slot.
 */
package store.vstrecha.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class NativeCallService extends Service {
  /**
   * CHANNEL is shared by the call notification and the refusal notice; END is the action carried
   * by the notification's hang-up PendingIntent and handled first in onStartCommand.
   */
  static final String CHANNEL = "native_active_calls", END = "store.vstrecha.NATIVE_END";
  /**
   * Set before going foreground and cleared in onDestroy only while it still points here, so a
   * start request during a live call sees it and is refused.
   */
  static volatile NativeCallService current;
  /**
   * Read when the engine is built: if no screen is showing and notifications are off, the call is
   * ended because nothing would show it.
   */
  static volatile boolean screenVisible;
  /**
   * Hooks set by the call screen: observer runs on the main thread after state changes, and
   * releaseViews runs from beforeDispose, which waits up to 3 seconds for it.
   */
  static Runnable observer, releaseViews;
  volatile NativeCallEngine engine;
  private final Handler main = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wake;
  private NativeTelecom telecom;
  String room;
  private String client, notificationShown = "";
  private boolean video, incoming, closing;
  /**
   * Counts a call as active while the engine is still being created (engine null), so an
   * in-progress session read already blocks other calls.
   */
  static boolean active() {
    return current != null && !current.closing && (current.engine == null || current.engine.active());
  }
  static void sessionChanged(String session) {
    NativeCallService service = current;
    // A call belongs to one account session, so any differing session cookie ends it.
    if (service != null && service.engine != null && !service.engine.api.accountCookie.equals(session))
      service.engine.end();
  }
  static void change() {
    NativeCallService service = current;
    // Posting to the main looper keeps observer on the UI thread even when called from engine
    // threads; does nothing with no live service.
    if (service != null) service.main.post(() -> { if (observer != null) observer.run(); });
  }
  static boolean notifications(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, NativeCallText.t("Текущий звонок",
      "Current call", "Llamada actual"), NotificationManager.IMPORTANCE_LOW));
    // The channel is recreated on every check; recreating an existing channel keeps the user's
    // importance, so IMPORTANCE_NONE here means the user blocked it.
    return manager.areNotificationsEnabled()
      && manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
  }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no room or client, so there is nothing to resume.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    if (END.equals(intent.getAction())) {
      // Before the engine exists there are no listeners to run, so the service just stops.
      if (engine != null) engine.end(); else stopSelf();
      return START_NOT_STICKY;
    }
    String nextRoom = intent.getStringExtra("room");
    if (current != null) {
      // A repeat start of the same room for the owning, non-closing instance only reposts the
      // foreground notification; anything else gets the refusal notice.
      if (current == this && !closing && room.equals(nextRoom)) try {
        startForeground(4301, notification(engine == null ? null : engine.name), callTypes());
      } catch (RuntimeException ignore) {}
      else refuse();
      return START_NOT_STICKY;
    }
    room = nextRoom;
    client = intent.getStringExtra("client");
    // Refuses ids rejected by NativeCallPolicy or a call already running in CallService.
    if (!NativeCallPolicy.room(room) || !NativeCallPolicy.client(client) || CallService.active()) {
      refuse(); return START_NOT_STICKY;
    }
    video = intent.getBooleanExtra("video", false);
    incoming = intent.getBooleanExtra("incoming", false);
    // The slot is claimed before startForeground so later starts see it; the failure path clears
    // it again.
    current = this;
    notifications(this);
    try {
      startForeground(4301, notification(intent.getStringExtra("name")), callTypes());
      wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vstrecha:NativeCall");
      // Not reference-counted, so the single release in onDestroy frees it; the timeout of 65 × 60
      // × 1000 = 3,900,000 ms bounds it if that never happens.
      wake.setReferenceCounted(false); wake.acquire(65 * 60 * 1000L);
    } catch (RuntimeException ignore) {
      Log.w("VstrechaNative", "service=start_failed"); current = null; refuse(); return START_NOT_STICKY;
    }
    PushClient.readSession(session -> main.post(() -> {
      // The call may have been ended while the session was being read.
      if (closing) return;
      try {
        engine = new NativeCallEngine(this, room, client, session,
          intent.getBooleanExtra("accept", false), intent.getBooleanExtra("relay", false),
          new NativeCallEngine.Listener() {
            @Override public void changed() { main.post(() -> {
              if (engine == null || closing) return;
              // Telecom is created once, only after the engine has a name and has not failed; if
              // creating it throws, the call is ended.
              if (telecom == null && !engine.name.isEmpty()
                  && !engine.state.equals("failed")) try {
                telecom = new NativeTelecom(NativeCallService.this, () -> {
                  if (engine != null) engine.end();
                }, on -> {
                  if (engine != null) engine.speaker = on;
                  change();
                }, on -> { if (engine != null) engine.systemMute(on); });
                telecom.start(room, engine.name, video, incoming);
              } catch (Exception ignored) { engine.end(); }
              // The notification is reposted only when this key changes, e.g. "Room|connecting|0"
              // to "Room|connected|5000".
              String shown = engine.name + "|" + engine.state + "|" + engine.connectedAt;
              if (!shown.equals(notificationShown)) {
                notificationShown = shown;
                getSystemService(NotificationManager.class)
                  .notify(4301, notification(engine.name));
              }
              if (observer != null) observer.run();
            }); }
            @Override public void connected() { main.post(() -> {
              if (telecom != null) telecom.connected();
            }); }
            @Override public void beforeDispose() {
              // Runs on the calling thread, not posted: it blocks until the main thread has run
              // releaseViews or 3 seconds pass, so a call from the main thread would always wait
              // the full timeout.
              CountDownLatch released = new CountDownLatch(1);
              main.post(() -> {
                try { if (releaseViews != null) releaseViews.run(); }
                finally { released.countDown(); }
              });
              // Wait briefly for the main thread to release the views.
              try {
                released.await(3, TimeUnit.SECONDS);
              } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            }
            @Override public void finished() { main.post(() -> {
              // closing is set first so changed tasks still queued after this one return early.
              closing = true;
              if (observer != null) observer.run();
              if (telecom != null) telecom.close();
              stopSelf();
            }); }
          });
        engine.hint(intent.getStringExtra("name"));
        engine.visible(screenVisible);
        // Without a visible screen or usable notifications the call would be invisible, so it ends
        // before starting.
        if (!screenVisible && !notifications(this)) { engine.end(); return; }
        engine.start(); change();
      } catch (Exception failure) { closing = true; stopSelf(); }
    }));
    return START_NOT_STICKY;
  }
  private int callTypes() {
    // Microphone and camera types are added only from API 30; camera only for video calls.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
    int result = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
      | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    if (video) result |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
    return result;
  }
  private void refuse() {
    notifications(this);
    // Uses its own id, 4302, so it never replaces the live call notification under 4301.
    try { startForeground(4302, new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification).setContentTitle(L10n.t("Встреча"))
      .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE).build(),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    } catch (RuntimeException ignore) { Log.w("VstrechaNative", "service=refuse_notice_failed"); }
    Log.i("VstrechaNative", "service=refused");
    // Stops only when no call holds the slot, so a refused duplicate start leaves the running call
    // alone.
    if (current == null) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
  }
  boolean canSwitchSpeaker() { return telecom != null && telecom.canSwitchSpeaker(); }
  void speaker(boolean enabled) { if (canSwitchSpeaker()) telecom.speaker(enabled); }
  private Notification notification(String name) {
    if (name == null || name.isEmpty()) name = L10n.t("Встреча");
    // FLAG_UPDATE_CURRENT makes the existing PendingIntent carry the current room and client
    // extras.
    PendingIntent open = PendingIntent.getActivity(this, 4300,
      new Intent(this, NativeCallActivity.class)
        .putExtra("room", room).putExtra("client", client)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent end = PendingIntent.getService(this, 4301,
      new Intent(this, NativeCallService.class).setAction(END),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification).setContentTitle(name)
      .setContentText(NativeCallText.state(engine == null ? "loading" : engine.state))
      .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
      .setOngoing(true).setContentIntent(open);
    if (engine != null && engine.connectedAt > 0)
      builder.setWhen(System.currentTimeMillis()
        - (SystemClock.elapsedRealtime() - engine.connectedAt)).setUsesChronometer(true);
    // API 31+ gets CallStyle with the hang-up intent; older versions get a plain end action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      builder.setStyle(Notification.CallStyle.forOngoingCall(
        new Person.Builder().setName(name).build(), end));
    else builder.addAction(new Notification.Action.Builder(
      null, L10n.t("Завершить"), end).build());
    return builder.build();
  }
  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onTaskRemoved(Intent intent) {
    // Swiping the app away ends the call.
    if (engine != null) engine.end(); else stopSelf();
  }
  @Override public void onDestroy() {
    closing = true;
    // Ends the engine only if it isn't already in a terminal state, so a finished call isn't ended
    // twice.
    if (engine != null && !java.util.Set.of("ended", "failed", "declined", "cancelled",
        "missed", "unavailable", "busy").contains(engine.state))
      engine.end();
    if (telecom != null) telecom.close();
    if (wake != null && wake.isHeld()) wake.release();
    if (current == this) current = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
