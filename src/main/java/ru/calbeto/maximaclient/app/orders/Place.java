/*
 * Names a place with an id, a name and an editable comment. It is built from values or from JSON,
 * where "id" and "name" are required and a missing "comment" becomes empty. getDisplayName returns
 * only the name here; LabeledPlace adds the comment.
 */
package ru.calbeto.maximaclient.app.orders;

import org.json.JSONException;
import org.json.JSONObject;

public class Place {
    private String name;
    private String comment;
    public int id;

    public Place(int aId, String aName, String aComment) {
        id = aId;
        name = aName;
        comment = aComment;
    }

    /**
     * Name-only places get id -1 and an empty comment.
     */
    public Place(String aName) {
        this(-1, aName, "");
    }

    public static Place parse(JSONObject json) throws JSONException {
        return new Place(json.getInt("id"), json.getString("name"), json.has("comment") ? json.getString("comment") : "");
    }

    public String getName() {
        return name;
    }

    public void setComment(String aComment) {
        comment = aComment;
    }

    public String getComment() {
        return comment;
    }

    public String getDisplayName() {
        return name;
    }
}
