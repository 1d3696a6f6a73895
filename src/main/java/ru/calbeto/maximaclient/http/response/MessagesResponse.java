/*
 * Builds a list of NewsItem objects from the "messages" array of a JSON answer. of() accepts
 * either a finished HttpRequest or a raw JSON string, so text already in hand is parsed the same
 * way as a live reply.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class MessagesResponse extends JsonResponse {

    Vector<NewsItem> messages;

    public MessagesResponse(String data) {
        super(data);
    }

    public static MessagesResponse of(Object httpRequestObjectOrJson) {
        if (httpRequestObjectOrJson instanceof HttpRequest) {
            return new MessagesResponse(((HttpRequest) httpRequestObjectOrJson).getData());
        }
        if (httpRequestObjectOrJson instanceof String) {
            return new MessagesResponse((String) httpRequestObjectOrJson);
        }
        throw new IllegalArgumentException();
    }

    public Vector<NewsItem> getMessages() {
        return messages;
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) throws Exception {
        // getJSONArray throws when "messages" is absent or is not an array, so the key is
        // required; in that case the list is never created and getMessages() returns null.
        JSONArray messagesArray = jsonObject.getJSONArray("messages");
        messages = new Vector<NewsItem>();
        if (messagesArray != null) {
            for (int i = 0; i < messagesArray.length(); ++i) {
                messages.add(NewsItem.fromJson(messagesArray.getJSONObject(i)));
            }
        }
        // The base class parses only after the list is filled, the reverse of the order the other
        // responses use.
        super.parseResponse(jsonObject);
    }
}
