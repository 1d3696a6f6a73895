package ru.calbeto.maximaclient.app.geocoding;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

/**
 * Кэш сведений об адресах точек карты.
 */
public class AddressCache {
    static AddressCache instance;

    final Vector<AddressInfo> items = new Vector<AddressInfo>();

    public static synchronized AddressCache getInstance() {
        if (instance == null) {
            instance = new AddressCache();
        }
        return instance;
    }

    /**
     * Returns the entry saved for the same point, or null.
     */
    public synchronized AddressInfo find(GeoPoint2 point) {
        for (AddressInfo item : items) {
            if (item.point != null && item.point.isSameAs(point)) {
                return item;
            }
        }
        return null;
    }

    public synchronized void clear() {
        items.clear();
    }
}
