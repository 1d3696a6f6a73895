/*
 * Receives the outcome of a queued request. All calls come from the HttpClient worker thread, and
 * isCancelled is checked after the request finishes to choose between deferred and immediate
 * delivery.
 */
package ru.calbeto.maximaclient.helpers.http;

public interface ResponseListener {
    boolean isCancelled();

    void onError(HttpRequest request, String message);

    void onSuccess(HttpRequest request);
}
