/*
 * Code 62 message carrying a vector of GeoPoint2 orders, read through getOrders; the payload is
 * null, so toString prints NULL.
 */
package ru.calbeto.maximaclient.messages;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class OrdersMessage extends Message2 {

    Vector<GeoPoint2> orders;

    public OrdersMessage(Vector<GeoPoint2> orders) {
        super(62);
        this.orders = orders;
    }

    public Vector<GeoPoint2> getOrders() {
        return orders;
    }

}
