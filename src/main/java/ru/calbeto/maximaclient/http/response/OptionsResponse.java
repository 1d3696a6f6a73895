/*
 * Turns the "options" array of a JSON answer into Option objects through OptionParser, keeping
 * only the entries the parser accepts; of() unwraps the finished HttpRequest body.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.options.OptionParser;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class OptionsResponse extends JsonResponse {

    public Vector<Option> options;

    public OptionsResponse(String data) {
        super(data);
    }

    public static OptionsResponse of(Object httpRequestObject) {
        if (!(httpRequestObject instanceof HttpRequest)) {
            throw new IllegalArgumentException();
        }
        return new OptionsResponse(((HttpRequest) httpRequestObject).getData());
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) throws Exception {
        super.parseResponse(jsonObject);
        // The list is created before the array is read, so a missing "options" key, which makes
        // getJSONArray throw, still leaves an empty list rather than null.
        options = new Vector<Option>();

        JSONArray jsonOptions = jsonObject.getJSONArray("options");
        for (int i=0; i < jsonOptions.length(); ++i) {
            Option option = OptionParser.parse(jsonOptions.getJSONObject(i));
            // A null from OptionParser drops that entry, so options can be shorter than the JSON
            // array.
            if (option != null) {
                options.add(option);
            }
        }
    }
}
