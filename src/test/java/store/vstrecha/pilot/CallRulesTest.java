/*
 * Drives CallService, NativeCallService and PhotoPicker directly through Robolectric, checking
 * which starts they refuse, how heartbeats and the watchdog end a web call, and which picker
 * results reach the page. A fake CallService.Owner records each callReady report in order and
 * counts endNativeCall calls. idle() runs before and after every test, because the attached owner,
 * a running web call and NativeCallService.current are static and would otherwise carry over.
 * Delayed checks are fired by moving the main looper's clock with idleFor rather than by waiting.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;

import calls.example.Site;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** CallService's refusals, heartbeats and watchdog; NativeCallService's refusals and account change; PhotoPicker's result checks. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Entries read "id=ready" in call order; tests compare whole lists, so an extra or missing
     * report fails them.
     */
    private final List<String> reports = new ArrayList<>();
    private int ended;
    /**
     * Refuses exactly the id "refused"; any other id may start.
     */
    private final CallService.Owner owner = new CallService.Owner() {
        @Override public void endNativeCall() { ended++; }
        @Override public boolean canStartCall(String id) { return !id.equals("refused"); }
        @Override public void callReady(String id, boolean ready) { reports.add(id + "=" + ready); }
    };

    /** No call is left over for a test or after it: a web call taken over and destroyed, no native call. */
    @Before @After public void idle() {
        // The owner is attached first so that "left" is allowed to start and take over any call
        // left running; clearing reports then drops its own start report, so each test sees only
        // its own.
        CallService.attach(owner);
        webCall("left").destroy();
        reports.clear();
        NativeCallService.current = null;
    }

    /**
     * Start id 1 with no flags, as the system delivers a first startService; a null id puts a null
     * extra.
     */
    private static ServiceController<CallService> webCall(String id) {
        return Robolectric.buildService(CallService.class, new Intent().putExtra("id", id)).create().startCommand(0, 1);
    }

    private static NativeCallService nativeCall(String room, String client) {
        Intent intent = new Intent().putExtra("room", room).putExtra("client", client);
        return Robolectric.buildService(NativeCallService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Only the mode and the single accept type vary; the other answers are empty, so the picker's
     * choice rests on those two.
     */
    private static WebChromeClient.FileChooserParams params(String type, int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * The null id, the refused id and the missing owner all make the service stop itself, but only
     * the refused id reaches callReady; with the owner back, web-1 keeps running and reports true.
     */
    @Test public void aWebCallStartsOnlyWithAnOwnerThatAgrees() {
        assertTrue(shadowOf(webCall(null).get()).isStoppedBySelf());
        assertTrue(shadowOf(webCall("refused").get()).isStoppedBySelf());
        CallService.attach(null);
        assertTrue(shadowOf(webCall("orphan").get()).isStoppedBySelf());
        assertEquals(List.of("refused=false"), reports);
        assertFalse(CallService.active());
        CallService.attach(owner);
        assertFalse(shadowOf(webCall("web-1").get()).isStoppedBySelf());
        assertEquals(List.of("refused=false", "web-1=true"), reports);
        assertTrue(CallService.active());
    }

    @Test public void onlyItsOwnHeartbeatsKeepAWebCall() {
        ServiceController<CallService> call = webCall("web-1");
        // A stop for another id leaves web-1 running, so no stopped service is recorded.
        CallService.stop(Host.app(), "web-0");
        assertNull(shadowOf(Host.app()).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A heartbeat for another id doesn't count: no own heartbeat arrives, and the call still
        // stands at 30 s but has ended by 35 s, so the watchdog fires in that window.
        CallService.heartbeat("web-0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, ended);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, ended);
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
        // After the watchdog, a stop for the call's own id still records a stopped service.
        CallService.stop(Host.app(), "web-1");
        assertNotNull(shadowOf(Host.app()).getNextStoppedService());
        call.destroy();
    }

    /**
     * A bad room or client, or a running web call, makes a native call stop itself; a second valid
     * start leaves current unchanged; a session change to the same account keeps the engine
     * active, to another account ends it and the site marks the room cancelled.
     */
    @Test public void aNativeCallRunsAloneAndEndsWithItsAccount() {
        Site site = Host.site();
        String me = site.account("Анна", "gold", "RU"), other = site.account("Борис", "default", "RS");
        String room = site.call(me, other, "audio"), client = UUID.randomUUID().toString();
        Host.login(me);
        assertTrue(shadowOf(nativeCall("fc1", client)).isStoppedBySelf());
        assertTrue(shadowOf(nativeCall(room, "client")).isStoppedBySelf());
        ServiceController<CallService> web = webCall("web-1");
        assertTrue(shadowOf(nativeCall(room, client)).isStoppedBySelf());
        web.destroy();
        NativeCallService call = nativeCall(room, client);
        assertFalse(shadowOf(call).isStoppedBySelf());
        nativeCall(site.call(me, other, "video"), client);
        assertSame(call, NativeCallService.current);
        Host.await(() -> call.engine != null && "pending".equals(call.engine.state));
        NativeCallService.sessionChanged(me);
        assertTrue(call.engine.active());
        NativeCallService.sessionChanged(other);
        assertFalse(call.engine.active());
        Host.await(() -> "cancelled".equals(site.status(room)));
        call.onDestroy();
    }

    /**
     * Each of the first seven requests is answered null: a video type, multiple mode, an untrusted
     * page, a request replaced by the next show, a cancelled pick, a file URI and trust lost
     * before the result. Only the trusted clip result reaches the page.
     */
    @Test public void onlyATrustedImagePickReachesThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] trusted = {true};
        PhotoPicker picker = new PhotoPicker(activity, () -> trusted[0], () -> "session");
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams images = params("image/*", WebChromeClient.FileChooserParams.MODE_OPEN);
        Uri photo = Uri.parse("content://media/picked/1");
        assertTrue(picker.show(answers::add, params("video/*", WebChromeClient.FileChooserParams.MODE_OPEN)));
        picker.show(answers::add, params("image/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        trusted[0] = false;
        picker.show(answers::add, images);
        // None of the three requests so far started a picker activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        trusted[0] = true;
        picker.show(answers::add, images);
        // The second show answers the pending one with null before asking again.
        picker.show(answers::add, images);
        picker.result(Activity.RESULT_CANCELED, new Intent().setData(photo));
        picker.show(answers::add, images);
        picker.result(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/1.jpg")));
        picker.show(answers::add, images);
        trusted[0] = false;
        // Trust is checked again when the result arrives, not only when the picker opens.
        picker.result(Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(7, answers.size());
        for (Uri[] answer : answers) assertNull(answer);
        trusted[0] = true;
        picker.show(answers::add, images);
        Intent clip = new Intent();
        // The pick comes back as clip data rather than as the intent's data, and is still
        // accepted.
        clip.setClipData(ClipData.newRawUri("", photo));
        picker.result(Activity.RESULT_OK, clip);
        assertArrayEquals(new Uri[]{photo}, answers.get(7));
    }
}
