/*
 * Receives FCM token refreshes and data messages. A new token triggers a PushClient sync whose
 * callback does nothing. A message has its event_id data field read and passed to PushWorker, so
 * the work happens outside this service.
 */
package store.vstrecha.pilot;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Принимает FCM-пуши. Сам ничего не показывает: пуш только передаёт
 * {@code event_id} в {@link PushWorker}.
 */
public final class VstrechaMessagingService extends FirebaseMessagingService {

    /** Новый токен — сразу синхронизируем через {@link PushClient}. */
    @Override
    public void onNewToken(String token) {
        PushClient.sync(this, result -> {});
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data map is read, and a missing key gives null.
        String eventId = message.getData().get("event_id");
        // Пуш без поля event_id тихо игнорируем.
        if (eventId != null) {
            PushWorker.enqueue(this, eventId);
        }
    }
}
