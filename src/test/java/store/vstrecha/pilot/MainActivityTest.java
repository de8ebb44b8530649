/*
 * Starts MainActivity through Robolectric with a logged-in site account and notification
 * permission granted, waits for its page load through Host.loaded, and takes the JavaScript
 * interface registered as "VstrechaAndroid" as the page. Calls on that Bridge play the page's
 * side, while Robolectric shadows report what the app did: loaded URLs, evaluated JavaScript,
 * started activities, toasts, notifications and dialogs. Work done off the main thread is awaited
 * through Host.await, which keeps running the main looper. stop() resets the site's release and
 * the language and destroys the services Host.run created, since static state outlives a test.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import calls.example.Site;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app from its start: the home page, links, language, push on and off, notification actions,
 * the web call, photos, updates and an account change, with the page's part as calls of the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Site site;
    private String me;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The object the activity registered, so its methods run exactly as the page's calls would.
     */
    private MainActivity.Bridge page;

    @Before public void start() {
        site = Host.site();
        me = site.account("Анна", "gold", "RU");
        Host.login(me);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.loaded(activity);
        page = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("VstrechaAndroid");
    }

    @After public void stop() {
        // aNewerReleaseIsOfferedUntilSkipped raises the release to 31; this sets it back to 30 and
        // 1.0.7 for the next test.
        site.release(30, "1.0.7");
        // One test switches to English, while the others compare toasts against the ru texts.
        L10n.set(Host.app(), "ru");
        Host.done();
    }

    /**
     * Enabling push answers asynchronously, so the test waits until the toast shows.
     */
    private void pushOn() {
        page.setPush(true);
        Host.await(() -> "Push включены для текущего аккаунта.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Each call consumes one started intent and returns its data only for ACTION_VIEW, so null
     * means the last step opened no outside view.
     */
    private String viewed() {
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        return next == null || !Intent.ACTION_VIEW.equals(next.getAction()) ? null : next.getDataString();
    }

    @Test public void startsOnHomeAsTheApp() {
        assertTrue(Host.app() instanceof VstrechaApplication);
        assertEquals(OriginPolicy.HOME, shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" VstrechaAndroid/" + BuildConfig.VERSION_NAME));
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
    }

    /**
     * leave returns false for a page kept in the WebView and true for one handled outside it:
     * premium and other hosts open a view, the intent: scheme opens nothing, and the APK opens a
     * view until the install source is com.android.vending, after which it opens nothing.
     */
    @Test public void linksAreSortedByOriginPolicy() {
        assertFalse(activity.leave("https://calls.example/chats"));
        assertNull(viewed());
        assertTrue(activity.leave("https://calls.example/premium"));
        assertEquals("https://calls.example/premium", viewed());
        assertTrue(activity.leave("https://elsewhere.test/page"));
        assertEquals("https://elsewhere.test/page", viewed());
        assertTrue(activity.leave("intent://calls.example/#Intent;end"));
        assertNull(viewed());
        shadowOf(activity.web).getDownloadListener().onDownloadStart("https://calls.example/downloads/v.apk", "", "", "application/vnd.android.package-archive", 1);
        assertEquals("https://calls.example/downloads/v.apk", viewed());
        shadowOf(Host.app().getPackageManager()).setInstallSourceInfo(Host.app().getPackageName(), "com.android.vending", "com.android.vending");
        assertTrue(activity.leave("https://calls.example/downloads/v.apk"));
        assertNull(viewed());
    }

    /**
     * The running call is needed so that its CallService.NOTICE notification exists to be retitled
     * alongside the channels.
     */
    @Test public void languageRetitlesChannelsAndTheRunningCall() {
        page.startCall("web-1");
        shadowOf(Looper.getMainLooper()).idle();
        Host.run(CallService.class);
        page.setLanguage("en");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", L10n.language());
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        assertEquals("Friend requests", manager.getNotificationChannel("friends").getName());
        assertEquals("Vstrecha · call", shadowOf(manager).getNotification(CallService.NOTICE).extras.getString("android.title"));
    }

    /**
     * After onNewToken, the account keeps exactly one device entry and the old token is gone;
     * turning push off leaves none.
     */
    @Test public void pushTurnsOnAndOffAndANewTokenResyncs() {
        pushOn();
        String token = site.devices(me).values().iterator().next();
        FirebaseMessaging.getInstance().deleteToken();
        Robolectric.buildService(VstrechaMessagingService.class).create().get().onNewToken("next");
        Host.await(() -> !site.devices(me).containsValue(token) && site.devices(me).size() == 1);
        page.setPush(false);
        Host.await(() -> "Уведомления отключены на этом устройстве.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(site.devices(me).isEmpty());
    }

    /**
     * A tapped friend request loads /friends; an accept action signed with PushClient.intentKey
     * marks the room accepted and loads HOME with the room, the video format and the account's
     * device id as callClient.
     */
    @Test public void notificationTapsAndAcceptLoadTheirPages() {
        pushOn();
        String friend = site.friendRequest(me, "Борис");
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("push_event", friend));
        Host.await(() -> "https://calls.example/friends".equals(shadowOf(activity.web).getLastLoadedUrl()));
        String room = site.call(site.account("Борис", "default", "RS"), me, "video");
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("push_event", site.incomingEvent(room))
                .putExtra("push_action", "accept").putExtra("push_key", PushClient.intentKey(activity)));
        String device = site.devices(me).keySet().iterator().next();
        Host.await(() -> (OriginPolicy.HOME + "?room=" + room + "&format=video&callClient=" + device).equals(shadowOf(activity.web).getLastLoadedUrl()));
        assertEquals("accepted", site.status(room));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("push_event", "00000000-0000-0000-0000-000000000000"));
        Host.await(() -> "Не удалось подтвердить действие: 404".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reported ready first; a heartbeat at 20 s keeps the call alive at 40 s, and 35 s after that
     * heartbeat, with no other, the page is told to end the call.
     */
    @Test public void aWebCallIsKeptAliveByHeartbeats() {
        page.startCall("web-1");
        shadowOf(Looper.getMainLooper()).idle();
        Host.run(CallService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.vstrechaApp&&vstrechaApp.callReady(\"web-1\",true)", shadowOf(activity.web).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        page.heartbeat("web-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(CallService.active());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("window.vstrechaApp&&vstrechaApp.endCall()", shadowOf(activity.web).getLastEvaluatedJavascript());
    }

    /**
     * Answered once each: the first pick passes its URI, while the second, whose result arrives
     * after a login to another account, is answered null.
     */
    @Test public void thePhotoPickerAnswersThePageOnce() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, answers::add, images));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same picker intent is answered both times, so only the account change can make the
        // second answer differ.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/picked/1")}, answers.get(0));
        shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, answers::add, images);
        Host.login(site.account("Вера", "default", "RU"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picked/2")));
        assertNull(answers.get(1));
        assertEquals(2, answers.size());
    }

    /**
     * A newer release shows a dialog at each start until it is skipped: the positive button opens
     * the 1.0.8 APK URL, the negative one stores 31 under "skipped".
     */
    @Test public void aNewerReleaseIsOfferedUntilSkipped() {
        site.release(31, "1.0.8");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://calls.example/downloads/vstrecha-1.0.8.apk", viewed());
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, activity.getSharedPreferences("update", Activity.MODE_PRIVATE).getLong("skipped", 0));
    }

    /**
     * A friend request is pushed through PushWorker once the network constraint is met; a login to
     * another account plus a page reload clears the shown notification and registers one device
     * for the new account.
     */
    @Test public void anotherAccountClearsNotificationsAndRebindsPush() throws Exception {
        pushOn();
        PushWorker.enqueue(activity, site.friendRequest(me, "Борис"));
        Host.online();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Host.await(() -> manager.getActiveNotifications().length == 1);
        String other = site.account("Вера", "default", "RU");
        Host.login(other);
        Host.loaded(activity);
        Host.await(() -> site.devices(other).size() == 1);
        assertEquals(0, manager.getActiveNotifications().length);
        // Pauses the activity before stop() destroys the services.
        controller.pause();
    }
}
