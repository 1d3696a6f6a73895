/*
 * End-to-end tests of an order after it is placed, driven through the real UI under Robolectric
 * against a local DispatchServer. Each test starts the server and shapes its replies with setData
 * before the app acts, then registers and places an order through AppHost. It then clicks views,
 * letting the main looper run after each click, and checks the fragment on screen, dialog and
 * toast texts, and the requests the server recorded. The fields server and a are set anew by each
 * test. The server is stopped in finally even when an assertion fails.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.Vector;

import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.pricing.PriceValue;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.messages.CheckoutMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSink;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.stubserver.DispatchServer;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;

/** A placed order followed, changed, cancelled, rated and paid, against the stub server. */
@RunWith(AppHost.FreshRunner.class)
public class ActiveOrderJobsTest {
    /**
     * Path prefix of the client API. Requests are looked up by this prefix plus the method name,
     * for example API + "cancel_order".
     */
    static final String API = "/clientapi_2/";
    DispatchServer server;
    Activity a;

    /** Starts the app and registers, with no promo prompt. */
    void registered() throws Exception {
        // Set before launch so that it is already in the server's data when registration finishes.
        // priceOfASearchingOrderChanged does not call this method and skips the prompt by clicking
        // confirm instead.
        server.setData("promo.code", "");
        a = AppHost.launch(null).get();
        AppHost.register(a, server, "9001234567");
    }

    /** Registers and places an order with the fewest steps. */
    void placeOrder() throws Exception {
        registered();
        // registered must run first, because it sets the activity that AppHost.placeOrder works
        // on.
        AppHost.placeOrder(a);
    }

    /** Time passes for the service's order poll (every 15 s), then its reply is handled. */
    void poll() throws Exception {
        // Sixteen seconds, longer than the 15 s period, so a poll is due by the end. The idle
        // afterwards lets its reply be handled on the main thread.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        AppHost.idle(1500);
    }

    void click(View v) throws Exception {
        v.performClick();
        // Each click idles 2 s, so the request it sends and the screen change it causes are
        // finished before the next assertion.
        AppHost.idle(2000);
    }

    void click(int id) throws Exception {
        click(a.findViewById(id));
    }

