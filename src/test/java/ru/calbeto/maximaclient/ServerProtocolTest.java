package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.ApiClient;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.http.UrlBuilder;
import ru.calbeto.maximaclient.http.response.ActivationInfo;
import ru.calbeto.maximaclient.http.response.AuthResponse;
import ru.calbeto.maximaclient.http.response.ServerInfo;
import ru.calbeto.maximaclient.http.response.UserProfileResponse;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.stubserver.DispatchServer;

/**
 * The rules the dispatch server and the client share, each sent and read through the client's own ApiClient and
 * response classes. Not repeated here: finding the server from the assets (the direct entry), a wrong SMS code, a
 * call that did not come and a rejected promo code are driven through the screens in AccountJobsTest; an order by
 * an unknown uid (answer_code 1001, the app asks to register) in OrderingJobsTest.
 */
@RunWith(AppHost.FreshRunner.class)
public class ServerProtocolTest {

    static final String HOST = "127.0.0.1:18080";

    /** What ApiClient hands its listener: the request (its answer in getData()) or the error text. */
    static class Answer implements ResultListener {
        final CountDownLatch done = new CountDownLatch(1);
        HttpRequest data;
        String error;

        @Override
        public void onResult(long id, Object result) {
            data = (HttpRequest) result;
            done.countDown();
        }

        @Override
        public void onRequestError(long id, String message, Object result) {
            error = message;
            done.countDown();
        }

        Answer await() throws InterruptedException {
            assertTrue("no answer", done.await(15, TimeUnit.SECONDS));
            return this;
        }
    }

    static ApiClient api() {
        if (HttpClient.client == null) HttpClient.restart(); // as the app's start does
        AppConfig.apiKey = HOST; // as discovery leaves it
        return ApiClient.getInstance();
    }

    /** Server entries of the other kinds: a URL that names the server, and an intermediate lookup by service id. */
    @Test
    public void otherServerEntriesNameTheServerAndADeadOneIsAnError() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Answer byUrl = new Answer();
            api().requestIdentity(1, "http://" + HOST + "/server_address", byUrl);
            ServerInfo info = ServerInfo.create(byUrl.await().data);
            assertFalse(info.isFailed());
            assertEquals(HOST, info.getServer());

            Answer byId = new Answer();
            api().requestIdentity(2, UrlBuilder.getServerAddressByIdUrl(HOST, "demo"), byId);
            assertEquals(HOST, ServerInfo.create(byId.await().data).getServer());
            Answer unknownId = new Answer();
            api().requestIdentity(3, UrlBuilder.getServerAddressByIdUrl(HOST, "other"), unknownId);
            ServerInfo failed = ServerInfo.create(unknownId.await().data);
            assertTrue(failed.isFailed());
            assertEquals("Неизвестный идентификатор сервиса: other", failed.getErrorMessage());

            // the ping the initializer uses: an answer is success, a dead address an error (then the next entry)
            Answer ping = new Answer();
            api().ping(4, HOST, ping);
            assertNotNull(ping.await().data);
            Answer dead = new Answer();
            api().ping(5, "127.0.0.1:1", dead);
            assertNull(dead.await().data);
            assertNotNull(dead.error);
        } finally {
            server.stop();
        }
    }

    /** get_code, check_code with a promo code and get_profile, as the activation and the service read them. */
    @Test
    public void registrationAndProfileAnswers() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Answer bad = new Answer();
            api().getCode(1, "+7900123", "", "Анна", bad);
            ActivationInfo refused = ActivationInfo.create(bad.await().data);
            assertTrue(refused.isFailed());
            assertEquals("Неверный номер телефона", refused.getErrorMessage());

            Answer sent = new Answer();
            api().getCode(2, "+79001234567", "", "Анна", sent);
            ActivationInfo activation = ActivationInfo.create(sent.await().data);
            assertEquals("OK", activation.result);
            assertEquals("+79001234567", activation.clientPhone);
            assertEquals(0, activation.activationMode);
            assertEquals("+74950000000", activation.activationPhones); // the numbers a confirming call comes from
            assertTrue(activation.usePromoCode); // no promo code given yet: the prompt follows the registration
            assertTrue(activation.guid.length() > 10);

            // the promo code may come with the SMS code: its bonus text is the extra message of the answer
            Answer checked = new Answer();
            api().checkCode(3, activation.guid, server.codeFor("+79001234567"), "start", checked);
            AuthResponse auth = AuthResponse.fromObject(checked.await().data);
            assertFalse(auth.isFailed());
            assertEquals("+79001234567", auth.getPhone());
            assertEquals("Анна", auth.name);
            assertEquals("Промокод принят: начислено бонусов 100", auth.extraMessage2);

            ClientSession.getInstance().setUid(auth.getUid());
            Answer profile = new Answer();
            api().getProfile(4, HOST, auth.hash, profile);
            UserProfileResponse me = UserProfileResponse.of(profile.await().data);
            assertFalse(me.needAuthorization);
            assertEquals(auth.getUid(), me.uid);
            assertEquals(100, me.bonusesAvailable);
            assertFalse(me.allowPromoInput); // read only behind isPremium()
            assertTrue(me.hasMessagesConfirm());
        } finally {
            server.stop();
        }
    }

    /** The server lost the client (a uid it does not know): the app asks to register, and "Register" opens it. */
    @Test
    public void clientTheServerForgotIsAskedToRegister() throws Exception {
        DispatchServer server = AppHost.startServer();
        Activity a;
        try {
            a = AppHost.launch(null).get();
            AppHost.register(a, server, "9001234567");
        } finally {
            server.stop();
        }
        server = AppHost.startServer(); // started anew, it knows no client
        try {
            a.findViewById(R.id.confirm).performClick(); // "skip" the promo prompt: back on the map, the app reconnects
            AppHost.idle(2000);
            AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.question_need_autorization),
                    ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle(1500);
            assertTrue(((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterPhoneFragment);
        } finally {
            server.stop();
        }
    }
}
