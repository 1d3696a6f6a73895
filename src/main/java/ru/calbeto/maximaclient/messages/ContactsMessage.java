/*
 * Passes a vector of VehicleStatus entries under code 21; the field holds the caller's own vector
 * reference.
 */
package ru.calbeto.maximaclient.messages;

import java.util.Vector;

import ru.calbeto.maximaclient.app.VehicleStatus;

public class ContactsMessage extends Message2 {

    public Vector<VehicleStatus>  contacts;

    public ContactsMessage(Vector<VehicleStatus> contacts) {
        super(21);
        this.contacts = contacts;
    }
}
