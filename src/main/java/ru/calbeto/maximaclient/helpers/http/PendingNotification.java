/*
 * Holds one finished request whose listener callback the worker delivers after a delay. An entry
 * with a message means an error, and one without means success.
 */
package ru.calbeto.maximaclient.helpers.http;

public class PendingNotification {
    public String message;
    public long timestamp;
    public HttpRequest request;
    public boolean hasMessage = false;

    /**
     * Setting hasMessage sends this entry down the worker's onError path even when the message is
     * null.
     */
    public PendingNotification(long timestamp, String message, HttpRequest request) {
        this(timestamp, request);
        this.hasMessage = true;
        this.message = message;
    }

    public PendingNotification(long timestamp, HttpRequest request) {
        this.timestamp = timestamp;
        this.request = request;
    }
}
