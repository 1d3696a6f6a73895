/*
 * Extracts a single title from a feed-shaped JSON answer. The constructor parses the text itself,
 * runs parseResponse, and turns any exception into failed = true with the exception message in
 * errorMessage. of() is the entry point from a finished HttpRequest.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.logging.LogHelper;

/**
 * Ответ с фидом: берётся заголовок первой записи
 */
public class FeedResponse extends ApiResponse {

    public String feedTitle;

    public FeedResponse(String data) {
        // Because parsing happens inside this try, a malformed body is logged and reported through
        // failed and errorMessage instead of propagating to the caller.
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject == null) {
                throw new NullPointerException("No server answer");
            }
            parseResponse(jsonObject);
        } catch (Exception e) {
            LogHelper.logException(e);
            failed = true;
            errorMessage = e.getMessage();
        }
    }

    public static FeedResponse of(Object httpRequestObject) {
        if (!(httpRequestObject instanceof HttpRequest)) {
            throw new IllegalArgumentException();
        }
        return new FeedResponse(((HttpRequest) httpRequestObject).getData());
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) throws JSONException {
        // Starts empty, so a missing feed, a missing entry array or zero entries all yield ""
        // rather than null; e.g. {"feed":{"entry":[]}} gives "".
        feedTitle = "";
        if (jsonObject.has("feed")) {
            if (jsonObject.getJSONObject("feed").has("entry")) {
                JSONArray entries = jsonObject.getJSONObject("feed").getJSONArray("entry");
                if (entries.length() > 0) {
                    // Only the first entry counts; its title object must carry a "$t" string, or
                    // getString throws and the constructor marks the response failed.
                    feedTitle = entries.getJSONObject(0).getJSONObject("title").getString("$t");
                }
            }
        }
    }

}
