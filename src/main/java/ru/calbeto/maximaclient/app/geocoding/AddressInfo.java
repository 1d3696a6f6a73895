package ru.calbeto.maximaclient.app.geocoding;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

/**
 * Сохраненные сведения об адресе точки карты. state (0..3) задает, как используется data -
 * описание источника поиска адресов для Response_AddressesDataExtractor.
 */
public class AddressInfo {
    GeoPoint2 point;
    int state;
    String address;
    String city;
    public String data;

    public int getState() {
        return state;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }
}
