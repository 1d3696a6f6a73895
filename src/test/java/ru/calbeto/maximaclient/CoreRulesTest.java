/*
 * Checks the rules the jobs rest on: how request bodies are built, how the stub server's answers
 * and errors parse, the config read from the assets, encryption, and version comparison. Tests
 * that need answers start a DispatchServer and stop it in finally, and send raw bodies to it
 * through post. The device position lives in static AppConfig fields, so the test that sets it
 * saves and restores the old values.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.InstanceId;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.http.response.JsonResponse;
import ru.calbeto.maximaclient.http.response.KeyValueListResponse;
import ru.calbeto.maximaclient.http.response.OrderStatsResponse;
import ru.calbeto.maximaclient.http.response.ServerVersionResponse;
import ru.calbeto.maximaclient.http.response.TextResponse;
import ru.calbeto.stubserver.DispatchServer;
import ru.calbeto.utils.CompareResult;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.VersionUtils;

/** The rules the jobs rest on: request bodies, answers and errors, the config assets, encryption, version check. */
@RunWith(AppHost.FreshRunner.class)
public class CoreRulesTest {

    @Test
    public void requestBodiesAreOneKeyValueLinePerField() {
        // The position is static and shared by every later test in this JVM, so it is saved here
        // and restored in finally.
        double lat = AppConfig.lastLatitude, lon = AppConfig.lastLongitude;
        try {
            // With a zero position the body has no client_location line, so the asserted ending
            // runs straight from client_type to uid.
            AppConfig.lastLatitude = 0;
            AppConfig.lastLongitude = 0;
            String noPosition = RequestUtils.buildUidParams("42");
            assertTrue(noPosition, noPosition.startsWith("app_type=client_android\nver="));
            assertTrue(noPosition, noPosition.endsWith("\nclient_type=1\nuid=42\n"));
            AppConfig.lastLatitude = 55.75;
            AppConfig.lastLongitude = 37.62;
            // The position is written with seven decimals and joined by '~', so 55.75 becomes
            // 55.7500000. It follows uid in buildUidParams, and follows client_id and client_type
            // in buildRequestParams.
            assertTrue(RequestUtils.buildUidParams("42").endsWith("\nuid=42\nclient_location=55.7500000~37.6200000\n"));
            assertTrue(RequestUtils.buildRequestParams(5).endsWith("\nclient_id=5\nclient_type=1\nclient_location=55.7500000~37.6200000\n"));
        } finally {
            AppConfig.lastLatitude = lat;
            AppConfig.lastLongitude = lon;
        }

        Order2 order = new Order2();
        AddressItem from = new AddressItem(7, "Садовая улица, 5", "", 55.75, 37.62, "place", AddressItemNameMode.Default);
        from.entrance = "2";
        // The CR LF pair must come out as a single #\# marker, as in from_comment=код 12#\#звонить
        // below, not as two markers.
        from.comment = "код 12\r\nзвонить";
        order.setFromAddress(from);
        // Id 0 is expected to produce no to1_id line (checked below), while the from address's id
        // 7 gives from_id=7.
        order.setToAddress(new AddressItem(0, "Лесная улица, 3", "", 55.754, 37.6, "house", AddressItemNameMode.Default));
        AddressItem last = new AddressItem(0, "Школьная улица, 1", "", 55.741, 37.61, "house", AddressItemNameMode.Default);
        last.comment = "у\nподъезда";
        // Added after the to address, so it is sent as to2 and to_count becomes 2.
        order.addAddress(last);
        order.comment = "первая\nвторая";
        order.phone = "+79001234567";
        order.callbackPhone = "+79001234567";
        // With setTime(9, 5), these are expected as date_time=02.01.2030 09:05: day first,
        // zero-padded.
        order.setDate(2030, 1, 2);
        order.setTime(9, 5);
        String body = order.toRequestString();
        // Every line needs a key before '=', so no empty line and no raw line break from a comment
        // may reach the body.
        for (String line : body.split("\n")) {
            assertTrue(line, line.indexOf('=') > 0);
        }
        for (String field : new String[]{"from=Садовая улица, 5", "from_geo=55.7500000~37.6200000", "from_id=7",
                "from_entrance=2", "from_comment=код 12#\\#звонить", "to_count=2", "to1=Лесная улица, 3",
                "to2_geo=55.7410000~37.6100000", "to2_comment=у#\\#подъезда", "is_specified_time=true", "preliminary=false",
                "date_time=02.01.2030 09:05", "phone=+79001234567", "comment=первая#\\#вторая"}) {
            // Both the body and the field are wrapped in newlines, so a field matches only as a
            // whole line, including the first line and not as the prefix of a longer value.
            assertTrue(field + " in " + body, ("\n" + body).contains("\n" + field + "\n"));
        }
        // A callback phone equal to the phone is left out of the body.
        assertFalse(body.contains("to1_id=") || body.contains("callback_phone="));
        order.callbackPhone = "+79007654321";
        // A callback phone that differs from the phone is sent.
        assertTrue(order.toRequestString().contains("\ncallback_phone=+79007654321\n"));
        // answers carry the line break back as #\# or #-#
        assertEquals("а\nб\nв", StringUtils.decode("а#\\#б#-#в"));
    }

