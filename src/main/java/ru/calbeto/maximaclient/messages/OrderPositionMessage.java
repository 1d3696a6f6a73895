/*
 * Code 34 message naming a GeoPoint2 at a position, with a quantity and an urgent flag.
 */
package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class OrderPositionMessage extends Message2 {

    public GeoPoint2 order;
    public int       position;
    public int       quantity;
    public boolean   urgent;

    /**
     * Unlike OrderMessage, the point goes only into order, so the payload stays null and toString
     * prints NULL.
     */
    public OrderPositionMessage(int position, GeoPoint2 order, int quantity, boolean urgent) {
        super(34);
        this.position = position;
        this.order = order;
        this.urgent = urgent;
        this.quantity = quantity;
    }

}
