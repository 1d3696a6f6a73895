/*
 * Listens for incoming SMS broadcasts and, unless AppConfig.ignoreIncomingSms is set, passes the
 * sender address of each message in the intent to
 * BackgroundScheduledService.cancelNotificationsByNumber. On API 19 and later the messages come
 * from Telephony.Sms.Intents; older versions parse the raw "pdus" extra with the gsm SmsMessage
 * class.
 */
package ru.calbeto.maximaclient.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import ru.calbeto.maximaclient.app.AppConfig;

public class SmsReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		System.out.println("SMS: ACTION:" + intent.getAction());
		if (AppConfig.ignoreIncomingSms) {
			return;
		}
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			if (Build.VERSION.SDK_INT >= 19) {
				for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
					// A null message returns from onReceive, so any later messages in the same
					// intent are not handled.
					if (message == null) {
						return;
					}
					BackgroundScheduledService.cancelNotificationsByNumber(ctx, message.getDisplayOriginatingAddress());
				}
			} else {
				// api < 19
				Object[] pds = (Object[]) bundle.get("pdus");
				for (Object pdu : pds) {
					android.telephony.gsm.SmsMessage message = android.telephony.gsm.SmsMessage.createFromPdu((byte[]) pdu);
					if (message == null) {
						return;
					}
					BackgroundScheduledService.cancelNotificationsByNumber(ctx, message.getDisplayOriginatingAddress());
				}
			}
		}
	}
}
