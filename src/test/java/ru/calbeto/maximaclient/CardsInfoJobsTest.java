/*
 * Drives the app's drawer features end to end against the stub DispatchServer, in a fresh sandbox
 * per test. Each user step is a click, key event or touch sequence, followed by AppHost.idle so
 * worker threads and the main looper settle. find, text and screen look only inside the fragment
 * in R.id.container, so any step that swaps that fragment changes what they see. Results are read
 * as bracketed text dumps from texts, and checked against toasts, started intents and the stub
 * server's last recorded requests.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.fragments.options.ProcessContract;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.stubserver.DispatchServer;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.PayFormActivity;

/** Each from the app's start: bank cards, referral, news and messages, service desk, info pages, sharing. */
@RunWith(AppHost.FreshRunner.class)
public class CardsInfoJobsTest {
    /**
     * Shared by every test and helper; registered() asks it for the activation code, so it must be
     * set before that.
     */
    DispatchServer server;
    /**
     * The activity under test, set by registered or AppHost.launch before any helper runs, since
     * find, back and drawer all go through it.
     */
    Activity a;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void bankCardsListLinkDefaultRemove() throws Exception {
        registered("9001110001", true);
        drawer(R.id.btnMyBankCards);
        ListView list = (ListView) find(R.id.listView);
        // Before any card is linked, only the cash row and the add-card row are listed.
        assertEquals("[Наличные][Добавить карту]", texts(list));
        // the payment stand-in answers unpaid: linking is cancelled
        click(R.id.btnAddCard);
        payForm();
        assertEquals(a.getString(R.string.bank_cards__link_card_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals("[Наличные][Добавить карту]", texts(list));
        // the 1-rouble check payment passes: the new card is listed
        AcquiringSdk.addTestCard("c1", "430000******1234", "501");
        PayFormActivity.setTestResult(Activity.RESULT_OK, 77);
        click(R.id.btnAddCard);
        payForm();
        // Waits longer than a click does, so the app's requests after the payment finish before
        // the list is read.
        AppHost.idle(5500);
        assertEquals("[Наличные][430000******1234][Добавить карту]", texts(list));
        // a tap makes it the default card, stored on the server too
        list.getChildAt(1).performClick();
        AppHost.idle(2000);
        assertEquals("c1", ClientSession.getInstance().getDefcardId());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_check).getVisibility());
        assertTrue(server.lastRequest("/clientapi_2/change_profile_extra").toString().contains("PAYMENT_PARAMS:c1"));
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation first; positive presses its OK button.
        positive(ShadowDialog.getLatestDialog());
        AppHost.idle(6500);
        assertEquals("[Наличные][Добавить карту]", texts(list));
    }

