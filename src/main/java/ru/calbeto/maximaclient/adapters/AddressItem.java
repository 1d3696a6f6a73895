/*
 * Plain address entry holding an id, title, full address, category and coordinates, plus a kind
 * flag and a name mode that can change the title.
 */
package ru.calbeto.maximaclient.adapters;

import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.utils.StringUtils;

public class AddressItem {
    int id;
    String title;
    String address;
    String category;
    double latitude;
    double longitude;

    /**
     * 0 for plain entries; FavoriteAddressItem sets it to 1.
     */
    public int kind = 0;

    public AddressItemNameMode nameMode = AddressItemNameMode.Default;

    public AddressItem(int id, String name, String fullname, String category, double latitude, double longitude) {
        this(id, name, fullname, category, latitude, longitude, AddressItemNameMode.Default);
    }

    public AddressItem(int id, String name, String fullname, String category, double latitude, double longitude, AddressItemNameMode nameMode) {
        this.id = id;
        this.title = name;
        this.address = fullname;
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;

        // A null mode is stored as Default.
        this.nameMode = nameMode != null ? nameMode : AddressItemNameMode.Default;
        // Under Name_FullName, when the full address contains the name (ignoring case), the full
        // address replaces the title. For example, name "Lenina 5" with address "Moscow, Lenina 5"
        // gives the title "Moscow, Lenina 5". The check reads the parameter, so a null mode never
        // triggers it.
        if ((nameMode == AddressItemNameMode.Name_FullName) && !StringUtils.isEmpty(fullname)
            && !StringUtils.isEmpty(name) && fullname.toLowerCase().contains(name.toLowerCase())) {
            title = address;
        }
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


}
