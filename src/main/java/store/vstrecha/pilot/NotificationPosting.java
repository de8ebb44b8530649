/*
 * Posts in call style first. Only an IllegalArgumentException mentioning the CallStyle
 * requirement, with fallback allowed, triggers a plain repost; true reports that the fallback was
 * used.
 */
package store.vstrecha.pilot;

final class NotificationPosting {
    interface Sender { void post(boolean callStyle) throws Exception; }

    static boolean post(boolean fallbackAllowed, Sender sender) throws Exception {
        try { sender.post(true); return false; }
        catch (IllegalArgumentException error) {
            String message = error.getMessage();
            if (!fallbackAllowed || message == null || !message.contains("CallStyle notifications must")) throw error;
            sender.post(false);
            return true;
        }
    }
}
