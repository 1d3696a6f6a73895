/*
 * Feeds device positions to a LocationListener2 by registering itself with the system
 * LocationManager for both GPS and network updates. start subscribes, and each fix is converted to
 * a GeoPoint2 and passed on. stop and release remove this one listener from every provider at
 * once.
 */
package ru.calbeto.utils.maps.google;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.LocationListener2;
import ru.calbeto.utils.maps.LocatorProvider;

/**
 * Определение координат через LocationManager (GPS и сеть).
 */
public class GoogleLocator implements LocatorProvider, LocationListener {

	final LocationManager manager;
	final LocationListener2 listener;

	public GoogleLocator(Context context, LocationListener2 listener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.listener = listener;
	}

	@Override
	public void start() {
		// Each enabled provider is subscribed separately, at most every 5000 ms or 10 m, with
		// callbacks on the main looper. A provider that is off is skipped. A refused permission or
		// an unknown provider is only logged, so the other provider still starts.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			try {
				if (manager.isProviderEnabled(provider))
					manager.requestLocationUpdates(provider, 5000, 10, this, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				LogHelper.logException(e);
			}
	}

	@Override
	public void stop() {
		manager.removeUpdates(this);
	}

	@Override
	public void release() {
		stop();
	}

	@Override
	public void onLocationChanged(Location location) {
		listener.onLocationChanged(new GeoPoint2(location.getLatitude(), location.getLongitude()));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
