/*
 * Geographic helpers over latitude/longitude pairs: great-circle distance by the haversine
 * formula, formatting to strings with a dot as the decimal separator, parsing "lat,lng" text,
 * checking whether device location is switched on, and validity tests. The validity tests treat a
 * missing or exactly zero coordinate as invalid. The GeoPoint2 overloads delegate to the
 * raw-coordinate methods.
 */
package ru.calbeto.utils.maps;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class GeoUtils {
	// Вспомогательные переменные
	static double EARTH_RADIUS_KM = 6378.137;
	/**
	 * This is π/180, so multiplying degrees by it gives radians.
	 */
	static double DEG_TO_RAD = 0.017453292519943295;

	/**
	 * Дистанция между точками в КМ
	 */
	public static double distance(double latA, double lngA, double latB,
			double lngB) {
		try {
			// An invalid point on either side yields 0, so callers cannot tell a zero distance
			// from missing data.
			if (isInvalidCoordinate(latA, lngA))
				return 0;
			if (isInvalidCoordinate(latB, lngB))
				return 0;

			// Конвертируем градусы в радианы
			double dLat = DEG_TO_RAD * (latB - latA);
			double dLng = DEG_TO_RAD * (lngB - lngA);

			latA = DEG_TO_RAD * latA;
			latB = DEG_TO_RAD * latB;

			// Высчитываем расстояние
			double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(latA) * Math.cos(latB)
					* Math.pow(Math.sin(dLng / 2), 2);
			// c is the central angle in radians. For points one degree of latitude apart, dLat ≈
			// 0.01745, a ≈ 7.6e-5 and c ≈ 0.01745, giving about 111.3 km.
			double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

			return EARTH_RADIUS_KM * c;
		} catch (Exception e) {
			// Any exception is logged and reported as a distance of 0.
			LogHelper.logException(e);
			return 0;
		}
	}

    public static double distanceBetween(GeoPoint2 pt1, GeoPoint2 pt2) {
        return distance(pt1.latitude, pt1.longitude, pt2.latitude, pt2.longitude);
    }
	
	/**
	 * Возвращает строку с форматированными координатами
	 * 
	 * @param latitude
	 *            широта
	 * @param longitude
	 *            долгота
	 */
	public static String formatCoordinates(double latitude, double longitude) {
		// String.format follows the default locale, so in a comma locale "55,7558000~37,6173000"
		// becomes "55.7558000~37.6173000".
		return String.format("%.7f~%.7f", latitude, longitude).replace(',', '.');
	}

	/**
	 * Представление точки в формате CSV
	 */
	public static String toCsv(GeoPoint2 point) {
		return Double.toString(point.latitude).replace(',', '.') + ","
				+ Double.toString(point.longitude).replace(',', '.');
	}

	/**
	 * Включена ли геолокация
	 */
	public static boolean isLocationEnabled(Context context) {
		// LOCATION_MODE exists from API 19; older systems are judged by whether any provider is
		// allowed.
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = 0;

			try {
				locationMode = Settings.Secure.getInt(
						context.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				// If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
				// so location counts as disabled.
				e.printStackTrace();
			}

			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		} else {
			String locationProviders = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	public static boolean isInvalidCoordinate(Double lat, Double lng) {
		// Math.abs(x) < Double.MIN_VALUE holds only for 0.0 and -0.0, so a point exactly on the
		// equator or the prime meridian counts as invalid.
		return lat == null || lng == null || Math.abs(lat) < Double.MIN_VALUE
				|| Math.abs(lng) < Double.MIN_VALUE;
	}
	/**
	 * Разбирает строку координат вида "широта,долгота"
	 */
	public static double[] parseCoordinates(String coord) {
		if (StringUtils.isEmpty(coord))
			return null;

		String[] data = coord.split(",");

		// Only the first two comma-separated fields are read. Input with fewer fields, or
		// non-numeric input, throws.
		return new double[]{Double.parseDouble(data[0]), Double.parseDouble(data[1])};
	}

	public static boolean isNullOrZero(Double lat, Double lng) {
		return lat == null || lng == null || Math.abs(lat) < Double.MIN_VALUE
				|| Math.abs(lng) < Double.MIN_VALUE;
	}

	public static boolean isInvalidPoint(GeoPoint2 point) {
		return point == null || isInvalidCoordinate(point.latitude, point.longitude);
	}

    public static String toDisplayString(GeoPoint2 point) {
        // A null point gives an empty string; otherwise the result has the same format as
        // formatCoordinates.
        if (point==null)
            return "";
        return String.format("%.7f~%.7f", point.latitude, point.longitude).replace(',','.');
    }

    public static boolean isMissingPoint(
            GeoPoint2 point) {
        return  point==null ||
                isInvalidCoordinate(point.latitude, point.longitude);
    }
}
