/*
 * Builds and sends the client's server calls. Most public methods first check that a base URL is
 * present. Each then builds a newline-separated key=value body and queues it on HttpClient, either
 * through sendRequestEx or as a hand-built HttpRequest. Bodies sent through postRequest start with
 * RequestUtils.buildDefaultParams and are encrypted with CryptoUtils using AppConfig's key and IV.
 * The caller's ResultListener is stored in pendingCallbacks under the request id. When the HTTP
 * layer calls back through onSuccess or onError, that listener is taken out under callbacksLock
 * and invoked once. One shared instance is handed out by getInstance.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.marker.Marker;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.options.ListOption;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.helpers.AppInfo;
import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.helpers.http.ResponseListener;
import ru.calbeto.maximaclient.http.UrlBuilder;
import ru.calbeto.maximaclient.http.response.BitmapHolder;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.UserException;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;

/**
 * Acts both as the outgoing API (ServerApi) and as the sink for every response it queues
 * (ResponseListener). Each HttpRequest here is created with this as its listener, so responses
 * route back through onSuccess and onError.
 */
public class ApiClient implements ServerApi, ResponseListener {
    /**
     * Created lazily inside getInstance while instanceLock is held, so concurrent first calls
     * still end up with a single object.
     */
    static ApiClient instance = null;
    static Object instanceLock = new Object();
    /**
     * Guards every read and write of pendingCallbacks, both in registerCallback and in the two
     * response handlers.
     */
    private volatile Object callbacksLock = new Object();
    /**
     * No-op listener for sendDeviceToken, which has no caller to notify. The request is still
     * registered, so its response finds an entry, removes it and is then dropped.
     */
    ResultListener emptyCallback = new ResultListener() {
        @Override
        public void onResult(long callId, Object result) {
        }

        @Override
        public void onRequestError(long callId, String errorMessage, Object result) {
        }
    };
    /**
     * Request id to listener. An entry is added before a request is queued and removed by the
     * first onSuccess or onError carrying that id. Responses with no entry are ignored.
     */
    HashMap<Long, ResultListener> pendingCallbacks = new HashMap<>();

    /**
     * The first registration for an id wins. If a caller reuses a callId that is still pending,
     * the new callback is not stored, and the response goes to the earlier listener.
     */
    private void registerCallback(long id, ResultListener callback) {
        synchronized (callbacksLock) {
            Long longId = id;
            if (!pendingCallbacks.containsKey(longId)) {
                pendingCallbacks.put(longId, callback);
            }
        }
    }

    /**
     * Always encrypts the body, because secure is passed as true; forceSSL only selects
     * req.secure.
     */
    private void sendRequest(boolean forceSSL, long callId, String url, String requestData,
                             ResultListener callback) {
        sendRequestEx(forceSSL, callId, url, requestData, callback, true);
    }

    /**
     * Parameter roles as written: forceSSL sets req.secure, while secure decides both req.encrypt
     * and whether the body is encrypted. If building or queueing throws, the error is reported at
     * once through callback.onRequestError with a null result.
     */
    private void sendRequestEx(boolean forceSSL, long callId, String url, String requestData,
                               ResultListener callback, boolean secure) {
        // Zero means the caller has no id yet, so a fresh one is taken from IdGenerator and the
        // listener receives that id.
        if (callId == 0) {
            callId = IdGenerator.nextLongId();
        }
        HttpRequest req = new HttpRequest(callId, url, this);
        try {
            req.mode = 1;
            req.secure = forceSSL;
            req.encrypt = secure;
            req.body = secure
                    ? CryptoUtils.getInstance().encrypt(requestData, AppConfig.cryptoKey, AppConfig.cryptoIv)
                    : requestData;
            // The listener is registered before the request is queued, so it is already in place
            // whenever the response arrives.
            registerCallback(req.getId(), callback);
            HttpClient.enqueue(req);
        } catch (Exception ex) {
            LogHelper.logException(ex);
            callback.onRequestError(callId, ex.getMessage(), null);
        }
    }

