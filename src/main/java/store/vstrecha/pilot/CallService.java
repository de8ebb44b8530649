/*
 * Keeps a call alive as a foreground service with a microphone-type notification. An Owner
 * registered through attach decides whether a call id may start, and it is told the outcome
 * through callReady. While a call runs, the Owner must keep calling heartbeat with the matching
 * id. Each heartbeat refreshes a timed wake lock and the watchdog deadline. When heartbeats stop,
 * the owner is gone, the notification's end action is tapped or the task is removed, end asks the
 * owner to end the native call and then stops the service.
 */
package store.vstrecha.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import java.lang.ref.WeakReference;

public final class CallService extends Service {
    interface Owner {
        void endNativeCall();
        boolean canStartCall(String id);
        void callReady(String id, boolean ready);
    }

    static final String END = "store.vstrecha.END_CALL";
    static final String CHANNEL = "active_calls";
    static final int NOTICE = 4201;
    /**
     * The owner is held weakly, so the watchdog treats a collected owner as a reason to end the
     * call.
     */
    private static WeakReference<Owner> owner = new WeakReference<>(null);
    /**
     * Points to the instance that accepted the current call. It is cleared in onDestroy only by
     * that same instance.
     */
    private static CallService running;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String callId;
    private long lastHeartbeat;
    private PowerManager.WakeLock wake;
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // A heartbeat at 100000 ms that is checked at 131000 ms gives 31000, which is more
            // than 30000, so the call ends. Otherwise the check runs again in 5 s.
            if (SystemClock.elapsedRealtime() - lastHeartbeat > 30_000 || owner.get() == null) end();
            else handler.postDelayed(this, 5_000);
        }
    };

    static void attach(Owner current) { owner = new WeakReference<>(current); }
    static boolean active() { return running != null; }
    static void heartbeat(String callId) {
        if (running != null && callId.equals(running.callId)) {
            running.lastHeartbeat = SystemClock.elapsedRealtime();
            // The 35 s timeout outlasts the 30 s watchdog window, so the lock lapses on its own if
            // heartbeats stop. Because the lock is not reference counted, repeated acquires only
            // extend the timeout.
            running.wake.acquire(35_000);
        }
    }
    static void stop(Context context) { context.stopService(new Intent(context, CallService.class)); }
    /**
     * This stops the service only when the id belongs to the call that is running now. A stale id
     * leaves the current call alone.
     */
    static void stop(Context context, String id) { if (running != null && id.equals(running.callId)) stop(context); }
    static boolean notificationsAvailable(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created or renamed on every call, which is how refreshLanguage updates
        // its translated name. The result is false if notifications are off or the user set this
        // channel to none.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, L10n.t("Текущий разговор"), NotificationManager.IMPORTANCE_LOW));
        return manager.areNotificationsEnabled() && manager.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if (END.equals(intent.getAction())) { end(); return START_NOT_STICKY; }
        String id = intent.getStringExtra("id");
        Owner current = owner.get();
        // A missing id, a missing owner or a refusal from the owner all lead here.
        if (id == null || current == null || !current.canStartCall(id)) {
            // With no call running, a failure in startForeground is swallowed so that the
            // notification is still removed and the service stops. With a call running, the
            // notification is posted again and the existing call keeps going.
            if (running == null) {
                try {
                    startForeground(NOTICE, buildNotification(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                } catch (RuntimeException ignored) {
                }
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            } else {
                try {
                    startForeground(NOTICE, buildNotification(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
                } catch (RuntimeException ignored) {
                }
            }
            // Failure is reported only when there is both an owner and an id to report it for.
            if (current != null && id != null) current.callReady(id, false);
            return START_NOT_STICKY;
        }
        try {
            startForeground(NOTICE, buildNotification(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
            callId = id;
            running = this;
            lastHeartbeat = SystemClock.elapsedRealtime();
            if (wake == null) {
                wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vstrecha:ActiveCall");
                wake.setReferenceCounted(false);
            }
            wake.acquire(35_000);
            // Removing the watchdog first means that repeated starts keep a single 5 s chain
            // rather than stacking several.
            handler.removeCallbacks(watchdog); handler.postDelayed(watchdog, 5_000);
            current.callReady(id, true);
        } catch (RuntimeException ignored) {
            // Any runtime failure during setup reports the call as not ready and stops the
            // service.
            current.callReady(id, false);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, NOTICE - 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The end action sends END back to this service, where onStartCommand routes it to end. It
        // uses a different request code from the open intent.
        PendingIntent stop = PendingIntent.getService(this, NOTICE,
                new Intent(this, CallService.class).setAction(END), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(L10n.t("Встреча · разговор")).setContentText(L10n.t("Микрофон используется для звонка. Камера в фоне выключена."))
                .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE).setOngoing(true).setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, L10n.t("Завершить"), stop).build()).build();
    }

    /**
     * Called after the language changes. It retitles the channel and reposts the notification with
     * freshly translated text.
     */
    static void refreshLanguage() {
        if (running != null) {
            notificationsAvailable(running);
            running.getSystemService(NotificationManager.class).notify(NOTICE, running.buildNotification());
        }
    }

    private void end() {
        Owner current = owner.get();
        if (current != null) current.endNativeCall();
        stopSelf();
    }

    /**
     * Removing the app's task ends the call in the same way as the end action.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { end(); }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (wake != null && wake.isHeld()) wake.release();
        // A newer instance may already have taken over running, so this clears it only when it
        // still points here.
        if (running == this) running = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
