/*
 * Code 38 message that stores the GeoPoint2 both as the payload and in order; position stays 0.
 */
package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class OrderMessage extends Message2 {

    public GeoPoint2 order;
    public int       position;

    public OrderMessage(GeoPoint2 order) {
        super(38, order);
        this.order = order;
    }

}
