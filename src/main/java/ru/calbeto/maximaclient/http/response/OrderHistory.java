/*
 * Reads past orders into a vector of Order objects, one built from each element of "orders".
 * create takes an HttpRequest's data or a raw String. parseResponse runs the base parser and
 * always replaces the vector, so a reply without "orders" yields an empty list rather than null.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class OrderHistory extends JsonResponse {
    Vector<Order> orders;

    public OrderHistory(String data) {
        super(data);
    }

    public static OrderHistory create(Object obj) {
        if(obj instanceof HttpRequest)
            return new OrderHistory(((HttpRequest)obj).getData());
        else if(obj instanceof String)
            return new OrderHistory((String) obj);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Returns the internal vector itself, so changes made by a caller are seen by this object.
     */
    public Vector<Order> getOrders() {
        return orders;
    }


    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        this.orders = new Vector<>();

        if(jo.has("orders")) {
            JSONArray o = jo.getJSONArray("orders");

            for (int i = 0; i < o.length(); i++) {
                JSONObject item = o.getJSONObject(i);
                this.orders.add(new Order(item));
            }
        }
    }
}
