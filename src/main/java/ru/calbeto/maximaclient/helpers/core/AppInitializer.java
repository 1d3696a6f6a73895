package ru.calbeto.maximaclient.helpers.core;

import android.content.Context;

import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.utils.tasks.TaskScheduler;

/**
 * App-wide setup the screens rely on: the HTTP clients and the task scheduler thread. Only the
 * first call does anything.
 */
public final class AppInitializer {

    static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized)
            return;
        initialized = true;

        if (HttpClient.client == null)
            HttpClient.restart();
        TaskScheduler.getInstance().start();
    }
}
