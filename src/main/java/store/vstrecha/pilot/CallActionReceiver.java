/*
 * Declines an incoming call from a notification action. The broadcast carries the event id, and
 * the decline request runs after onReceive has returned.
 */
package store.vstrecha.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String eventId = intent.getStringExtra("push_event");
        // The id must be exactly 36 lowercase hex digits or hyphens, the same form
        // NativeCallPolicy.client accepts. Anything else is ignored.
        if (eventId == null || !eventId.matches("[a-f0-9-]{36}")) return;
        // goAsync keeps the broadcast pending, and result::finish is handed to PushClient.decline
        // so the receiver ends only when that callback runs.
        PendingResult result = goAsync();
        PushClient.decline(context.getApplicationContext(), eventId, result::finish);
    }
}
