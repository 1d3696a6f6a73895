/*
 * Base tracker whose track discards every event; init sets root to itself on the first call only,
 * which marks the tracker as ready.
 */
package ru.calbeto.maximaclient.analytics;

import ru.calbeto.maximaclient.app.AppApplication;

/**
 *
 * Базовый трекер аналитики: события никуда не отправляет
 *
 *
 */
public class Tracker {

    /**
     * Non-null once init has run; subclasses check it before doing any work.
     */
    protected Tracker root = null;
    protected Object lock = new Object();

    public void track(String option, String title) {

    }

    public void init(AppApplication app) {
        synchronized (lock) {
            if (root == null) {
                root = this;
            }
        }
    }

}
