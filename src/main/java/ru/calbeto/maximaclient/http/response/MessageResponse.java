/*
 * Holds one text message from a reply: parseResponse runs the base parser and then stores "msg".
 * create accepts only an HttpRequest.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class MessageResponse extends JsonResponse {

    public MessageResponse(String data) {
        super(data);
    }

    public static MessageResponse create(Object obj) {
        if(obj instanceof HttpRequest)
            return new MessageResponse(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    /**
     * Set only by parseResponse, and "" rather than null when the reply lacks msg.
     */
    public String message;

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);
        this.message = jo.has("msg") ? jo.getString("msg") : "";
    }

}