    /**
     * Every caller shares this one instance, and with it the single pendingCallbacks map.
     */
    public static ApiClient getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ApiClient();
            }
            return instance;
        }
    }

    /**
     * Puts the default parameters in front of the caller's fragment. Most callers start their
     * fragment with a newline so their first key sits on its own line; for example "\nhash=5"
     * becomes defaults followed by "\nhash=5".
     */
    private void postRequest(long callId, String url, String params, ResultListener callback) {
        sendRequest(false, callId, url, RequestUtils.buildDefaultParams() + params, callback);
    }

    /**
     * An empty or null base URL is treated as having no server. The localized no-connection
     * message goes to the callback if there is one, and false tells the caller to stop. A null
     * callback is allowed, as in sendDeviceToken.
     */
    private boolean hasConnection(long callId, String url, ResultListener callback) {
        if (StringUtils.isEmpty(url)) {
            if (callback != null) {
                String s = AppApplication.getContext().getString(R.string.error__no_server_connection);
                callback.onRequestError(callId, s, null);
            }
            return false;
        }
        return true;
    }

    /**
     * Same check and same message as hasConnection. Nearly all methods that take a base URL call
     * this one.
     */
    private boolean hasConnectionReport(long callId, String url, ResultListener callback) {
        if (StringUtils.isEmpty(url)) {
            if (callback != null) {
                String s = AppApplication.getContext().getString(R.string.error__no_server_connection);
                callback.onRequestError(callId, s, null);
            }
            return false;
        }
        return true;
    }

    /**
     * Sends a body that holds only the default parameters.
     */
    private void postSimple(long callId, String url, ResultListener callback) {
        postRequest(callId, url, "", callback);
    }

    /**
     * Holds nothing to release; each call is an independent queued request.
     */
    @Override
    public void disconnect() {
    }

    /**
     * opId is used as the call id only for the no-connection error. The real request gets a fresh
     * id from IdGenerator, so onResult and onRequestError for it carry that new id, not opId.
     */
    @Override
    public void confirmCustomPriceOperation(int opId, String baseUrl, final ResultListener callback2) {
        if (!hasConnectionReport(opId, baseUrl, callback2)) return;

        long callId = IdGenerator.nextLongId();
        StringBuilder requestParams = new StringBuilder();
        // The body is "\nid_operation=<opId>\n".
        requestParams.append("\n");
        requestParams.append("id_operation");
        requestParams.append("=");
        requestParams.append(opId);
        requestParams.append("\n");
        postRequest(callId, UrlBuilder.confirmCustomPriceOperationUrl(baseUrl),
                requestParams.toString(), callback2);
    }

    /**
     * Cancels by the same id under which sendRequestEx registered the request.
     */
    @Override
    public void cancelRequest(long callId) {
        HttpClient.cancel(callId);
    }

    /**
     * Body: "\nver=1\ncounter=<msgId>". It is encrypted and follows the default parameters.
     */
    @Override
    public void confirmReadServiceDeskMessages(final long callId, int msgId, String baseUrl, final ResultListener callback2) {
        if (!hasConnectionReport(callId, baseUrl, callback2)) return;

        StringBuilder requestData = new StringBuilder();
        requestData.append("\nver=1");
        requestData.append("\ncounter=" + msgId);
        postRequest(callId, UrlBuilder.confirmReadServiceDeskMessagesUrl(baseUrl), requestData.toString(), callback2);
    }

    /**
     * Skips the base URL check because the URL comes from UrlBuilder alone. The whole body is
     * buildRequestParams(mode), encrypted, with no default parameters in front.
     */
    @Override
    public void getClientId(long callId, int mode, final ResultListener callback) {
        sendRequest(false, callId, UrlBuilder.getClientIdUrl(), RequestUtils.buildRequestParams(mode), callback);
    }

    @Override
    public void requestCrewsInfo(long callId, String baseUrl,
                               double latitude, double longitude, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder params = new StringBuilder();

        // GeoUtils.formatCoordinates turns the raw latitude and longitude into the single pos
        // value.
        params.append(String.format("\npos=%s", GeoUtils.formatCoordinates(latitude, longitude)));
        postRequest(callId, UrlBuilder.requestCrewsInfoUrl(baseUrl), params.toString(), callback);
    }

    /**
     * The argument named status is sent as order_id and _phone as state. The free-form params
     * string is appended verbatim on its own line.
     */
    @Override
    public void getOrderDetailInfo(final long callId, String baseUrl, int status,
                            int _phone, long hash, GeoPoint2 pos,
                            String orderGuidId, String params, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder content = new StringBuilder();

        content.append(String.format("\norder_id=%d", status));
        content.append(String.format("\nstate=%d", _phone));
        content.append(String.format("\nhash=%d", hash));
        content.append(String.format("\npos=%s", GeoUtils.toDisplayString(pos)));
        content.append(String.format("\n%s\n", params));
        postRequest(callId, UrlBuilder.getOrderDetailInfoUrl(baseUrl), content.toString(), callback);
    }

    /**
     * tripId goes out as id_o and pos_id as id_d.
     */
    @Override
    public void getById(long callId, String baseUrl,
                             int tripId, int pos_id, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;
        StringBuilder content = new StringBuilder();
        content.append("\nid_o=" + tripId);
        content.append("\nid_d=" + pos_id);
        postRequest(callId, UrlBuilder.getByIdUrl(baseUrl), content.toString(), callback);
    }

    /**
     * Sent unencrypted and without the default parameters, since sendRequestEx gets secure=false.
     * The member fields that identify the sender are therefore written into this body directly.
     */
    @Override
    public void newChainAndTicket(long callId, String baseUrl, final int tripClass, String message,
                         OrderKey order, OrderKey peer,
                         final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        Calendar calendar = GregorianCalendar.getInstance();

        // create_datetime is the current time as day.month.year hours:minutes:seconds in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        // The phone, the product string, the app version name and the OS version, one per line,
        // are later encoded together as the single chain_comment value.
        StringBuilder aboutAppInfo = new StringBuilder();
        aboutAppInfo.append(ClientSession.getInstance().getPhone())
                .append('\n')
                .append(AppConfig.testMode ? "service;android;client" : "taxi;android;client")
                .append('\n')
                .append(AppInfo.resolveVersionName(WorkflowController.getInstance().getContext()))
                .append('\n')
                .append(AppInfo.getOsVersion())
                .append('\n');

        StringBuilder content = new StringBuilder();

        content.append("product_type=1");
        content.append('\n');
        content.append("ver=1");
        content.append('\n');
        content.append("member_type=1");
        content.append('\n');
        content.append("id_member=");
        content.append(ClientSession.getInstance().getClientIdNew());
        content.append('\n');
        content.append("member_info=");
        content.append(ClientSession.getInstance().getUid());
        content.append('\n');
        content.append("create_datetime=");
        content.append(sdf.format(calendar.getTime()));
        content.append('\n');
        content.append("id_class=");
        content.append(tripClass);
        content.append('\n');
        content.append("message=");
        // The message goes through StringUtils.encode before it enters the key=value body.
        content.append(StringUtils.encode(message));
        content.append('\n');
        content.append("chain_comment=");
        content.append(StringUtils.encode(aboutAppInfo.toString()));
        content.append('\n');
        // A null order leaves order_ident out. Otherwise it is originId_destinationId_id; for
        // example originId 12, destinationId 3 and id 456 give "12_3_456".
        if (order != null) {
            content.append("order_ident=");
            content.append(String.format("%d_%d_%d", order.originId, order.destinationId, order.id));
            content.append('\n');
        }

        // Peer fields are sent only when OrderKey.isEmpty(peer) is false. originId maps to peer_id
        // and destinationId to peer_id_domain.
        if (!OrderKey.isEmpty(peer)) {
            content.append("peer_id=");
            content.append(peer.originId);
            content.append('\n');

            content.append("peer_id_domain=");
            content.append(peer.destinationId);
            content.append('\n');
        }

        sendRequestEx(false, callId, UrlBuilder.newChainAndTicketUrl(baseUrl), content.toString(), callback, false);
    }

    @Override
    public void getProfile(long callId, String baseUrl, long hash, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        if (!hasConnectionReport(callId, baseUrl, callback)) return;
        StringBuilder content = new StringBuilder();
        content.append(String.format("\nhash=%d", hash));
        postRequest(callId, UrlBuilder.getProfileUrl(baseUrl), content.toString(), callback);
    }

    /**
     * place is dereferenced for both the reason text and reason_id, so a null place throws before
     * anything is queued.
     */
    @Override
    public void cancelOrder(long callId, String baseUrl, String phone, int orderId, Place place,
                             ResultListener callback) {

        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder reqData = new StringBuilder();
        reqData.append("\norder_id=" + orderId);
        reqData.append("\nreason=" + StringUtils.encode(place.getDisplayName()));
        reqData.append("\nreason_id=" + place.id);
        postRequest(callId, UrlBuilder.cancelOrderUrl(baseUrl), reqData.toString(), callback);

    }

    /**
     * A zero timestamp sends date_time=0. Otherwise the epoch milliseconds are formatted as
     * day.month.year hours:minutes in the device's default time zone.
     */
    @Override
    public void getTariffs(long callId, String baseUrl, String phone, long dateTimestamp, ResultListener callback) {

        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestBody = new StringBuilder();

        String date_time = "0";
        if (dateTimestamp != 0) {
            date_time = String.format("%td.%<tm.%<tY %<tH:%<tM", dateTimestamp);
        }
        requestBody.append("\ndate_time=").append(date_time).append("\n");

        postRequest(callId, UrlBuilder.getTariffsUrl(baseUrl), requestBody.toString(), callback);
    }

    /**
     * No base URL check; the URL is built from AppConfig.apiKey. errMsg is sent as promo and
     * userPhone, encoded, as name. An empty or null errMsg becomes "" so the body carries "promo="
     * rather than "promo=null".
     */
    @Override
    public void getCode(long callId, String phone, String errMsg, String userPhone, ResultListener callback) {
        if (StringUtils.isEmpty(errMsg)) {
            errMsg = "";
        }
        // buildRequestParams(-1) opens this fragment, and postRequest still puts the default
        // parameters in front of it.
        StringBuilder requestBody = new StringBuilder(RequestUtils.buildRequestParams(-1));
        requestBody.append("phone=").append(phone).append("\n");
        requestBody.append("promo=").append(errMsg).append("\n");
        requestBody.append("name=").append(StringUtils.encode(userPhone));
        postRequest(callId, UrlBuilder.getCodeUrl(AppConfig.apiKey), requestBody.toString(), callback);
    }

    /**
     * Uses hasConnection rather than hasConnectionReport; the check and message are the same. The
     * body carries only the geo point as text from GeoUtils.toDisplayString.
     */
    @Override
    public void getByGeo(long callId, String baseUrl, String addr,
                              GeoPoint2 pos, final ResultListener callback) {
        if (!hasConnection(callId, baseUrl, callback)) return;

        StringBuilder requestData = new StringBuilder();
        requestData.append('\n');
        requestData.append("geo=");
        requestData.append(GeoUtils.toDisplayString(pos));
        postRequest(callId, UrlBuilder.getByGeoUrl(baseUrl), requestData.toString(), callback);
    }

    /**
     * Built by hand: forced secure, body not encrypted, and no default parameters. The uuid goes
     * both into the URL and into the body as "id=<uuid>".
     */
    @Override
    public void getInstanceInfo(long callId, String baseUrl, String _uuid, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;
        try {
            HttpRequest req = new HttpRequest(callId, UrlBuilder.getInstanceInfoUrl(baseUrl, _uuid), this);
            req.mode = 1;
            req.secure = true;
            req.encrypt = false;
            req.body = "id=" + _uuid;
            registerCallback(req.getId(), callback);
            HttpClient.enqueue(req);
        } catch (Exception ex) {
            LogHelper.logException(ex);
            callback.onRequestError(callId, ex.getMessage(), null);
        }
    }

    /**
     * No base URL check. Each flag is appended only when true, and failed_reason only together
     * with is_failed. For example, success alone with order 7 gives
     * "\norder_id=7\nprovider=<id>\nis_success=1".
     */
    @Override
    public void cardPaymentFinished(long callId, String baseUrl, String providerId,
                          OrderKey order, boolean success, boolean canceled, boolean failed,
                          String failureReason, final ResultListener callback) {
        StringBuilder params = new StringBuilder();
        params.append("\n");
        params.append("order_id").append("=").append(order.id);
        params.append("\n");
        params.append("provider").append("=").append(providerId);
        if (success) {
            params.append("\n");
            params.append("is_success").append("=").append(1);
        }
        if (canceled) {
            params.append("\n");
            params.append("is_canceled").append("=").append(1);
        }
        if (failed) {
            params.append("\n");
            params.append("is_failed").append("=").append(1);
            params.append("\n");
            params.append("failed_reason").append("=").append(StringUtils.encode(failureReason));
        }
        postRequest(callId, UrlBuilder.cardPaymentFinishedUrl(baseUrl),
                params.toString(), callback);
    }

    /**
     * Walks only the options whose isChanged() is true. A ListOption named "tariff"
     * (case-insensitive) is not sent as an option; instead it sets order.tariffId, but only when
     * selectedIndex is above 0. Every other changed option becomes option_N=key, with N counting
     * from 0, and prefs_counter holds that count. Example: changed tariff at index 2, then A, then
     * B gives tariffId=2, option_0=A, option_1=B, prefs_counter=2.
     */
    @Override
    public void createOrder(long callId, String baseUrl, String timezone,
                           Order2 order, long editingId, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestParams = new StringBuilder();
        int orderOptions = 0;
        if (order.options != null) {
            for (Option opt : order.options) {
                if (!opt.isChanged()) continue;

                if (opt instanceof ListOption && opt.getName().equalsIgnoreCase("tariff")) {
                    ListOption selectedOpt = (ListOption) opt;
                    if (selectedOpt.selectedIndex > 0) {
                        order.tariffId = selectedOpt.selectedIndex;
                    }
                } else {
                    requestParams.append("option_" + orderOptions + "=" + opt.getKey() + "\n");
                    orderOptions++;
                }
            }
        }
        requestParams.append("\n");
        requestParams.append("prefs_counter=" + orderOptions).append("\n");

        // toRequestString runs after the loop, so the tariffId set above is already on the order.
        // editingId is sent as creation_id.
        postRequest(callId, UrlBuilder.createOrderUrl(baseUrl),
                requestParams.toString() + order.toRequestString() + "\ncreation_id=" + editingId, callback);
    }

    /**
     * Keys are joined with ';' by appendDelimited. The delim flag it returns says whether the next
     * key needs a separator first. With null keys the body is just "msg_idents=".
     */
    @Override
    public void requestPushMessages(final long callId, String baseUrl,
                                 Vector<OrderKey> keys, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestData = new StringBuilder();
        requestData.append("msg_idents").append("=");
        if (keys != null) {
            boolean delim = false;
            for (OrderKey obj : keys) {
                delim = StringUtils.appendDelimited(requestData, obj.toString(), ";", delim);
            }
        }

        postRequest(callId, UrlBuilder.pushMsgUrl(baseUrl), requestData.toString(), callback);
    }

    @Override
    public void requestIdentity(long callId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        // HttpRequest.create builds the request; no body, mode or encryption flag is set here.
        HttpRequest req = HttpRequest.create(callId, UrlBuilder.identity(baseUrl), this);
        registerCallback(req.getId(), callback);
        HttpClient.enqueue(req);
    }

    /**
     * Values are read from the Marker as follows: getId is id_driver, getType is id_crew,
     * getTo().getId() is price and getFrom().getId() is time. A null order or driver throws before
     * anything is sent.
     */
    @Override
    public void confirmAuction(long callId, String baseUrl, OrderKey order,
                               Marker driver, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        int id_order = order.id;
        int id_driver = driver.getId();
        int id_crew = driver.getType();
        int price = driver.getTo().getId();
        int time = driver.getFrom().getId();

        StringBuilder requestData = new StringBuilder();

        requestData.append("\norder_id=" + id_order);
        requestData.append("\nid_driver=" + id_driver);
        requestData.append("\nid_crew=" + id_crew);
        requestData.append("\nprice=" + price);
        requestData.append("\ntime=" + time);
        postRequest(callId, UrlBuilder.auctionConfirmationUrl(baseUrl), requestData.toString(), callback);
    }

    /**
     * The body is "\nid_order=<id>\n".
     */
    @Override
    public void editOrderCanceled(long callId, String baseUrl,
                              OrderKey order, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestBody = new StringBuilder();
        requestBody.append("\nid_order=").append(order.id);
        requestBody.append('\n');
        postRequest(callId, UrlBuilder.editOrderCanceledUrl(baseUrl), requestBody.toString(), callback);
    }

    /**
     * No base URL check. cardExp is encoded into extra_info and sum is written with two fractional
     * digits by StringUtils.formatDecimal.
     */
    @Override
    public void cardPaymentStart(long callId, String baseUrl,
                            OrderKey order, double sum, String cardExp, final ResultListener callback) {
        StringBuilder params = new StringBuilder();
        params.append("\n");
        params.append("extra_info").append("=").append(StringUtils.encode(cardExp));
        params.append("\n");
        params.append("order_id").append("=").append(order.id);
        params.append("\n");
        params.append("sum").append("=").append(StringUtils.formatDecimal(sum, 2));

        postRequest(callId, UrlBuilder.cardPaymentStartUrl(baseUrl), params.toString(), callback);
    }

    /**
     * Takes no listener and registers none, so its response finds no entry in pendingCallbacks and
     * is dropped. Exceptions are only logged. req.secure keeps whatever value HttpRequest starts
     * with.
     */
    @Override
    public void sendTripRatings(long callId, String baseUrl, OrderKey key,
                              int mark, int driverMark, int serviceMark, List<ScoredItem> items) {
        try {
            HttpRequest req = new HttpRequest(callId, UrlBuilder.tripRatingsUrl(baseUrl), this);
            req.mode = 1;
            req.encrypt = true;
            StringBuilder data = new StringBuilder(RequestUtils.buildDefaultParams());
            data.append("\n").append("id_order").append("=").append(key.id);
            data.append("\n").append("trip").append("=").append(mark);
            data.append("\n").append("driver").append("=").append(driverMark);
            data.append("\n").append("operator").append("=").append(serviceMark);
            // count is 0 for a null list; otherwise each item i is written as id<i> and text<i>,
            // in list order.
            data.append("\n").append("count").append("=").append(items == null ? 0 : items.size());
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ScoredItem item = items.get(i);
                    data.append("\n").append("id").append(i).append("=").append(item.getItemId());
                    data.append("\n").append("text").append(i).append("=").append(item.getComment());
                }
            }
            // The body is encrypted here by hand with the same key and IV that sendRequestEx uses.
            req.body = CryptoUtils.getInstance().encrypt(data.toString(), AppConfig.cryptoKey, AppConfig.cryptoIv);
            HttpClient.enqueue(req);
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    /**
     * Uses the same option walk as createOrder, over the options argument rather than
     * order.options. A selected tariff also sends its encoded display value as
     * selected_tariff_name. The tariffId is set on order before toRequestString so the price
     * request carries it.
     */
    @Override
    public void getPreOrderPrice(long callId, String baseUrl, Order2 order, Vector<Option> options,
                           final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestParams = new StringBuilder();
        int orderOptions = 0;
        if (options != null) {
            for (Option opt : options) {
                if (!opt.isChanged()) continue;

                if (opt instanceof ListOption && opt.getName().equalsIgnoreCase("tariff")) {
                    ListOption selectedOpt = (ListOption) opt;
                    if (selectedOpt.selectedIndex > 0) {
                        order.tariffId = selectedOpt.selectedIndex;
                        requestParams.append("selected_tariff_name" + "=" + StringUtils.encode(selectedOpt.getDisplayValue()) + "\n");
                    }
                } else {
                    requestParams.append("option_" + orderOptions + "=" + opt.getKey() + "\n");
                    orderOptions++;
                }
            }
        }
        requestParams.append("\n");
        requestParams.append("prefs_counter=" + orderOptions).append("\n");

        postRequest(callId, UrlBuilder.getPreOrderPriceUrl(baseUrl),
                requestParams.toString() + order.toRequestString(), callback);
    }

    /**
     * Each map entry is sent as change<N>=encode("key:value"). HashMap iteration order decides N,
     * so the numbering may differ between calls with the same map. A null or empty map sends only
     * the counter, with value 0.
     */
    @Override
    public void changeProfileExtra(long callId, String baseUrl, HashMap<String, String> values,
                           final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder params = new StringBuilder();
        int changesCount = 0;
        if (values != null && values.keySet().size() > 0) {
            for (Map.Entry<String, String> map : values.entrySet()) {
                params.append("\n").append("change").append(changesCount).append("=");
                params.append(StringUtils.encode(map.getKey() + ":" + map.getValue()));
                changesCount++;
            }
        }
        // The counter key is spelled exactly as written here.
        params.append("\n").append("chenge_fields_counter").append("=").append(changesCount);

        postRequest(callId, UrlBuilder.changeProfileExtraUrl(baseUrl), params.toString(), callback);
    }

    /**
     * The bonus lines appear only when isCorrection is true. correction is written with '.' as the
     * separator and one fractional digit, after bonuses_used.
     */
    @Override
    public void changeOrderPrice(long callId, OrderKey order, String totalPrice, String totalPriceBase,
                                boolean isCorrection, int bonusesUsed, double correction,
                                String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder params = new StringBuilder();
        if (isCorrection) {
            params.append(String.format("use_bonuses=1\nbonuses_used=%d\nbonuses_discount=%s\n",
                    bonusesUsed, StringUtils.formatDecimalWithSeparator(correction, '.', 1)));
        }
        String url = UrlBuilder.changeOrderPriceUrl(baseUrl);
        // totalPrice and totalPriceBase are inserted verbatim as strings, followed by any bonus
        // lines.
        String content = "\norder_id=" + order.id
                + "\nnew_manual_cost=" + totalPrice
                + "\nnew_manual_cost_base=" + totalPriceBase
                + "\n" + params.toString();
        postRequest(callId, url, content, callback);
    }

    /**
     * Same pattern as getCode: URL built from AppConfig.apiKey, buildRequestParams(-1) first, and
     * an empty or null promo sent as "promo=".
     */
    @Override
    public void checkCode(long callId, String guid, String code, String promo, ResultListener callback) {
        if (StringUtils.isEmpty(promo)) {
            promo = "";
        }
        StringBuilder sb = new StringBuilder(RequestUtils.buildRequestParams(-1));
        sb.append("guid=").append(guid).append("\n");
        sb.append("code=").append(code).append("\n");
        sb.append("promo=").append(promo);
        postRequest(callId, UrlBuilder.checkCodeUrl(AppConfig.apiKey), sb.toString(), callback);
    }

    /**
     * Same body and URL as getByGeo, but sent through sendRequest with forceSSL=true, so
     * req.secure is set.
     */
    @Override
    public void getByGeoOverSsl(long callId, String baseUrl, String address,
                                   GeoPoint2 coord, final ResultListener callback) {
        if (!hasConnection(callId, baseUrl, callback)) return;

        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("geo").append("=").append(GeoUtils.toDisplayString(coord));

        sendRequest(true, callId, UrlBuilder.getByGeoUrl(baseUrl), sb.toString(), callback);
    }

    /**
     * Sends the friend's phone and the current session's name, both encoded.
     */
    @Override
    public void promptFriend(long callId, String baseUrl, String phone, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestBody = new StringBuilder();
        requestBody.append("\n").append("friend_phone").append("=").append(StringUtils.encode(phone));
        requestBody.append("\n").append("name").append("=");
        requestBody.append(StringUtils.encode(ClientSession.getInstance().getName()));
        requestBody.append("\n");
        postRequest(callId, UrlBuilder.promptFriendUrl(baseUrl), requestBody.toString(), callback);
    }

    /**
     * Uses createOrder's option walk, plus order_id taken from order.getIdent(). clientId is sent
     * under the key editingId.
     */
    @Override
    public void editOrderCompleted(long callId, String baseUrl, String timezone,
                                  Order2 order, long clientId, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestParams = new StringBuilder();
        int orderOptions = 0;
        if (order.options != null) {
            for (Option opt : order.options) {
                if (!opt.isChanged()) continue;

                if (opt instanceof ListOption && opt.getName().equalsIgnoreCase("tariff")) {
                    ListOption selectedOpt = (ListOption) opt;
                    if (selectedOpt.selectedIndex > 0) {
                        order.tariffId = selectedOpt.selectedIndex;
                    }
                } else {
                    requestParams.append("option_" + orderOptions + "=" + opt.getKey() + "\n");
                    orderOptions++;
                }
            }
        }
        requestParams.append("\n");
        requestParams.append("prefs_counter=" + orderOptions).append("\n");
        requestParams.append("order_id=").append(order.getIdent().id);
        requestParams.append("\n");

        postRequest(callId, UrlBuilder.editOrderCompletedUrl(baseUrl),
                requestParams.toString() + order.toRequestString() + "\neditingId=" + clientId, callback);
    }

    /**
     * The orderId argument serves as the request's call id. The body is only the default
     * parameters, encrypted by hand, and the request is forced secure.
     */
    @Override
    public void ping(long orderId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(orderId, baseUrl, callback)) return;
        try {
            HttpRequest req = new HttpRequest(orderId, UrlBuilder.pingUrl(baseUrl), this);
            req.mode = 1;
            req.secure = true;
            req.encrypt = true;
            req.body = CryptoUtils.getInstance().encrypt(RequestUtils.buildDefaultParams(), AppConfig.cryptoKey, AppConfig.cryptoIv);
            registerCallback(req.getId(), callback);
            HttpClient.enqueue(req);
        } catch (Exception ex) {
            LogHelper.logException(ex);
            callback.onRequestError(orderId, ex.getMessage(), null);
        }
    }

    /**
     * Sends only the order id.
     */
    @Override
    public void requestDriverCall(long callId, String baseUrl,
                                    OrderKey order, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;
        postRequest(callId, UrlBuilder.requestDriverCallUrl(baseUrl),
                String.format("\norder_id=%d", order.id), callback);
    }

    /**
     * Only orderNumber is sent, as exist; the other string arguments are not placed in the body.
     */
    @Override
    public void getOrdersList(long callId, String baseUrl, String params,
                              String orderNumber, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        postRequest(callId, UrlBuilder.ordersListUrl(baseUrl), "\nexist=" + orderNumber, callback);
    }

    /**
     * zoneRegionId is passed straight through as id_list.
     */
    @Override
    public void confirmMessages(long callId, String baseUrl, String zoneRegionId,
                             final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestData = new StringBuilder();
        requestData.append("\nid_list=" + zoneRegionId);
        postRequest(callId, UrlBuilder.messagesConfirmUrl(baseUrl), requestData.toString(), callback);
    }

    /**
     * No base URL check; the URL comes from AppConfig.apiKey. The argument named url is sent as
     * guid after buildRequestParams(-1).
     */
    @Override
    public void confirmedByCall(long callId, String url, final ResultListener callback) {
        postRequest(callId, UrlBuilder.confirmedByCallUrl(AppConfig.apiKey),
                RequestUtils.buildRequestParams(-1) + "guid=" + url, callback);
    }

    /**
     * The body is "\nid_order=<id>\n".
     */
    @Override
    public void editOrderStart(long callId, String baseUrl,
                                      OrderKey order, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        String url = UrlBuilder.editOrderStartUrl(baseUrl);
        String reqData = "\nid_order=" + order.id + "\n";
        postRequest(callId, url, reqData, callback);
    }

    /**
     * Returns true no matter what state any request is in.
     */
    @Override
    public boolean isCancelled() {
        return true;
    }

    /**
     * Only the phone goes into the body.
     */
    @Override
    public void requestCall(long callId, String baseUrl, String countryCode,
                               String phone, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        postRequest(callId, UrlBuilder.requestCallUrl(baseUrl),
                String.format("\nphone=%s", phone), callback);
    }

    /**
     * Unencrypted, with no default parameters. The orderId string is sent as ticket, after ver=1.
     */
    @Override
    public void replyRead(long callId, String baseUrl,
                              String orderId, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder requestParams = new StringBuilder();
        requestParams.append("\nver=1");
        requestParams.append("\nticket=" + orderId + "\n");
        sendRequestEx(false, callId, UrlBuilder.replyReadUrl(baseUrl), requestParams.toString(), callback, false);
    }

    /**
     * scores_crc comes from the default SharedPreferences under AppConfig.scoresCrcKey and is 0
     * when nothing has been stored.
     */
    @Override
    public void getApp(long callId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder params = new StringBuilder();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppApplication.getContext());
        long crc = pref.getLong(AppConfig.scoresCrcKey, 0);
        params.append("\nscores_crc=" + crc);
        postRequest(callId, UrlBuilder.getAppUrl(baseUrl), params.toString(), callback);
    }

    /**
     * Unencrypted, with the same fixed header lines as newChainAndTicket. The peer fields follow
     * only when chainKey is not empty.
     */
    @Override
    public void getChainCategories(long callId, String baseUrl, OrderKey chainKey,
                                   final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder content = new StringBuilder();
        content.append("product_type=1");
        content.append('\n');
        content.append("ver=1");
        content.append('\n');
        content.append("member_type=1");
        content.append('\n');
        if (!OrderKey.isEmpty(chainKey)) {
            content.append("peer_id=");
            content.append(chainKey.originId);
            content.append('\n');

            content.append("peer_id_domain=");
            content.append(chainKey.destinationId);
            content.append('\n');
        }

        sendRequestEx(false, callId, UrlBuilder.getChainCategoriesUrl(baseUrl), content.toString(), callback, false);
    }

    /**
     * errMsg is sent as order_id.
     */
    @Override
    public void getOrderInfo(long callId, String baseUrl, String userPhone,
                               String errMsg, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        postRequest(callId, UrlBuilder.getOrderInfoUrl(baseUrl), String.format("order_id=%s", errMsg), callback);
    }

    /**
     * errMsg is sent as the promo value.
     */
    @Override
    public void activatePromoCode(long callId, String baseUrl, String errMsg, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;
        postRequest(callId, UrlBuilder.activatePromoCodeUrl(baseUrl), "\npromo=" + errMsg, callback);
    }

    /**
     * Sends only the default parameters. The same holds for the next three simple getters.
     */
    @Override
    public void getAppExtra(long callId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        postSimple(callId, UrlBuilder.getAppExtraUrl(baseUrl), callback);
    }

    @Override
    public void getExtraOrderOptions(long callId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        postSimple(callId, UrlBuilder.getExtraOrderOptionsUrl(baseUrl), callback);
    }

    @Override
    public void getOrderCancelReasons(long orderId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(orderId, baseUrl, callback)) return;
        postSimple(orderId, UrlBuilder.getOrderCancelReasonsUrl(baseUrl), callback);

    }

    @Override
    public void getRefParams(long callId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        postSimple(callId, UrlBuilder.getRefParamsUrl(baseUrl), callback);
    }

    /**
     * Unencrypted member header, as in newChainAndTicket. Outside testMode the peer fields come
     * from AppConfig.cityId and AppConfig.regionId instead of from an order key.
     */
    @Override
    public void getReply(long callId, String baseUrl, final ResultListener callback) {
        if (!hasConnectionReport(callId, baseUrl, callback)) return;

        StringBuilder content = new StringBuilder();

        content.append("product_type=1");
        content.append('\n');
        content.append("ver=1");
        content.append('\n');
        content.append("member_type=1");
        content.append('\n');
        content.append("id_member=");
        content.append(ClientSession.getInstance().getClientIdNew());
        content.append('\n');
        content.append("member_info=");
        content.append(ClientSession.getInstance().getUid());
        content.append('\n');
        if (!AppConfig.testMode) {
            content.append("peer_id=");
            content.append(AppConfig.cityId);
            content.append('\n');
            content.append("peer_id_domain=");
            content.append(AppConfig.regionId);
            content.append('\n');
        }

        sendRequestEx(false, callId, UrlBuilder.getReplyUrl(baseUrl), content.toString(), callback, false);
    }

    /**
     * Loads the image through Picasso instead of HttpClient, so pendingCallbacks is not used. The
     * bitmap reaches the callback as a BitmapHolder under key. If the load fails, no callback
     * method is invoked.
     */
    @Override
    public void getDriverSmallFoto(Context context, final long key, String baseUrl, int index, final ResultListener callback) {
        if (!hasConnectionReport(key, baseUrl, callback)) return;

        try {
            String url = UrlBuilder.getDriverSmallFotoUrl(baseUrl, index);
            Picasso p = Picasso.with(context);
            // The cache entry for this URL is invalidated first, so each call loads the image
            // again rather than reusing a cached copy.
            p.invalidate(url);
            p.load(url).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    try {
                        // An exception thrown by the listener is logged here and does not reach
                        // Picasso.
                        callback.onResult(key, new BitmapHolder(bitmap));
                    } catch (Exception ex) {
                        LogHelper.logException(ex);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            });
        } catch (UserException e) {
            LogHelper.logException(e);
        }
    }

    /**
     * Does nothing when both tokens are empty. The id taken here is used only by the connection
     * check; the request itself gets another fresh id.
     */
    @Override
    public void sendDeviceToken(String oldToken, String newToken) {
        if (StringUtils.isEmpty(newToken) && StringUtils.isEmpty(oldToken)) return;

        long callId = IdGenerator.nextLongId();
        // AppConfig.apiKey stands in for the base URL. A null callback means a missing key just
        // returns silently.
        if (!hasConnection(callId, AppConfig.apiKey, null)) return;

        StringBuilder params = new StringBuilder();
        if (!StringUtils.isEmpty(oldToken)) {
            // token_for_remove is sent only when the old token differs from the new one, ignoring
            // case. For example, old "a" and new "b" give "\ntoken_for_remove=a\ntoken=b", while
            // old "a" and new "A" send only the token line.
            if (!oldToken.equalsIgnoreCase(newToken)) {
                // ask the server to drop the previous token
                params.append("\n");
                params.append("token_for_remove").append("=").append(oldToken);
            }
        }
        // tell server to store new token
        params.append("\n").
                append("token").append("=").append(newToken);

        // The response goes to emptyCallback, so it is matched and removed but nobody is notified.
        postRequest(IdGenerator.nextLongId(),
                UrlBuilder.deviceTokenUrl(AppConfig.apiKey),
                params.toString(), emptyCallback);
    }

    // ===== ResponseListener
    @Override
    public void onSuccess(HttpRequest req) {
        // The lookup and removal happen as one step under the lock, so a response is delivered at
        // most once. The listener runs after the lock is released, so a slow handler does not
        // block registration from other threads.
        long callId = req.getId();
        Long longId = callId;
        ResultListener targ = null;
        synchronized (callbacksLock) {
            if (pendingCallbacks.containsKey(longId)) {
                targ = pendingCallbacks.get(longId);
                pendingCallbacks.remove(longId);
            }
        }

        // Ids with no entry are ignored. These come from sendTripRatings, from an
        // already-delivered id, or from a duplicate registration that was dropped.
        if (targ != null) {
            targ.onResult(callId, req);
        }
    }

    @Override
    public void onError(HttpRequest req, String errMsg) {
        // Mirrors onSuccess. The error text is passed on, and the request is handed over as the
        // result object.
        long callId = req.getId();
        Long longId = callId;
        ResultListener targ = null;
        synchronized (callbacksLock) {
            if (pendingCallbacks.containsKey(longId)) {
                targ = pendingCallbacks.get(longId);
                pendingCallbacks.remove(longId);
            }
        }

        if (targ != null) {
            targ.onRequestError(callId, errMsg, req);
        }
    }
    //------------- end ResponseListener ------------
}
