package ru.calbeto.maximaclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import ru.calbeto.maximaclient.fragments.*;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.stubserver.DispatchServer;

/**
 * Each screen opens for the request code its process emits, inflates its layout and binds its views (every view
 * field of the fragment is set to a view of its type inside the screen's own layout).
 * Not here (the job tests open them): 15, 16, 17, 26, 28 need a placed order; 29 and 31 a registered client (referral
 * parameters, server messages); 38 shows only in agent mode, which nothing turns on.
 */
@RunWith(AppHost.FreshRunner.class)
public class ScreensTest {

    /** View fields the code declares but never binds (every use is null-checked or unreachable). */
    static final List<String> UNBOUND = Arrays.asList("AddressFromMapFragment.notSupportedView",
            "RegisterPhoneFragment.resetButton", "RegisterPhoneFragment.nameView", "InputCodeFragment.progressView");

    @Test
    public void eachScreenInflatesAndBindsItsViews() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            FragmentActivity a = (FragmentActivity) AppHost.launch(null).get();
            assertScreen(a, AddressFromMapFragment.class);
            // pickup, its confirmation, destination and tariff: the order process now holds its addresses
            for (int i = 0; i < 4; i++) {
                click(a, R.id.btnNext);
            }
            assertScreen(a, OrderSummaryFragment.class);
            // the order's options (loaded from the server), then a list option (the child seat) opens its values
            click(a, R.id.set_options);
            assertScreen(a, CreateOrderOptionsFragment.class);
            ListView options = a.findViewById(R.id.extraOptions);
            for (int i = 0; i < options.getCount(); i++) {
                if (options.getItemAtPosition(i).getClass().getSimpleName().equals("ListOption")) {
                    options.performItemClick(null, i, i);
                }
            }
            AppHost.idle(300);
            assertScreen(a, OrderOptionsListFragment.class);
            Object[] table = {
                    0, AddressFromMapFragment.class, 210, AddressSearchFromMapFragment.class,
                    250, AddressToMapFragment.class, 4, NewsFragment.class, 6, AddressListFragment.class,
                    7, ParamsFragment.class, 8, WebViewFragment.class, 10, AddressConfirmationFragment.class,
                    11, OrderSummaryFragment.class, 12, CommentFragment.class, 13, DateTimeFragment.class,
                    14, OrderCreatingFragment.class, 18, AddressConfirmationFragment.class,
                    21, AddressSearchFragment2.class, 23, CreateOrderOptionsFragment.class,
                    24, AddressConfirmationFragment.class, 25, AddressToSearchFragment.class,
                    30, ContactsSelectorFragment.class, 34, WebViewFragment.class, 36, WebViewFragment.class,
                    39, TariffSelectorFragment.class, 40, UserPriceFragment.class, 41, PreferencesFragment.class};
            for (int i = 0; i < table.length; i += 2) {
                open(a, (Integer) table[i], (Class<?>) table[i + 1]);
            }
            // registration: phone, code, promo code
            click(a, R.id.btnDrawerRegister);
            assertScreen(a, RegisterPhoneFragment.class);
            ((EditText) a.findViewById(R.id.etActivationCode)).setText("9001234567");
            click(a, R.id.btnReady);
            assertScreen(a, InputCodeFragment.class);
            open(a, 42, PromoCodeFragment2.class);

            // service desk: themes, a new message, replies, loading
            click(a, R.id.btnServiceDesk);
            assertScreen(a, FeedbackThemeFragment.class);
            ListView themes = a.findViewById(R.id.list);
            themes.performItemClick(null, 0, themes.getItemIdAtPosition(0));
            AppHost.idle(300);
            assertScreen(a, FeedbackMessageFragment.class);
            open(a, 33, FeedbackAnswersFragment.class);
            open(a, 45, FeedbackLoadingFragment.class);

            click(a, R.id.btnMyBankCards);
            assertScreen(a, BankCardsFragment.class);
            click(a, R.id.btnPromo);
            assertScreen(a, PromoCodeFragment.class);
        } finally {
            server.stop();
        }
    }

    /** The screen for a request code, as a process sends it to the activity. */
    static void open(FragmentActivity a, int code, Class<?> screen) throws Exception {
        MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(code));
        AppHost.idle(300);
        assertScreen(a, screen);
    }

    static void click(FragmentActivity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        AppHost.idle(1500);
    }

    static void assertScreen(FragmentActivity a, Class<?> screen) throws Exception {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertSame(screen, f == null ? null : f.getClass());
        View root = f.getView();
        assertNotNull(screen.getSimpleName(), root);
        for (Class<?> c = screen; c != BaseFragment.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String name = c.getSimpleName() + "." + field.getName();
                if (!View.class.isAssignableFrom(field.getType()) || UNBOUND.contains(name)) {
                    continue;
                }
                field.setAccessible(true);
                View v = (View) field.get(f);
                assertNotNull(name, v);
                while (v != root && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                assertSame(name + " outside the screen's layout", root, v);
            }
        }
    }
}
