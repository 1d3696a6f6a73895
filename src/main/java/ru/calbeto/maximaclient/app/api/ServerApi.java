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

/**
 * Calls to the server. Most methods take a leading long that the caller chooses; InstanceCache
 * passes IdGenerator.nextLongId() there. Replies come back through the ResultListener, and both of
 * its callbacks also receive a long request id.
 */
public interface ServerApi {
    /**
     * Takes no request id and no listener, so there is no reply to wait for.
     */
    void disconnect();

    void requestStatus(int messageId, String key, ResultListener callback);

    /**
     * Takes only the leading long that the other calls also receive.
     */
    void cancelRequest(long extra);

    void sendMessage(long extra,int c,String extraC, ResultListener callback);
    void fetchDetails(long extra, int extraId, ResultListener callback);

    void updateLocation(long extra,String messageId,double latitude,double longitude, ResultListener callback);

    void createOrder(long extra, String host, int c, int tariffId, long time, GeoPoint2 coords, String seconds, String orderForName, ResultListener callback);

    /**
     * InstanceCache.loadEntry calls this with AppConfig.apiKey, an origin id and a destination id,
     * and reads the reply with OrgInfoResponse.fromObject. A server-side failure can arrive
     * through onResult with isFailed() set, not only through onRequestError.
     */
    void requestQuote(long extra, String host, int c, int tariffId, ResultListener callback);

    void rateTrip(long extra,String rateMessage, int feedbackType,String rate,OrderKey ticket,OrderKey by, ResultListener callback);

    void fetchTripById(long extra, String host, long extraId, ResultListener callback);

    void sendFeedback(long extra, String host, String extraString,int feedbackId,Place source, ResultListener callback);
    void setCallTime(long extra, String host, String extraString,long callTime, ResultListener callback);

    void reportIssue(long extra, String host, String extraString,String message, ResultListener callback);

    void submitAddress(long extra, String host, String extraString,GeoPoint2 autoGeo, ResultListener callback);

    void fetchProfile(long extra, String host, String extraString, ResultListener callback);

    void startCall(long extra, String key, String km,OrderKey data,boolean incognito,boolean trackBind, boolean showShareLocation,String phone,ResultListener callback);

    void bindDriver(long extra, String key, String km,Order2 order,long timeout,ResultListener callback);

    void sendParams(long extra, String key, HashMap<String, String> errMessage, ResultListener callback);

    void requestInstances(long extra, String messageId, Vector<OrderKey> waitingIds, ResultListener callback);

    void sendPing(long extra, String messageId, ResultListener callback);

    void sendPayment(long extra,String key,OrderKey ticketId,double scoresCount,String paymentDescription, ResultListener callback);

    /**
     * Unlike the other calls, this takes a list of ScoredItem in place of a ResultListener.
     */
    void requestScores(long extra,String key,OrderKey ticketId,int transmissionKey,int page,int scoresCount, List<ScoredItem> callback);

    void confirmPayment(long extra,String key,OrderKey ticketId,Marker payData,ResultListener callback);

    void fetchInstance(long extra,String messageId,OrderKey ticketId,ResultListener callback);

    void sendRoutes(long extra, String messageId, Order2 order,Vector<Option> extraOptions,ResultListener callback);

    void sendOrderUpdate(long extra, OrderKey ticket,String messageId,String eKey,boolean scoresCount,int catId,double payCardId,String routeDescription, ResultListener callback);

    void subscribe(Context context,long extra, String uri,int extraId,ResultListener callback);

    /**
     * Takes no request id and no listener, so there is no reply to wait for.
     */
    void storeValue(String scoresCount,String join);
    void requestHistory(long extra, String host, String extraString,String uri,ResultListener callback);

    void requestAddressInfo(long extra, String host, String extraString,GeoPoint2 autoGeo,ResultListener callback);

    void requestBalance(long extra, String host, String extraString,ResultListener callback);

    void requestDriverInfo(long extra, String host, String extraString,Order2 order,long timeout,ResultListener callback);

    void requestOrders(long extra, String host, ResultListener callback);

    void requestInstanceInfo(long extra, String host, OrderKey ticketId,ResultListener callback);

    void requestCities(long extra, String host, String extraString,String km,ResultListener callback);

    void requestZones(long extra, String host, String extraString,ResultListener callback);

    void requestServices(long extra, String host, ResultListener callback);

    void requestInstanceStatus(long extra, String host, OrderKey ticketId,ResultListener callback);

    void requestTariffs(long extra, String host, String phone,String phone2,ResultListener callback);

    void requestPromos(long extra, String host, String extraString,ResultListener callback);

    void requestNews(long extra, String host,ResultListener callback);

    void requestDriverPhoto(long extra, String host, OrderKey ticket,ResultListener callback);

    void requestSupport(long extra, String host,String phone,String name,ResultListener callback);

    void requestLogin(long extra, String host, String phone,ResultListener callback);

    void requestLogout(long extra, String host,ResultListener callback);

    void requestSync(long extra,String host,ResultListener callback);

    void requestPing(long extra, String host, ResultListener callback);

    void requestVersion(long extra, String host, ResultListener callback);

    void requestConfig(long extra, String host, ResultListener callback);
}
