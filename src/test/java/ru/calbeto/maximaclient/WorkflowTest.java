package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.Vector;

import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.options.BoolOption;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.app.review.ReviewItem;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ActivationProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WP_CO_B_Step;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.stubserver.DispatchServer;

/** The process rules the jobs rest on, driven through WorkflowController and its processes as the screens drive them. */
@RunWith(AppHost.FreshRunner.class)
public class WorkflowTest {

    Activity activity;

    /** Order creation: the tariff decides the steps after it; back walks them in reverse and drops the tariff's choices. */
    @Test
    public void orderStepsFollowTheTariff() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            activity = AppHost.launch(null).get();
            WorkflowController wc = WorkflowController.getInstance();
            CreateOrderProcess p = (CreateOrderProcess) wc.getProcess(CreateOrderProcess.class);
            next(); // the pickup on the map
            next(); // its entrance and comment
            assertEquals("AddressToSearchFragment", screen());
            p.proceedFromAddressStep(); // "next" with no destination typed
            AppHost.idle(1500);
            assertEquals("TariffSelectorFragment", screen());
            // a tariff that asks nothing more goes straight to the summary
            choose(p, "Эконом");
            assertEquals(WP_CO_B_Step.Summary, p.getCurrentStep());
            assertEquals("OrderSummaryFragment", screen());
            back();
            assertEquals("TariffSelectorFragment", screen());
            // one with preferences and the user's own price asks for both, in that order
            choose(p, "Комфорт");
            assertEquals("PreferencesFragment", screen());
            BoolOption conditioner = (BoolOption) p.getExtras().firstElement();
            conditioner.setValue(true);
            wc.stopCurrent();
            AppHost.idle(1500);
            assertEquals("UserPriceFragment", screen());
            p.setOverridePrice(500);
            p.onHide();
            AppHost.idle(1500);
            assertEquals("OrderSummaryFragment", screen());
            // back: own price (kept), preferences, tariffs; leaving the tariff drops its price and options
            back();
            assertEquals("UserPriceFragment", screen());
            assertEquals(500, p.getOverridePrice());
            back();
            assertEquals("PreferencesFragment", screen());
            back();
            assertEquals("TariffSelectorFragment", screen());
            assertEquals(-1, p.getOverridePrice());
            assertFalse(conditioner.isChanged());
        } finally {
            server.stop();
        }
    }

    /** Without the tariff screen the summary asks for the tariffs itself; a failed answer is asked again after a pause. */
    @Test
    public void summaryTariffsAskedAgainAfterAnError() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            server.setData("steps.tariffs", "false");
            activity = AppHost.launch(null).get();
            CreateOrderProcess p = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
            next(); // the pickup on the map
            next(); // its entrance and comment
            server.setData("tariff.1", "Эконом"); // the server fails on its tariff list
            p.proceedFromAddressStep();
            AppHost.idle(1500);
            Map<String, String> asked = server.lastRequest("/clientapi_2/get_tariffs");
            assertNotNull(asked);
            AppHost.idle(1000);
            assertSame(asked, server.lastRequest("/clientapi_2/get_tariffs"));
            server.setData("tariff.1", "Эконом|Недорогие автомобили|99|25|0-24|default,auction");
            AppHost.idle(10000);
            assertEquals("OrderSummaryFragment", screen());
        } finally {
            server.stop();
        }
    }

    /** Activation: phone, then code; one activation at a time and no new order meanwhile; a wrong code keeps the step. */
    @Test
    public void activationSteps() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            server.setData("promo.code", "");
            activity = AppHost.launch(null).get();
            WorkflowController wc = WorkflowController.getInstance();
            wc.startActionProcess(2); // drawer: register
            AppHost.idle(500);
            assertEquals("RegisterPhoneFragment", screen());
            ActivationProcess ap = (ActivationProcess) wc.getCurrent();
            wc.startActionProcess(2);
            AppHost.idle(500);
            assertTrue(dialog(), dialog().contains(activity.getString(R.string.complite_register_process_first)));
            ShadowToast.reset();
            wc.startActionProcess(3); // drawer: new order
            AppHost.idle(500);
            assertTrue(dialog(), dialog().contains(activity.getString(R.string.complite_register_process_first)));
            assertSame(ap, wc.getCurrent());
            assertNull(ap.parent.parent);
            ap.sendActivationRequest("+79001234567", "", "");
            AppHost.idle(1500);
            assertEquals("InputCodeFragment", screen());
            back();
            assertEquals("RegisterPhoneFragment", screen());
            ap.sendActivationRequest("+79001234567", "", "");
            AppHost.idle(1500);
            String code = server.codeFor("+79001234567");
            ap.verifyCode(code.equals("0000") ? "1111" : "0000");
            AppHost.idle(1500);
            assertTrue(dialog(), dialog().contains("Неверный код"));
            ShadowDialog.getLatestDialog().dismiss();
            assertEquals("InputCodeFragment", screen());
            assertFalse(ClientSession.getInstance().isLoggedIn());
            ap.verifyCode(code);
            AppHost.idle(2000);
            assertTrue(ClientSession.getInstance().isLoggedIn());
            assertNull(wc.getProcess(ActivationProcess.class));
        } finally {
            server.stop();
        }
    }

    /** Cancel with a reason: the reasons are loaded once and reused; an order already under way is not cancelled. */
    @Test
    public void cancelReasonsReusedAndRunningOrderKept() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            server.setData("promo.code", "");
            server.setData("order.states", "1"); // the search for a car goes on
            activity = AppHost.launch(null).get();
            AppHost.register(activity, server, "9001234567");
            ShadowDialog.getLatestDialog().dismiss(); // "turn on the location"
            AppHost.placeOrder(activity);
            WorkflowController wc = WorkflowController.getInstance();
            MainWorkflowProcess m = (MainWorkflowProcess) wc.getProcess(MainWorkflowProcess.class);
            assertNotNull(m);
            m.requestCancelOrder(); // the cancel button
            AppHost.idle(1500);
            Vector<Place> reasons = m.getCancelReasons();
            assertEquals(4, reasons.size()); // the stub's three and "another reason"
            assertEquals(26, m.getRequestCode());
            back();
            assertEquals(15, m.getRequestCode());
            m.requestCancelOrder();
            assertEquals(26, m.getRequestCode()); // at once, no new request
            assertSame(reasons, m.getCancelReasons());
            back();
            // the car is on its way with the client: the order may no longer be cancelled
            server.setData("order.states", "4");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            AppHost.idle(1500);
            assertEquals(OrderState.Running, m.getActiveOrder().getState());
            m.requestCancelOrder();
            m.setCancelReason(reasons.firstElement());
            AppHost.idle(1500);
            assertTrue(dialog(), dialog().contains(activity.getString(R.string.active_order__error__cancel_active_order)));
            assertSame(m, wc.getProcess(MainWorkflowProcess.class));
            assertEquals(4, reasons.size());
        } finally {
            server.stop();
        }
    }

    void next() throws Exception {
        activity.findViewById(R.id.btnNext).performClick();
        AppHost.idle(1500);
    }

    void back() throws Exception {
        WorkflowController.getInstance().goBack(); // what the back key and the bar's arrow do
        AppHost.idle(1500);
    }

    /** What TariffSelectorFragment does on a tap: the tariff to the process, then on. */
    void choose(CreateOrderProcess p, String name) throws Exception {
        for (ReviewItem t : p.getAddressList()) if (t.getName().equals(name)) p.setSelectedTariff(t);
        p.onHide();
        AppHost.idle(1500);
    }

    String screen() {
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        return f.getClass().getSimpleName();
    }

    /** The texts of the dialog on screen and of the latest toast. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "") + " " + ShadowToast.getTextOfLatestToast();
    }

    static String texts(android.view.View v) {
        if (v instanceof android.widget.TextView) return "[" + ((android.widget.TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
