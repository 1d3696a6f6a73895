/*
 * Declares the server calls the client can make. Callers pass a call id, which InstanceCache takes
 * from IdGenerator.nextLongId. Most calls also take a ResultListener that gets the id back in
 * onResult(requestId, response) or onRequestError(requestId, error, errData).
 * RequestUtils.defaultServer hands out ApiClient.getInstance() as the implementation. Replies
 * arrive as plain objects that callers convert themselves, as InstanceCache does with
 * OrgInfoResponse.fromObject.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.marker.Marker;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.Place;

public interface ServerApi {
    /**
     * Takes no listener, so callers get no outcome for it through this interface.
     */
    void disconnect();

    void confirmCustomPriceOperation(int opId, String baseUrl, ResultListener callback2);

    /**
     * Takes the same kind of call id the other methods receive.
     */
    void cancelRequest(long callId);

    void confirmReadServiceDeskMessages(long callId, int msgId, String baseUrl, ResultListener callback2);
    /**
     * getClientId, getCode and checkCode take no baseUrl, unlike most calls here.
     */
    void getClientId(long callId, int mode, ResultListener callback);

    void requestCrewsInfo(long callId, String baseUrl, double latitude, double longitude, ResultListener callback);

    void getOrderDetailInfo(long callId, String baseUrl, int status, int _phone, long hash, GeoPoint2 pos, String orderGuidId, String params, ResultListener callback);

    /**
     * InstanceCache.loadEntry calls this with AppConfig.apiKey, an origin id and a destination id,
     * and reads the reply with OrgInfoResponse.fromObject. A server-side failure can arrive
     * through onResult with isFailed() set, not only through onRequestError.
     */
    void getById(long callId, String baseUrl, int tripId, int pos_id, ResultListener callback);

    void newChainAndTicket(long callId, String baseUrl, int tripClass, String message, OrderKey order, OrderKey peer, ResultListener callback);

    void getProfile(long callId, String baseUrl, long hash, ResultListener callback);

    void cancelOrder(long callId, String baseUrl, String phone, int orderId, Place place, ResultListener callback);
    void getTariffs(long callId, String baseUrl, String phone, long dateTimestamp, ResultListener callback);

    void getCode(long callId, String phone, String errMsg, String userPhone, ResultListener callback);

    void getByGeo(long callId, String baseUrl, String addr, GeoPoint2 pos, ResultListener callback);

    void getInstanceInfo(long callId, String baseUrl, String _uuid, ResultListener callback);

    void cardPaymentFinished(long callId, String baseUrl, String providerId, OrderKey order, boolean success, boolean canceled, boolean failed, String failureReason, ResultListener callback);

    void createOrder(long callId, String baseUrl, String timezone, Order2 order, long editingId, ResultListener callback);

    void changeProfileExtra(long callId, String baseUrl, HashMap<String, String> values, ResultListener callback);

    void requestPushMessages(long callId, String baseUrl, Vector<OrderKey> keys, ResultListener callback);

    void requestIdentity(long callId, String baseUrl, ResultListener callback);

    void cardPaymentStart(long callId, String baseUrl, OrderKey order, double sum, String cardExp, ResultListener callback);

    /**
     * Has no listener, so the result of sending ratings is not reported to the caller through this
     * interface.
     */
    void sendTripRatings(long callId, String baseUrl, OrderKey key, int mark, int driverMark, int serviceMark, List<ScoredItem> items);

    void confirmAuction(long callId, String baseUrl, OrderKey order, Marker driver, ResultListener callback);

    void editOrderCanceled(long callId, String baseUrl, OrderKey order, ResultListener callback);

    void getPreOrderPrice(long callId, String baseUrl, Order2 order, Vector<Option> options, ResultListener callback);

    /**
     * baseUrl comes after the price arguments here, not second as in most calls, so positional
     * callers must follow this order.
     */
    void changeOrderPrice(long callId, OrderKey order, String totalPrice, String totalPriceBase, boolean isCorrection, int bonusesUsed, double correction, String baseUrl, ResultListener callback);

    /**
     * Takes a Context and a key in place of a call id, with an index after baseUrl.
     */
    void getDriverSmallFoto(Context context, long key, String baseUrl, int index, ResultListener callback);

    /**
     * Takes neither a call id nor a listener; the old and new tokens are passed together.
     */
    void sendDeviceToken(String oldToken, String newToken);
    void checkCode(long callId, String guid, String code, String promo, ResultListener callback);

    void getByGeoOverSsl(long callId, String baseUrl, String address, GeoPoint2 coord, ResultListener callback);

    void promptFriend(long callId, String baseUrl, String phone, ResultListener callback);

    void editOrderCompleted(long callId, String baseUrl, String timezone, Order2 order, long clientId, ResultListener callback);

    /**
     * Passes an order id in the position where other calls pass a call id, as
     * getOrderCancelReasons also does.
     */
    void ping(long orderId, String baseUrl, ResultListener callback);

    void requestDriverCall(long callId, String baseUrl, OrderKey order, ResultListener callback);

    void getOrdersList(long callId, String baseUrl, String params, String orderNumber, ResultListener callback);

    void confirmMessages(long callId, String baseUrl, String zoneRegionId, ResultListener callback);

    /**
     * Takes a url argument where most calls take baseUrl.
     */
    void confirmedByCall(long callId, String url, ResultListener callback);

    void editOrderStart(long callId, String baseUrl, OrderKey order, ResultListener callback);

    void requestCall(long callId, String baseUrl, String countryCode, String phone, ResultListener callback);

    void replyRead(long callId, String baseUrl, String orderId, ResultListener callback);

    void getApp(long callId, String baseUrl, ResultListener callback);

    void getChainCategories(long callId, String baseUrl, OrderKey chainKey, ResultListener callback);

    void getOrderInfo(long callId, String baseUrl, String userPhone, String errMsg, ResultListener callback);

    void activatePromoCode(long callId, String baseUrl, String errMsg, ResultListener callback);

    void getAppExtra(long callId, String baseUrl, ResultListener callback);

    void getExtraOrderOptions(long callId, String baseUrl, ResultListener callback);

    void getOrderCancelReasons(long orderId, String baseUrl, ResultListener callback);

    void getRefParams(long callId, String baseUrl, ResultListener callback);

    void getReply(long callId, String baseUrl, ResultListener callback);
}
