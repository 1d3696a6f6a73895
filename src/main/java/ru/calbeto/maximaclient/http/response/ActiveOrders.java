/*
 * Parses the list of active orders into Order2 objects and lets callers drop orders the user chose
 * to ignore. create wraps an HttpRequest's data or a raw String, or returns an existing
 * ActiveOrders unchanged. parseResponse runs the base parsing first and then rebuilds the vector
 * from the "orders" array.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class ActiveOrders extends JsonResponse {
    Vector<Order2> orders;


    public ActiveOrders(String data) {
        super(data);
    }

    public static ActiveOrders create(Object obj) {
        if(obj instanceof HttpRequest)
            return new ActiveOrders(((HttpRequest)obj).getData());
        else if(obj instanceof ActiveOrders)
            return (ActiveOrders)obj;
        else if(obj instanceof String)
            return new ActiveOrders((String) obj);
        else
            throw new IllegalArgumentException();
    }

    public Vector<Order2> getOrders() {
        return orders;
    }

    /**
     * Always returns a new vector, which is empty when orders has not been parsed. An order is
     * kept unless Vector.contains, which compares with equals, finds its getIdent() key. For
     * example, with orders A, B, C and ignored [B's key] the result is A, C. ignoredOrders must
     * not be null.
     */
    public Vector<Order2> filterOrders(Vector<OrderKey> ignoredOrders) {
        Vector<Order2> filtered = new Vector<>();
        if(orders != null)
            for(Order2 order : orders) {
                if(!ignoredOrders.contains(order.getIdent()))
                    filtered.add(order);
            }

        return filtered;
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        this.orders = new Vector<Order2>();

        // getJSONArray throws JSONException when "orders" is missing, so such a reply fails to
        // parse instead of giving an empty list.
        JSONArray carray = jo.getJSONArray("orders");
        if (carray != null && carray.length() > 0) {
            for (int i = 0; i < carray.length(); i++) {
                JSONObject obj = carray.getJSONObject(i);
                orders.add(Order2.fromJson(obj));
            }
        }
    }
}
