package ru.calbeto.utils;

/**
 * Настройки утилит, выставляемые приложением (AppConfig).
 */
public class UtilsConfig {

	public static boolean logEnabled;

	public static String packageName;
}
