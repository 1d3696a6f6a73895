/*
 * Code 68 message pairing a name with a Marker vector; the constructor overwrites the default name
 * "none", even with null.
 */
package ru.calbeto.maximaclient.messages;

import java.util.Vector;

import ru.calbeto.maximaclient.app.marker.Marker;

public final class NamedItemsMessage extends Message2 {

    private String name = "none";
    private Vector<Marker> items;

    public NamedItemsMessage(String name, Vector<Marker> items) {
        super(68);

        this.name = name;
        this.items = items;
    }

}
