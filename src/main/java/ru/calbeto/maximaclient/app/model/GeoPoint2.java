/*
 * Latitude and longitude pair built from a coordinate string, an array or two doubles, parsed from
 * a JSON lat/lon object, tested for emptiness and compared within a tolerance.
 */
package ru.calbeto.maximaclient.app.model;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.utils.maps.GeoUtils;

public class GeoPoint2 {
    /**
     * Shared instance; isEmpty also recognises it by identity.
     */
    public static final GeoPoint2 ZERO = new GeoPoint2(0, 0);
    public double latitude;
    public double longitude;

    public GeoPoint2(String coordinates) {
        this(GeoUtils.parseCoordinates(coordinates));
    }

    /**
     * A null array gives the point (0, 0); a non-null array must hold at least two elements.
     */
    public GeoPoint2(double[] latlon) {
        this(latlon == null ? 0.0 : latlon[0], latlon == null ? 0.0 : latlon[1]);
    }

    public GeoPoint2(double parseDouble, double parseDouble2) {
        this.latitude = parseDouble;
        this.longitude = parseDouble2;
    }

    /**
     * Returns null when the parent is null or lacks the key; a present value that is not an object
     * with numeric lat and lon throws JSONException.
     */
    public static GeoPoint2 fromJson(JSONObject parent, String key) throws JSONException {
        if (parent != null && parent.has(key)) {
            JSONObject object = parent.getJSONObject(key);
            return new GeoPoint2(object.getDouble("lat"), object.getDouble("lon"));
        }

        return null;
    }

    // Возвращает true для отсутствующей или нулевой точки
    public static boolean isEmpty(GeoPoint2 point) {
        // Apart from the identity check, a point is empty only when both coordinates pass
        // NumberUtils.isZero, so a point with only its latitude at zero is not empty.
        return point == null || point == GeoPoint2.ZERO || (NumberUtils.isZero(point.latitude) && NumberUtils.isZero(point.longitude));
    }

    /**
     * Each coordinate is compared with NumberUtils.isNearlyEqual rather than ==; a null argument
     * always gives false.
     */
    public boolean isSameAs(GeoPoint2 otherCoords) {
        if (otherCoords == null) {
            return false;
        } else {
            return NumberUtils.isNearlyEqual(latitude, otherCoords.latitude) &&
                    NumberUtils.isNearlyEqual(longitude, otherCoords.longitude);
        }
    }
}
