/*
 * Searches for a working API server address and reports progress and the outcome through a
 * ConnectionCallback. A Worker thread waits to be woken, pauses three seconds, then calls retry,
 * which calls AppConfig.rotateServer and runs connect. connect cancels outstanding requests, pings
 * the last known address once per run, and otherwise starts a lookup chosen by the active server's
 * port field. Answers arrive in onRequestResult and onRequestError and are matched against the
 * stored request ids: a lookup leads to a ping, a successful ping stops the worker and calls
 * onReady2, and each failure wakes the worker for another attempt. The instance is a process-wide
 * singleton, so its state carries over between start calls.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.UrlBuilder;
import ru.calbeto.maximaclient.http.response.FeedResponse;
import ru.calbeto.maximaclient.http.response.ServerInfo;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class ConnectionInitializer {
    /**
     * Single instance; any context and callback passed to getInstance after the first call are
     * ignored.
     */
    static ConnectionInitializer instance;

    Context context;
    /**
     * A weak reference does not keep the callback reachable; every notify method calls get() on it
     * each time it reports.
     */
    WeakReference<ConnectionCallback> callback;

    protected SharedPreferences prefs;
    Worker worker;

    /**
     * Set by notifyReady and cleared when a worker run begins.
     */
    boolean ready = false;

    // Информация, что в данный момент происходит выполнение запросов, направленных на поиск настроек сервера
    boolean running = false;

    // Признак, что объект создан
    boolean initialized = false;

    /**
     * Millisecond timestamp of the latest run or retry; isOwnRequest also compares request ids
     * against it.
     */
    long startedAt = 0;

    // Идентификатор запроса ссылки на API-сервер
    long addressRequestId = 0;

    // Признак, что используется шифруемый запрос
    boolean encrypted = false;

    // Идентификатор запроса на проверку адреса API-сервера
    long pingRequestId = 0;

    // Идентификатор запроса адреса сервера через Google
    long googleRequestId = 0;

    /**
     * Id of the lookup started for port value 10, whose answer is turned into a second lookup that
     * uses the saas id.
     */
    long urlIntRequestId = 0;

    // Идентификатор запроса адреса сервера через Google (int)
    long googleIntRequestId = 0;

    /**
     * Set once the last known address has been pinged in the current worker run, so later connect
     * calls skip that ping and go to the configured servers; Worker.run resets it.
     */
    boolean pingPending;

    /**
     * Private, so it can be reached only through getInstance.
     */
    private ConnectionInitializer(Context context, ConnectionCallback callback) {
        this.context = context;
        this.callback = new WeakReference<>(callback);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        this.initialized = true;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ConnectionInitializer getInstance(Context context, ConnectionCallback callback) {
        if (instance == null) {
            instance = new ConnectionInitializer(context, callback);
        }

        return instance;
    }

    /**
     * Logs only when the boolean resource isd is true.
     */
    private void logDebug(String message) {
        if (context.getResources().getBoolean(R.bool.isd)) {
            LogHelper.logDebug(message);
        }
    }

    /**
     * Stores a fresh id in addressRequestId and records whether the answer must be decrypted; the
     * response is handled in the addressRequestId branch of onRequestResult.
     */
    private void sendRequest(String address, boolean encrypted) {
        addressRequestId = IdGenerator.nextLongId();

        this.encrypted = encrypted;
        MaximaServiceWrapper.getInstance().updateName(addressRequestId, address);
    }

    /**
     * The address is saved before the ping because a successful ping is resolved by reading the
     * saved address back in onRequestResult, not from the reply.
     */
    private void pingAddress(String address) {
        pingRequestId = IdGenerator.nextLongId();

        LogHelper.logDebugIfEnabled(context, "ConnectionInitializator. Проверяем адрес сервера: " + address);

        AppConfig.saveLastServiceAddress(context, prefs, address);
        MaximaServiceWrapper.getInstance().pingServer(pingRequestId, address);
    }

    /**
     * Ends the worker loop, records the address both as the last service address and in
     * AppConfig.apiKey, disconnects the default server, then reports readiness.
     */
    private void useServer(String address) {
        stopWorker();

        AppConfig.saveLastServiceAddress(context, prefs, address);
        AppConfig.apiKey = address;

        RequestUtils.defaultServer().disconnect();

        notifyReady();
    }

    /**
     * Runs one connection attempt and returns without waiting for any answer; the results come
     * back later through onRequestResult or onRequestError.
     */
    private void connect() {
        try {
            notifyStatus(context.getString(R.string.connecting_to_server_get_server_address));

            // В любом случае отменяем ранее отправленные запросы
            if (this.addressRequestId != 0) {
                RequestUtils.defaultServer().cancelRequest(this.addressRequestId);
                this.addressRequestId = 0;
                this.encrypted = false;
            }

            if (this.googleRequestId != 0) {
                RequestUtils.defaultServer().cancelRequest(this.googleRequestId);
                this.googleRequestId = 0;
            }

            if (this.pingRequestId != 0) {
                RequestUtils.defaultServer().cancelRequest(this.pingRequestId);
                this.pingRequestId = 0;
            }

            if (this.urlIntRequestId != 0) {
                RequestUtils.defaultServer().cancelRequest(this.urlIntRequestId);
                this.urlIntRequestId = 0;
            }

            if (this.googleIntRequestId != 0) {
                RequestUtils.defaultServer().cancelRequest(this.googleIntRequestId);
                this.googleIntRequestId = 0;
            }

            // Without a network the search is abandoned: the worker loop is stopped, so nothing
            // retries until start is called again.
            boolean ok = RequestUtils.isNetworkAvailable(this.context);
            if (!ok) {
                callback.get().onWarning(context.getString(R.string.error_no_connection));

                stopWorker();
                running = false;

                return;
            }

            // Сначала один раз проверяем последний активный адрес сервера
            if (!pingPending) {
                // Applies only when an address was saved; otherwise pingPending stays false and
                // the configured server list is used straight away.
                String lastServer = AppConfig.getLastServiceAddress(this.context, this.prefs);
                if (!StringUtils.isEmpty(lastServer)) {
                    this.pingRequestId = IdGenerator.nextLongId();
                    LogHelper.logDebugIfEnabled(this.context, "ConnectionInitializator. Отправляем ping-запрос по последнему активному адресу сервера: " + lastServer + "(idRequest=" + this.pingRequestId + ")");

                    MaximaServiceWrapper.getInstance().pingServer(this.pingRequestId, lastServer);
                    this.pingPending = true;

                    // Returns so that this attempt waits for the ping. A failed ping clears the
                    // saved address and wakes the worker, and because pingPending is now true, the
                    // next retry goes to the configured servers.
                    return;
                }
            }

            // A null result means no server is configured; the worker is then stopped and the
            // search ends.
            InstanceId activeServer = AppConfig.getActiveServer(this.context,this.prefs);

            if (activeServer == null) {
                callback.get().onProgress(context.getString(R.string.error_no_initial_servers));

                stopWorker();
                running = false;

                return;
            }

            // В зависимости от типа записи выбираем способ получения адреса сервера
            if (activeServer.port == 1) {
                // Port value 1 starts a record lookup whose answer is parsed as a FeedResponse;
                // the feed title, with its scheme removed, becomes the address to ping.
                this.googleRequestId = IdGenerator.nextLongId();

                LogHelper.logDebugIfEnabled(this.context, "ConnectionInitializator. Отправляем запрос на  (Google): " + this.googleRequestId);

                MaximaServiceWrapper
                        .getInstance()
                        .renameRecord(this.googleRequestId, activeServer.host);
            }
            else if (activeServer.port == 0)
            {
                notifyStatus(context.getString(R.string.connecting_to_server_request_server_address));

                LogHelper.logDebugIfEnabled(this.context, "ConnectionInitializator. Отправляем запрос на  (url): " + activeServer.host);
                // Port value 0 fetches the host through sendRequest, and the entry's active flag
                // decides whether the answer is decrypted.
                sendRequest(activeServer.host, activeServer.active);
            }
            else if (activeServer.port == 2) {
                // Port value 2 pings the host directly; saving it first lets a successful ping be
                // resolved from the saved address.
                this.pingRequestId = IdGenerator.nextLongId();
                LogHelper.logDebugIfEnabled(this.context, "ConnectionInitializator. Отправляем ping-запрос по direct-адресу сервера: " + activeServer.host + "(idRequest=" + this.pingRequestId + ")");

                AppConfig.saveLastServiceAddress(context, prefs, activeServer.host);
                MaximaServiceWrapper.getInstance().pingServer(this.pingRequestId, activeServer.host);
            }
            else if (activeServer.port == 11) {
                // Port value 11 works like port 1, except that the feed title is combined with the
                // saas id into a second lookup URL.
                this.googleIntRequestId = IdGenerator.nextLongId();

                LogHelper.logDebugIfEnabled(this.context, "ConnectionInitializator. Отправляем запрос на  (google-int): " + this.googleIntRequestId);

                MaximaServiceWrapper
                        .getInstance()
                        .renameRecord(this.googleIntRequestId, activeServer.host);
            }
            else if (activeServer.port == 10)
            {
                notifyStatus(context.getString(R.string.connecting_to_server_request_server_address));
                // Port value 10 expects a ServerInfo whose server is combined with the saas id
                // into a second lookup. Any other port value starts no request in this attempt.
                this.urlIntRequestId = IdGenerator.nextLongId();

                LogHelper.logDebugIfEnabled(this.context, "ConnectionInitializator. Отправляем запрос на  (url-int): " + this.urlIntRequestId);

                MaximaServiceWrapper
                        .getInstance()
                        .updateName(this.urlIntRequestId, activeServer.host);
            }

        } catch (Exception ex) {
            // When logging is enabled the error goes to the callback; otherwise it is only logged.
            // The worker is not woken here.
            try {
                if (AppConfig.isLogEnabled()) {
                    callback.get().onError(String.format(context.getString(R.string.error_message__open_servers_list), ex.getMessage()));
                } else {
                    LogHelper.logError(String.format(context.getString(R.string.error_message__open_servers_list), ex.getMessage()), ex);
                }
            } catch (Exception ex1) {
                LogHelper.logException(ex1);
            }
        }
    }

    private void notifyStatus(String status) {
        callback.get().onStatus(status);
    }

    /**
     * Clears running so the loop ends after its current pass, and wakes the worker so that a
     * waiting thread sees the change.
     */
    private void stopWorker() {
        running = false;
        worker.wakeUp();
    }

    private void notifyError(String error) {
        callback.get().onFailure(error);
    }

    private void notifyReady() {
        ready = true;
        callback.get().onReady2();
    }

    /**
     * Interrupting the previous worker makes its wait throw InterruptedException, which ends its
     * run. The new worker is signalled before it starts, so its first pass skips the wait and the
     * three-second pause and calls retry at once.
     */
    public void start() {
        // Убиваем старого
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }

        worker = new Worker("Инициализация подключения к серверу");
        worker.wakeUp();
        worker.start();
    }

    /**
     * Dispatches on which stored id equals requestId; an id matching none of them is ignored.
     * Paths that fail wake the worker so it retries after its pause, a usable address leads to
     * pingAddress, and a successful ping leads to useServer.
     */
    public void onRequestResult(long requestId, Object data) {
        logDebug("ConnectionInitializator.RequestResultSuccess: " + requestId);

        //выполнение запроса по директ-адресу является только проверкой доступности сервиса, здесь можно считать, что запрос выполнился успешно.
        if (requestId == this.pingRequestId) {
            // The ping reply carries no address, so the one saved by pingAddress or connect is
            // used.
            useServer(AppConfig.getLastServiceAddress(context, prefs));

        } else if (requestId == this.googleRequestId) {
            FeedResponse feed = null;
            try {
                feed = FeedResponse.of(data);
            } catch (IllegalArgumentException ex) {
                if (AppConfig.isLogEnabled()) {
                    callback.get().onException(ex);
                } else {
                    LogHelper.logException(ex);
                }

                notifyError(ex.getMessage());
                worker.wakeUp();
                return;
            }

            // An empty feed title counts as no answer and triggers another attempt.
            if (StringUtils.isEmpty(feed.feedTitle)) {
                worker.wakeUp();
                return;
            }

            String webAddress;

            if (!feed.isFailed()) {
                try {
                    // Removes the scheme from the title before it is pinged.
                    webAddress = RequestUtils.stripHttp(feed.feedTitle);

                    pingAddress(webAddress);

                    return;
                } catch (Exception ex) {
                    LogHelper.logException(ex);

                    worker.wakeUp();

                    return;
                }
            } else {
                notifyStatus(feed.getErrorMessage());
                worker.wakeUp();
            }
        } else if (requestId == this.googleIntRequestId) {
            FeedResponse feed = null;
            try {
                feed = FeedResponse.of(data);
            } catch (IllegalArgumentException ex) {
                if (AppConfig.isLogEnabled()) {
                    callback.get().onException(ex);
                } else {
                    LogHelper.logException(ex);
                }

                notifyError(ex.getMessage());
                worker.wakeUp();
                return;
            }

            if (StringUtils.isEmpty(feed.feedTitle)) {
                worker.wakeUp();
                return;
            }

            String webAddress;

            webAddress = RequestUtils.stripHttp(feed.feedTitle);

            // An empty string when no saas id is stored.
            String saasId = AppConfig.getStringParam(context, AppConfig.saasIdKey, "");
            // Запрашиваем адрес сервера по полученному адресу и ID
            String url = UrlBuilder.getServerAddressByIdUrl(webAddress, saasId);

            // Chains into the addressRequestId branch, unencrypted.
            sendRequest(url, false);

        } else if (requestId == this.addressRequestId) {
            ServerInfo serverInfo = null;
            try {
                // When the request was marked encrypted, the raw HttpRequest data is decrypted
                // with the configured key and IV before parsing; otherwise the data is parsed as
                // it arrived.
                serverInfo = ServerInfo.create(this.encrypted ? CryptoUtils.getInstance().decrypt(((HttpRequest) data).getData(), AppConfig.cryptoKey, AppConfig.cryptoIv) : data);
            } catch (IllegalArgumentException ex) {
                if (AppConfig.isLogEnabled()) {
                    callback.get().onException(ex);
                } else {
                    LogHelper.logException(ex);
                }

                notifyError(ex.getMessage());
                worker.wakeUp();
                return;
            } catch (Exception ex) {
                if (AppConfig.isLogEnabled()) {
                    callback.get().onException(ex);
                } else {
                    LogHelper.logException(ex);
                }

                notifyError(ex.getMessage());
                worker.wakeUp();
                return;
            }

            String webAddress;

            if (!serverInfo.isFailed()) {
                try {
                    webAddress = serverInfo.getServer();

                    pingAddress(webAddress);

                    return;
                } catch (Exception ex) {
                    LogHelper.logException(ex);

                    worker.wakeUp();

                    return;
                }
            } else {
                notifyStatus(serverInfo.getErrorMessage());
                worker.wakeUp();
            }

        } else if (requestId == this.urlIntRequestId) {
            ServerInfo serverInfo = null;
            try {
                serverInfo = ServerInfo.create(data);
            } catch (IllegalArgumentException ex) {
                if (AppConfig.isLogEnabled()) {
                    callback.get().onException(ex);
                } else {
                    LogHelper.logException(ex);
                }

                notifyError(ex.getMessage());
                worker.wakeUp();
                return;
            }

            String webAddress;

            if (!serverInfo.isFailed()) {
                webAddress = serverInfo.getServer();

                String saasId = AppConfig.getStringParam(context, AppConfig.saasIdKey, "");
                // Запрашиваем адрес сервера по полученному адресу и ID
                String url = UrlBuilder.getServerAddressByIdUrl(webAddress, saasId);

                sendRequest(url, false);
            } else {
                notifyStatus(serverInfo.getErrorMessage());
                worker.wakeUp();
            }
        }
    }

    /**
     * Every error is shown as a status truncated to 50 characters, even for ids this class did not
     * issue; only this class's own ids wake the worker. A failed ping also clears the saved last
     * address, so later runs do not start from it.
     */
    public void onRequestError(long requestId, String error, Object data) {
        if (AppConfig.isLogEnabled()) {
            LogHelper.logDebugIfAllowed("ASS: " + error);
        }

        if (AppConfig.isLogEnabled()) {
            callback.get().onError(error);
        } else {
            LogHelper.logErrorMessage(error);
        }

        callback.get().onStatus(StringUtils.truncate(error, 50));

        if (requestId == this.addressRequestId || requestId == this.googleRequestId || requestId == this.pingRequestId || requestId == this.urlIntRequestId || requestId == this.googleIntRequestId) {
            try {
                logDebug("ConnectionInitializator.RequestResultError: " + requestId);
                if (requestId == this.pingRequestId) {
                    AppConfig.clearLastServiceAddress(this.context, this.prefs);
                }
            } finally {
                // The finally block makes sure the next attempt is scheduled even if the logging
                // or the clearing throws.
                worker.wakeUp();
            }
        }

    }

    /**
     * Besides the request ids, this also matches startedAt, the timestamp of the latest retry.
     */
    public boolean isOwnRequest(long requestId) {
        return requestId == this.startedAt || requestId == this.addressRequestId || requestId == this.googleRequestId || requestId == this.pingRequestId || requestId == this.urlIntRequestId || requestId == this.googleIntRequestId;
    }

    /**
     * Called by the worker for every attempt, including the first, so rotateServer always runs
     * before connect.
     */
    void retry() {
        AppConfig.rotateServer(this.context, this.prefs);
        this.startedAt = System.currentTimeMillis();
        connect();
    }

    /**
     * Stops the worker loop; requests already sent still report back through onRequestResult and
     * onRequestError.
     */
    public void stop() {
        stopWorker();
    }

    /**
     * Waits on a lock and flag pair: wakeUp sets signaled and notifies, and the flag keeps a
     * wake-up that arrives while the thread is not waiting from being lost.
     */
    class Worker extends Thread {
        Object lock = new Object();
        boolean signaled = false;

        public Worker(String name) {
            super(name);
        }

        public void wakeUp() {
            synchronized (lock) {
                signaled = true;
                lock.notify();
            }
        }

        @Override
        public void run() {

            try {
                // A fresh lock for each run; the signaled flag set by start before this line is
                // kept, so the first pass goes ahead without waiting.
                lock = new Object();
                running = true;
                ready = false;

                HttpClient.restart();

                startedAt = System.currentTimeMillis();

                pingPending = false;

                while (running) {
                    try {
                        synchronized (lock) {
                            if (!signaled) {
                                // Even after a notify, the thread sleeps three seconds before
                                // retrying, which spaces the attempts apart.
                                lock.wait();
                                Thread.sleep(3000);
                            }

                            signaled = false;
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt, such as the one start sends when it replaces the worker,
                        // ends the thread.
                        return;
                    } catch (Exception ex) {
                        LogHelper.logException(ex);
                    }

                    // Checked again because stopWorker may have cleared running while the thread
                    // was waiting.
                    if (running)
                        retry();
                }

            } catch (Exception ex) {
                LogHelper.logException(ex);

            }
        }
    }

    /**
     * onReady2 fires once a server has answered a ping, onFailure when an answer cannot be used,
     * onWarning when there is no network, and onProgress when no server is configured.
     */
    public interface ConnectionCallback {
        void onReady2();

        public void onException(Exception ex);
        void onProgress(String message);
        void onWarning(String error);
        void onStatus(String status);
        void onError(String error);
        void onFailure(String error);
    }
}
