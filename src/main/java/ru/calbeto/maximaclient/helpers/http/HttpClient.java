/*
 * Runs HTTP requests one at a time on a single background worker thread, using static OkHttp
 * clients and queues shared by every caller under clientLock. restart() must build the clients
 * before requests can run, and stop() cancels them and ends the worker. enqueue adds a request and
 * records its id as pending. The worker runs it, stores the response with setData, and reports the
 * result to the request's listener, either at once or through a deferred notification delivered at
 * least 500 ms later. cancel removes an id from any of these stages, which stops its callback.
 */
package ru.calbeto.maximaclient.helpers.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.logging.LogSink;

public class HttpClient {
    public static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT_TYPE = MediaType.parse("application/text; charset=utf-8");
    /**
     * Null until restart() runs and again after stop(), so requests made in those windows fail.
     */
    public static OkHttpClient client = null;
    public static int connectTimeoutMs = 30000;
    public static int readTimeoutMs = 60000;
    public static int writeTimeoutMs = 60000;
    /**
     * Guards only the weak logger reference and is separate from clientLock, so logging never
     * waits on queue work.
     */
    static Object logLock = new Object();
    static WeakReference<LogSink> logger;
    /**
     * Used when a request has secure set. It gets one tenth of each normal timeout.
     */
    static OkHttpClient shortTimeoutClient;
    /**
     * Read by the worker loop at each pass. Setting it makes the thread exit at its next check.
     */
    static boolean stopped;
    static Thread worker;
    final static Object clientLock = new Object();
    /**
     * enqueue notifies this monitor to wake the worker from its idle 500 ms wait.
     */
    final static Object waitLock = new Object();
    static Vector<HttpRequest> requestQueue = new Vector<>();
    /**
     * Holds ids of requests whose callbacks may still fire. After a request runs, the worker
     * reports to the listener only if its id is still here.
     */
    static Vector<Long> pendingIds = new Vector<>();
    /**
     * Holds finished requests whose callbacks are deferred. Each entry carries its creation time
     * so the worker can hold it back for 500 ms.
     */
    static Vector<PendingNotification> retryQueue = new Vector<>();


    /**
     * Mode 1 sends the body as a POST through post(). Any other mode sends a plain GET. The secure
     * flag picks which client is used.
     */
    public static String executeRequest(HttpRequest request) throws IOException {
        LogHelper.logErrorMessage("HTTP CONTENT:" + request.url);
        if (request.mode == 1) {
            return post(request.secure, request.url, request.body);
        }
        Request httpRequest = new Request.Builder().url(request.url).build();
        return (request.secure ? shortTimeoutClient : client).newCall(httpRequest).execute().body().string();
    }

    public static String get(boolean secure, String url) throws IOException {
        LogHelper.logErrorMessage("HTTP GET:" + url);
        Request request = new Request.Builder().url(url).build();
        return (secure ? shortTimeoutClient : client).newCall(request).execute().body().string();
    }

    public static String post(boolean secure, String url, String data) throws IOException {
        LogHelper.logErrorMessage("HTTP POST:" + url);
        Request request = new Request.Builder().url(url).post(RequestBody.create(TEXT_TYPE, data)).build();
        // A null client means restart() has not run or stop() has cleared it. The EOFException
        // thrown then is what the worker maps to its service-unavailable message.
        OkHttpClient clientInstance = secure ? shortTimeoutClient : client;
        if (clientInstance == null) {
            throw new EOFException();
        }
        return clientInstance.newCall(request).execute().body().string();
    }

    /**
     * Runs the whole shutdown under clientLock so it cannot interleave with a queue change or with
     * restart(). The worker reference is cleared in finally even if cancelling fails, and a later
     * enqueue then starts a fresh thread.
     */
    public static void stop() {
        try {
            log("stop");
            synchronized (clientLock) {
                stopped = true;
                if (client != null) {
                    client.cancel((Object) null);
                    client = null;
                }
                if (shortTimeoutClient != null) {
                    shortTimeoutClient.cancel((Object) null);
                    shortTimeoutClient = null;
                }
                if (worker != null) {
                    worker.interrupt();
                }
            }
        } catch (Exception e) {
            ErrorReporter.report("Ошибка при остановке \"Отправка запросов на сервер\"", e);
        } finally {
            worker = null;
        }
    }

