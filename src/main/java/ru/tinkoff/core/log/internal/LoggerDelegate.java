package ru.tinkoff.core.log.internal;

/**
 * Куда Logger отдаёт записи: уровень (1 verbose, 2 debug, 3 info, 4 error), ошибка, тег, текст.
 */
public interface LoggerDelegate {

    void log(int level, Throwable tr, String tag, String message);

}
