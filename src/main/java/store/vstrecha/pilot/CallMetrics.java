/*
 * Records how long each named stage of one call took, measured from when this object was created.
 * Each stage is logged once under a short random trace id, and summary dumps every stage in the
 * order it was first recorded.
 */
package store.vstrecha.pilot;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class CallMetrics {
    /**
     * The first 8 characters of a random UUID are enough to tell apart log lines from different
     * calls.
     */
    private final String trace = UUID.randomUUID().toString().substring(0, 8);
    private final long origin = SystemClock.elapsedRealtime();
    private final Map<String, Long> stages = new LinkedHashMap<>();

    synchronized void mark(String stage) {
        at(stage, SystemClock.elapsedRealtime());
    }

    synchronized void at(String stage, long instant) {
        // Only the first timing for a stage is kept. For example, a stage marked 250 ms after
        // construction stays at 250 even if it is marked again later.
        if (stages.containsKey(stage)) return;
        long elapsed = instant - origin;
        stages.put(stage, elapsed);
        Log.i("VstrechaTiming", "trace=" + trace + " stage=" + stage + " ms=" + elapsed);
    }

    synchronized boolean has(String stage) { return stages.containsKey(stage); }

    synchronized void summary() {
        Log.i("VstrechaTiming", "trace=" + trace + " summary=" + new JSONObject(stages));
    }
}