    @Test
    public void answersOfTheServerParseAndErrorsAreFailures() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            // The base ends in a newline, so further fields can simply be appended to it, as the
            // create_order call does.
            String base = RequestUtils.buildUidParams("unknown");
            ru.calbeto.maximaclient.http.response.AppConfig app =
                    new ru.calbeto.maximaclient.http.response.AppConfig(post("/clientapi_2/get_app", base));
            // The parsed error message is passed as the assertion text, so a failure shows the
            // server's reason.
            assertFalse(app.getErrorMessage(), app.isFailed());
            assertEquals("127.0.0.1:18080", app.serviceDeskUrl);
            assertEquals(1, app.addrSearchMode);
            assertTrue(app.tariffsStep && app.anyAddrTo && !app.anyAddrFrom);
            assertTrue(app.paymentCardsAllowed);
            assertEquals("stub-terminal", app.terminalId);
            assertEquals(2, app.scores.get(5).size());
            assertEquals(60, app.readTimeout);
            // without create_order_params the search mode stays unset (-1000); inside it, a missing one is 0
            assertEquals(-1000, new ru.calbeto.maximaclient.http.response.AppConfig("{\"result\":\"OK\"}").addrSearchMode);
            assertEquals(0, new ru.calbeto.maximaclient.http.response.AppConfig(
                    "{\"result\":\"OK\",\"create_order_params\":{}}").addrSearchMode);

            // an unknown uid: an error answer with code 1001 (the order process asks for registration on it)
            OrderStatsResponse created = new OrderStatsResponse(post("/clientapi_2/create_order", base + "from_geo=55.75~37.62\n"));
            // A refusal still parses: it is marked failed and carries its code and message, and
            // order stays null.
            assertTrue(created.isFailed());
            assertEquals(1001, created.getErrorCode());
            assertEquals("Требуется авторизация", created.getErrorMessage());
            assertNull(created.order);
            // not JSON at all (a proxy's page): a failure, not an exception
            JsonResponse page = new JsonResponse("<html>502</html>");
            assertTrue(page.isFailed());

            // text answers of the service desk
            KeyValueListResponse themes = new KeyValueListResponse(post("/get_chain_categoryes", base));
            assertFalse(themes.isError());
            assertEquals(4, themes.items.size());
            TextResponse ticket = new TextResponse(post("/new_chain_and_ticket", base + "id_class=1\nmessage=a\n"));
            assertTrue(ticket.isError());
            assertEquals("Требуется авторизация", ticket.getErrorMessage());
        } finally {
            server.stop();
        }
    }

    @Test
    public void configComesFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // versionCheckHost, the stored search mode and testMode take the asserted values only
        // after applyParams has read the assets.
        AppConfig.applyParams(context);
        assertEquals("127.0.0.1:18080", AppConfig.versionCheckHost);
        assertEquals(1, AppConfig.readInt(context, AppConfig.addressSearchModeKey, 0));
        assertFalse(AppConfig.testMode);

        // a stored index beyond the list falls back to the first server
        prefs.edit().putInt("active_server_index", 3).commit();
        // commit() is synchronous, so the index 3 written above is visible here. The fallback also
        // writes 0 back to the preferences.
        InstanceId server = AppConfig.getActiveServer(context, prefs);
        assertEquals(2, server.port); // a direct address
        assertEquals("127.0.0.1:18080", server.host);
        assertEquals(0, prefs.getInt("active_server_index", -1));
        // Rotating from here leaves the stored index at 0 again.
        AppConfig.rotateServer(context, prefs);
        assertEquals(0, prefs.getInt("active_server_index", -1));
    }

    @Test
    public void cryptoPassesTextWithoutKeyAndRoundTripsWithIt() throws Exception {
        CryptoUtils crypto = CryptoUtils.getInstance();
        String text = "uid=42\ncomment=Привет#\\#мир\n";
        // An empty key and IV, or null ones, pass the text through unchanged in both directions.
        assertEquals(text, crypto.encrypt(text, new byte[0], new byte[0]));
        assertEquals(text, crypto.decrypt(text, null, null));
        // The key and the IV are each 16 ASCII bytes.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        String sealed = crypto.encrypt(text, key, iv);
        assertNotEquals(text, sealed);
        // The sealed text differs from the input and has no line break. Decrypting it with the
        // same key and IV restores the Cyrillic text and the #\# marker exactly.
        assertFalse(sealed.contains("\n"));
        assertEquals(text, crypto.decrypt(sealed, key, iv));
    }

    @Test
    public void versionCheckComparesTheServerVersionByNumbers() throws Exception {
        DispatchServer server = AppHost.startServer();
        String version;
        try {
            // This request sends only id=demo, not the uid parameters.
            version = new ServerVersionResponse(post("/instance_info", "id=demo")).serverVersion;
        } finally {
            server.stop();
        }
        assertEquals("4.2", version);
        // the order process goes on when "4.0" compares Less than the server's version over two numbers
        assertEquals(CompareResult.Less, VersionUtils.compareVersions("4.0", version, 2));
        // Versions are compared as numbers, not as text: 4 < 10, even though "4" sorts after "1".
        assertEquals(CompareResult.Less, VersionUtils.compareVersions("4.0", "10.0", 2));
        // Only the first two numbers count, so the third number, 9, is ignored and the result is
        // Equal.
        assertEquals(CompareResult.Equal, VersionUtils.compareVersions("4.0", "4.0.9", 2));
        // 4 > 3 decides the result, so the minor numbers 0 and 12 are never compared.
        assertEquals(CompareResult.Greater, VersionUtils.compareVersions("4.0", "3.12", 2));
        // a first start (no stored version) compares Less
        assertEquals(CompareResult.Less, VersionUtils.compareVersions("", "2.12.17", 3));
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the body as UTF-8, and the answer is
     * read back as UTF-8. Error answers must reach the parsers as bodies, because a status of 400
     * or more would make getInputStream throw.
     */
    static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        c.setDoOutput(true);
        // The output stream is closed before reading, so the request is complete when the answer
        // is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
