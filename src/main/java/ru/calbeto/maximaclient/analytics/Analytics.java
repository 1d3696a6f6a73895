/*
 * Chooses one analytics tracker at startup and keeps it in a singleton that getInstance returns,
 * which is null until initialize runs; track then forwards events to that tracker. In test mode,
 * offline gives a no-op Tracker and online gives a YandexTracker with a fixed literal key.
 * Otherwise the key comes from resources, and an empty or placeholder key falls back to the no-op
 * Tracker.
 */
package ru.calbeto.maximaclient.analytics;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;

public final class Analytics {

    static Tracker tracker;
    static Analytics instance;
    static Object lock = new Object();

    private Analytics(Tracker tracker0) {
        this.tracker=tracker0;
    }

    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls do nothing because the check and the
     * assignment happen under the shared lock.
     */
    public static void initialize(AppApplication app) {
        synchronized (lock) {
            if (instance == null) {
                Tracker t = null;
                if (AppConfig.testMode) {
                    if (AppConfig.offlineMode) {
                        t = new Tracker();
                    } else {
                        t = new YandexTracker("YANDEX_METRICA_API_KEY");
                    }
                    t.init(app);
                } else {
                    String key = AppApplication.getContext().getString(R.string.ymetrica_key);
                    // пустой ключ или заглушка из ресурсов - метрика не настроена
                    if (StringUtils.isEmpty(key) || key.equalsIgnoreCase("API_КЛЮЧ_ЯНДЕКС_МЕТРИКИ")) {
                        t = new Tracker();
                        t.init(app);
                    } else {
                        t = new YandexTracker(key);
                        t.init(app);
                    }
                }
                instance = new Analytics(t);
            }
        }
    }

    /**
     * Returns without effect when initialize has not run yet.
     */
    public void track(String option, String title) {
        synchronized (lock) {
            if (instance == null) {
                return;
            }
        }
        instance.tracker.track(option, title);
    }

}
