/*
 * Describes one queued HTTP call: its id for cancellation, URL, mode (1 is POST, any other value
 * GET), body, the listener that receives the outcome, and the response text that the worker stores
 * through setData.
 */
package ru.calbeto.maximaclient.helpers.http;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.logging.LogHelper;

public class HttpRequest {
    /**
     * Written by the worker thread after the call completes and read by listeners in their
     * callbacks.
     */
    String data;
    long id;
    public String url;
    ResponseListener listener;
    public int priority;
    public boolean secure = false;
    /**
     * When set, setData stores the response encrypted with the app's configured key and IV instead
     * of as plain text.
     */
    public boolean encrypt = false;
    public int mode;
    public String body;

    public HttpRequest(int priority, long id, String url, ResponseListener listener, int mode, String data) {
        this.id = id;
        this.url = url;
        this.listener = listener;
        this.priority = priority;
        this.mode = mode;
        this.body = data;
    }

    /**
     * Builds a GET request with priority 0 and an empty body.
     */
    public HttpRequest(long id, String url, ResponseListener listener) {
        this(0, id, url, listener, 0, "");
    }

    public static HttpRequest create(long id, String url, ResponseListener listener) {
        return create(id, url, listener, 0, "");
    }

    public static HttpRequest create(long id, String url, ResponseListener listener, int mode, String data) {
        return new HttpRequest(0, id, url, listener, mode, data);
    }

    public final String getData() {
        return this.data;
    }

    /**
     * If encryption throws, the error is logged and the plain response is stored instead, so data
     * is never left unset after a completed call.
     */
    public final void setData(String data) {
        if (this.encrypt) {
            try {
                this.data = CryptoUtils.getInstance().encrypt(data, AppConfig.cryptoKey, AppConfig.cryptoIv);
                return;
            } catch (Exception e) {
                LogHelper.logException(e);
            }
        }
        this.data = data;
    }

    public final long getId() {
        return this.id;
    }
}
