package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Yandex analytics library: no events are sent anywhere.
 */
public class YandexMetrica {

	public static void activate(Context context, String apiKey) {
	}

	public static void enableActivityAutoTracking(Application application) {
	}

	public static void reportEvent(String event) {
	}
}
