/*
 * Holds one map marker: id, type, title, subtitle, route endpoints, price, seat count, location,
 * timestamp and a bitmap icon that setIcon can replace later.
 */
package ru.calbeto.maximaclient.app.marker;

import android.graphics.Bitmap;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.model.NamedRef;

public final class Marker {
    int id;
    int type;
    String title;
    String subtitle;
    NamedRef from;
    NamedRef to;
    double price;
    int seats;
    GeoPoint2 location;
    long timestamp;
    Bitmap icon;

    /**
     * The icon_key argument is stored as the subtitle and plazas as the seat count; from, to,
     * location and icon are kept as given without null checks.
     */
    public Marker(int id, String icon_key, int vehicle_type, String title, NamedRef from, NamedRef to, double price, int plazas, GeoPoint2 location, long timestamp, Bitmap icon) {
        this.id = id;
        this.type = vehicle_type;
        this.title = title;
        this.subtitle = icon_key;
        this.type = vehicle_type;
        this.from = from;
        this.to = to;
        this.price = price;
        this.seats = plazas;
        this.location = location;
        this.timestamp = timestamp;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    /**
     * The only mutator, used to fill in or swap the icon after the marker has been built.
     */
    public void setIcon(Bitmap bitmap) {
        this.icon = bitmap;
    }

    public int getType() {
        return type;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public NamedRef getFrom() {
        return from;
    }

    public NamedRef getTo() {
        return to;
    }

    public double getPrice() {
        return price;
    }

    public int getSeats() {
        return seats;
    }

    public GeoPoint2 getLocation() {
        return location;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
