package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.background.BackgroundScheduledService;
import ru.calbeto.maximaclient.cache.NewsStorage;
import ru.calbeto.maximaclient.fcm.MyJobService;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.stubserver.DispatchServer;

/** Background order monitor, clearing its notifications by SMS or call, push token and messages. */
@RunWith(AppHost.FreshRunner.class)
public class BackgroundJobsTest {

    static final String DISPATCHER = "+74950000000"; // data.properties disp.phone: the order's sms_notify

    DispatchServer server;
    Application app;
    ActivityController<Activity> ctl;
    NotificationManager nm;

    /** Boot arms the monitor; its ticks post the notifications of the order placed in the app, and news; a tap opens the order. */
    @Test
    public void bootArmsMonitorWhoseTicksNotifyAndOpenTheOrder() throws Exception {
        start();
        try {
            server.setData("order.states", "1");
            AppHost.placeOrder(ctl.get()); // the app keeps the order it placed, which the monitor has not stored yet
            int id = ((MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class)).getActiveOrder().getIdent().id;
            ctl.pause().stop().destroy();
            AlarmManager am = app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
                am.cancel(a.operation); // alarms do not survive a reboot
            deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(900000, alarms().peekNextScheduledAlarm().getIntervalMs());

            server.setData("order.states", "2"); // the crew leaves
            tick();
            assertEquals(app.getString(R.string.notification_crew_has_left), note(id).tickerText.toString());
            assertEquals(2, NewsStorage.getInstance().getNews().size());
            assertEquals(3, Shadows.shadowOf(nm).size());
            assertEquals(15000, alarms().peekNextScheduledAlarm().getIntervalMs());

            server.setData("order.states", "3"); // the crew waits
            tick(); // the saved order is read back and updated, not added again
            assertEquals(app.getString(R.string.notification_crew_wating), note(id).tickerText.toString());
            String numbers = PreferenceManager.getDefaultSharedPreferences(app).getString("orders_notification_numbers", "");
            assertEquals(numbers, 0, numbers.lastIndexOf("1:1:" + id + ";"));

            AppHost.launch(Shadows.shadowOf(note(id).contentIntent).getSavedIntent());
            MainWorkflowProcess p = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
            assertEquals(id, p.getActiveOrder().getIdent().id);
        } finally {
            server.stop();
        }
    }

    /** With the app only in the background, the tap brings it back online to follow the order. */
    @Test
    public void tickWhileAppInBackgroundLeavesAppOnline() throws Exception {
        start();
        try {
            int id = order();
            ctl.pause().stop();
            tick(); // the monitor stops its HTTP client when done
            assertEquals(2, state());
            Intent tap = Shadows.shadowOf(note(id).contentIntent).getSavedIntent();
            ctl.restart();
            ctl.newIntent(tap);
            ctl.resume();
            AppHost.idle(2000);
            assertTrue(state() > 2); // the app asked the server for the order again
        } finally {
            server.stop();
        }
    }

    int state() throws Exception {
        return new JSONObject(post("orders_list", "")).getJSONArray("orders").getJSONObject(0).getInt("state");
    }

    /** An SMS or a call from a number the order's notification was stored with clears it; others don't. */
    @Test
    public void smsOrCallFromOrderNumberClearsItsNotification() throws Exception {
        start();
        try {
            int id = order();
            ctl.pause().stop().destroy(); // leaving the app arms the monitor
            tick();
            Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp");
            deliver(sms.putExtra("pdus", new Object[]{pdu("4759000000F1")})); // +74950000001
            assertNotNull(note(id));
            deliver(sms.putExtra("pdus", new Object[]{pdu("4759000000F0")})); // +74950000000
            assertNull(note(id));

            tick();
            String driver = new JSONObject(post("orders_list", "")).getJSONArray("orders").getJSONObject(0).getString("call_notify");
            deliver(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                    TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, driver));
            assertNull(note(id));

            tick(); // running: no notification
            tick(); // completed
            assertNotNull(note(id));
            deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, driver));
            assertNull(note(id));
        } finally {
            server.stop();
        }
    }

    /** A new token reaches the server; a data push runs MyJobService, a notification-only push doesn't. */
    @Test
    public void pushTokenReachesServerAndDataPushRunsJob() throws Exception {
        start();
        try {
            String uid = ClientSession.getInstance().getUid();
            String token = FirebaseInstanceId.getInstance().getToken();
            post("device_token", "\ntoken_for_remove=" + token);
            assertEquals("", server.deviceToken(uid));
            runService(resolveService("com.google.firebase.INSTANCE_ID_EVENT"), null);
            AppHost.idle(1500);
            assertEquals(token, server.deviceToken(uid));

            Intent push = resolveService("com.google.firebase.MESSAGING_EVENT");
            FirebaseMessagingService messaging = Robolectric.buildService(
                    Class.forName(push.getComponent().getClassName()).asSubclass(FirebaseMessagingService.class), push).create().get();
            startedService(MyJobService.class); // skips the start requests made so far
            messaging.onMessageReceived(new RemoteMessage("sender", null, "Только текст"));
            assertNull(startedService(MyJobService.class));
            messaging.onMessageReceived(new RemoteMessage("sender", Collections.singletonMap("order", "1"), null));
            Intent job = startedService(MyJobService.class);
            assertEquals("my-job-tag", job.getStringExtra("job_tag"));
            assertTrue(Shadows.shadowOf(runService(job, MyJobService.class)).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    // ===== the user's part: start the app and register

    void start() throws Exception {
        server = AppHost.startServer();
        server.setData("promo.code", "");
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        ctl = AppHost.launch(null);
        AppHost.register(ctl.get(), server, "9001234567");
        assertFalse(ClientSession.getInstance().getUid().isEmpty());
    }

    /** An order of this client taken by the dispatcher (stub server request); returns its id. */
    int order() throws Exception {
        return new JSONObject(post("create_order", "\nfrom=Тверская, 1\nfrom_geo=55.7542~37.6201\nto_count=1"
                + "\nto1=Арбат, 2\nto1_geo=55.7520~37.5920\ncreation_id=1")).getInt("id");
    }

    String post(String method, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/clientapi_2/" + method).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("uid=" + ClientSession.getInstance().getUid() + body).getBytes("UTF-8"));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    // ===== the system's part

    ShadowAlarmManager alarms() {
        return Shadows.shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The alarm goes off: its broadcast starts the poll service, which the system then runs. */
    void tick() throws Exception {
        deliver(Shadows.shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());
        runService(startedService(BackgroundScheduledService.class), BackgroundScheduledService.class);
        AppHost.idle(2000);
    }

    /** Hands the broadcast to each receiver the manifest registers for it. */
    void deliver(Intent intent) throws Exception {
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
        AppHost.idle(200);
    }

    Intent resolveService(String action) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        return intent.setClassName(app, ri.serviceInfo.name);
    }

    /** The next start request for the service class (others are skipped), or null. */
    Intent startedService(Class<?> cls) {
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName()))
                return i;
        return null;
    }

    android.app.Service runService(Intent intent, Class<? extends android.app.Service> cls) throws Exception {
        if (cls == null)
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    Notification note(int id) {
        return Shadows.shadowOf(nm).getNotification(id);
    }

    /** An SMS-DELIVER PDU from the international number whose swapped digits are given. */
    static byte[] pdu(String swappedDigits) {
        String hex = "00040B91" + swappedDigits + "0000993092516195800141";
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
