/*
 * Parses a profile reply holding id_o and id_d, city coordinates, display name, callback,
 * call-to-driver settings, main address, ykey and rating score texts. create returns an existing
 * DriverProfile as is or builds one from an HttpRequest's data. parseResponse runs the base
 * parser, requires the two ids and sets the other fields only when their keys exist.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class DriverProfile extends JsonResponse {
    public int originId;
    public int destinationId;
    public GeoPoint2 cityCoords;
    public String dispName;
    public String callback;
    public boolean allowCallToDriver;
    public int callToDriverMode;
    public String addrMain;
    public String ykey;
    public boolean useTripRating;
    public long scoresCrc;

    public Dictionary<Integer, Vector<ScoredItem>> scores;


    public DriverProfile(String data) {
        super(data);
    }

    public static DriverProfile create(Object obj) {
        if(obj instanceof DriverProfile)
            return (DriverProfile)obj;
        else if(obj instanceof HttpRequest)
            return new DriverProfile(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }


    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        // Both keys are mandatory. getInt throws JSONException when either is missing, so parsing
        // stops before any optional field is read.
        originId = jo.getInt("id_o");
        destinationId = jo.getInt("id_d");

        if(jo.has("callback")) callback = jo.getString("callback");
        if(jo.has("disp_name")) dispName = jo.getString("disp_name");

        if(jo.has("allow_call_to_driver")) allowCallToDriver = jo.getBoolean("allow_call_to_driver");
        if(jo.has("call_to_driver_mode")) callToDriverMode = jo.getInt("call_to_driver_mode");

        if(jo.has("addr_main")) addrMain = jo.getString("addr_main");
        if(jo.has("ykey")) ykey = jo.getString("ykey");

        if(jo.has("use_trip_rating")) useTripRating = jo.getBoolean("use_trip_rating");
        // Unlike in the configuration reply, city_coords here is an object with numeric lat and
        // lon.
        if(jo.has("city_coords"))
        {
            JSONObject cc = jo.getJSONObject("city_coords");
            cityCoords = new GeoPoint2(cc.getDouble("lat"), cc.getDouble("lon"));
        }

        if(jo.has("scores_crc")) scoresCrc = jo.getLong("scores_crc");

        if (jo.has("scores")) {
            scores = new Hashtable<Integer, Vector<ScoredItem>>();

            JSONArray scoresList = jo.getJSONArray("scores");
            // The length check only guards the loop, so scores is still a new, empty Hashtable
            // when the array is empty.
            if (scoresList != null && scoresList.length() > 0) {
                for(int i=0; i<scoresList.length(); i++) {
                    JSONObject sco = scoresList.getJSONObject(i);
                    // Items that share a score end up in one vector in reply order. For example,
                    // scores 4, 5, 4 give {4: [first, third], 5: [second]}.
                    ScoredItem si = ScoredItem.fromJson(sco);

                    Vector<ScoredItem> items = scores.get(si.getScore());
                    if(items == null) {
                        items = new Vector<ScoredItem>();
                        scores.put(si.getScore(), items);
                    }

                    items.add(si);
                }
            }
        }
    }

}
