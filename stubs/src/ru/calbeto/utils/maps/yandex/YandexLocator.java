package ru.calbeto.utils.maps.yandex;

import android.content.Context;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.utils.maps.LocationListener2;
import ru.calbeto.utils.maps.LocatorProvider;
import ru.calbeto.utils.maps.google.GoogleLocator;

/**
 * Stand-in for the Yandex network locator (a web service, not available here): the fixes come
 * from the device's LocationManager through GoogleLocator, reported with source "gps".
 */
public class YandexLocator implements LocatorProvider {

	final GoogleLocator source;

	public YandexLocator(Context context, final YandexLocationListener listener, String uuid, String serverPath) {
		source = new GoogleLocator(context, new LocationListener2() {
			@Override
			public void onLocationChanged(GeoPoint2 point) {
				YandexLocation location = new YandexLocation();
				location.source = "gps";
				location.latitude = Double.toString(point.latitude);
				location.longitude = Double.toString(point.longitude);
				listener.onLocation(location);
			}
		});
	}

	@Override
	public void start() {
		source.start();
	}

	@Override
	public void stop() {
		source.stop();
	}

	@Override
	public void release() {
		source.release();
	}
}
