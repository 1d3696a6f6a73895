/*
 * Listens to call broadcasts and takes the phone number from outgoing calls or from incoming calls
 * that ring, are answered or end. It then dismisses the order notifications whose saved entry
 * contains that number, through BackgroundScheduledService.cancelNotificationsByNumber. Debug
 * lines go to standard output only when call logging is enabled.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.utils.StringUtils;

public class CallStateReciver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    if (AppConfig.callLogEnabled) System.out.println("CALL: ACTION:" + intent.getAction());
	    
		String stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (AppConfig.callLogEnabled) System.out.println("CALL: stringExtra:" + stringExtra);
		
		String number = "";
		// Outgoing calls carry the dialled number in EXTRA_PHONE_NUMBER; the other branches read
		// the incoming number from the phone-state extras.
		if("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction()))
		{
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			if (AppConfig.callLogEnabled) System.out.println("CALL: outgoing,ringing:"+number);
		}
		else if(TelephonyManager.EXTRA_STATE_RINGING.equals(stringExtra))
		{
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (AppConfig.callLogEnabled) System.out.println("CALL: incoming,ringing:"+number);
		}
		else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_IDLE))
		{
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (AppConfig.callLogEnabled) System.out.println("CALL: hanged:"+number);
		}
		else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
		{
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (AppConfig.callLogEnabled) System.out.println("CALL: answered:"+number);
		}

		// Nothing is cancelled in logging mode or when the broadcast gave no number.
		if (!AppConfig.logEnabled && !StringUtils.isEmpty(number))
		{
			BackgroundScheduledService.cancelNotificationsByNumber(context, number);
		}
	}
}
