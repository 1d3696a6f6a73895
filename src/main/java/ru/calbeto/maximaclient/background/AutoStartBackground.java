/*
 * Re-arms the periodic background monitor alarm once the device finishes booting. It uses the
 * saved monitoring interval in seconds or, when none is saved, BackgroundMonitor.intervalSec (15
 * minutes). Any failure is only logged.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.utils.logging.LogHelper;

public class AutoStartBackground extends BroadcastReceiver
{
	BackgroundMonitor alarm = new BackgroundMonitor();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
			{
				alarm.startAlarm(context, pref.getInt("background_monitoring_interval_sec", BackgroundMonitor.intervalSec));
			}
		}
		catch(Exception ex)
		{
			LogHelper.logException(ex);
		}
	}
}
