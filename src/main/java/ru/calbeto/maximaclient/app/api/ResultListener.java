/*
 * Receives each request's result or error, keyed by request id.
 */
package ru.calbeto.maximaclient.app.api;

public interface ResultListener {
    void onResult(long resultCode, Object data);
    void onRequestError(long resultCode, String error, Object data);
}
