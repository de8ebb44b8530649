/*
 * Holds the shared checks for the native call layer: the formats of room and client ids, which
 * call states count as live or may capture, and when measurements are done.
 */
package store.vstrecha.pilot;

/** Small pure contracts shared by the native Android call layer. */
public final class NativeCallPolicy {
    private NativeCallPolicy() {}

    public static boolean room(String value) {
        // A room id is "fc" followed by 32 lowercase hex digits.
        return value != null && value.matches("fc[a-f0-9]{32}");
    }

    public static boolean client(String value) {
        return value != null && value.matches("[a-f0-9-]{36}");
    }

    public static boolean live(String state) {
        return "pending".equals(state) || "accepted".equals(state) || "active".equals(state);
    }

    public static boolean canCapture(String state, boolean acceptedElsewhere) {
        // Pending calls are live but may not capture. Capture needs an accepted or active call
        // that was not answered on another device.
        return !acceptedElsewhere && ("accepted".equals(state) || "active".equals(state));
    }

    public static boolean measurementsDone(boolean audioSeen, boolean videoSeen, boolean needsVideo, long now, long deadline) {
        // Passing the deadline ends measurement no matter what. For example, now 5000 with a
        // deadline of 4000 gives true. Otherwise first audio must have been seen, and first video
        // too when it is needed.
        return now > deadline || audioSeen && (!needsVideo || videoSeen);
    }
}
