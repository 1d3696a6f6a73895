/*
 * Bundles checkout data into a code 16 message. The constructor fills only the checkout event, the
 * contact list and the account, so every other public field keeps its default until it is
 * assigned.
 */
package ru.calbeto.maximaclient.messages;

import java.util.Vector;

import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.VehicleStatus;
import ru.calbeto.maximaclient.app.marker.Marker;
import ru.calbeto.maximaclient.app.orders.OrderEvent;
import ru.calbeto.maximaclient.app.orders.OrderKey;

public class CheckoutMessage extends Message2 {

    public Vector<VehicleStatus> contacts;
    public Vector<Marker>        items;
    /**
     * After construction count is 0, express is false, and the strings, items and cart are null.
     */
    public int                   count;
    public String                address;
    public String                phone;
    public String                email;
    public OrderEvent            checkout;
    public OrderKey              cart;
    public CarInfo               account;
    public boolean               express;


    public CheckoutMessage(OrderEvent checkout, Vector<VehicleStatus> contacts, CarInfo account) {
        super(16);

        this.checkout = checkout;
        this.contacts = contacts;
        this.account = account;
    }

}
