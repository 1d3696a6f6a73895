/*
 * Passes broadcast receiver registration and unregistration through to the context given at
 * construction.
 */
package org.osmdroid.tileprovider.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Wraps a context for broadcast receiver registration.
 **/
public class c_2 implements IRegisterReceiver {

    private final Context a;

    public c_2(final Context context) {
        this.a = context;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        return a.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        // Any exception from unregistering, such as for a receiver that was never registered, is
        // printed and swallowed, so callers can unregister without tracking whether registration
        // happened.
        try {
            a.unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
