/*
 * Schedules and runs the background fetch of one push event through PushClient under WorkManager.
 * enqueue stores the event id together with the current session. doWork drops the job if push was
 * disabled or the session changed; otherwise it calls PushClient.receive and retries with
 * exponential backoff.
 */
package store.vstrecha.pilot;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public final class PushWorker extends Worker {
    public PushWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void enqueue(Context context, String eventId) {
        // Only a 36-character id of lowercase hex and dashes is accepted, and nothing is queued
        // while push is disabled.
        if (!eventId.matches("[a-f0-9-]{36}") || !PushClient.prefs(context).getBoolean("enabled", false)) return;
        Data input = new Data.Builder()
                .putString("event", eventId)
                .putString("session", PushClient.prefs(context).getString("session", ""))
                .build();
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("vstrecha-push");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, the job asks to run expedited and falls back to normal work
            // when its quota is exhausted.
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        // Unique work with KEEP means a repeated push for the same event is ignored while its job
        // is queued or running.
        WorkManager.getInstance(context).enqueueUniqueWork("push:" + eventId, ExistingWorkPolicy.KEEP, request.build());
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String eventId = getInputData().getString("event");
        String sessionId = getInputData().getString("session");
        if (eventId == null || sessionId == null
                || !sessionId.equals(PushClient.prefs(context).getString("session", ""))
                || !PushClient.prefs(context).getBoolean("enabled", false)) return Result.success();
        // A false receive is retried until the run attempt count reaches 5, then given up as
        // success.
        return PushClient.receive(context, eventId) || getRunAttemptCount() >= 5 ? Result.success() : Result.retry();
    }
}
