/*
 * Schedules, cancels and receives the repeating alarm that drives background order checks.
 * startAlarm arms AlarmManager with a broadcast back to this same receiver, and each delivery to
 * onReceive starts BackgroundScheduledService unless logging mode is on or order notifications are
 * turned off. Start and cancel build an identical PendingIntent (same target class, request code
 * 0), so cancelAlarm reaches the alarm that startAlarm set, and a new startAlarm replaces the
 * earlier one.
 */
package ru.calbeto.maximaclient.background;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.logging.LogHelper;

public class BackgroundMonitor extends BroadcastReceiver
{
	/**
	 * Default monitoring period in seconds (900, that is 15 minutes); also the fallback when no
	 * interval is saved in preferences.
	 */
	public static int intervalSec = 15 * 60;

	/**
	 * Besides stopping the alarm, this clears every notification the app has posted.
	 */
	public void cancelAlarm(Context context)
	{
		Intent intent = new Intent(context, BackgroundMonitor.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public void startAlarm(Context context, int intervalSec)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
		boolean showOrderNotification = pref.getBoolean("show_order_notification", true);
		if (!showOrderNotification)
		{
			return ;
		}

		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, BackgroundMonitor.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		// Converts seconds to milliseconds, e.g. 900 becomes 900000; in either branch the first
		// broadcast fires 5 seconds after scheduling.
		long countTime = 1000 * intervalSec;
		// When the isd boolean resource is true, the period is fixed at 10 seconds and the passed
		// interval is ignored.
		if (context.getResources().getBoolean(R.bool.isd))
		{
			countTime = 10000;
			manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 5, countTime, pendingIntent);
		}
		else
		{
			manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 5, countTime, pendingIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (AppConfig.isTablet(context))
			{
				LogHelper.logDebug("BackgroundMonitor start");
			}
			if (AppConfig.logEnabled)
			{
				return ;
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
			boolean showOrderNotification = pref.getBoolean("show_order_notification", true);
			if (!showOrderNotification)
			{
				return ;
			}

			context.startService(new Intent(context, BackgroundScheduledService.class));
		}
		catch (Exception ex)
		{
			LogHelper.logException(ex);
		}
	}
}
