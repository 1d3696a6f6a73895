package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.stubserver.DispatchServer;

/** A new order from the map (MainActivityOsmNew) against the stub server, as a user builds it. */
@RunWith(AppHost.FreshRunner.class)
public class OrderingJobsTest {

    DispatchServer server;
    Activity activity;

    /** Pickup on the map to a placed order, on a start with permissions granted. */
    @Test
    public void orderFromTheMapIsPricedAndPlaced() throws Exception {
        server = AppHost.startServer();
        try {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            activity = AppHost.launch(null).get();
            fix(55.7540, 37.6200);
            fix(55.7544, 37.6203);
            AppHost.register(activity, server, "9001234567");
            click(R.id.confirm); // the promo prompt skipped
            // 9: the map centre is reverse-geocoded, the cars nearby are on the map
            assertTrue(text(R.id.short_text), text(R.id.short_text).matches(".+ улица, \\d+"));
            assertEquals(4, carsOnMap());
            // 11: the stub answers a version above 4.0, so the order goes on
            click(R.id.btnNext);
            assertScreen("AddressConfirmationFragment");
            // 14: entrance and comment of the pickup
            type(R.id.entrance, "2");
            type(R.id.comment, "у шлагбаума");
            click(R.id.btnNext);
            // 10: the destination found by search
            assertScreen("AddressToSearchFragment");
            search("Садовая 10");
            pick(R.id.items, "Садовая улица, 10");
            // 12: the tariffs of the stub, one chosen
            assertScreen("TariffSelectorFragment");
            assertTrue(rows(R.id.optionValues).contains("[Эконом]"));
            pick(R.id.optionValues, "Комфорт");
            // 13: this tariff asks for preferences; an extra switched on
            assertScreen("PreferencesFragment");
            pick(R.id.preferences, "Кондиционер");
            click(R.id.btnNext);
            // 14: and for the user's own price
            assertScreen("UserPriceFragment");
            type(R.id.etCustomPrice, "500");
            click(R.id.btnNext);
            // 15: the summary shows the stub's quote for the user's own price
            assertScreen("OrderSummaryFragment");
            assertEquals(500, price());
            // 13: a yes/no extra switched in the options is quoted again
            click(R.id.set_options);
            pick(R.id.extraOptions, "Перевозка животных");
            click(R.id.cmdMainNavigation);
            assertEquals(500, price());
            assertEquals("animals:true", server.lastRequest("/clientapi_2/get_pre_order_price").get("option_1"));
            // 13, 14: more options from the summary: a time and a list extra
            click(R.id.set_options);
            assertScreen("CreateOrderOptionsFragment");
            pickAt(R.id.extraOptions, 2); // the time row (wheels), after the title and "as soon as possible"
            pick(R.id.extraOptions, "Детское кресло");
            assertScreen("OrderOptionsListFragment");
            pick(R.id.optionValues, "Бустер");
            click(R.id.cmdMainNavigation);
            click(R.id.cmdMainNavigation);
            assertScreen("OrderSummaryFragment");
            assertTrue(text(R.id.options), text(R.id.options).contains("С кондиционером"));
            // 14: the entrance changed in the summary's dialog is quoted again before the order goes
            click(R.id.address_from__entrance);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comment)).setText("3");
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            AppHost.idle(700);
            assertEquals(500, price());
            // 16: placed: the server's id, kept in OrderCache, the active-order screen open
            click(R.id.btnNext);
            AppHost.idle(2000);
            MainWorkflowProcess main = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
            assertNotNull(main);
            assertTrue(frag().getClass().getSimpleName(), frag().getClass().getSimpleName().startsWith("ActiveOrder"));
            Order2 stored = (Order2) OrderCache.getInstance().getOrder(main.getActiveOrder().getIdent(), true);
            assertNotNull(stored);
            assertTrue(stored.getIdent().id > 100);
            AddressItem from = stored.getFirstAddress(), to = stored.getLastAddress();
            assertEquals("3", from.entrance);
            assertEquals("у шлагбаума", from.comment);
            assertTrue(stored.specifiedTime);
            // Комфорт: 149 + 32 a km, air conditioning 30, animals 100, booster 50
            assertEquals(Math.round(149 + 32 * km(from, to) + 30 + 100 + 50), (long) stored.getCost());
        } finally {
            server.stop();
        }
    }

    /** The pickup found by search; addresses of an order are kept and offered again. */
    @Test
    public void pickupBySearchAndSavedAddressesReused() throws Exception {
        server = AppHost.startServer();
        try {
            activity = AppHost.launch(null).get();
            grantAsked();
            click(R.id.findAddress);
            assertScreen("AddressSearchFragment2");
            assertEquals("", rows(R.id.items));
            // "done" with no pickup yet: the error, still searching
            click(R.id.btnNext);
            assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.create_order__error__no_addr_from)));
            ShadowDialog.getLatestDialog().dismiss();
            assertScreen("AddressSearchFragment2");
            // a search that finds nothing: an empty list, no error
            search("Нетакойулицы");
            assertEquals("", rows(R.id.items));
            assertNull(dialogText());
            search("Лесная 5");
            pick(R.id.items, "Лесная улица, 5");
            assertScreen("AddressConfirmationFragment");
            click(R.id.btnNext);
            search("Школьная 3");
            pick(R.id.items, "Школьная улица, 3");
            click(R.id.btnNext); // the first tariff, which asks nothing more
            assertScreen("OrderSummaryFragment");
            // not registered: the server refuses the order, the app asks to register and stays
            click(R.id.btnNext);
            assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.question_need_autorization)));
            ShadowDialog.getLatestDialog().dismiss();
            assertScreen("OrderSummaryFragment");
            // the order's addresses were saved and are offered for a new pickup
            click(R.id.idAddressFromName);
            assertScreen("AddressSearchFragment2");
            click(R.id.clear);
            assertTrue(rows(R.id.items), rows(R.id.items).contains("Школьная улица, 3"));
            assertTrue(rows(R.id.items), rows(R.id.items).contains("Лесная улица, 5"));
            pick(R.id.items, "Школьная улица, 3");
            assertScreen("AddressConfirmationFragment");
            click(R.id.btnNext);
            assertScreen("OrderSummaryFragment");
            assertEquals("Школьная улица, 3", text(R.id.idAddressFromName));
        } finally {
            server.stop();
        }
    }

    /** The version check asks the stub (version_check_host) and stops the order while it answers 4.0. */
    @Test
    public void serverVersionCheckRefusesOrPasses() throws Exception {
        server = AppHost.startServer();
        try {
            server.setData("server.version", "4.0");
            activity = AppHost.launch(null).get();
            grantAsked();
            click(R.id.btnNext);
            assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.error_privacy_policy)));
            ShadowDialog.getLatestDialog().dismiss();
            assertScreen("AddressFromMapFragment");
            server.setData("server.version", "4.1");
            click(R.id.btnNext);
            assertScreen("AddressConfirmationFragment");
        } finally {
            server.stop();
        }
    }

    /** In agent mode (AppConfig.agentMode, set by no code: off in this build) the first start shows the tutorial. */
    @Test
    public void tutorialOnFirstStartInAgentMode() throws Exception {
        server = AppHost.startServer();
        try {
            AppConfig.agentMode = true;
            activity = AppHost.launch(null).get();
            assertScreen("TutorialFragment");
            click(R.id.next_button_1);
            click(R.id.next_button_2);
            click(R.id.ready);
            assertScreen("AddressFromMapFragment");
        } finally {
            server.stop();
        }
    }

    Fragment frag() {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits up to 10 s for the screen. */
    void assertScreen(String name) throws Exception {
        for (int i = 0; i < 100 && !name.equals(frag().getClass().getSimpleName()); i++) AppHost.idle(100);
        assertEquals(dialogText(), name, frag().getClass().getSimpleName());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        View v = frag().getView().findViewById(id);
        assertTrue("click " + id, (v != null ? v : activity.findViewById(id)).performClick());
        AppHost.idle(700);
    }

    void type(int id, String s) throws Exception {
        ((EditText) frag().getView().findViewById(id)).setText(s);
        AppHost.idle(300);
    }

    /** Types a query, lets the screen's one-second pause pass and the stub answer. */
    void search(String query) throws Exception {
        type(R.id.search, query);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        AppHost.idle(1000);
    }

    String rows(int listId) {
        ListView lv = (ListView) frag().getView().findViewById(listId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(dump(lv.getAdapter().getView(i, null, lv))).append('\n');
        return sb.toString();
    }

    /** Taps the first row of the list whose texts contain the given ones. */
    void pick(int listId, String words) throws Exception {
        String[] all = rows(listId).split("\n");
        for (int i = 0; i < all.length; i++) if (all[i].contains(words)) { pickAt(listId, i); return; }
        throw new AssertionError("no row " + words + " in\n" + rows(listId));
    }

    void pickAt(int listId, int i) throws Exception {
        ListView lv = (ListView) frag().getView().findViewById(listId);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        AppHost.idle(700);
    }

    static String dump(View v) {
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The texts of the dialog on screen, or null. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? dump(d.getWindow().getDecorView()) : null;
    }

    /** The price the summary shows (the price selector or the fixed price, whichever is on screen), once priced. */
    int price() throws Exception {
        for (int i = 0; i < 100 && activity.findViewById(R.id.waiting_price).isShown(); i++) AppHost.idle(100);
        String s = text(activity.findViewById(R.id.priceSelector).isShown() ? R.id.customPriceEx_Selected : R.id.fixedPrice);
        return Integer.parseInt(s.replaceAll("[^0-9].*", ""));
    }

    int carsOnMap() {
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_item)).getChildAt(0);
        int n = 0;
        for (Overlay o : map.getOverlays()) if (o instanceof ItemizedIconOverlay) n += ((ItemizedIconOverlay<?>) o).size();
        return n;
    }

    static double km(AddressItem a, AddressItem b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    ShadowActivity.PermissionsRequest lastRequest;

    /** The user taps OK on each rationale and the system grants what was asked (the host's part). */
    void grantAsked() throws Exception {
        ShadowActivity sa = Shadows.shadowOf(activity);
        for (int i = 0; i < 3; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
                AppHost.idle(300);
            }
            ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
            if (req == null || req == lastRequest) break;
            lastRequest = req;
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
            activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
            AppHost.idle(500);
        }
    }

    /** A location fix from the system, 6 s after the last (the locator asks for one every 5 s and skips the first). */
    void fix(double lat, double lon) throws Exception {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppHost.idle(500);
    }
}
