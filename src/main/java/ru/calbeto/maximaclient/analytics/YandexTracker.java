/*
 * Sends analytics events to Yandex Metrica. init activates the SDK with the key passed to the
 * constructor and turns on activity auto-tracking. track reports the text "option -> title", but
 * only after init has run.
 */
package ru.calbeto.maximaclient.analytics;

import com.yandex.metrica.YandexMetrica;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.utils.logging.LogHelper;

public class YandexTracker extends Tracker {

    String apiKey;

    public YandexTracker(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void track(String option, String title) {
        synchronized (lock) {
            if (root == null) {
                return;
            }
        }

        // For option "menu" and title "open", the event text is "menu -> open".
        String text=String.format("%s -> %s", option, title);
        // The event text is also written to the debug log, but only on tablet devices.
        if (AppConfig.isTablet(AppApplication.getContext())) {
            LogHelper.logDebugIfAllowed(text);
        }
        YandexMetrica.reportEvent(text);

    }

    @Override
    public void init(AppApplication app) {
        synchronized (lock) {
            if (root == null) {
                root = this;

                // Initialize YandexMetrica.
                YandexMetrica.activate(app.getApplicationContext(), apiKey);
                // Enable tracking of app activity.
                YandexMetrica.enableActivityAutoTracking(app);
            }
        }
    }
}
