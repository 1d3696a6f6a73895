/*
 * Sends plain text through ACTION_SEND: to one app chosen by package name when that app is
 * installed, otherwise through the system chooser.
 */
package ru.calbeto.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Отправка текста через ACTION_SEND: в приложение сети, если оно установлено, иначе через выбор.
 */
public class IntentUtils {

	public static void share(Activity activity, String text) {
		shareTo(activity, text, null);
	}

	public static void shareTweet(Activity activity, String text) {
		shareTo(activity, text, "com.twitter.android");
	}

	public static void shareFacebook(Activity activity, String text) {
		shareTo(activity, text, "com.facebook.katana");
	}

	public static void shareVk(Activity activity, String text) {
		shareTo(activity, text, "com.vkontakte.android");
	}

	static void shareTo(Activity activity, String text, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (packageName != null) {
			intent.setPackage(packageName);
			// resolveActivity returns null when no installed app with that package handles the
			// intent.
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(intent);
				return;
			}
			// Clearing the package lets the chooser list every app that accepts text.
			intent.setPackage(null);
		}
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
