/*
 * Builds the list of tariffs as ReviewItem entries from the "tariffs" array. create accepts only
 * an HttpRequest. parseResponse runs the base parser and always replaces the vector.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.review.ReviewItem;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.JsonUtils;

public class TariffList extends JsonResponse {

    public Vector<ReviewItem> tariffs;

    public TariffList(String data) {
        super(data);
    }

    public static TariffList create(Object obj) {
        if(obj instanceof HttpRequest)
            return new TariffList(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        this.tariffs = new Vector<ReviewItem>();

        // "tariffs" is required, as are id, name and comment in each element; a missing one throws
        // JSONException.
        JSONArray ts = jo.getJSONArray("tariffs");
        for(int i=0; i<ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            // The flags prefs, user_price, is_default and allow_auction are optional and default
            // to false. They are passed in that order, after the three required fields.
            this.tariffs.add(new ReviewItem(t.getInt("id"), t.getString("name"), t.getString("comment"),
                    JsonUtils.optBoolean(t, "prefs", false), JsonUtils.optBoolean(t, "user_price", false),
                    JsonUtils.optBoolean(t, "is_default", false), JsonUtils.optBoolean(t, "allow_auction", false)));
       }

    }
}
