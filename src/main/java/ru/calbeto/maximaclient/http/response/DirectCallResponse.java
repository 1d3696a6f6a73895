/*
 * Wraps the server's answer on whether a direct call is allowed. of() takes the body of a finished
 * HttpRequest and the constructor hands it to JsonResponse. parseResponse then copies the optional
 * allow_direct_call, message and direct_phone keys into public fields, after super.parseResponse
 * has run.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;

/**
 * Ответ сервера о возможности прямого звонка
 */
public class DirectCallResponse extends JsonResponse {

    public String directPhone;

    public boolean allowDirectCall;

    public DirectCallResponse(String data) {
        super(data);
    }

    /**
     * Takes Object so callers can pass an untyped result; anything that is not an HttpRequest,
     * null included, raises IllegalArgumentException.
     */
    public static DirectCallResponse of(Object httpRequestObject) {
        if (!(httpRequestObject instanceof HttpRequest)) {
            throw new IllegalArgumentException();
        }
        return new DirectCallResponse(((HttpRequest) httpRequestObject).getData());
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) throws Exception {
        super.parseResponse(jsonObject);
        if (jsonObject.has("allow_direct_call")) {
            allowDirectCall = jsonObject.getBoolean("allow_direct_call");
        }
        // errorMessage is assigned after super.parseResponse has run, so the server's "message"
        // replaces anything the base class stored there.
        if (jsonObject.has("message")) {
            errorMessage = jsonObject.getString("message");
        }
        if (jsonObject.has("direct_phone")) {
            directPhone = jsonObject.getString("direct_phone");
        }
    }
}
