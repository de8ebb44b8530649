/*
 * Covers the pure decision helpers used elsewhere. OriginPolicy's link checks, UpdatePolicy's
 * offer rules, NativeCallPolicy's id and state checks, L10n's language switch,
 * NotificationPosting's CallStyle fallback and CallMetrics' first-timing rule are each called
 * directly with edge cases. The only shared state is the stored language, which is reset to
 * Russian after each test.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The pure rules that the jobs rest on: links, updates, call ids and states, texts, posting, timing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After public void russian() { L10n.set(context, "ru"); }

    @Test public void trustedNeedsTheExactOriginWithoutUserInfo() {
        // Trusted needs https, the app's own host, the default port (an explicit 443 is allowed)
        // and no user info. A longer host that merely begins with the name is refused, and so is a
        // malformed percent escape.
        assertTrue(OriginPolicy.trusted("https://calls.example:443/chats"));
        assertFalse(OriginPolicy.trusted("http://calls.example/"));
        assertFalse(OriginPolicy.trusted("https://calls.example:8443/"));
        assertFalse(OriginPolicy.trusted("https://calls.example.evil.test/"));
        assertFalse(OriginPolicy.trusted("https://me@calls.example/"));
        assertFalse(OriginPolicy.trusted("https://calls.example/%zz"));
    }

    @Test public void excludedPathsAreNormalizedAndMatchWholeSegments() {
        // Dot segments are resolved before matching, so gifts/../premium is excluded. Matching is
        // by whole segment, so premiumx is not.
        assertTrue(OriginPolicy.excluded("https://calls.example/gifts/../premium"));
        assertTrue(OriginPolicy.excluded("https://calls.example/support/tickets"));
        assertFalse(OriginPolicy.excluded("https://calls.example/premiumx"));
        // Only part of /api/auth is excluded, and any other host is excluded outright.
        assertTrue(OriginPolicy.excluded("https://calls.example/api/auth/login"));
        assertFalse(OriginPolicy.excluded("https://calls.example/api/auth/password"));
        assertTrue(OriginPolicy.excluded("https://elsewhere.test/"));
    }

    @Test public void officialApkIsOneFileUnderDownloads() {
        // Allowed only as a single file directly under /downloads on the app's host, with no
        // query.
        assertTrue(OriginPolicy.officialApk("https://calls.example/downloads/vstrecha-1.0.8.apk"));
        assertFalse(OriginPolicy.officialApk("https://calls.example/downloads/a/b.apk"));
        assertFalse(OriginPolicy.officialApk("https://calls.example/downloads/b.apk?x=1"));
        assertFalse(OriginPolicy.officialApk("https://elsewhere.test/downloads/b.apk"));
        // External links must be https with no user info.
        assertTrue(OriginPolicy.externalHttps("https://elsewhere.test/page"));
        assertFalse(OriginPolicy.externalHttps("http://elsewhere.test/page"));
        assertFalse(OriginPolicy.externalHttps("https://me@elsewhere.test/"));
    }

    @Test public void updatesAreOfferedOnlyToDirectInstallsForNewerUnskippedVersions() {
        // Direct means the channel is direct and no installer package is recorded.
        assertTrue(UpdatePolicy.direct("direct", null));
        assertFalse(UpdatePolicy.direct("direct", "com.android.vending"));
        assertFalse(UpdatePolicy.direct("store", null));
        // An offer needs a second value above a nonzero first value that fits in an int. A second
        // value equal to the third is refused.
        assertTrue(UpdatePolicy.shouldOffer(10, 11, 12));
        assertFalse(UpdatePolicy.shouldOffer(10, 12, 12));
        assertFalse(UpdatePolicy.shouldOffer(10, 10, 0));
        assertFalse(UpdatePolicy.shouldOffer(0, 11, 0));
        assertFalse(UpdatePolicy.shouldOffer(10, Integer.MAX_VALUE + 1L, 0));
        // versionCode keeps only numbers from 0 to Integer.MAX_VALUE; a negative number, a larger
        // number or a string gives 0.
        assertEquals(31, UpdatePolicy.versionCode(31));
        assertEquals(0, UpdatePolicy.versionCode(Integer.MAX_VALUE + 1L));
        assertEquals(0, UpdatePolicy.versionCode(-1));
        assertEquals(0, UpdatePolicy.versionCode("31"));
    }

    @Test public void callIdsStatesAndMeasurements() {
        // A room id is fc followed by 32 lowercase hex digits, and uppercase is refused.
        assertTrue(NativeCallPolicy.room("fc" + "0123456789abcdef".repeat(2)));
        assertFalse(NativeCallPolicy.room("fc" + "0123456789ABCDEF".repeat(2)));
        assertTrue(NativeCallPolicy.client("0b7c2d1e-1111-4222-8333-944455556666"));
        assertFalse(NativeCallPolicy.client(null));
        // pending counts as live and ended does not. Capture is allowed in the accepted state, but
        // not while pending or in the active state with the flag set.
        assertTrue(NativeCallPolicy.live("pending"));
        assertFalse(NativeCallPolicy.live("ended"));
        assertFalse(NativeCallPolicy.canCapture("pending", false));
        assertFalse(NativeCallPolicy.canCapture("active", true));
        assertTrue(NativeCallPolicy.canCapture("accepted", false));
        assertTrue(NativeCallPolicy.measurementsDone(false, false, true, 5000, 4000));
        assertFalse(NativeCallPolicy.measurementsDone(true, false, true, 100, 4000));
        assertTrue(NativeCallPolicy.measurementsDone(true, false, false, 100, 4000));
    }

    @Test public void textsFollowTheLanguage() {
        L10n.set(context, "en");
        assertEquals("No answer", NativeCallText.state("missed"));
        assertEquals("Connection failed", NativeCallText.state("unavailable"));
        // Translation keeps the surrounding whitespace, and a string with no translation is
        // returned unchanged.
        assertEquals("  Decline\n", L10n.t("  Отклонить\n"));
        assertEquals("Не переведено", L10n.t("Не переведено"));
        L10n.set(context, "es");
        assertEquals("Rechazar", L10n.t("Отклонить"));
        assertEquals("Llamadas entrantes", context.getSystemService(NotificationManager.class).getNotificationChannel("incoming_calls").getName());
        // An unsupported language is ignored, so both the current and the stored language stay es.
        L10n.set(context, "de");
        assertEquals("es", L10n.language());
        assertEquals("es", context.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("language", ""));
        L10n.set(context, "ru");
        assertEquals("Отклонить", L10n.t("Отклонить"));
    }

    @Test public void callStyleFallsBackOnlyForItsOwnRefusal() throws Exception {
        List<Boolean> posts = new ArrayList<>();
        // A refusal carrying the CallStyle message is retried once without CallStyle, giving the
        // posts true then false.
        assertTrue(NotificationPosting.post(true, callStyle -> {
            posts.add(callStyle);
            if (callStyle) throw new IllegalArgumentException("CallStyle notifications must be for a foreground service");
        }));
        assertEquals(List.of(true, false), posts);
        IllegalArgumentException refused = new IllegalArgumentException("CallStyle notifications must be for a foreground service");
        // With CallStyle off there is no fallback, and the same exception is rethrown. A different
        // message is not treated as the CallStyle refusal.
        assertSame(refused, assertThrows(IllegalArgumentException.class, () -> NotificationPosting.post(false, callStyle -> { throw refused; })));
        assertThrows(IllegalArgumentException.class, () -> NotificationPosting.post(true, callStyle -> { throw new IllegalArgumentException("other"); }));
    }

    @Test public void metricsKeepTheFirstTimingOfAStage() {
        ShadowLog.clear();
        CallMetrics metrics = new CallMetrics();
        // A second timing for the same stage is ignored, so only one line is logged under
        // VstrechaTiming.
        metrics.at("offer", 1);
        metrics.at("offer", 2);
        assertTrue(metrics.has("offer"));
        assertFalse(metrics.has("answer"));
        assertEquals(1, ShadowLog.getLogsForTag("VstrechaTiming").size());
    }
}
