/*
 * The service is the hub between screens and the server. It registers itself with
 * MaximaServiceWrapper in onCreate, starts the connection and a poll loop, and turns each server
 * reply into a Message2. dispatchMessage posts that message to the main thread, where deliver
 * hands it to every subscribed sink. A message that arrives while no form sink is subscribed is
 * also kept in pending until flush replays it. Tracked orders and nearby cars are re-requested by
 * sync on every poll cycle. The SQLite database opened in onCreate holds favourite addresses,
 * score reasons and driver photo CRCs.
 */
package ru.calbeto.maximaclient.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.maximaclient.adapters.FavoriteAddressItem;
import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.AddressItemNameModeConverter;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.ConnectionInitializer;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.app.api.ServerApi;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderController;
import ru.calbeto.maximaclient.app.orders.OrderEvent;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.background.BackgroundMonitor;
import ru.calbeto.maximaclient.cache.DatabaseHelper;
import ru.calbeto.maximaclient.cache.NewsStorage;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.AuctionStatus;
import ru.calbeto.maximaclient.http.response.BitmapHolder;
import ru.calbeto.maximaclient.http.response.CrewsOnlineResponse;
import ru.calbeto.maximaclient.http.response.DirectCallResponse;
import ru.calbeto.maximaclient.http.response.DriverCallResponse;
import ru.calbeto.maximaclient.http.response.GeocodeResponse;
import ru.calbeto.maximaclient.http.response.JsonResponse;
import ru.calbeto.maximaclient.http.response.MessagesResponse;
import ru.calbeto.maximaclient.http.response.ServiceDeskRepliesResponse;
import ru.calbeto.maximaclient.http.response.UserProfileResponse;
import ru.calbeto.maximaclient.messages.CheckoutMessage;
import ru.calbeto.maximaclient.messages.ContactsMessage;
import ru.calbeto.maximaclient.messages.CountMessage;
import ru.calbeto.maximaclient.messages.DetailedStateMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.FlagMessage;
import ru.calbeto.maximaclient.messages.HandlerMessageSink;
import ru.calbeto.maximaclient.messages.ItemsMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSink;
import ru.calbeto.maximaclient.messages.OrderMessage;
import ru.calbeto.maximaclient.messages.RangeMessage;
import ru.calbeto.maximaclient.messages.ResultMessage;
import ru.calbeto.maximaclient.messages.StateMessage;
import ru.calbeto.utils.FileNames;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.LocationListener2;
import ru.calbeto.utils.maps.Locator;

/**
 * Сервис приложения: рассылает сообщения подписчикам (процессам и формам), выполняет запросы к
 * серверу через {@link ServerApi} и возвращает ответы сообщениями, следит за заказами,
 * местоположением и машинами рядом, хранит избранные адреса, причины оценок и фото водителей.
 */
public class MaximaClientService extends Service implements LocationListener2 {

    /**
     * A client that binds to the service casts the IBinder from onBind to this type and calls
     * getService to reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public MaximaClientService getService() {
            return MaximaClientService.this;
        }
    }

    /**
     * The same binder instance is returned for every bind.
     */
    final IBinder binder = new LocalBinder();

    /**
     * Bound to the main looper in onCreate; every delivery, the poll loop and the replies UI start
     * run on it, so dispatchMessage relies on onCreate having run.
     */
    Handler mainHandler;
    /**
     * Opened writable in onCreate and closed in onDestroy; the photo CRC, favourite address and
     * score methods all use it.
     */
    SQLiteDatabase db;

    /**
     * Подписчики; сообщения, пришедшие без подписанной формы, ждут flush
     */
    final Vector<MessageSink> sinks = new Vector<MessageSink>();
    /**
     * Filled by deliver and emptied by flush, both while holding the sinks lock.
     */
    final Vector<Message2> pending = new Vector<Message2>();

    /**
     * Отслеживаемые заказы
     */
    final Vector<Order> tracked = new Vector<Order>();

    /**
     * Set by clearAll and cleared by refresh; it is checked before a cars request is sent and
     * again when its reply arrives, so a reply that comes after refresh is dropped.
     */
    boolean crewsTracking;
    /**
     * The last point given to updateLocation; while it is null, no cars request is sent.
     */
    GeoPoint2 crewsPoint;
    /**
     * Set by startLocationUpdates and not cleared anywhere in this class, so every later resume
     * restarts the locator.
     */
    boolean locationStarted;

    /**
     * Null until the first successful getApp reply; refreshSeconds reads the poll interval from
     * it.
     */
    ru.calbeto.maximaclient.http.response.AppConfig serverConfig;

    /**
     * Ответы на запросы по идентификатору: сообщение 10
     */
    final ResultListener reply = new ResultListener() {
        // The reply is wrapped with its request id, so the sender can pick out its own answer
        // among all delivered messages.
        @Override
        public void onResult(long requestId, Object data) {
            dispatchMessage(new ErrorMessage(requestId, data));
        }

        @Override
        public void onRequestError(long requestId, String error, Object data) {
            // The true flag and the error text mark this ErrorMessage as a failure.
            dispatchMessage(new ErrorMessage(requestId, data, true, error));
        }
    };

