/*
 * Builds and posts one custom-layout notification. It cancels any notification with the same id,
 * fills a RemoteViews layout with the caller's text, and wraps the intent in a PendingIntent that
 * opens an activity. The notification is posted as the summary of the app's notification group.
 * Sound and vibration are opt-in flags added to the notification defaults.
 */
package ru.calbeto.utils.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;

public class NotificationHelper {

	public static void showNotification(Context context,
			NotificationManager notificationManager, Intent intent, int notificationId,
			int layoutId, int iconId, int textViewId, String iconText,
			String text, boolean setDefaultSound, boolean vibrate) {
		// отменяем, если существует
		notificationManager.cancel(notificationId);

		// Request code 0 with FLAG_UPDATE_CURRENT makes matching intents share one PendingIntent,
		// so a later call replaces the extras of earlier ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				layoutId);

		// iconText fills the view with id iconId and is also used as the ticker text.
		contentView.setTextViewText(iconId, iconText);

		// Empty text leaves whatever the layout already holds in textViewId.
		if (!StringUtils.isEmpty(text))
			contentView.setTextViewText(textViewId, text);

		// строим сообщение
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContent(contentView).setTicker((CharSequence) iconText)
				.setContentIntent(pendingIntent).setAutoCancel(true).setGroupSummary(true)
				.setGroup(AppConfig.notificationGroupKey).setWhen(System.currentTimeMillis());

		Notification notification = mBuilder.build();
		
		// The flags are OR-ed into defaults after build, so they add to what the builder already
		// set.
		if (setDefaultSound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		
		if (vibrate) 
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		
		notificationManager.notify(notificationId, notification);		
	}
	
}