    /**
     * Searches the waiting queue first, then the deferred notifications, and returns after the
     * first match. If neither holds the id, the request may be running, so its pending id is
     * removed and the worker skips its callback when it finishes.
     */
    public static void cancel(long id) {
        synchronized (clientLock) {
            for (int i = requestQueue.size() - 1; i >= 0; i--) {
                if ((requestQueue.get(i)).id == id) {
                    requestQueue.removeElementAt(i);
                    return;
                }
            }
            for (int i = retryQueue.size() - 1; i >= 0; i--) {
                if ((retryQueue.get(i)).request.getId() == id) {
                    retryQueue.removeElementAt(i);
                    return;
                }
            }
            if (pendingIds.contains(Long.valueOf(id))) {
                pendingIds.removeElementAt(pendingIds.indexOf(Long.valueOf(id)));
            }
        }
    }

    /**
     * The logger is held weakly, so output stops without error once the sink has been
     * garbage-collected.
     */
    static final void log(String m) {
        synchronized (logLock) {
            if (logger != null && logger.get() != null) {
                logger.get().write("HttpUtils. " + m);
            }
        }
    }

    public static void setLogger(LogSink loger) {
        synchronized (logLock) {
            logger = new WeakReference<>(loger);
        }
    }

    public static String get(String url) throws IOException {
        return get(false, url);
    }


    public HttpClient() {}

