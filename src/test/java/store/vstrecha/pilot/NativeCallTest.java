/*
 * Runs a whole native call under Robolectric, with one account as the caller and a second
 * NativeCallEngine as the other account in the same room. The page side asks the bridge for the
 * call, after which the call service and call screen start. Setup ends only once both the screen
 * and the peer report a connected call. Each test then drives the screen's controls, the telecom
 * audio route, chat and the subtitle handshake against that live peer. Teardown ends both engines,
 * waits for the service to stop itself, and only then destroys the screen.
 */
package store.vstrecha.pilot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import calls.example.Site;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.webrtc.audio.JavaAudioDeviceModule;

/** A native video call with subtitles, asked for by the page, against a second phone (its own engine and account). */
@RunWith(RobolectricTestRunner.class)
public class NativeCallTest {
    private Site site;
    private String room;
    private MainActivity main;
    /**
     * The JavaScript interface object the web view exposes under VstrechaAndroid, so calls on it
     * act as the page would.
     */
    private MainActivity.Bridge page;
    private NativeCallService service;
    private ActivityController<NativeCallActivity> screen;
    private NativeCallActivity view;
    /**
     * The second side of the call, held so tests can read its public state and messages and make
     * it send or accept.
     */
    private NativeCallEngine peer;

    @Before public void call() {
        site = Host.site();
        String me = site.account("Анна", "gold", "RU"), other = site.account("Борис", "emerald", "RS");
        Host.login(me);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        // MANUAL mode keeps outgoing telecom calls pending until a test allows them; the first
        // test does this with allowOutgoingCall.
        shadowOf(Host.app().getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.loaded(main);
        page = (MainActivity.Bridge) shadowOf(main.web).getJavascriptInterface("VstrechaAndroid");
        room = site.call(me, other, "video");
        // The looper is drained after the request so the service start it queues has happened
        // before Host.run picks the service up.
        page.nativeCall(room, UUID.randomUUID().toString(), true, false, false, false, "Борис");
        shadowOf(Looper.getMainLooper()).idle();
        service = Host.run(NativeCallService.class);
        // The screen is built from the intent the app itself started, so it receives the same
        // extras the service sent.
        screen = Robolectric.buildActivity(NativeCallActivity.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
        view = screen.get();
        // Waiting for the calling text before the peer exists proves that the later connected text
        // is a real transition.
        Host.await(() -> "Вызываем…".equals(view.state.getText().toString()));
        // Same room, a fresh client id, the other account's cookie and accept set, so this engine
        // answers the call; its listener ignores every callback and tests poll its fields instead.
        peer = new NativeCallEngine(Host.app(), room, UUID.randomUUID().toString(), other, true, false, new NativeCallEngine.Listener() {
            @Override public void beforeDispose() {}
            @Override public void changed() {}
            @Override public void connected() {}
            @Override public void finished() {}
        });
        peer.start();
        // Both conditions are awaited because each side reaches connected on its own schedule.
        Host.await(() -> "Соединено".equals(view.state.getText().toString()) && "connected".equals(peer.state));
    }

    @After public void hangUp() {
        peer.end();
        // The engine may already be gone when a test ended the call itself.
        if (service.engine != null) service.engine.end();
        // The screen is torn down only after the service has stopped itself.
        Host.await(() -> shadowOf(service).isStoppedBySelf());
        screen.pause().stop().destroy();
        Host.done();
    }

    @Test public void aCallRunsFromThePageToHangUp() {
        assertEquals("Борис", view.name.getText().toString());
        // The name colour comes from the other account's emerald style through NativeNameStyle.
        assertEquals(NativeNameStyle.color("emerald"), view.name.getCurrentTextColor());
        assertEquals("RS", view.country.getText().toString());
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        // The ongoing-call notification carries the same state text as the screen.
        assertEquals("Соединено", shadowOf(manager).getNotification(4301).extras.getCharSequence("android.text").toString());
        // A web call started while the native call is running gets an answer through callReady
        // with false for that id.
        page.startCall("web-1");
        shadowOf(Looper.getMainLooper()).idle();
        Host.run(CallService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.vstrechaApp&&vstrechaApp.callReady(\"web-1\",false)", shadowOf(main.web).getLastEvaluatedJavascript());
        // The system's telecom takes the call and offers the speaker beside the earpiece.
        ShadowTelecomManager telecom = shadowOf(Host.app().getSystemService(TelecomManager.class));
        // allowOutgoingCall returns the Connection the app created for the pending outgoing call.
        Connection system = telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        int routes = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER;
        // Reporting the earpiece as active, with both earpiece and speaker available, is what
        // makes the speaker button appear.
        system.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, routes));
        Host.await(view.speaker::isShown);
        view.speaker.performClick();
        // After the click, the test reports the speaker route as the system would, then waits for
        // the engine's speaker flag.
        system.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, routes));
        Host.await(() -> service.engine.speaker);
        peer.sendMessage("Привет");
        // Incoming chat is shown as sender name, a colon, then the text.
        Host.await(() -> view.messages.getText().toString().contains("Борис: Привет"));
        view.input.setText("Здравствуй");
        view.send.performClick();
        // Outgoing chat reaches the peer prefixed with this account's name.
        Host.await(() -> peer.messages.contains("Анна: Здравствуй"));
        view.mute.performClick();
        view.camera.performClick();
        // Both toggles are checked on the engine, not the buttons, since the engine applies them
        // asynchronously.
        Host.await(() -> service.engine.muted && !service.engine.cameraOn);
        view.end.performClick();
        // Ending from the screen ends the peer, stops the service and leaves the room ended on the
        // site, after which the screen finishes.
        Host.await(() -> "ended".equals(peer.state) && shadowOf(service).isStoppedBySelf());
        assertEquals("ended", site.status(room));
        Host.await(view::isFinishing);
    }

    @Test public void subtitlesAreAskedAcceptedAndShownOnTheOtherSide() {
        // The subtitles button is pressed only once it is shown and the engine has heard that the
        // peer is ready for subtitles.
        Host.await(() -> view.subtitles.isShown() && service.engine.subtitles.peerReady);
        view.subtitles.performClick();
        // The request goes out only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> "incoming".equals(peer.subtitles.state));
        assertEquals("Ждём ответа собеседника…", view.notice.getText().toString());
        // The peer accepts with the language it was asked for, incomingMine.
        peer.subtitles.accept(peer.subtitles.incomingMine);
        // A one-element array, because the await lambda must update the chunk counter.
        int[] sent = {0};
        // The microphones hear half a second of a loud tone, then half a second of quiet, over and over.
        Host.await(() -> {
            short[] samples = new short[800];
            // Each chunk is 800 samples at 16 kHz, that is 50 ms, so ten loud chunks followed by
            // ten silent ones make the half-second cycle.
            boolean loud = sent[0]++ % 20 < 10;
            // A sine wave of amplitude 12000, advancing 0.2 rad per sample.
            for (int i = 0; i < samples.length; i++) samples[i] = (short) (loud ? 12000 * Math.sin(i * 0.2) : 0);
            byte[] pcm = new byte[samples.length * 2];
            // 16-bit little-endian PCM: the low byte comes first, then the high byte from an
            // arithmetic shift.
            for (int i = 0; i < samples.length; i++) { pcm[2 * i] = (byte) samples[i]; pcm[2 * i + 1] = (byte) (samples[i] >> 8); }
            // Each poll of the await pushes one chunk as 16 kHz mono, until the caption begins
            // with speech.
            JavaAudioDeviceModule.record(pcm, 16000, 1);
            return view.caption.getText().toString().startsWith("speech");
        });
        // A second press withdraws the subtitles, and the peer must end up off with the notice
        // stopped.
        view.subtitles.performClick();
        Host.await(() -> "off".equals(peer.subtitles.state) && "stopped".equals(peer.subtitles.notice));
    }
}