    /**
     * Ответы на запросы поиска сервера уходят в ConnectionInitializer
     */
    final ResultListener connectionReply = new ResultListener() {
        // Requests made by updateName, renameRecord and pingServer answer here, and their results
        // go to the connection initializer instead of the subscribers.
        @Override
        public void onResult(long requestId, Object data) {
            connection().onRequestResult(requestId, data);
        }

        @Override
        public void onRequestError(long requestId, String error, Object data) {
            connection().onRequestError(requestId, error, data);
        }
    };

    /**
     * Держится статически: ConnectionInitializer хранит только слабую ссылку на первый переданный
     * callback.
     */
    static final ConnectionInitializer.ConnectionCallback connectionCallback = new ConnectionInitializer.ConnectionCallback() {
        // Because the callback is static, it reaches the service through MaximaServiceWrapper: it
        // clears the status flag, then runs connect on whichever service the wrapper holds.
        @Override
        public void onReady2() {
            MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(false));
            MaximaServiceWrapper.getInstance().connect();
        }

        @Override
        public void onException(Exception ex) {
            LogHelper.logException(ex);
        }

        // Progress texts and warnings both go through showError, so both appear on screen as
        // message 2.
        @Override
        public void onProgress(String message) {
            showError(message);
        }

        @Override
        public void onWarning(String error) {
            showError(error);
        }

