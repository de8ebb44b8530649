/*
 * Checks PushClient's rules directly: the messages for failed requests, notification tags and chat
 * grouping, the intent key, which receive outcomes ask for a retry, and the checks on a call
 * answer. It also runs PushWorker synchronously to check its session filter, retry limit and
 * enqueue refusal, and calls CallActionReceiver by hand to see whether it takes the broadcast.
 * Every test starts with two accounts and push turned on for the first one.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import calls.example.Site;

import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PushClient's request errors, tags, keys, withdrawal, retry decision and answer checks; PushWorker; CallActionReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * A bare activity that serves only as the Context for every call.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NotificationManager manager = activity.getSystemService(NotificationManager.class);
    private Site site;
    private String me, caller;

    @Before public void enable() {
        site = Host.site();
        me = site.account("Анна", "gold", "RU");
        caller = site.account("Борис", "default", "RS");
        Host.pushOn(me);
    }

    @After public void done() { Host.done(); }

    /**
     * Returns the message of whatever exception the call throws, failing the test if it throws
     * none.
     */
    private static String failure(ThrowingRunnable call) { return assertThrows(Exception.class, call).getMessage(); }

    /**
     * The answer is delivered to a callback, possibly later, so the result is kept in a
     * one-element array and awaited until set.
     */
    private String answer(String event) {
        String[] result = new String[1];
        PushClient.answer(activity, event, true, value -> result[0] = value);
        Host.await(() -> result[0] != null);
        return result[0];
    }

    /**
     * Runs the worker in place through doWork, with a chosen attempt count and the event and
     * session as input data.
     */
    private Result work(String event, String session, int attempt) {
        return TestWorkerBuilder.from(activity, PushWorker.class, Executors.newSingleThreadExecutor()).setRunAttemptCount(attempt)
                .setInputData(new Data.Builder().putString("event", event).putString("session", session).build()).build().doWork();
    }

    @Test public void requestErrorsNameTheirCause() throws Exception {
        assertEquals("Войдите в аккаунт и подтвердите почту.", failure(() -> PushClient.request("", "/api/push", null)));
        assertEquals("Войдите и подтвердите почту.", failure(() -> PushClient.request("vstrecha_account=" + "0".repeat(64), "/api/push", null)));
        // Status 410 means the notification is no longer relevant, 503 means push is not yet
        // enabled on the server, and any other failure, such as a 404 for an unknown path, names
        // its status.
        site.answerNext("/api/push", 410, "{}");
        assertEquals("Уведомление больше не актуально.", failure(() -> PushClient.request(me, "/api/push", null)));
        site.answerNext("/api/push", 503, "{}");
        assertEquals("Push ещё не включены на сервере.", failure(() -> PushClient.request(me, "/api/push", null)));
        assertEquals("Не удалось подтвердить действие: 404", failure(() -> PushClient.request(me, "/api/none", null)));
        // The 8-character wrapper makes 16000 bytes accepted and 16001 refused.
        site.answerNext("/api/push", 200, "{\"a\":\"" + "x".repeat(15992) + "\"}");
        assertEquals(1, PushClient.request(me, "/api/push", null).length());
        site.answerNext("/api/push", 200, "{\"a\":\"" + "x".repeat(15993) + "\"}");
        assertEquals("Ответ сервера слишком большой.", failure(() -> PushClient.request(me, "/api/push", null)));
    }

    @Test public void chatTagsIntentKeysAndWithdrawal() throws Exception {
        JSONObject chat = new JSONObject().put("category", "messages").put("room", "room_1-A").put("title", "Новое сообщение")
                .put("expires", System.currentTimeMillis() + 60_000);
        // Only the messages category with a room of plain characters gets the chat tag. A slash,
        // an 81-character room or another category falls back to the event id.
        assertEquals("chat:room_1-A", PushClient.tag("e1", chat));
        assertEquals("e1", PushClient.tag("e1", new JSONObject().put("category", "messages").put("room", "a/b")));
        assertEquals("e1", PushClient.tag("e1", new JSONObject().put("category", "messages").put("room", "r".repeat(81))));
        assertEquals("e1", PushClient.tag("e1", new JSONObject().put("category", "friends").put("room", "room")));
        // Both events share one chat tag. Withdrawing e1 keeps the notification while e2 is still
        // there, and withdrawing e2 removes it along with its latest: preference.
        PushClient.postNotification(activity, "e1", chat);
        PushClient.postNotification(activity, "e2", chat);
        PushClient.withdraw(activity, "e1");
        assertNotNull(shadowOf(manager).getNotification("chat:room_1-A", 0));
        PushClient.withdraw(activity, "e2");
        assertNull(shadowOf(manager).getNotification("chat:room_1-A", 0));
        assertFalse(PushClient.prefs(activity).contains("latest:chat:room_1-A"));

        // The intent key is created once and then reused.
        String key = PushClient.intentKey(activity);
        assertEquals(key, PushClient.intentKey(activity));
        // Only an intent carrying the stored key counts as the app's own; another key or no key is
        // refused.
        assertTrue(PushClient.ownIntent(activity, new Intent().putExtra("push_key", key)));
        assertFalse(PushClient.ownIntent(activity, new Intent().putExtra("push_key", "0".repeat(32))));
        assertFalse(PushClient.ownIntent(activity, new Intent()));
        // A stored key in the wrong shape is never accepted, and intentKey replaces it with 32
        // lowercase hex digits.
        PushClient.prefs(activity).edit().putString("intent_key", "bad").apply();
        assertFalse(PushClient.ownIntent(activity, new Intent().putExtra("push_key", "bad")));
        assertTrue(PushClient.intentKey(activity).matches("[a-f0-9]{32}"));
    }

    @Test public void receiveAsksForARetryOnlyWhenOneCanHelp() {
        // true means the event is settled: shown, withdrawn, synced or of an unknown category.
        assertTrue(PushClient.receive(activity, site.friendRequest(me, "Вера")));
        String gone = site.friendRequest(me, "Вера");
        String sync = site.sync(me, gone);
        assertTrue(PushClient.receive(activity, gone));
        assertTrue(PushClient.receive(activity, sync));
        site.answerNext("/api/push", 200, "{\"category\":\"other\"}");
        assertTrue(PushClient.receive(activity, UUID.randomUUID().toString()));
        // Only these statuses return false, leaving the event for a retry.
        for (int status : new int[]{0, 429, 503}) {
            site.answerNext("/api/push", status, "{\"category\":\"friends\"}");
            assertFalse("status " + status, PushClient.receive(activity, UUID.randomUUID().toString()));
        }
    }

    @Test public void answerChecksTheCallAndTheReply() {
        // Answering an event that is not a call reports the call as already ended.
        assertEquals("ERROR:Звонок уже завершён.", answer(site.friendRequest(me, "Вера")));
        String call = site.incomingEvent(site.call(caller, me, "audio"));
        // A room that is too short, and a well-formed room with the format screen, are both
        // rejected as an invalid server answer.
        site.answerNext("/api/community", 200, "{\"room\":\"fc1\",\"format\":\"audio\"}");
        assertEquals("ERROR:Неверный ответ сервера.", answer(call));
        site.answerNext("/api/community", 200, "{\"room\":\"fc" + "0".repeat(32) + "\",\"format\":\"screen\"}");
        assertEquals("ERROR:Неверный ответ сервера.", answer(call));
        // Without the stored device entry, the answer asks the user to enable push again.
        PushClient.prefs(activity).edit().remove("device").apply();
        assertEquals("ERROR:Включите push заново.", answer(call));
    }

    @Test public void theWorkerDropsRetriesAndGivesUp() throws Exception {
        String friend = site.friendRequest(me, "Вера"), session = PushClient.prefs(activity).getString("session", "");
        PushWorker.enqueue(activity, "not-an-event");
        // Work for a session other than the stored one succeeds without posting anything.
        assertEquals(Result.success(), work(friend, "another session", 0));
        assertEquals(0, manager.getActiveNotifications().length);
        site.answerNext("/api/push", 503, "{}");
        // A 503 is retried on attempt 4, but on attempt 5 the worker gives up and reports success.
        assertEquals(Result.retry(), work(friend, session, 4));
        site.answerNext("/api/push", 503, "{}");
        assertEquals(Result.success(), work(friend, session, 5));
        PushClient.prefs(activity).edit().putBoolean("enabled", false).apply();
        PushWorker.enqueue(activity, friend);
        // Neither the malformed event id nor the enqueue while push is disabled left any work
        // under the vstrecha-push tag.
        assertTrue(WorkManager.getInstance(activity).getWorkInfosByTag("vstrecha-push").get().isEmpty());
    }

    @Test public void declineActionsTakeOnlyEventIds() {
        String room = site.call(caller, me, "audio"), call = site.incomingEvent(room);
        // A missing id, or an id with its case changed, is not taken, and the broadcast's pending
        // result stays on the receiver.
        decline(null, false);
        decline(call.toUpperCase(), false);
        // A valid id is taken; the pending future finishes once the site has recorded the decline.
        BroadcastReceiver.PendingResult pending = decline(call, true);
        Host.await(() -> shadowOf(pending).getFuture().isDone());
        assertEquals("declined", site.status(room));
    }

    /** The system delivering the decline action; taken: the receiver kept the broadcast pending for its work. */
    private BroadcastReceiver.PendingResult decline(String id, boolean taken) {
        // A detached PendingResult, so the test can see whether the receiver takes it.
        BroadcastReceiver.PendingResult pending = new BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0);
        CallActionReceiver receiver = new CallActionReceiver();
        receiver.setPendingResult(pending);
        receiver.onReceive(activity, new Intent().putExtra("push_event", id));
        // goAsync hands out the pending result and clears it from the receiver, so null here means
        // the receiver took the broadcast.
        assertEquals(taken, receiver.getPendingResult() == null);
        return pending;
    }
}