    /**
     * Example with the defaults: the normal client gets 30000 ms to connect and 60000 ms to read
     * and write, and the short client gets 3000 ms and 6000 ms. A dead worker reference is dropped
     * so the next enqueue starts a new thread.
     */
    public static void restart() {
        log("restart");
        synchronized (clientLock) {
            stopped = false;
            if (worker != null && !worker.isAlive()) worker = null;
            client = new OkHttpClient();
            client.setConnectTimeout((long) connectTimeoutMs, TimeUnit.MILLISECONDS);
            client.setReadTimeout((long) readTimeoutMs, TimeUnit.MILLISECONDS);
            client.setWriteTimeout((long) writeTimeoutMs, TimeUnit.MILLISECONDS);
            shortTimeoutClient = new OkHttpClient();
            shortTimeoutClient.setConnectTimeout((long) (connectTimeoutMs / 10), TimeUnit.MILLISECONDS);
            shortTimeoutClient.setReadTimeout((long) (readTimeoutMs / 10), TimeUnit.MILLISECONDS);
            shortTimeoutClient.setWriteTimeout((long) (writeTimeoutMs / 10), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts the worker if needed, then appends the request and its id in one locked step. It then
     * wakes the worker so it does not sleep through its 500 ms wait. A null request is ignored,
     * but the worker still gets started.
     */
    public static void enqueue(HttpRequest request) {
        synchronized (clientLock) {
            ensureWorkerStarted();
            synchronized (clientLock) {
                if (request == null) {
                    return;
                }
                requestQueue.add(request);
                pendingIds.add(Long.valueOf(request.getId()));
                synchronized (waitLock) {
                    waitLock.notify();
                }
            }
        }
    }

    /**
     * Queues a deferred success callback. The worker delivers it once it is more than 500 ms old,
     * unless cancel removes it first.
     */
    private static void scheduleRetry(HttpRequest request) {
        PendingNotification n = new PendingNotification(System.currentTimeMillis(), request);
        synchronized (clientLock) {
            retryQueue.add(n);
        }
    }

    /**
     * Same as scheduleRetry, but the stored message makes the worker call onError instead of
     * onSuccess.
     */
    private static void scheduleRetryWithMessage(HttpRequest request, String message) {
        PendingNotification n = new PendingNotification(System.currentTimeMillis(), message, request);
        synchronized (clientLock) {
            retryQueue.add(n);
        }
    }

    /**
     * Creates a thread only when none is recorded. Callers hold clientLock, so two threads cannot
     * both start one.
     */
    private static void ensureWorkerStarted() {
        log("initOrUpdate if need");
        if (worker == null) {
            worker = new Thread() {

                @Override
                public void run() {
                    String errorMessage;
                    HttpClient.log("started");
                    // Checking worker == this ends an old thread once stop() or a new worker has
                    // replaced the reference.
                    while (!HttpClient.stopped && HttpClient.worker == this) {
                        try {
                            // Deliver queued notifications that are older than 500 ms
                            Vector<PendingNotification> retries = new Vector<>();
                            long curTime = System.currentTimeMillis();
                            // Due entries are moved into a local list under the lock, and their
                            // callbacks run after the lock is released, so listener code cannot
                            // block enqueue or cancel.
                            synchronized (HttpClient.clientLock) {
                                if (HttpClient.retryQueue.size() > 0) {
                                    for (int i = HttpClient.retryQueue.size() - 1; i >= 0; i--) {
                                        PendingNotification pn = (PendingNotification) HttpClient.retryQueue.get(i);
                                        if (curTime - pn.timestamp > 500) {
                                            retries.add(pn);
                                            HttpClient.retryQueue.removeElementAt(i);
                                        }
                                    }
                                }
                            }

                            for (int i = 0; i < retries.size(); i++) {
                                // Each callback has its own try, so one throwing listener does not
                                // stop delivery to the others.
                                try {
                                    PendingNotification notification = retries.get(i);
                                    if (notification.hasMessage && notification.request.listener != null) {
                                        notification.request.listener.onError(notification.request, notification.message);
                                    } else if (!notification.hasMessage) {
                                        notification.request.listener.onSuccess(notification.request);
                                    }
                                } catch (Exception e) {
                                    LogHelper.logException(e);
                                }
                            }
                            HttpRequest nextRequest = null;
                            synchronized (HttpClient.clientLock) {
                                // Takes the oldest request first, so requests run in the order
                                // they were enqueued.
                                if (HttpClient.worker == this && HttpClient.requestQueue.size() > 0) {
                                    nextRequest = (HttpRequest) HttpClient.requestQueue.get(0);
                                    HttpClient.requestQueue.remove(0);
                                }
                            }
                            if (nextRequest == null) {
                                try {
                                    synchronized (HttpClient.waitLock) {
                                        HttpClient.waitLock.wait(500);
                                    }
                                } catch (InterruptedException e) {
                                    // woken up early; the loop checks the stop flag again
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogHelper.logException(e);
                                }
                            } else {
                                try {
                                    HttpClient.log("Exec request: " + nextRequest.url);
                                    String response = HttpClient.executeRequest(nextRequest);
                                    nextRequest.setData(response);
                                    HttpClient.log("success");
                                } catch (Exception e) {
                                    LogHelper.logException(e);
                                    HttpClient.log("error: " + e.getClass().getName() + "/" + e.getMessage());
                                    // Maps the exception type to a user-facing text: a timeout
                                    // becomes "SocketTimeout", EOF and connection failures get
                                    // fixed texts, and anything else uses the exception's own
                                    // message.
                                    if (e instanceof SocketTimeoutException) {
                                        errorMessage = "SocketTimeout";
                                    } else if (e instanceof EOFException) {
                                        errorMessage = "Сервис недоступен";
                                    } else if (e instanceof ConnectException) {
                                        errorMessage = "Ошибка передачи данных. Проверьте подключение к сети.";
                                    } else {
                                        errorMessage = e.getMessage();
                                    }
                                    boolean isPending;
                                    synchronized (HttpClient.clientLock) {
                                        // The pending check and its removal happen together under
                                        // the lock, so a concurrent cancel cannot slip between
                                        // them.
                                        isPending = HttpClient.pendingIds.contains(nextRequest.getId());
                                        int index = HttpClient.pendingIds.indexOf(Long.valueOf(nextRequest.getId()));
                                        if (index >= 0) {
                                            HttpClient.pendingIds.removeElementAt(index);
                                        }
                                        // A listener that is not cancelled gets its error through
                                        // the deferred queue. Only a listener that reports itself
                                        // cancelled reaches the direct onError call below.
                                        if (nextRequest.listener != null && isPending && !nextRequest.listener.isCancelled()) {
                                            HttpClient.scheduleRetryWithMessage(nextRequest, errorMessage);
                                            // Goes straight to the next loop pass and skips the
                                            // direct callback, since the deferred queue will
                                            // deliver it.
                                            continue;
                                        }
                                    }
                                    if (nextRequest.listener != null && isPending) {
                                        nextRequest.listener.onError(nextRequest, errorMessage);
                                    }
                                    continue;
                                }
                                boolean isPending;
                                synchronized (HttpClient.clientLock) {
                                    isPending = HttpClient.pendingIds.contains(nextRequest.getId());
                                    if (isPending) {
                                        HttpClient.pendingIds.removeElementAt(HttpClient.pendingIds.indexOf(Long.valueOf(nextRequest.getId())));
                                    }
                                    // Mirrors the error path: a listener that is not cancelled
                                    // gets a deferred onSuccess, and the immediate call below runs
                                    // only when isCancelled is true.
                                    if (nextRequest.listener != null && isPending && !nextRequest.listener.isCancelled()) {
                                        HttpClient.scheduleRetry(nextRequest);
                                        continue;
                                    }
                                }
                                if (nextRequest.listener != null && isPending) {
                                    nextRequest.listener.onSuccess(nextRequest);
                                }
                            }
                        } catch (Exception e) {
                            LogHelper.logException(e);
                        }
                    }
                }
            };
            // Named so the thread can be told apart in thread dumps and logs.
            worker.setName("Отправка запросов на сервер");
            worker.start();
        }
    }
}
