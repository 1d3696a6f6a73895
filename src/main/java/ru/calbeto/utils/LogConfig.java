package ru.calbeto.utils;

/**
 * Тег журнала и признак отладочного вывода для LogHelper.
 */
public class LogConfig {

	public static String TAG = "MaximaClient";

	public static boolean isLogEnabled() {
		return UtilsConfig.logEnabled;
	}
}