    @Test
    public void referralCodeShareAndInviteContacts() throws Exception {
        // toMap is false: the welcome message stays, so closing it next leads to the promo prompt.
        registered("9001110002", false);
        click(R.id.btnClose);
        // the promo prompt after registration: a valid code credits the bonus
        ((TextView) find(R.id.etPromoCode)).setText("START");
        click(R.id.confirm);
        ShadowDialog.getLatestDialog().dismiss();
        drawer(R.id.btnRef);
        String code = text(R.id.my_promo_code_value);
        // texts wraps the code in brackets, so "[R42]" matches, and the substring below turns it
        // into "R42".
        assertTrue(code, code.matches("\\[R\\d+\\]"));
        code = code.substring(1, code.length() - 1);
        assertEquals("[100]", text(R.id.myBonuses));
        click(R.id.btn_share);
        // The share button starts a chooser; the send intent with the text is carried inside it as
        // EXTRA_INTENT.
        Intent share = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Мой код приглашения в такси: " + code, share.getStringExtra(Intent.EXTRA_TEXT));

        // Each row is name then phone, in the column order contacts() sets.
        contacts(new Object[]{"Борис", "+79005550001"}, new Object[]{"Вера", "+79005550002"}, new Object[]{"Глеб", "+79005550003"});
        click(R.id.btnFrends);
        // the rationale, then the system's permission prompt, granted
        positive(ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(a).getLastRequestedPermission();
        Shadows.shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 is PERMISSION_GRANTED; calling the callback here stands in for the system answering
        // the prompt.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        AppHost.idle(1000);
        ListView items = (ListView) find(R.id.items);
        assertEquals(3, items.getChildCount());
        // Rows 0 and 2 pick Борис and Глеб: hence "(2)" on the button and the two numbers joined
        // by ';' in row order.
        items.performItemClick(items.getChildAt(0), 0, 0);
        items.performItemClick(items.getChildAt(2), 2, 2);
        assertEquals("Отправить СМС (2)", ((TextView) find(R.id.btnSend)).getText().toString());
        click(R.id.btnSend);
        // no name yet: it is asked first
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.reason)).setText("Анна");
        positive(d);
        AppHost.idle(1500);
        // The SMS composer is started only after the name dialog is confirmed.
        Intent sms = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("+79005550001;+79005550003", sms.getStringExtra("address"));
        assertEquals("Заказывайте такси в нашем приложении, при регистрации введите код " + code, sms.getStringExtra("sms_body"));
        // both invitations reached the server: the referral screen counts them
        back();
        back();
        drawer(R.id.btnRef);
        assertEquals("[Получайте бонусы за друзей: 2 ]", text(R.id.textBonusWin));
    }

    @Test
    public void newsAndServerMessages() throws Exception {
        registered("9001110003", false);
        // the server's message is shown once and confirmed read
        assertEquals("[Добро пожаловать][Спасибо за регистрацию! Теперь можно заказывать такси.]", text(R.id.items));
        click(R.id.btnClose);
        assertNotNull(server.lastRequest("/clientapi_2/messages_confirm"));
        click(R.id.confirm);

        drawer(R.id.btnDrawerNews);
        ListView list = (ListView) find(R.id.list);
        // The news list is empty until it is pulled to refresh.
        assertEquals(0, list.getChildCount());
        pull();
        assertEquals("[Добро пожаловать][Ночной тариф]", texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The news dialog's text is read from its whole window, since it is not a fragment in the
        // container.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("[Спасибо, что выбрали наше такси!]"));
        ShadowDialog.getLatestDialog().dismiss();
        // swiped open, then deleted: it does not come back, not even from the server
        SwipeLayout row = (SwipeLayout) list.getChildAt(0);
        // Opened without animation, so the delete button under the row can be clicked at once.
        row.open(false);
        row.findViewById(R.id.delete).performClick();
        back();
        drawer(R.id.btnDrawerNews);
        pull();
        assertEquals("[Ночной тариф]", text(R.id.list));
        back();
        // The last back leaves the news screen for the map screen.
        assertEquals("AddressFromMapFragment", screen());
    }

    @Test
    public void serviceDeskTicketAndReplies() throws Exception {
        registered("9001110004", true);
        drawer(R.id.btnServiceDesk);
        ListView themes = (ListView) find(R.id.list);
        assertEquals("[Вопрос по заказу][Оплата картой][Работа приложения][Предложения]", texts(themes));
        // The adapter's own id for row 1 is passed, as a real tap would pass it.
        themes.performItemClick(themes.getChildAt(1), 1, themes.getAdapter().getItemId(1));
        AppHost.idle(500);
        assertEquals("[Оплата картой]", text(R.id.textCategory));
        click(R.id.btnSend);
        // An empty message is refused with a toast before anything is sent.
        assertEquals(a.getString(R.string.service_desk__input_error__empty_message), ShadowToast.getTextOfLatestToast());
        ((TextView) find(R.id.customMessage)).setText("Не проходит оплата");
        click(R.id.btnSend);
        assertEquals(a.getString(R.string.service_desk__send_message_success), ShadowToast.getTextOfLatestToast());
        // the next change of screen refreshes the profile: it tells of an answer, listed and marked read
        assertNull(server.lastRequest("/get_reply"));
        drawer(R.id.btnDrawerNews);
        AppHost.idle(1000);
        // With an unread answer, the news button opens the answers screen; at the end, with the
        // answer read, the same button opens the news screen.
        assertEquals("FeedbackAnswersFragment", screen());
        String replies = text(R.id.items);
        assertTrue(replies, replies.matches("\\[Ответ]\\[Здравствуйте! Обращение №\\d+ по теме «Оплата картой» принято, .*]\\[Вопрос]\\[Не проходит оплата]"));
        assertNotNull(server.lastRequest("/reply_read"));
        assertNotNull(server.lastRequest("/clientapi_2/confirm_read_service_desk_messages"));
        click(R.id.btnClose);
        back();
        drawer(R.id.btnDrawerNews);
        AppHost.idle(1000);
        assertEquals("NewsFragment", screen());
    }

    @Test
    public void aboutAndBecomeDriverPages() throws Exception {
        // A static flag; the fresh sandbox per test keeps it from reaching the other tests.
        AppConfig.agentMode = true; // the agent build: only it shows "become a driver"
        a = AppHost.launch(null).get();
        drawer(R.id.btnDrawerAbout);
        // The page header: back arrow, title and close, read as button texts.
        assertEquals("[←][О сервисе][✕]", texts(fragment().getView()));
        assertEquals(a.getString(R.string.about_url), Shadows.shadowOf((WebView) find(R.id.content)).getLastLoadedUrl());
        click(R.id.btnClose);
        drawer(R.id.btnDrawerBecomeDriver);
        assertEquals("[←][Стать водителем][✕]", texts(fragment().getView()));
        // the built-in target, passed on as it is
        String url = Shadows.shadowOf((WebView) find(R.id.content)).getLastLoadedUrl();
        // The loaded URL is exactly the current workflow process's key.
        assertEquals(((ProcessContract) WorkflowController.getInstance().getCurrent()).getKey(), url);
        assertFalse(url.isEmpty() || url.equals(a.getString(R.string.about_url)));
    }

    @Test
    public void drawerSharingStartsShareIntents() throws Exception {
        a = AppHost.launch(null).get();
        // Not set to the agent build here, so the become-driver button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btnDrawerBecomeDriver).getVisibility());
        // no Twitter app: the system's chooser
        a.findViewById(R.id.tweet).performClick();
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.social_message_drawer), send.getStringExtra(Intent.EXTRA_TEXT));
        // the VK app installed: straight to it
        ComponentName vk = new ComponentName("com.vkontakte.android", "Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity with a SEND text/plain filter, so the package manager now resolves
        // the share to the VK app.
        Shadows.shadowOf(a.getPackageManager()).addActivityIfNotPresent(vk);
        Shadows.shadowOf(a.getPackageManager()).addIntentFilterForActivity(vk, filter);
        a.findViewById(R.id.vk).performClick();
        send = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("com.vkontakte.android", send.getPackage());
        assertEquals(a.getString(R.string.social_message_drawer), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Launches and registers; toMap closes the welcome message and skips the promo prompt. */
    void registered(String phone, boolean toMap) throws Exception {
        // The same steps as AppHost.register, except that it waits 2500 ms after confirming and
        // stops on the messages screen instead of closing it.
        a = AppHost.launch(null).get();
        a.findViewById(R.id.btnDrawerRegister).performClick();
        AppHost.idle(500);
        ((TextView) a.findViewById(R.id.etActivationCode)).setText(phone);
        a.findViewById(R.id.btnReady).performClick();
        AppHost.idle(2000);
        ((TextView) a.findViewById(R.id.etActivationCode)).setText(server.codeFor("+7" + phone));
        a.findViewById(R.id.confirm).performClick();
        AppHost.idle(2500);
        // Each registration here ends on the server's welcome message.
        assertEquals("MessagesFragment", screen());
        if (toMap) {
            // Closes the welcome message, then confirms the promo prompt with its code field left
            // empty.
            click(R.id.btnClose);
            click(R.id.confirm);
        }
    }

    /** The host's side of the payment SDK's form: runs the stand-in form and hands its result back. */
    void payForm() throws Exception {
        // Must follow right after the click that opens the form, since the next started activity
        // is taken as the pay form.
        ShadowActivity sa = Shadows.shadowOf(a);
        Intent pay = sa.getNextStartedActivity();
        ShadowActivity form = Shadows.shadowOf(Robolectric.buildActivity(PayFormActivity.class, pay).setup().get());
        sa.receiveResult(pay, form.getResultCode(), form.getResultIntent());
        AppHost.idle(1000);
    }

    /** The phone's contact store, as the contacts provider answers the app's query. */
    void contacts(Object[]... rows) {
        // Any query to the content resolver gets this cursor, with display_name and data1 as name
        // and number.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("display_name", "data1"));
        cursor.setResults(rows);
        Shadows.shadowOf(a.getContentResolver()).setCursor(cursor);
    }

    /** Pulls the news down; the support library calls its listener when its spinner has animated in (frames the host does not draw). */
    void pull() throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) find(R.id.swiperefresh);
        // One gesture in 12 events over 110 ms: DOWN at y=50, ten MOVEs of 60 px each, then UP at
        // y=710.
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k <= 11; k++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, k == 0 ? MotionEvent.ACTION_DOWN : k < 11 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, 50 + k * 60, 0));
        assertTrue(layout.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        AppHost.idle(1500);
        assertFalse(layout.isRefreshing());
    }

    /** A drawer button, clicked only as a user could: when it is shown. */
    void drawer(int id) throws Exception {
        // A hidden button fails here instead of being clicked, as a user could not reach it.
        assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        click(a.findViewById(id));
    }

    void click(int id) throws Exception {
        click(find(id));
    }

    /**
     * Every click waits 1500 ms for the app's requests and screen changes to finish.
     */
    static void click(View v) throws Exception {
        v.performClick();
        AppHost.idle(1500);
    }

    /**
     * The support AlertDialog and the framework AlertDialog share no type with getButton, so each
     * is cast on its own.
     */
    static void positive(Dialog d) throws Exception {
        (d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        AppHost.idle(500);
    }

    void back() throws Exception {
        // Both down and up are sent, so the activity gets a full back press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle(1000);
    }

    Fragment fragment() {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Screens are compared by the container fragment's simple class name.
     */
    String screen() {
        return fragment().getClass().getSimpleName();
    }

    /**
     * Searches only the current fragment's views; drawer buttons are found through a.findViewById
     * instead.
     */
    View find(int id) {
        return fragment().getView().findViewById(id);
    }

    String text(int id) {
        return texts(find(id));
    }

    /** The texts of the visible text views under v, in order, each in brackets. */
    static String texts(View v) {
        // A hidden view adds nothing, and neither do its children; buttons and edit texts count,
        // since both are TextViews, as in "[←]".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder sb = new StringBuilder();
        // Children are walked in order, so the dump follows layout order, as in
        // "[Наличные][Добавить карту]".
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
