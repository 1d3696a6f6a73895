/*
 * Address item for a favorite: it sets kind to 1 and keeps a service id, which SwipeAddressAdapter
 * passes to the service wrapper when the favorite is removed.
 */
package ru.calbeto.maximaclient.adapters;

import ru.calbeto.maximaclient.app.AddressItemNameMode;

public class FavoriteAddressItem extends AddressItem {
    public int serviceId;

    public FavoriteAddressItem(int serviceId, int id, String name, String fullName, String category,
                               double latitude, double longitude, AddressItemNameMode nameMode) {
        super(id, name, fullName, category, latitude, longitude, nameMode);
        kind = 1;
        this.serviceId = serviceId;
    }
}
