/*
 * Static forwarders to LogHelper under shorter names: log writes at the info level and
 * logException goes to logThrowable. None of them adds behaviour of its own.
 */
package ru.calbeto.utils.log;

import ru.calbeto.utils.logging.LogHelper;

/**
 * Короткие имена для LogHelper.
 */
public class Logger {

	public static void log(String message) {
		LogHelper.logInfo(message);
	}

	public static void logDebug(String message) {
		LogHelper.logDebug(message);
	}

	public static void logError(String message, Throwable t) {
		LogHelper.logError(message, t);
	}

	public static void logException(Throwable t) {
		LogHelper.logThrowable(t);
	}
}