    String screen() {
        // Gives the simple class name of the fragment in R.id.container, which the tests compare
        // as plain strings. An empty container makes this throw a NullPointerException.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static MainWorkflowProcess order() {
        return (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
    }

    /** The row of a list whose texts contain the words. */
    static View row(ViewGroup list, String words) {
        // Returns the first child whose collected texts contain words. The AssertionError lists
        // every text in the list, so a failing test shows what was there.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(words)) return list.getChildAt(i);
        throw new AssertionError(words + " not in " + texts(list));
    }

    static String texts(View v) {
        // Each TextView's text is followed by "|", so a list with labels A and B yields "A|B|".
        // That form is compared in full in the cancel reasons check.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup contributes the empty string.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null when no dialog is showing. The contains checks
        // then fail with the text as their message instead of throwing.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    void answerDialog(int button) throws Exception {
        // Assumes the latest dialog is an AlertDialog; button is one of the
        // DialogInterface.BUTTON_ constants.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    static MapView map(View v) {
        // Depth-first search that returns the first MapView in the tree, or null if there is none.
        if (v instanceof MapView) return (MapView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (map(((ViewGroup) v).getChildAt(i)) != null) return map(((ViewGroup) v).getChildAt(i));
        return null;
    }

    String dialed() {
        // Consumes the next started activity, so two calls read two different intents. The result
        // is the data after its scheme, the phone number the callers compare.
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull("no dial", intent);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getData().getSchemeSpecificPart();
    }

    /** Searching → refresh → driver with car → the car on the map → completed → stars and reasons. */
    @Test
    public void orderFollowedToCompletionAndRated() throws Exception {
        server = AppHost.startServer();
        try {
            // A single state keeps the order in its first state, so the search screen is still
            // shown after a poll.
            server.setData("order.states", "1");
            placeOrder();
            assertEquals("ActiveOrderSearchFragment", screen());
            assertEquals("Ищем машину…", text(R.id.caption));
            poll();
            assertEquals("ActiveOrderSearchFragment", screen());

            // The server is given more states to go through; the autolocate click then fetches an
            // order that now has a crew.
            server.setData("order.states", "1,2,3,4,6");
            click(R.id.autolocate);
            assertEquals("ActiveOrderWithAutoFragment", screen());
            Order2 o = order().getActiveOrder();
            // The state is passed as the failure message, so an order that is still Created or has
            // no crew shows which case failed.
            assertTrue(o.getState().toString(), o.getState() != OrderState.Created && o.getCrew() != null);
            assertTrue(text(R.id.carInfo) + text(R.id.carNum), text(R.id.carNum).matches(".+ 77") && text(R.id.carInfo).contains(" "));
            assertEquals(o.getCrew().carNumber, text(R.id.carNum));

            MapView map = map(a.getWindow().getDecorView());
            // The centre is moved away first, so the centre check below can only pass if
            // car_location moved the map to the car.
            map.getController().setCenter(new GeoPoint(55.70, 37.50));
            click(R.id.car_location);
            // Three seconds for the map animation, then computeScroll applies the final position
            // before the centre is read. The 1e-3 degree tolerance is about 110 m of latitude.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            map.computeScroll();
            assertEquals(o.getCrew().position.latitude, map.getMapCenter().getLatitude(), 1e-3);
            assertEquals(o.getCrew().position.longitude, map.getMapCenter().getLongitude(), 1e-3);

            // Up to four polls, stopping early, for the server to reach its last state; the
            // assertion that follows fails if four are not enough.
            for (int i = 0; i < 4 && !screen().equals("CompletedOrderFragment"); i++) poll();
            assertEquals("CompletedOrderFragment", screen());
            assertEquals("99", text(R.id.final_price_value));

            RatingBar stars = (RatingBar) a.findViewById(R.id.ratingTotal);
            stars.setRating(3);
            // The listener is invoked directly with fromUser true, as a touch would report it. A
            // three-star score opens the lower-score reasons that are checked next.
            stars.getOnRatingBarChangeListener().onRatingChanged(stars, 3, true);
            ViewGroup reasons = (ViewGroup) a.findViewById(R.id.less_score_reasons);
            assertTrue(a.findViewById(R.id.less_score_content).isShown());
            click(row(reasons, "Долгая подача"));
            click(R.id.btnMain);
            // In the request, trip carries the stars, count the number of reasons chosen and id0
            // the id of the first chosen reason.
            Map<String, String> sent = server.lastRequest(API + "trip_ratings");
            assertEquals("3", sent.get("trip"));
            assertEquals("1", sent.get("count"));
            assertEquals("3", sent.get("id0"));
            assertNull(order());
            // the score is stored with the order and read back from the store with it
            ReflectionHelpers.setField(OrderCache.getInstance(), "cachedOrders", null);
            assertEquals(3, OrderCache.getInstance().getOrder(o.getIdent(), false).getScore());
            assertEquals("Спасибо за поездку!", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    /** Call the driver (request, then the offered dial), cancel with a server reason, call-back request. */
    @Test
    public void driverCalledOrderCancelledDispatcherCalledBack() throws Exception {
        server = AppHost.startServer();
        try {
            // Server data for the driver call request; with it, the request is followed by the
            // dialog offering to dial the driver oneself.
            server.setData("call.mode", "2");
            placeOrder();
            assertEquals("ActiveOrderWithAutoFragment", screen());
            // Arrival is shown as a clock time in HH:MM form, not as a duration.
            assertTrue(text(R.id.arriveTime), text(R.id.arriveTime).matches("Машина будет в \\d\\d:\\d\\d"));

            click(R.id.call);
            assertTrue(dialog(), dialog().contains("Водитель получил просьбу позвонить вам. Позвонить водителю самому?"));
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(order().getActiveOrder().getDriverPhone(), dialed());

            click(R.id.btnMain);
            ViewGroup reasons = (ViewGroup) a.findViewById(R.id.cancel_order_list);
            // The whole list is compared in order, with each label followed by "|" from texts.
            assertEquals("Долго ждать машину|Изменились планы|Заказал другое такси|Другая причина|", texts(reasons));
            // The id is read before cancelling, since order() returns null afterwards.
            String id = "" + order().getActiveOrder().getIdent().id;
            click(row(reasons, "Изменились планы"));
            Map<String, String> sent = server.lastRequest(API + "cancel_order");
            assertEquals(id, sent.get("order_id"));
            assertEquals("Изменились планы", sent.get("reason"));
            assertNull(order());
            assertEquals("AddressFromMapFragment", screen());
            // The cancelled order stays in the cache as its last entry, marked Canceled.
            Vector<Order> cached = OrderCache.getInstance().getOrders(false);
            assertEquals(OrderState.Canceled, cached.lastElement().getState());

            click(R.id.btnDrawerMakeCall);
            // The call-back dialog names the registered phone with the +7 prefix; its positive
            // button dials the service number.
            assertTrue(dialog(), dialog().contains("Диспетчер перезвонит на номер +79001234567"));
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("+74950000000", dialed());
        } finally {
            server.stop();
        }
    }

    /** Edit a searching order and abandon it, edit again and submit, then cancel on the reason screen. */
    @Test
    public void placedOrderEditedThenCancelled() throws Exception {
        server = AppHost.startServer();
        try {
            server.setData("order.states", "1");
            registered();
            // Four btnNext clicks reach the screen with set_options. The order is placed by the
            // btnNext that follows closing the options.
            for (int i = 0; i < 4; i++) click(R.id.btnNext);
            // placed with an extra, which the edit keeps
            click(R.id.set_options);
            ListView extras = (ListView) a.findViewById(R.id.extraOptions);
            View animals = row(extras, "Перевозка животных");
            extras.performItemClick(animals, extras.getPositionForView(animals), 0);
            click(R.id.cmdMainNavigation);
            click(R.id.btnNext);
            String id = "" + order().getActiveOrder().getIdent().id;
            click(R.id.btnEdit);
            // Opening the editor sends edit_order__start. Leaving with cmdMainNavigation without
            // submitting sends edit_order__canceled. Both requests carry the id as id_order.
            assertEquals(id, server.lastRequest(API + "edit_order__start").get("id_order"));
            assertEquals("OrderSummaryFragment", screen());
            click(R.id.cmdMainNavigation);
            assertEquals(id, server.lastRequest(API + "edit_order__canceled").get("id_order"));
            assertEquals("ActiveOrderSearchFragment", screen());

            click(R.id.btnEdit);
            assertEquals("OrderSummaryFragment", screen());
            click(R.id.btnNext);
            // Submitting sends edit_order__complited, which uses the key order_id, and each option
            // as option_N in the form name:value. A prefs_counter of 1 is the single extra set
            // before placing, which shows that the edit kept it.
            Map<String, String> sent = server.lastRequest(API + "edit_order__complited");
            assertNotNull(sent);
            assertEquals(id, sent.get("order_id"));
            assertEquals("1", sent.get("prefs_counter"));
            assertEquals("animals:true", sent.get("option_0"));
            assertEquals("ActiveOrderSearchFragment", screen());

            click(R.id.btnMain);
            assertEquals("CancelReasonFragment", screen());
            click(row((ViewGroup) a.findViewById(R.id.listOfReasons), "Заказал другое такси"));
            assertEquals("Заказал другое такси", server.lastRequest(API + "cancel_order").get("reason"));
            assertNull(order());
        } finally {
            server.stop();
        }
    }

    /** The price of a searching order raised one step on its screen and confirmed: the server's new cost. */
    @Test
    public void priceOfASearchingOrderChanged() throws Exception {
        server = AppHost.startServer();
        try {
            server.setData("order.states", "1");
            a = AppHost.launch(null).get();
            AppHost.register(a, server, "9001234567");
            click(R.id.confirm); // the promo prompt skipped: promo codes on, the quote's prices are kept
            AppHost.placeOrder(a);
            // The cost is read before the change so the raised value can be derived from it.
            double cost = order().getActiveOrder().getCost();
            assertEquals(View.VISIBLE, a.findViewById(R.id.btnChangePrice).getVisibility());
            click(R.id.btnChangePrice);
            assertEquals("ChangePriceFragment", screen());
            assertEquals(PriceValue.formatPrice(cost), text(R.id.priceFixedValue2));
            click(R.id.move_right);
            click(R.id.btnReady);
            // the stub's quote offers raises of a tenth
            double raised = Math.round(cost * 1.1);
            assertEquals(PriceValue.formatPrice(raised), server.lastRequest(API + "change_order_price").get("new_manual_cost"));
            assertEquals("ActiveOrderSearchFragment", screen());
            poll();
            // The dialog shown after the first poll is accepted, and the next poll brings the
            // order back with the new cost.
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            poll();
            assertEquals(raised, order().getActiveOrder().getCost(), 0.01);
        } finally {
            server.stop();
        }
    }

    /** Drivers' offers reach the app and stop at isAdvanced; the dispatcher's new cost is confirmed. */
    @Test
    public void offersStopAtTheCheckAndCustomPriceIsConfirmed() throws Exception {
        server = AppHost.startServer();
        try {
            server.setData("order.states", "1");
            server.setData("auction.offers", "1");
            placeOrder();
            final Vector<CheckoutMessage> seen = new Vector<>();
            // A sink handed to the service wrapper collects every CheckoutMessage it dispatches,
            // so the offers can be counted without the UI.
            MaximaServiceWrapper.getInstance().sendMessage(new MessageSink() {
                @Override
                public void dispatch(Message2 msg) {
                    if (msg instanceof CheckoutMessage) seen.add((CheckoutMessage) msg);
                }
            });
            poll();
            // Four offers arrive in one message, yet the order gets no crew list and no
            // notification is posted. The offers stop before they reach the user.
            assertEquals(4, seen.lastElement().items.size());
            assertNull(order().getCrewList());
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
            assertEquals("ActiveOrderSearchFragment", screen());

            // Makes a following poll carry a dispatcher cost of 150, which the app shows for
            // confirmation.
            server.offerPrice(150);
            poll();
            assertTrue(dialog(), dialog().contains("Подтвердите новую стоимость заказа: 150 руб."));
            answerDialog(DialogInterface.BUTTON_POSITIVE);
            // Accepting sends confirm_custom_price_operation with an operation id; the order's
            // cost changes only on the poll after that.
            assertNotNull(server.lastRequest(API + "confirm_custom_price_operation").get("id_operation"));
            poll();
            assertEquals(150, order().getActiveOrder().getCost(), 0.01);
        } finally {
            server.stop();
        }
    }

    /** A card order completed; the payment stand-in does not confirm the charge, and the app says so. */
    @Test
    public void cardPaymentUnpaidIsShown() throws Exception {
        server = AppHost.startServer();
        try {
            // Cards left from earlier tests are cleared first, so the list holds only this card.
            AcquiringSdk.resetTest();
            AcquiringSdk.addTestCard("card-1", "411111******1111", "42");
            registered();
            click(R.id.btnMyBankCards);
            // Choosing the card row makes it the default payment before the order is placed;
            // cmdMainNavigation then returns to the order screen.
            click(row((ViewGroup) a.findViewById(R.id.listView), "411111******1111"));
            click(R.id.cmdMainNavigation);
            AppHost.placeOrder(a);
            assertTrue(order().getActiveOrder().isPaidByCard());
            for (int i = 0; i < 4 && !screen().equals("CompletedOrderFragment"); i++) poll();
            // For an order paid by card, the completed screen's main button offers payment instead
            // of closing.
            assertEquals("Оплатить картой", text(R.id.btnMain));

            click(R.id.btnMain);
            // The payment start request is sent, but without confirmation the finish request is
            // never sent. The toast joins an error prefix and the reason with a line break, and
            // the completed screen stays in place.
            assertNotNull(server.lastRequest(API + "card_payment_start"));
            assertEquals("Ошибка при выполнении платежа: \nПлатёж не подтверждён", ShadowToast.getTextOfLatestToast());
            assertNull(server.lastRequest(API + "card_payment_finished"));
            assertEquals("CompletedOrderFragment", screen());
        } finally {
            server.stop();
        }
    }
}
