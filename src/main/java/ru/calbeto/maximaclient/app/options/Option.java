/*
 * Base for user-selectable options. It holds a name, a uname and a comment, and writes the name
 * and uname into JSON. Subclasses add their type, value and parameters by overriding writeFields
 * and calling it first. toJson builds a fresh object through writeFields, and getKey joins the
 * name with the subclass's value string.
 */
package ru.calbeto.maximaclient.app.options;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.utils.JsonUtils;

public abstract class Option {
    String name;
    String uname;
    String comment;

    public Option(String aName, String aUname) {
        this(aName, aUname, "");
    }

    public Option(String aName, String aUname, String aComment) {
        name = aName;
        uname = aUname;
        comment = aComment;
    }

    public Option(JSONObject json) throws JSONException {
        // "name" and "uname" are required and throw JSONException when missing; a missing
        // "comment" becomes an empty string.
        this(json.getString("name"), json.getString("uname"), JsonUtils.getString(json, "comment", ""));
    }

    public String getName() {
        return name;
    }

    public void setComment(String aComment) {
        comment = aComment;
    }

    protected void writeFields(JSONObject json) throws JSONException {
        json.put("name", name);
        json.put("uname", uname);
    }

    public abstract boolean isChanged();

    public final String getKey() {
        // Example: a ListOption named "x" with selectedIndex 3 gives "x:3".
        return String.format("%s:%s", name, getValueString());
    }

    protected abstract String getValueString();

    public abstract String getDisplayValue();

    public String getUname() {
        return uname;
    }

    public String getComment() {
        return comment;
    }

    public abstract void resetToDefault();

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeFields(json);

        return json;
    }
}
