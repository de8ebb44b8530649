/*
 * Checks NativeCallApi.request's path, status and size rules, and the server-side reasons a
 * NativeCallEngine fails or ends. It also checks that signals reach the peer in order, drives
 * NativeSubtitles through its states with a stub host, and checks its microphone downmix. Engines
 * are made through one helper that starts them and records them, so teardown can end each one
 * before Host.done.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import calls.example.Site;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NativeCallApi.request's checks, NativeCallEngine's validation and poll failures, NativeSubtitles' states and audio. */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
    /**
     * Every engine a test makes, ended in teardown so no engine outlives its test.
     */
    private final List<NativeCallEngine> engines = new ArrayList<>();
    private Site site;
    private String me, other;

    @Before public void accounts() {
        site = Host.site();
        me = site.account("Анна", "gold", "RU");
        other = site.account("Борис", "default", "RS");
    }

    @After public void end() {
        engines.forEach(NativeCallEngine::end);
        Host.done();
    }

    /**
     * Builds and starts an engine for the given account cookie; accept marks the side that answers
     * the call. The listener does nothing, so tests poll state and error instead.
     */
    private NativeCallEngine engine(String room, String cookie, boolean accept) {
        NativeCallEngine engine = new NativeCallEngine(Host.app(), room, UUID.randomUUID().toString(), cookie, accept, false, new NativeCallEngine.Listener() {
            @Override public void beforeDispose() {}
            @Override public void changed() {}
            @Override public void connected() {}
            @Override public void finished() {}
        });
        engines.add(engine);
        engine.start();
        return engine;
    }

    /**
     * Waits until the engine reports failed and returns the error text it set.
     */
    private static String failure(NativeCallEngine engine) {
        Host.await(() -> "failed".equals(engine.state));
        return engine.error;
    }

    @Test public void requestsCheckPathsStatusesAndSize() throws Exception {
        NativeCallApi api = new NativeCallApi(me);
        // Requests are refused with IllegalArgumentException for paths outside /api, a dot-dot
        // segment, a backslash or a newline.
        for (String path : new String[]{"/ice", "/api/../ice", "/api/a\\b", "/api/a\nb"})
            assertThrows(path, IllegalArgumentException.class, () -> api.request(path, null));
        // A JSON error body becomes the Failure's message, and the status is kept on the Failure.
        site.answerNext("/api/ice", 418, "{\"error\":\"Нет.\"}");
        NativeCallApi.Failure failure = assertThrows(NativeCallApi.Failure.class, () -> api.request("/api/ice", null));
        assertEquals(418, failure.status);
        assertEquals("Нет.", failure.getMessage());
        // A body that is not JSON falls back to the message HTTP followed by the status.
        site.answerNext("/api/ice", 502, "<html>Bad gateway</html>");
        failure = assertThrows(NativeCallApi.Failure.class, () -> api.request("/api/ice", null));
        assertEquals(502, failure.status);
        assertEquals("HTTP 502", failure.getMessage());
        // The wrapper adds 8 characters, so 262136 + 8 = 262144 bytes (256 KiB) is accepted and
        // one byte more is refused as too large.
        site.answerNext("/api/ice", 200, "{\"a\":\"" + "x".repeat(262_136) + "\"}");
        assertEquals(1, api.request("/api/ice", null).length());
        site.answerNext("/api/ice", 200, "{\"a\":\"" + "x".repeat(262_137) + "\"}");
        assertEquals("Response too large", assertThrows(IOException.class, () -> api.request("/api/ice", null)).getMessage());
    }

    @Test public void onlyALiveCallThatIsNotAnsweredElsewhereStarts() {
        String room = site.call(other, me, "audio");
        // A callee engine that is not accepting fails, telling the user to accept first.
        assertEquals("Сначала примите звонок", failure(engine(room, me, false)));
        // Once an accepting engine has marked the call accepted, another non-accepting engine for
        // the same account fails as answered on another device.
        engine(room, me, true);
        Host.await(() -> "accepted".equals(site.status(room)));
        assertEquals("Звонок принят на другом устройстве", failure(engine(room, me, false)));
        String ended = site.call(me, other, "audio");
        // A call the site has already ended makes a new engine fail with the ended message.
        site.end(ended);
        assertEquals("Звонок завершён", failure(engine(ended, me, false)));
    }

    @Test public void aRefusedPollFailsTheCallUnlessItWasGoneAfterConnecting() {
        String room = site.call(other, me, "audio");
        NativeCallEngine waiting = engine(room, me, true);
        Host.await(() -> site.log(room).contains("join"));
        // A 410 on the chat poll before connecting fails the engine and passes on the server's
        // error text.
        site.answerNext("/api/chat", 410, "{\"error\":\"Звонок уже завершён.\"}");
        assertEquals("Звонок уже завершён.", failure(waiting));

        String next = site.call(other, me, "audio");
        NativeCallEngine callee = engine(next, me, true);
        Host.await(() -> "accepted".equals(site.status(next)));
        NativeCallEngine caller = engine(next, other, false);
        // Two connected entries in the site's log mean both engines connected.
        Host.await(() -> site.log(next).stream().filter("connected"::equals).count() == 2);
        site.answerNext("/api/chat", 410, "{\"error\":\"Звонок уже завершён.\"}");
        // Only one poll receives the queued 410, so the test takes whichever engine went inactive
        // and expects it ended with no error.
        Host.await(() -> !callee.active() || !caller.active());
        NativeCallEngine gone = callee.active() ? caller : callee;
        assertEquals("ended", gone.state);
        assertEquals("", gone.error);
    }

    @Test public void signalsReachThePeerInTheOrderTheyWereMade() {
        String room = site.call(other, me, "audio");
        engine(room, me, true);
        Host.await(() -> "accepted".equals(site.status(room)));
        // The caller's offer is slow to reach the site; its candidates, made after it, must wait for it.
        site.holdNextOffer(500);
        engine(room, other, false);
        Host.await(() -> site.log(room).stream().filter("connected"::equals).count() == 2);
        assertEquals("signal:offer", site.log(room).stream().filter(entry -> entry.startsWith("signal:")).findFirst().orElse(null));
    }

    @Test public void subtitlesAreAskedForAnsweredAndWithdrawn() throws Exception {
        // A host whose ticket call always throws and whose microphone is open, so only the state
        // machine is exercised.
        NativeSubtitles subtitles = new NativeSubtitles(new NativeSubtitles.Host() {
            @Override public JSONObject ticket(String speaker, String listener) throws Exception { throw new Exception("no ticket"); }
            @Override public boolean micOpen() { return true; }
            @Override public void changed() {}
        }, "en");
        // Before the peer says hello, a request is refused as outdated.
        subtitles.request("en", "ru");
        assertEquals("off outdated", subtitles.state + " " + subtitles.notice);
        subtitles.receive("{\"t\":\"hello\"}");
        subtitles.request("en", "ru");
        assertEquals("asking waiting", subtitles.state + " " + subtitles.notice);
        subtitles.receive("{\"t\":\"decline\"}");
        assertEquals("off declined", subtitles.state + " " + subtitles.notice);
        subtitles.request("en", "ru");
        // requestedAt is private, so reflection moves it back. The timeout falls between 29 s
        // (still asking) and 31 s (off, no answer).
        Field asked = NativeSubtitles.class.getDeclaredField("requestedAt");
        asked.setAccessible(true);
        asked.setLong(subtitles, System.currentTimeMillis() - 29_000);
        subtitles.tick();
        assertEquals("asking", subtitles.state);
        asked.setLong(subtitles, System.currentTimeMillis() - 31_000);
        subtitles.tick();
        assertEquals("off no-answer", subtitles.state + " " + subtitles.notice);
        // An incoming request whose two languages are the same is ignored and the state stays off.
        subtitles.receive("{\"t\":\"request\",\"mine\":\"ru\",\"yours\":\"ru\"}");
        assertEquals("off", subtitles.state);
        subtitles.receive("{\"t\":\"request\",\"mine\":\"ru\",\"yours\":\"en\"}");
        assertEquals("incoming", subtitles.state);
        // Accepting sets mine to the given language and takes peer from the request's mine.
        subtitles.accept("en");
        assertEquals("on en ru", subtitles.state + " " + subtitles.mine + " " + subtitles.peer);
        // A new request while subtitles are on is ignored.
        subtitles.receive("{\"t\":\"request\",\"mine\":\"es\",\"yours\":\"en\"}");
        assertEquals("on", subtitles.state);
        subtitles.receive("{\"t\":\"stop\"}");
        assertEquals("off stopped", subtitles.state + " " + subtitles.notice);
    }

    @Test public void microphoneAudioBecomesMono16k() {
        // 48 stereo frames at 48 kHz, with left 100i and right 100i + 200, so each frame averages
        // to 100i + 100.
        ByteBuffer stereo = ByteBuffer.allocate(48 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48; i++) stereo.putShort((short) (100 * i)).putShort((short) (100 * i + 200));
        short[] expected = new short[16];
        // The 16 expected samples are frame 3j's average, 300j + 100, which is what averaging the
        // channels of every third frame gives.
        for (int i = 0; i < 16; i++) expected[i] = (short) (300 * i + 100);
        assertArrayEquals(expected, NativeSubtitles.toMono16k(stereo.array(), 2, 48_000));
    }
}
