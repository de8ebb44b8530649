package store.vstrecha.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import calls.example.Site;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part in tests: the site stand-in, the WebView's account cookie, the system starting services, waiting. */
final class Host {
    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static Site site() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return Site.start();
    }

    /** The page logged in (or out, with null): the WebView's cookie store holds this account cookie. */
    static void login(String cookie) {
        CookieManager.getInstance().removeAllCookies(null);
        if (cookie != null) CookieManager.getInstance().setCookie(OriginPolicy.ORIGIN, cookie + "; path=/");
    }

    /** The WebView finished loading its page, as the browser engine reports it. */
    static void loaded(MainActivity activity) {
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        String url = shadowOf(activity.web).getLastLoadedUrl();
        client.onPageStarted(activity.web, url, null);
        client.onPageFinished(activity.web, url);
        // The page's session read runs on PushClient's cookie thread: wait until its answer is in.
        boolean[] read = {false};
        PushClient.readSession(session -> read[0] = true);
        await(() -> read[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account is logged in and push is on for it, as after the page's switch. */
    static void pushOn(String cookie) {
        login(cookie);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String[] message = new String[1];
        PushClient.enable(app(), result -> message[0] = result);
        await(() -> "Push включены для текущего аккаунта.".equals(message[0]));
    }

    /** Runs the main looper and its clock while background threads answer, until the condition holds (15 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /** The phone is online: WorkManager runs the push work that waits for a network. */
    static void online() throws Exception {
        for (WorkInfo work : WorkManager.getInstance(app()).getWorkInfosByTag("vstrecha-push").get())
            WorkManagerTestInitHelper.getTestDriver(app()).setAllConstraintsMet(work.getId());
    }

    private static final List<ServiceController<?>> RUNNING = new ArrayList<>();

    /** The system destroying what the test left running, since the app's static state outlives one test. */
    static void done() {
        for (ServiceController<?> service : RUNNING) service.destroy();
        RUNNING.clear();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** The system creating the service that the app last started, as a phone does. */
    static <T extends Service> T run(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app()).getNextStartedService();
        if (intent == null) throw new AssertionError("not started: " + type.getSimpleName());
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        RUNNING.add(service);
        return service.get();
    }
}
