/*
 * Immutable feedback item holding an id, a score, a sort order and text, built directly or from
 * JSON; describe and getComment both return the text unless a subclass overrides them.
 */
package ru.calbeto.maximaclient.app.feedback;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoredItem {

    private final int itemId;
    private final int score;
    private final String text;
    private final int order;

    public ScoredItem(int id, int score, int order, String text) {
        this.itemId = id;
        this.score = score;
        this.text = text;
        this.order = order;
    }

    /**
     * Lenient parse: each missing key falls back to 0 or "", so {"id":5} yields id 5, score 0,
     * order 0 and empty text.
     */
    public ScoredItem(JSONObject obj) throws JSONException {
        if (obj.has("id")) {
            itemId = obj.getInt("id");
        } else {
            itemId = 0;
        }
        if (obj.has("score")) {
            score = obj.getInt("score");
        } else {
            score = 0;
        }
        if (obj.has("order")) {
            order = obj.getInt("order");
        } else {
            order = 0;
        }
        if (obj.has("text")) {
            text = obj.getString("text");
        } else {
            text = "";
        }

    }

    /**
     * Strict parse: unlike the JSONObject constructor, it needs all of id, score, order and text,
     * or JSONException is thrown.
     */
    public static ScoredItem fromJson(JSONObject j) throws JSONException {
        return new ScoredItem(j.getInt("id"), j.getInt("score"), j.getInt("order"), j.getString("text"));

    }

    public int getItemId() {
        return itemId;
    }

    public String describe(Resources resources) {
        return getText();
    }

    public int getOrder() {
        return order;
    }

    public int getScore() {
        return score;
    }

    public String getText() {
        return text;
    }
    public String getComment(){
        return getText();
    }
}
