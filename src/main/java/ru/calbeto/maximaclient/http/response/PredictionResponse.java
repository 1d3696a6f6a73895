/*
 * Wraps a reply that carries one "prediction" string, extending ApiResponse directly. create
 * builds one from an HttpRequest's data or returns an existing PredictionResponse as is.
 * parseResponse runs the base parser and stores "" when the key is absent.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class PredictionResponse extends ApiResponse {
    String prediction;

    public PredictionResponse(String data) {
        super(data);
    }

    public static PredictionResponse create(Object obj) {
        if(obj instanceof HttpRequest)
            return new PredictionResponse(((HttpRequest)obj).getData());
        else if(obj instanceof PredictionResponse)
            return ((PredictionResponse)obj);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Null until parseResponse has run, and "" after it when the reply had no prediction.
     */
    public String getPrediction() {
        return prediction;
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);
        prediction = jo.has("prediction") ? jo.getString("prediction") : "";
    }

}
