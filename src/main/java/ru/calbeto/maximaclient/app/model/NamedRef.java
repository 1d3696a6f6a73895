/*
 * Pairs an id with a display name, read from a JSON object that has id and name fields.
 */
package ru.calbeto.maximaclient.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedRef {
    protected int id;
    protected String name;

    public NamedRef(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns null when the parent is null or lacks the key; a nested object without an int id or
     * a string name throws JSONException.
     */
    public static NamedRef fromJson(JSONObject parent, String key) throws JSONException {
        if (parent != null && parent.has(key)) {
            JSONObject object = parent.getJSONObject(key);
            return new NamedRef(object.getInt("id"), object.getString("name"));
        }

        return null;
    }

    public String getName() {
        return this.name;
    }

    public int getId() {
        return id;
    }
}
