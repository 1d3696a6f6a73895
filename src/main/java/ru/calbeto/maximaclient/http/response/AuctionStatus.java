/*
 * Decodes the auction state of an order: the order event, the online crews as VehicleStatus points
 * and, while the auction is active, the driver offers as Marker objects. create wraps an
 * HttpRequest's data or returns an existing AuctionStatus. parseResponse runs the base parser,
 * then OrderEvent.parse on the same root object, then reads "crews_online" and "auction".
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.VehicleStatus;
import ru.calbeto.maximaclient.app.marker.Marker;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.model.NamedRef;
import ru.calbeto.maximaclient.app.orders.OrderEvent;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.JsonUtils;

public class AuctionStatus extends JsonResponse {

    public OrderEvent orderInfo;
    public Vector<VehicleStatus> crewsOnline;
    public Vector<Marker> auctionItems;
    public String auctionState;
    public String auctionMessage;

    public AuctionStatus(String data) {
        super(data);
    }

    public static AuctionStatus create(Object obj) {
        if(obj instanceof HttpRequest)
            return new AuctionStatus(((HttpRequest)obj).getData());
        else if(obj instanceof AuctionStatus)
            return ((AuctionStatus)obj);
        else
            throw new IllegalArgumentException();
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        this.orderInfo = OrderEvent.parse(jo);

        // crewsOnline stays null when the key is absent, so readers must tell a missing list from
        // an empty one. Each crew needs state, lat and lon.
        if(jo.has("crews_online"))
        {
            this.crewsOnline = new Vector<VehicleStatus>();

            JSONArray vs = jo.getJSONArray("crews_online");
            for(int i=0; i<vs.length(); i++) {
                JSONObject v = vs.getJSONObject(i);
                this.crewsOnline.add(new VehicleStatus(v.getInt("state"), v.getDouble("lat"), v.getDouble("lon")));
            }
        }

        if(jo.has("auction"))
        {
            JSONObject auction = jo.getJSONObject("auction");
            // state is mandatory inside the auction object, and getString throws if it is missing.
            this.auctionState = auction.getString("state");
            this.auctionMessage = JsonUtils.optString(auction, "msg", "");

            // The comparison ignores case, so "ACTIVE" also counts. In any other state
            // auctionItems is not created and stays null on a fresh object.
            if(this.auctionState.equalsIgnoreCase("active")){
                this.auctionItems = new Vector<Marker>();

                if(auction.has("items"))
                {
                    JSONArray items = auction.getJSONArray("items");
                    for(int i=0; i<items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        // time and price are read as NamedRef values under those keys. The other
                        // optional fields fall back to 0 or "", score to -1.0 and photo_crc to 0L.
                        NamedRef dist = NamedRef.fromJson(item, "time");
                        NamedRef price = NamedRef.fromJson(item, "price");

                        Marker marker = new Marker(JsonUtils.optInt(item, "id_driver", 0),
                                JsonUtils.optString(item, "name", ""),
                                JsonUtils.optInt(item, "id_crew", 0),
                                JsonUtils.optString(item, "car", ""),
                                dist,
                                price,
                                JsonUtils.optDouble(item, "score", -1.0),
                                JsonUtils.optInt(item, "score_count", 0),
                                GeoPoint2.fromJson(item, "pos"),
                                JsonUtils.optLong(item, "photo_crc", 0L), null);

                        // items are kept in reverse order of the server list
                        this.auctionItems.insertElementAt(marker, 0);
                    }
                }
            }
        }
        else {
            // With "none" set, callers can compare auctionState without a null check when the
            // reply carries no auction.
            this.auctionState = "none";
        }
    }
}
