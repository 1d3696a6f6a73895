/*
 * Entry points for sharing text from an Activity; each method forwards its arguments unchanged to
 * the matching IntentUtils share call.
 */
package ru.calbeto.utils;

import android.app.Activity;

/**
 * Те же отправки, что в IntentUtils.
 */
public class SocialSharing {

	public static void shareToTwitter(Activity activity, String text) {
		IntentUtils.shareTweet(activity, text);
	}

	public static void shareToFacebook(Activity activity, String text) {
		IntentUtils.shareFacebook(activity, text);
	}

	public static void shareToVk(Activity activity, String text) {
		IntentUtils.shareVk(activity, text);
	}
}
