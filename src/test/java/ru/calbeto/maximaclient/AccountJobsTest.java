package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.fragments.InputCodeFragment;
import ru.calbeto.maximaclient.fragments.ParamsFragment;
import ru.calbeto.maximaclient.fragments.PromoCodeFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.fragments.WebViewFragment;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.stubserver.DispatchServer;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;

/**
 * Account jobs, each driven from the app's start against the stub server as a user would. The start and its first
 * screen are AppStartTest's.
 */
@RunWith(AppHost.FreshRunner.class)
public class AccountJobsTest {

    static final String PHONE = "9001234567";

    /** The server saved by a previous run is gone; the entry of the asset server_address is found. */
    @Test
    public void discoveryFindsTheServerOfTheAssetsAfterADeadSavedOne() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            prefs.edit().putString("last_active_service_address", "127.0.0.1:1").commit(); // a previous run's, gone now
            AppHost.launch(null);
            AppHost.idle(4000); // after the failed ping the next entry is tried 3 s later
            assertEquals("127.0.0.1:18080", AppConfig.apiKey); // the direct entry of the asset server_address
            assertEquals("127.0.0.1:18080", prefs.getString("last_active_service_address", ""));
        } finally {
            server.stop();
        }
    }

    /** The settings of the get_app answer are in force. */
    @Test
    public void appSettingsFromTheServerApplied() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Activity a = AppHost.launch(null).get();
            assertEquals("Такси", ((TextView) a.findViewById(R.id.companyName)).getText().toString());
            assertEquals("127.0.0.1:18080", AppConfig.serverScheme); // the service desk's server
            assertTrue(AppConfig.allowServiceDesk);
            assertTrue(TinkoffSettings.isAvailable());
            assertEquals("stub-terminal", TinkoffSettings.terminalKey);
            // the trip rating reasons are kept for the rating screen
            assertEquals(2, MaximaServiceWrapper.getInstance().loadItems(5).size());
            assertEquals("Грубый водитель", MaximaServiceWrapper.getInstance().loadItems(1).get(0).getText());
        } finally {
            server.stop();
        }
    }

    /** Drawer "Register", phone and name, the SMS code; an empty phone and a wrong code are refused. */
    @Test
    public void registerByPhoneAndSmsCode() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Activity a = AppHost.launch(null).get();
            click(a, R.id.btnDrawerRegister);
            assertTrue(screen(a) instanceof RegisterPhoneFragment);
            // an empty phone is refused on the spot
            click(a, R.id.btnReady);
            assertEquals(a.getString(R.string.activation_phone_is_empty), dialogText());
            assertTrue(screen(a) instanceof RegisterPhoneFragment);

            type(a, R.id.etActivationCode, PHONE);
            type(a, R.id.etActivationName, "Анна");
            click(a, R.id.btnReady);
            assertTrue(screen(a) instanceof InputCodeFragment);
            String code = server.codeFor("+7" + PHONE);
            // a wrong code: the server's error, still on the code screen, not registered
            type(a, R.id.etActivationCode, code.equals("0000") ? "1111" : "0000");
            click(a, R.id.confirm);
            assertEquals("Неверный код", dialogText());
            assertTrue(screen(a) instanceof InputCodeFragment);
            assertFalse(ClientSession.getInstance().isLoggedIn());

            type(a, R.id.etActivationCode, code);
            click(a, R.id.confirm);
            ClientSession session = ClientSession.getInstance();
            assertEquals("+7" + PHONE, session.getPhone());
            assertEquals("Анна", session.getName());
            assertEquals(session.getUid(), PreferenceManager.getDefaultSharedPreferences(a).getString("client_uid", ""));
            assertTrue(session.getUid().length() > 10);
            assertEquals(View.GONE, a.findViewById(R.id.btnDrawerRegister).getVisibility());
            // the drawer shows the registered name
            assertTrue(a.findViewById(R.id.tvDrawerContactFIO).getVisibility() == View.VISIBLE);
            assertEquals("Анна", ((TextView) a.findViewById(R.id.tvDrawerContactFIO)).getText().toString());
        } finally {
            server.stop();
        }
    }

    /** "Send again" asks the server for a new code; in the call mode a call from the server's number logs in. */
    @Test
    public void resendCodeThenConfirmByCall() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            server.setData("activation.mode", "2"); // the server confirms by a call from its number
            Application app = RuntimeEnvironment.getApplication();
            Activity a = AppHost.launch(null).get();
            click(a, R.id.btnDrawerRegister);
            type(a, R.id.etActivationCode, PHONE);
            click(a, R.id.btnReady);
            // this mode watches the phone state: asked for, the system grants it
            assertEquals(a.getString(R.string.request_permission_for__auto_registration), dialogText());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(300);
            ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(a).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

            click(a, R.id.textRequestAgain);
            assertEquals(a.getString(R.string.activation_code_repeated), ShadowToast.getTextOfLatestToast());
            assertTrue(screen(a) instanceof InputCodeFragment);
            // the server's number rings before the server has placed its call: its error, no login
            app.sendBroadcast(ringing("+74950000000"));
            AppHost.idle(1500);
            assertEquals("Звонок с номера +7" + PHONE + " не поступал", dialogText());
            assertFalse(ClientSession.getInstance().isLoggedIn());
            server.callFrom("+7" + PHONE);
            app.sendBroadcast(ringing("+74950000000"));
            AppHost.idle(1500);
            assertTrue(ClientSession.getInstance().isLoggedIn());
            assertEquals("+7" + PHONE, ClientSession.getInstance().getPhone());
        } finally {
            server.stop();
        }
    }

    /** Drawer "Profile": a map mode picked is stored and drawn; the permissions page opens. */
    @Test
    public void settingsMapModeAndPermissionsInfo() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Activity a = AppHost.launch(null).get();
            MapView map = (MapView) ((ViewGroup) a.findViewById(R.id.map_item)).getChildAt(0);
            assertEquals("YandexMap", map.getTileProvider().getTileSource().name());
            click(a, R.id.btnDrawerProfile);
            assertTrue(screen(a) instanceof ParamsFragment);
            click(a, R.id.ymap_mode);
            ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            modes.performItemClick(modes.getAdapter().getView(3, null, modes), 3, 3);
            AppHost.idle(500);
            assertEquals(4, PreferenceManager.getDefaultSharedPreferences(a).getInt("ymap_mode", 0));
            assertEquals("Карта 4", ((TextView) a.findViewById(R.id.ymap_mode_value)).getText().toString());
            assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
            // the dialog marks the stored mode
            click(a, R.id.ymap_mode);
            assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
            ShadowDialog.getLatestDialog().dismiss();

            click(a, R.id.permissions_info);
            assertTrue(screen(a) instanceof WebViewFragment);
            WebView page = a.findViewById(R.id.content);
            assertEquals(a.getString(R.string.privacy_policy_url), Shadows.shadowOf(page).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    /** The promo prompt after registration; a rejected code shows the server's error, an accepted one the bonus. */
    @Test
    public void promoCodeAfterRegistration() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Activity a = AppHost.launch(null).get();
            AppHost.register(a, server, PHONE); // its last step closes the welcome message
            // the drawer's promo entry stays behind isPremium; the prompt after registration is the way in
            assertEquals(View.GONE, a.findViewById(R.id.btnPromo).getVisibility());
            assertTrue(screen(a) instanceof PromoCodeFragment);
            type(a, R.id.etPromoCode, "XYZ");
            click(a, R.id.confirm);
            assertEquals(a.getString(R.string.input_promo__error__send_promo) + "Промокод не найден", ShadowToast.getTextOfLatestToast());
            assertTrue(screen(a) instanceof PromoCodeFragment);
            type(a, R.id.etPromoCode, "START");
            click(a, R.id.confirm);
            assertEquals("Промокод принят: начислено бонусов 100", dialogText());
        } finally {
            server.stop();
        }
    }

    /** A card made the default goes to the server as a profile field and comes back with the profile. */
    @Test
    public void defaultCardIsAProfileFieldStoredByTheServer() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Activity a = AppHost.launch(null).get();
            AppHost.register(a, server, PHONE);
            AcquiringSdk.addTestCard("c1", "430000******1234", "501"); // a card linked before
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnMyBankCards).getVisibility()); // payment is on (get_app)
            click(a, R.id.btnMyBankCards);
            ListView cards = a.findViewById(R.id.listView);
            cards.getChildAt(1).performClick(); // the card's row, after "cash"
            AppHost.idle(2000);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
            assertEquals("c1", prefs.getString("defcard_id", ""));
            assertEquals("501", prefs.getString("defcard_rebill", ""));
        } finally {
            AcquiringSdk.resetTest();
            server.stop();
        }
    }

    static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    static void click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        AppHost.idle(1500);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static Fragment screen(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The text of the dialog on screen: the app's own message view, else the standard one. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView t = d.findViewById(R.id.message);
        t = t != null ? t : (TextView) d.findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }
}
