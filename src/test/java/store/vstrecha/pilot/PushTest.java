/*
 * Pushes an event id through VstrechaMessagingService, as a real push would, and checks the
 * notification that results: its channel, texts and actions. Each delivery lets the deferred work
 * run by bringing the network online, then waits for the tagged notification. The tests cover
 * grouping chat messages by room, withdrawal through a sync event, switching the language, and the
 * call notification's decline action reaching the site.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import calls.example.Site;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push delivery: an event id handed to the messaging service becomes the right notification; its decline action. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
    private Site site;
    private String me, caller;

    @Before public void enable() {
        site = Host.site();
        me = site.account("Анна", "gold", "RU");
        caller = site.account("Борис", "default", "RS");
        Host.pushOn(me);
    }

    /**
     * Resets the language to Russian, because a test switches it to English.
     */
    @After public void russian() {
        L10n.set(Host.app(), "ru");
        Host.done();
    }

    /** The phone hands the push to the app's messaging service, and the network lets the work run. */
    private Notification deliver(String event, String tag) throws Exception {
        // The push carries only the event id, and the content is fetched when the work runs.
        // Notifications are looked up by tag with id 0.
        Robolectric.buildService(VstrechaMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Map.of("event_id", event)));
        Host.online();
        Host.await(() -> shadowOf(manager).getNotification(tag, 0) != null);
        return shadowOf(manager).getNotification(tag, 0);
    }

    private static String text(Notification notification, String key) { return notification.extras.getCharSequence(key).toString(); }

    @Test public void eachEventBecomesItsNotification() throws Exception {
        String friend = site.friendRequest(me, "Вера");
        Notification shown = deliver(friend, friend);
        assertEquals("friends", shown.getChannelId());
        assertEquals("Новая заявка в друзья", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Нажмите, чтобы открыть «Встречу»", text(shown, Notification.EXTRA_TEXT));
        // A second message in the same room replaces the first under the chat:room-1 tag; the
        // title is the sender and the text counts 2.
        deliver(site.chatMessage(me, "room-1", "Вера"), "chat:room-1");
        shown = deliver(site.chatMessage(me, "room-1", "Вера"), "chat:room-1");
        assertEquals("Вера", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Новых сообщений: 2", text(shown, Notification.EXTRA_TEXT));
        String invite = site.invite(me, "Вера");
        assertEquals("community", deliver(invite, invite).getChannelId());
        String room = site.call(caller, me, "video");
        String call = site.incomingEvent(room);
        // An incoming call uses the incoming_calls channel, shows the caller's name and has two
        // actions, and fetching it makes the site log call_received.
        shown = deliver(call, call);
        assertEquals("incoming_calls", shown.getChannelId());
        assertEquals("Борис", text(shown, Notification.EXTRA_TEXT));
        assertEquals(2, shown.actions.length);
        Host.await(() -> site.log(room).contains("call_received"));
        // A sync event for the call withdraws its notification. The friend request, chat and
        // invite notifications remain, which gives the count of 3.
        Robolectric.buildService(VstrechaMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Map.of("event_id", site.sync(me, call))));
        Host.online();
        Host.await(() -> shadowOf(manager).getNotification(call, 0) == null);
        assertEquals(3, manager.getActiveNotifications().length);
        // After switching to English, new notifications and the existing channel names are in
        // English.
        L10n.set(Host.app(), "en");
        String english = site.friendRequest(me, "Вера");
        assertEquals("New friend request", text(deliver(english, english), Notification.EXTRA_TITLE));
        assertEquals("Friend requests", manager.getNotificationChannel("friends").getName());
    }

    @Test public void declineFromTheCallNotificationTellsTheSite() throws Exception {
        String room = site.call(caller, me, "audio");
        String call = site.incomingEvent(room);
        PendingIntent decline = null;
        // The decline action is the one whose intent is a broadcast; the other action is not.
        for (Notification.Action action : deliver(call, call).actions)
            if (shadowOf(action.actionIntent).isBroadcastIntent()) decline = action.actionIntent;
        decline.send();
        Host.await(() -> "declined".equals(site.status(room)));
        // Declining also removes the call's notification.
        Host.await(() -> shadowOf(manager).getNotification(call, 0) == null);
    }
}
