/*
 * Reads JSON fields with a fallback value; the three string readers are three names for one rule.
 */
package ru.calbeto.utils;

import org.json.JSONObject;

/**
 * Чтение полей JSON со значением по умолчанию для отсутствующих ключей.
 */
public class JsonUtils {

	public static String getString(JSONObject json, String key, String def) {
		// isNull is true both for a missing key and for a JSON null, so both give def; any other
		// value is returned as its text by optString.
		return json.isNull(key) ? def : json.optString(key, def);
	}

	public static String getStringOrDefault(JSONObject json, String key, String def) {
		return getString(json, key, def);
	}

	public static String optString(JSONObject json, String key, String def) {
		return getString(json, key, def);
	}

	public static boolean optBoolean(JSONObject json, String key, boolean def) {
		return json.optBoolean(key, def);
	}

	public static int optInt(JSONObject json, String key, int def) {
		return json.optInt(key, def);
	}

	public static long optLong(JSONObject json, String key, long def) {
		return json.optLong(key, def);
	}

	public static double optDouble(JSONObject json, String key, double def) {
		return json.optDouble(key, def);
	}
}
