/*
 * Says which coordinate a textual point writes first, latitude or longitude.
 */
package ru.calbeto.maximaclient.maps;

public enum PointMode {
    lat_lon,
    lon_lat
}
