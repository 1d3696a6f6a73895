/*
 * Follows the same flow as the direct-call answer but is built on ApiResponse and reads
 * driver_phone. of() unwraps the HttpRequest body, the base constructor receives the text, and
 * parseResponse fills allowDirectCall, errorMessage and driverPhone.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class DriverCallResponse extends ApiResponse {

    public String driverPhone;

    public boolean allowDirectCall;

    public DriverCallResponse(String data) {
        super(data);
    }

    public static DriverCallResponse of(Object httpRequestObject) {
        if (!(httpRequestObject instanceof HttpRequest)) {
            throw new IllegalArgumentException();
        }
        return new DriverCallResponse(((HttpRequest) httpRequestObject).getData());
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) throws Exception {
        super.parseResponse(jsonObject);
        if (jsonObject.has("allow_direct_call")) {
            allowDirectCall = jsonObject.getBoolean("allow_direct_call");
        }
        if (jsonObject.has("message")) {
            errorMessage = jsonObject.getString("message");
        }
        // Unlike the other optional keys, driverPhone is assigned on every run of this method,
        // falling back to "", so it is not left null once parsing gets here.
        driverPhone = jsonObject.has("driver_phone") ? jsonObject.getString("driver_phone") : "";
    }
}
