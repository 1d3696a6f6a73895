/*
 * Holds one news entry, built either from explicit values or from a JSON object. In the JSON form
 * "id" is required, a missing "title" or "content" becomes an empty string, and content passes
 * through StringUtils.formatText.
 */
package ru.calbeto.maximaclient.app.news;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.utils.StringUtils;

public class NewsItem {
    public int id;
    public String title;
    public String content;

    public NewsItem(int id, String title, String content) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public NewsItem(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.title = json.has("title") ? json.getString("title") : "";
        this.content = json.has("content") ? StringUtils.formatText(json.getString("content")) : "";
    }
}
