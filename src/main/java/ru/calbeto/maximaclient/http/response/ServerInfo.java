/*
 * Carries one server string taken from a reply. create accepts a raw String or an HttpRequest's
 * data. parseResponse runs the ApiResponse parser before it reads "server".
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class ServerInfo extends ApiResponse {
    String server;

    public ServerInfo(String data) {
        super(data);
    }

    public static ServerInfo create(Object obj) {
        if(obj instanceof String)
            return new ServerInfo((String)obj);
        else if(obj instanceof HttpRequest)
            return new ServerInfo(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    public String getServer() {
        return server;
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);
        // The key is required: getString raises JSONException when it is absent, and no ""
        // fallback is given as with other strings in this package.
        this.server = jo.getString("server");
    }
}
