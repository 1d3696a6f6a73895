/*
 * Picks the Option subclass from the JSON "type" field. "bool" and "list" are parsed; a missing or
 * any other type yields null, which callers have to check.
 */
package ru.calbeto.maximaclient.app.options;

import org.json.JSONException;
import org.json.JSONObject;

public final class OptionParser {
    public static Option parse(JSONObject json) throws JSONException {

        if (!json.has("type")) return null;

        String type = json.getString("type");
        switch (type) {
            case "bool":
                return BoolOption.parse(json);
            case "list":
                return ListOption.parse(json);
            default:
                return null;
        }
    }
}
