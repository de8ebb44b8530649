/*
 * Stand-in for the transcription socket of the app's site at calls.example (which can't be had
 * here), served by MockWebServer's WebSocket upgrade. It holds one socket's state: whether its
 * ticket was admitted, the current 0.25 s window of 16 kHz mono PCM16 and the speech segment in
 * progress. Captions are measured from the audio, not recognised: windows with RMS above 500 send
 * partials with the segment's length, and the first quiet window after them a final with its peak.
 */
package calls.example;

import java.util.Locale;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;

final class Captions extends WebSocketListener {
    private static final int WINDOW = 4000, THRESHOLD = 500;
    private final Site site;
    private final short[] window = new short[WINDOW];
    private boolean ready;
    private int filled, odd = -1, speech, peak;

    Captions(Site site) { this.site = site; }

    @Override public void onMessage(WebSocket socket, String text) {
        JSONObject message;
        try { message = new JSONObject(text); } catch (Exception e) { return; }
        if (!ready) {
            if (site.admit(message.optString("token", null))) { ready = true; socket.send("{\"type\":\"ready\"}"); }
            else { socket.send("{\"type\":\"error\"}"); socket.close(1008, "token"); }
        } else if ("stop".equals(message.optString("type"))) socket.close(1000, null);
    }

    @Override public void onMessage(WebSocket socket, ByteString bytes) {
        if (!ready) return;
        byte[] data = bytes.toByteArray();
        int i = 0;
        if (odd >= 0 && data.length > 0) { sample(socket, (short) (odd | data[0] << 8)); odd = -1; i = 1; }
        for (; i + 1 < data.length; i += 2) sample(socket, (short) ((data[i] & 255) | data[i + 1] << 8));
        if (i < data.length) odd = data[i] & 255;
    }

    @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(1000, null); }

    @Override public void onFailure(WebSocket socket, Throwable error, Response response) { ready = false; }

    private void sample(WebSocket socket, short value) {
        window[filled++] = value;
        if (filled < WINDOW) return;
        filled = 0;
        double energy = 0;
        int loudest = 0;
        for (short item : window) { energy += (double) item * item; loudest = Math.max(loudest, Math.abs((int) item)); }
        if (Math.sqrt(energy / WINDOW) > THRESHOLD) {
            speech++;
            peak = Math.max(peak, loudest);
            socket.send(Site.json("type", "caption", "text", "", "partial", "speech " + seconds(), "final", false).toString());
        } else if (speech > 0) {
            socket.send(Site.json("type", "caption", "text", "speech " + seconds() + ", peak " + peak, "partial", "", "final", true).toString());
            speech = 0;
            peak = 0;
        }
    }

    private String seconds() { return String.format(Locale.ROOT, "%.2f s", speech * WINDOW / 16000.0); }
}
