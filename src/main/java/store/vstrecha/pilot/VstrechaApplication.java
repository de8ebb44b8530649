/*
 * Initialises L10n once when the app process starts, before any activity or service is created.
 */
package store.vstrecha.pilot;

import android.app.Application;

/**
 * Приложение Встречи.ру. При старте инициализирует {@link L10n}.
 */
public final class VstrechaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        L10n.init(this);
    }
}