        // Unlike showError, this raises the flag (true) and carries the status text with it.
        @Override
        public void onStatus(String status) {
            MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(true, status));
        }

        @Override
        public void onError(String error) {
            LogHelper.logErrorMessage(error);
        }

        @Override
        public void onFailure(String error) {
            LogHelper.logErrorMessage(error);
        }

        // The flag is cleared before the text is sent, so subscribers see the status end before
        // the message code 2 text arrives.
        void showError(String text) {
            MaximaServiceWrapper.getInstance().dispatchMessage(new FlagMessage(false));
            MaximaServiceWrapper.getInstance().dispatchMessage(new Message2(2, text));
        }
    };

    /**
     * The task reschedules itself after each sync, so the interval is read again on every cycle.
     * Before any config is applied, the delay is 15 × 1000 = 15000 ms; once activeOrderRefresh is
     * 10, it becomes 10000 ms.
     */
    final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            sync();
            mainHandler.postDelayed(this, 1000L * refreshSeconds());
        }
    };

    // ===== Service

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the listeners installed below and start() post work through this
        // handler.
        mainHandler = new Handler(Looper.getMainLooper());
        db = new DatabaseHelper(this).getWritableDatabase();

        // Both callbacks send message 24 with a flag. onFailed sets it true when
        // findNearestInstance finds nothing for the point, and onDataChanged sets it true when the
        // new route is null.
        OrderController.getInstance().setListener(new OrderController.Listener() {
            @Override
            public void onFailed(GeoPoint2 mode) {
                dispatchMessage(new Message2(24, findNearestInstance(mode) == null));
            }

            @Override
            public void onDataChanged(CachedInstance route) {
                dispatchMessage(new Message2(24, route == null));
            }
        });
        // The locator reports positions back to onLocationChanged.
        Locator.getInstance().init(getApplicationContext(), this);

        // Registered before start(), because connectionCallback and the poll replies reach the
        // service through the wrapper.
        MaximaServiceWrapper.getInstance().setService(this);

        start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        // The wrapper is cleared only if it still points at this instance, so a newer service that
        // has already registered itself stays registered.
        if (MaximaServiceWrapper.getInstance().service == this)
            MaximaServiceWrapper.getInstance().setService(null);
        db.close();
        super.onDestroy();
    }

    // ===== Подписчики и сообщения

    public void addListener(MessageSink sink) {
        // Null sinks and sinks already present are ignored, so each sink gets every message once.
        if (sink != null && !sinks.contains(sink))
            sinks.add(sink);
    }

    /**
     * Only registers the sink, just as addListener does.
     */
    public void handleOrderAdded(MessageSink sink) {
        addListener(sink);
    }

    /**
     * Despite its name, this also only registers the sink.
     */
    public void sendMessage(MessageSink sink) {
        addListener(sink);
    }

    /**
     * Unregisters the sink; a sink that is not present leaves the list unchanged.
     */
    public void postMessage(MessageSink sink) {
        sinks.remove(sink);
    }

    /**
     * Флаг у всех форм один и тот же (true), повторная регистрация того же обработчика ничего не
     * меняет.
     */
    public void registerHandler(Handler handler, boolean count) {
        // Wrapping the handler makes it count as a form in deliver, which stops messages from
        // being buffered into pending; the count argument is not read.
        if (findHandlerSink(handler) == null)
            sinks.add(new HandlerMessageSink(handler));
    }

    public void handleCommentsResult(Handler handler) {
        // For a handler that was never registered, findHandlerSink returns null, and nothing is
        // removed because sinks never holds null.
        sinks.remove(findHandlerSink(handler));
    }

    /**
     * Handlers are compared by identity, and the list is walked under its lock so registrations
     * from other threads cannot interleave with the scan.
     */
    HandlerMessageSink findHandlerSink(Handler handler) {
        synchronized (sinks) {
            for (MessageSink sink : sinks)
                if (sink instanceof HandlerMessageSink && ((HandlerMessageSink) sink).getHandler() == handler)
                    return (HandlerMessageSink) sink;
        }
        return null;
    }

    /**
     * Доставляет сообщение всем подписчикам в главном потоке.
     */
    public void dispatchMessage(final Message2 msg) {
        // Posting even from the main thread means delivery always happens after the current call
        // returns, in the order the messages were posted; network callbacks on other threads can
        // call this too.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(msg);
            }
        });
    }

    void deliver(Message2 msg) {
        Vector<MessageSink> targets;
        synchronized (sinks) {
            // Copying under the lock lets sinks subscribe or unsubscribe during dispatch without
            // disturbing this loop.
            targets = new Vector<MessageSink>(sinks);
            boolean hasForm = false;
            for (MessageSink sink : targets)
                hasForm |= sink instanceof HandlerMessageSink;
            // The message is buffered when no form is subscribed, yet it still reaches the
            // non-form sinks below, and they will not get it again from flush.
            if (!hasForm)
                pending.add(msg);
        }
        for (MessageSink sink : targets) {
            // An exception from one sink is logged, and the remaining sinks still receive the
            // message.
            try {
                sink.dispatch(msg);
            } catch (Exception e) {
                LogHelper.logException(e);
            }
        }
    }

    /**
     * Отдаёт подписанной форме сообщения, пришедшие, пока формы не было.
     */
    public void flush() {
        Vector<Message2> messages;
        synchronized (sinks) {
            // The buffer is taken and cleared in one locked step, so a message added meanwhile
            // either lands in this batch or waits for the next flush.
            messages = new Vector<Message2>(pending);
            pending.clear();
        }
        // Each buffered message goes only to the form sinks subscribed right now, in arrival
        // order.
        for (Message2 msg : messages)
            for (MessageSink sink : new Vector<MessageSink>(sinks))
                if (sink instanceof HandlerMessageSink)
                    sink.dispatch(msg);
    }

    public void startScreen(Class<?> screen, Bundle data) {
        // the service serves a single screen; nothing is started for it
    }

    // ===== Работа сервиса

    public void start() {
        // The first sync runs one interval after start, not immediately; removing any queued
        // pollTask first keeps a second start from running two poll chains.
        connection().start();
        mainHandler.removeCallbacks(pollTask);
        mainHandler.postDelayed(pollTask, 1000L * refreshSeconds());
    }

    public void stop() {
        connection().stop();
        mainHandler.removeCallbacks(pollTask);
        // Stopping also halts location updates, although locationStarted stays set.
        Locator.getInstance().stop();
    }

    public void reset() {
        stop();
        // The service is asked to finish after its connection and polling have stopped.
        stopSelf();
    }

    public void reconnect() {
        // Only the connection is restarted; the poll loop keeps its current schedule.
        connection().start();
    }

    /**
     * Настройки приложения с сервера и профиль клиента.
     */
    public void connect() {
        // The config request is always sent. The profile request is sent only for a logged-in
        // client, and the two replies come back independently of each other. A failed or
        // unreadable reply is only logged.
        api().getApp(IdGenerator.nextLongId(), AppConfig.apiKey, new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    ru.calbeto.maximaclient.http.response.AppConfig config = ru.calbeto.maximaclient.http.response.AppConfig.create(data);
                    if (!config.isFailed())
                        applyConfig(config);
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                LogHelper.logErrorMessage(error);
            }
        });

        if (!ClientSession.getInstance().isLoggedIn())
            return;
        api().getProfile(IdGenerator.nextLongId(), AppConfig.apiKey, ClientSession.getInstance().getClientHash(), new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    UserProfileResponse profile = UserProfileResponse.of(data);
                    if (!profile.isFailed())
                        applyProfile(profile);
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                LogHelper.logErrorMessage(error);
            }
        });
    }

    public void disconnect() {
        api().disconnect();
    }

    /**
     * Приложение на экране: фоновый монитор не нужен, клиент HTTP, остановленный им, снова нужен приложению.
     */
    public void pause() {
        new BackgroundMonitor().cancelAlarm(this);
        if (HttpClient.client == null) HttpClient.restart();
    }

    /**
     * Приложение свернуто: заказы отслеживает фоновый монитор.
     */
    public void resume() {
        // The interval in seconds comes from preferences under
        // "background_monitoring_interval_sec", with BackgroundMonitor.intervalSec as the default.
        new BackgroundMonitor().startAlarm(this, PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("background_monitoring_interval_sec", BackgroundMonitor.intervalSec));
    }

    public void onActivityResumed() {
        // The locator is restarted only if startLocationUpdates was called earlier; sync then
        // polls at once, outside the regular poll cycle.
        if (locationStarted)
            Locator.getInstance().start();
        sync();
    }

    public void onActivityPaused() {
        // Only the locator stops; locationStarted is kept, so the next resume can restart it.
        Locator.getInstance().stop();
    }

    public void cancelAll() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Опрос отслеживаемых заказов и машин рядом.
     */
    public void sync() {
        // Iterates a copy, because state replies and submitEntry add and remove tracked orders,
        // possibly from other threads.
        for (Order order : new Vector<Order>(tracked))
            requestOrderState(order);
        if (crewsTracking && crewsPoint != null)
            requestCrews(crewsPoint);
    }

    public void reloadData() {
        // Does the same as onActivityResumed.
        if (locationStarted)
            Locator.getInstance().start();
        sync();
    }

    // ===== Местоположение и машины рядом

    public void startLocationUpdates() {
        locationStarted = true;
        Locator.getInstance().start();
    }

    @Override
    public void onLocationChanged(GeoPoint2 location) {
        // The static fields give requestOrderState the client's position for the next poll, and
        // saveLastPosition keeps it across restarts; subscribers then receive message 27.
        AppConfig.lastLatitude = location.latitude;
        AppConfig.lastLongitude = location.longitude;
        AppConfig.saveLastPosition(this, location);
        dispatchMessage(new Message2(27, location));
    }

    public void updateLocation(GeoPoint2 point) {
        // The point is remembered even while tracking is off, so a later clearAll can request cars
        // there at once.
        crewsPoint = point;
        if (crewsTracking)
            requestCrews(point);
    }

    /**
     * Точка "откуда" заказа становится текущей и центром карты.
     */
    public void setLocation(GeoPoint2 point) {
        // The controller's mode is set before the message goes out, so subscribers that react to
        // it already read the new point.
        OrderController.getInstance().setMode(point);
        dispatchMessage(new OrderMessage(point));
    }

    /**
     * Показывать машины рядом (новый заказ, поиск машины).
     */
    public void clearAll() {
        crewsTracking = true;
        // Cars are requested at once when a point is known; later rounds come from sync.
        if (crewsPoint != null)
            requestCrews(crewsPoint);
    }

    /**
     * Машины рядом больше не показываются.
     */
    public void refresh() {
        // A cars reply that is still on its way is dropped, because its handler checks this flag
        // again.
        crewsTracking = false;
    }

    void requestCrews(GeoPoint2 point) {
        // The request goes to the current region's server, and the cars list reaches subscribers
        // as a ContactsMessage.
        api().requestCrewsInfo(IdGenerator.nextLongId(), regionHost(), point.latitude, point.longitude, new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    CrewsOnlineResponse response = CrewsOnlineResponse.fromObject(data);
                    if (!response.isFailed() && crewsTracking)
                        dispatchMessage(new ContactsMessage(response.crewsOnline));
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                LogHelper.logErrorMessage(error);
            }
        });
    }

    /**
     * Адрес точки: ответ сообщением 30 с числом найденных адресов и первым из них.
     */
    public long geocode(final GeoPoint2 point) {
        // The id is made up front and returned at once, so the caller can match the CountMessage
        // that arrives later. With three geo objects found, count is 3 and the address is built
        // from the first one. A failed, empty or unreadable reply gives count 0 and a null
        // address, and the message is sent either way.
        long requestId = IdGenerator.nextLongId();
        api().getByGeo(requestId, regionHost(), "", point, new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                int count = 0;
                AddressItem address = null;
                try {
                    GeocodeResponse response = new GeocodeResponse(((HttpRequest) data).getData());
                    if (!response.isFailed() && response.getGeoObjects() != null && response.getGeoObjects().size() > 0) {
                        count = response.getGeoObjects().size();
                        address = AddressItem.fromSearchResult(response.getGeoObjects().get(0));
                    }
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
                dispatchMessage(new CountMessage(count, requestId, address));
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                // A request error is reported the same way as an empty result.
                dispatchMessage(new CountMessage(0, requestId, null));
            }
        });
        return requestId;
    }

    // ===== Регион

    public OrderController getState() {
        return OrderController.getInstance();
    }

    public CachedInstance findNearestInstance(GeoPoint2 point) {
        // In test mode the cache is searched by the point; otherwise AppConfig.buildRouteInfo is
        // returned and the point is not used.
        return AppConfig.testMode ? InstanceCache.getInstance().findInRange(point) : AppConfig.buildRouteInfo();
    }

    public CachedInstance fetchEntry(OrderKey key) {
        // Returns whatever the cache holds at this moment, which may be null while loading is
        // still in progress; a load failure is forwarded to the subscribers as it is.
        return InstanceCache.getInstance().loadInstance(key, new InstanceCache.InstanceCallback() {
            @Override
            public void onLoaded(CachedInstance entry) {
                // the entry is cached now and found by the next call
            }

            @Override
            public void onFailed(Message2 msg) {
                dispatchMessage(msg);
            }
        });
    }

    // ===== Запросы к серверу, ответ сообщением 10

    public void updateName(long requestId, String url) {
        // Sends the same request as renameRecord; both replies go to the connection initializer.
        api().requestIdentity(requestId, url, connectionReply);
    }

    public void renameRecord(long requestId, String url) {
        api().requestIdentity(requestId, url, connectionReply);
    }

    public void pingServer(long requestId, String address) {
        api().ping(requestId, address, connectionReply);
    }

    public void requestCode(long requestId, String phone, String promo, String name) {
        api().getCode(requestId, phone, promo, name, reply);
    }

    public void checkCode(long requestId, String guid, String code, String promo) {
        api().checkCode(requestId, guid, code, promo, reply);
    }

    public void confirmByCall(long requestId, String guid) {
        api().confirmedByCall(requestId, guid, reply);
    }

    public void requestRefParams(long requestId) {
        api().getRefParams(requestId, AppConfig.apiKey, reply);
    }

    public void promptFriend(long requestId, String phone) {
        api().promptFriend(requestId, AppConfig.apiKey, phone, reply);
    }

    public void confirmMessages(String ids) {
        // The id is made here and never returned, so the caller cannot match the reply by id.
        api().confirmMessages(IdGenerator.nextLongId(), AppConfig.apiKey, ids, reply);
    }

    public void requestExtraOrderOptions(long requestId, CachedInstance instance) {
        // A null instance falls back to AppConfig.apiKey as the server.
        api().getExtraOrderOptions(requestId, instance == null ? AppConfig.apiKey : instance.title, reply);
    }

    public void requestTariffs(long requestId, long time) {
        // Tariffs are asked of the region's server for the session phone at the given time.
        api().getTariffs(requestId, regionHost(), ClientSession.getInstance().getPhone(), time, reply);
    }

    public void requestPreOrderPrice(long requestId, Order2 order, Vector<Option> options) {
        api().getPreOrderPrice(requestId, regionHost(), order, options, reply);
    }

    public void createOrder(long requestId, Order2 order, long creationId) {
        // The device's time zone id is sent along with the order and its creation id.
        api().createOrder(requestId, regionHost(), TimeZone.getDefault().getID(), order, creationId, reply);
    }

    public void completeOrderEdit(long requestId, Order2 order, long editingId) {
        // The order's own server is used, not the current region's server, since hostFor looks it
        // up by the order key.
        api().editOrderCompleted(requestId, hostFor(order.getIdent()), TimeZone.getDefault().getID(), order, editingId, reply);
    }

    public void startOrderEdit(long requestId, OrderKey key) {
        api().editOrderStart(requestId, hostFor(key), key, reply);
    }

    public void cancelOrderEdit(long requestId, OrderKey key) {
        api().editOrderCanceled(requestId, hostFor(key), key, reply);
    }

    public void requestCancelReasons(long requestId, OrderKey key) {
        api().getOrderCancelReasons(requestId, hostFor(key), reply);
    }

    public void requestOrderInfo(long requestId, OrderKey key) {
        // The order id is sent as its decimal text.
        api().getOrderInfo(requestId, hostFor(key), ClientSession.getInstance().getPhone(), "" + key.id, reply);
    }

    /**
     * Новости с сервера: ответ сообщением 10 со списком новых новостей.
     */
    public void requestPushMessages(long requestId) {
        // The largest stored news idents are sent along, and the news in the reply is saved before
        // the message goes out. A failed reply, a parse exception and a request error all go
        // through reply.onRequestError, so subscribers get the same error form as for other
        // requests.
        api().requestPushMessages(requestId, AppConfig.apiKey, NewsStorage.getInstance().getMaxIdents(), new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    MessagesResponse response = MessagesResponse.of(data);
                    if (response.isFailed()) {
                        reply.onRequestError(requestId, response.getErrorMessage(), data);
                        return;
                    }
                    NewsStorage.getInstance().saveNews(response.getMessages());
                    dispatchMessage(new ErrorMessage(requestId, response.getMessages()));
                } catch (Exception e) {
                    reply.onRequestError(requestId, e.getMessage(), data);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                reply.onRequestError(requestId, error, data);
            }
        });
    }

    // ===== Звонки: сообщения 19 и 20

    public void requestCall(long requestId, OrderKey key) {
        // With an empty key the request goes to AppConfig.apiKey; otherwise it goes to the order's
        // server. The phone is always the session phone.
        api().requestCall(requestId, OrderKey.isEmpty(key) ? AppConfig.apiKey : hostFor(key), "", ClientSession.getInstance().getPhone(), new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    DirectCallResponse response = DirectCallResponse.of(data);
                    dispatchMessage(new DetailedStateMessage(!response.isFailed(), response.allowDirectCall, response.getErrorMessage(), response.directPhone));
                } catch (Exception e) {
                    // A parse exception is reported like a request error: the message carries
                    // false, false, the exception text and an empty phone.
                    onRequestError(requestId, e.getMessage(), data);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                dispatchMessage(new DetailedStateMessage(false, false, error, ""));
            }
        });
    }

    public void requestDriverCall(long requestId, OrderKey key) {
        // Same as requestCall, but the order's server is always used, and the StateMessage carries
        // no phone.
        api().requestDriverCall(requestId, hostFor(key), key, new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    DriverCallResponse response = DriverCallResponse.of(data);
                    dispatchMessage(new StateMessage(!response.isFailed(), response.allowDirectCall, response.getErrorMessage()));
                } catch (Exception e) {
                    onRequestError(requestId, e.getMessage(), data);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                dispatchMessage(new StateMessage(false, false, error));
            }
        });
    }

    // ===== Заказы

    /**
     * Новый заказ сохраняется в кэше заказов.
     */
    public void sendGroup(Order2 order) {
        // The order is only cached; it is not tracked until submitEntry is called for it.
        OrderCache.getInstance().insertOrder(order);
    }

    public void submitEntry(Order order) {
        // Any entry with the same key is dropped first, so resubmitting an order never tracks it
        // twice; its state is then requested at once rather than on the next poll.
        removeTracked(order.getIdent());
        tracked.add(order);
        requestOrderState(order);
    }

    public void removeEntry(Order order) {
        removeTracked(order.getIdent());
    }

    void removeTracked(OrderKey key) {
        // Iterates a copy so entries can be removed during the loop; every entry whose key matches
        // is removed, not only the first.
        for (Order order : new Vector<Order>(tracked))
            if (order.getIdent().matches(key))
                tracked.remove(order);
    }

    /**
     * Отмена заказа с причиной: ответ сообщением 17.
     */
    public void cancelOrder(final Order order, Place reason) {
        // Once the cancel reply arrives, the order's state is requested whether or not the cancel
        // succeeded, so the tracked list and subscribers catch up.
        api().cancelOrder(IdGenerator.nextLongId(), hostFor(order.getIdent()), ClientSession.getInstance().getPhone(), order.getIdent().id, reason, new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    JsonResponse response = JsonResponse.fromObject(data);
                    dispatchMessage(new ResultMessage(requestId, !response.isFailed(), response.getErrorMessage()));
                    requestOrderState(order);
                } catch (Exception e) {
                    onRequestError(requestId, e.getMessage(), data);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                dispatchMessage(new ResultMessage(requestId, false, error));
            }
        });
    }

    /**
     * Состояние заказа: сообщение 16. Завершённый или удалённый заказ больше не опрашивается.
     */
    void requestOrderState(final Order order) {
        // The client's last saved position and the order's current state code go with each
        // request.
        GeoPoint2 position = new GeoPoint2(AppConfig.lastLatitude, AppConfig.lastLongitude);
        api().getOrderDetailInfo(IdGenerator.nextLongId(), hostFor(order.getIdent()), order.getIdent().id, OrderNotifier.toCode(order.getState()),
                order.hash, position, "", "", new ResultListener() {
                    @Override
                    public void onResult(long requestId, Object data) {
                        try {
                            AuctionStatus status = AuctionStatus.create(data);
                            // On a failed reply or one without an order, only the error is logged
                            // and the tracked list is left as is, so the next poll retries.
                            if (status.isFailed() || status.orderInfo.order == null) {
                                LogHelper.logErrorMessage(status.getErrorMessage());
                                return;
                            }
                            OrderEvent event = status.orderInfo;
                            Order2 actual = event.order;
                            OrderCache.getInstance().updateOrder(actual);
                            // The tracked entry is replaced with the server's copy. A finished,
                            // canceled or removed order is not added back, so the polls for it
                            // stop here.
                            removeTracked(order.getIdent());
                            if (!event.isRemoved() && !actual.isFinished() && actual.getState() != OrderState.Canceled)
                                tracked.add(actual);

                            CheckoutMessage msg = new CheckoutMessage(event, status.crewsOnline, event.crew);
                            // The auction items, state and message and the service fields of the
                            // event are copied into these message fields as they are named.
                            msg.items = status.auctionItems;
                            msg.phone = status.auctionState;
                            msg.email = status.auctionMessage;
                            msg.express = event.hasService;
                            msg.count = event.serviceOperationId;
                            msg.address = event.serviceMessage;
                            msg.cart = event.key;
                            dispatchMessage(msg);
                        } catch (Exception e) {
                            LogHelper.logException(e);
                        }
                    }

                    @Override
                    public void onRequestError(long requestId, String error, Object data) {
                        LogHelper.logErrorMessage(error);
                    }
                });
    }

    /**
     * Оценка поездки; ответ не ожидается.
     */
    public void sendTripRatings(OrderKey key, float score, List<ScoredItem> items) {
        // The cast truncates toward zero: a score of 4.9 is sent as 4, and the same mark fills all
        // three rating slots. No listener is passed.
        int mark = (int) score;
        api().sendTripRatings(IdGenerator.nextLongId(), hostFor(key), key, mark, mark, mark, items);
    }

    /**
     * Фото водителя: файл в files/drivers, его CRC в table_drivers_foto_info, ответ сообщением 22.
     */
    public void requestDriverPhoto(final long requestId, OrderKey key, final int driverId, final long crc) {
        final File file = new File(new File(getExternalFilesDir(null), "drivers"), FileNames.fileNameFor("small_foto_" + driverId));
        // The stored photo is reused only when the file exists and its saved CRC equals the
        // requested one; in that case no request is sent.
        if (file.exists() && loadPhotoCrc(driverId) == crc) {
            dispatchMessage(new RangeMessage(file.getAbsolutePath(), requestId, crc));
            return;
        }
        api().getDriverSmallFoto(this, requestId, hostFor(key), driverId, new ResultListener() {
            @Override
            public void onResult(long id, Object data) {
                try {
                    // The folder is created before writing, and out is closed even when
                    // compressing fails. For PNG the quality value 100 has no effect, since PNG is
                    // lossless.
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        BitmapHolder.fromObject(data).bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    // The CRC is saved only after the file has been written, so an exception
                    // leaves the old CRC and the next call downloads again.
                    savePhotoCrc(driverId, crc);
                    dispatchMessage(new RangeMessage(file.getAbsolutePath(), requestId, crc));
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }

            @Override
            public void onRequestError(long id, String error, Object data) {
                LogHelper.logErrorMessage(error);
            }
        });
    }

    long loadPhotoCrc(int driverId) {
        Cursor c = db.rawQuery("select crc_small_photo from table_drivers_foto_info where id_driver=?", new String[]{"" + driverId});
        try {
            // Returns -1 when the driver has no row.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    void savePhotoCrc(int driverId, long crc) {
        // The old row is deleted before the insert, which keeps one CRC row per driver.
        db.delete("table_drivers_foto_info", "id_driver=?", new String[]{"" + driverId});
        ContentValues values = new ContentValues();
        values.put("id_driver", driverId);
        values.put("crc_small_photo", crc);
        db.insert("table_drivers_foto_info", null, values);
    }

    // ===== Избранные адреса (table_faivorite_addreses)

    public void saveAddress(int id, String name, String fullName, String kind, double latitude, double longitude, AddressItemNameMode nameMode) {
        ContentValues values = new ContentValues();
        values.put("id_addr", id);
        values.put("short_name", name);
        values.put("full_name", fullName);
        values.put("kind", kind);
        values.put("lat", latitude);
        values.put("lon", longitude);
        values.put("name_mode", AddressItemNameModeConverter.toCode(nameMode));
        // An existing row with the same short and full names is updated; only when no row matches
        // is a new one inserted. A null name becomes the text "null" in these arguments.
        String[] args = new String[]{"" + name, "" + fullName};
        if (db.update("table_faivorite_addreses", values, "short_name=? and full_name=?", args) == 0)
            db.insert("table_faivorite_addreses", null, values);
    }

    public Vector<FavoriteAddressItem> getAllItems() {
        Vector<FavoriteAddressItem> items = new Vector<FavoriteAddressItem>();
        // Rows come newest first by id. The full name (column 3) is passed ahead of the short name
        // (column 2).
        Cursor c = db.rawQuery("select id, id_addr, short_name, full_name, kind, lat, lon, name_mode from table_faivorite_addreses order by id desc", null);
        try {
            while (c.moveToNext())
                items.add(new FavoriteAddressItem(c.getInt(0), c.getInt(1), c.getString(3), c.getString(2), c.getString(4),
                        c.getDouble(5), c.getDouble(6), AddressItemNameModeConverter.fromCode(c.getInt(7))));
        } finally {
            c.close();
        }
        return items;
    }

    public void selectIndex(int rowId) {
        // Deletes the row by its table id, not by its index in a list.
        db.delete("table_faivorite_addreses", "id=?", new String[]{"" + rowId});
    }

    public void deleteItem(GeoPoint2 point) {
        // Coordinates are matched by their decimal text, so every row stored at exactly this
        // latitude and longitude is deleted.
        db.delete("table_faivorite_addreses", "lat=? and lon=?", new String[]{"" + point.latitude, "" + point.longitude});
    }

    public long countItems(GeoPoint2 point) {
        // count(*) always returns one row; the 0 fallback applies only if that row is missing.
        Cursor c = db.rawQuery("select count(*) from table_faivorite_addreses where lat=? and lon=?", new String[]{"" + point.latitude, "" + point.longitude});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    // ===== Причины оценок (table_scores_comments) и новости

    public Vector<ScoredItem> loadItems(int score) {
        Vector<ScoredItem> items = new Vector<ScoredItem>();
        // Both placeholders take the score text, so "?='0'" is true only when the score is 0. A
        // score of 5 returns the reasons for score 5, while a score of 0 returns every reason, in
        // both cases sorted by order_view.
        Cursor c = db.rawQuery("select id, score, order_view, name from table_scores_comments where score=? or ?='0' order by order_view", new String[]{"" + score, "" + score});
        try {
            while (c.moveToNext())
                items.add(new ScoredItem(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)));
        } finally {
            c.close();
        }
        return items;
    }

    void saveScores(Dictionary<Integer, Vector<ScoredItem>> scores, long crc) {
        // The table is replaced in one transaction; if an insert throws, the delete is rolled back
        // too, the exception propagates and the CRC below is not written.
        db.beginTransaction();
        try {
            db.delete("table_scores_comments", null, null);
            for (Enumeration<Vector<ScoredItem>> e = scores.elements(); e.hasMoreElements(); ) {
                for (ScoredItem item : e.nextElement()) {
                    ContentValues values = new ContentValues();
                    values.put("id", item.getItemId());
                    values.put("score", item.getScore());
                    values.put("order_view", item.getOrder());
                    values.put("name", item.getText());
                    db.insert("table_scores_comments", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // commit writes synchronously, and only after the new reasons are stored.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(AppConfig.scoresCrcKey, crc).commit();
    }

    public Vector<NewsItem> getPendingMessages() {
        // Returns the news kept by NewsStorage.
        return NewsStorage.getInstance().getNews();
    }

    /**
     * Новость прочитана (удалена из списка): больше не хранится.
     */
    public void addNewsItem(NewsItem item) {
        NewsStorage.getInstance().deleteNews(item);
    }

    // ===== Ответы сервера, меняющие состояние приложения

    void applyConfig(ru.calbeto.maximaclient.http.response.AppConfig config) {
        // Stored first, so the next poll cycle already uses the new refresh interval; the score
        // reasons are saved only when the reply includes them, and message 42 follows.
        serverConfig = config;
        AppConfig.applyServerConfig(config);
        if (config.scores != null)
            saveScores(config.scores, config.scoresCrc);
        dispatchMessage(new Message2(42));
    }

    void applyProfile(UserProfileResponse profile) {
        // the server does not know the client: its answer holds no profile to apply
        if (profile.needAuthorization) {
            dispatchMessage(new Message2(47));
            return;
        }
        ClientSession session = ClientSession.getInstance();
        session.setClientData(profile.hash, profile.userId, profile.uid, profile.phone, profile.referralCode,
                profile.firstName, profile.lastName, profile.middleName);
        session.updateCounters(profile.bonusesAvailable, profile.bonusesActivated, profile.bonusesReserved, profile.bonusesForActivation);
        session.setPcActive(profile.allowPromoInput);
        // The default card is set only when its first part is present.
        if (profile.paymentFirstPart != null)
            session.setDefcard(profile.paymentFirstPart, profile.paymentSecondPart);
        // After reload, message 26 tells subscribers the profile was applied; messages needing
        // confirmation and service desk replies follow only when the profile reports them.
        session.reload();

        dispatchMessage(new Message2(26));
        if (profile.hasMessagesConfirm())
            dispatchMessage(new ItemsMessage(profile.getMessagesConfirm()));
        if (profile.serviceDeskAnswers)
            requestReplies(profile.serviceDeskMessagesCounter);
    }

    /**
     * Ответы службы поддержки (get_reply): открываются списком поверх текущего процесса.
     */
    void requestReplies(final int counter) {
        // The replies list is started on the main thread through mainHandler, since this callback
        // may run elsewhere; a failed reply shows nothing.
        api().getReply(IdGenerator.nextLongId(), AppConfig.serverScheme, new ResultListener() {
            @Override
            public void onResult(long requestId, Object data) {
                try {
                    final ServiceDeskRepliesResponse response = ServiceDeskRepliesResponse.fromObject(data);
                    if (!response.isFailed())
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WorkflowController.getInstance().startListProcess(counter, response.getReplies());
                            }
                        });
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                LogHelper.logErrorMessage(error);
            }
        });
    }

    // ===== Помощники

    ServerApi api() {
        // The default server is fetched again on every call, so each request uses whatever
        // RequestUtils currently returns.
        return RequestUtils.defaultServer();
    }

    ConnectionInitializer connection() {
        // The same static callback is passed on every call, so the one the initializer keeps stays
        // reachable.
        return ConnectionInitializer.getInstance(getApplicationContext(), connectionCallback);
    }

    int refreshSeconds() {
        // A missing config, or one whose activeOrderRefresh is 0 or less, gives 15 seconds; a
        // value of 20 gives 20.
        return serverConfig != null && serverConfig.activeOrderRefresh > 0 ? serverConfig.activeOrderRefresh : 15;
    }

    /**
     * Сервер текущего региона
     */
    String regionHost() {
        CachedInstance instance = OrderController.getInstance().getCurrentData();
        // Without current region data, AppConfig.apiKey is used as the server.
        return instance != null ? instance.title : AppConfig.apiKey;
    }

    /**
     * Сервер заказа; null, если он неизвестен (запрос тогда сообщит об отсутствии связи)
     */
    String hostFor(OrderKey key) {
        // May start loading the instance into the cache; until that load finishes, this returns
        // null.
        CachedInstance instance = fetchEntry(key);
        return instance != null ? instance.title : null;
    }
}
