/*
 * Routes debug messages to one shared delegate, an AndroidLogger; d passes level 2, which is
 * debug, with no throwable.
 */
package ru.tinkoff.core.log;

import ru.tinkoff.core.log.internal.AndroidLogger;
import ru.tinkoff.core.log.internal.LoggerDelegate;

public class Logger {

    private static LoggerDelegate delegate = new AndroidLogger();

    public static void d(String tag, String message) {
        delegate.log(2, null, tag, message);
    }

}
