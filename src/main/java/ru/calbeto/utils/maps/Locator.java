/*
 * Process-wide singleton that picks a location backend and forwards its fixes to one
 * LocationListener2. init must come before start or release, because the provider is built from
 * the stored context and listener. The provider is created lazily by the first start or release.
 * Google is used when Play services report availability; otherwise a Yandex backend is used, keyed
 * by a per-server UUID kept in the default shared preferences.
 */
package ru.calbeto.utils.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.google.GoogleLocator;
import ru.calbeto.utils.maps.yandex.YandexLocation;
import ru.calbeto.utils.maps.yandex.YandexLocationListener;
import ru.calbeto.utils.maps.yandex.YandexLocator;

public final class Locator {

	private Context context;
	LocationListener2 listener;
	LocatorProvider provider;
	/**
	 * One static monitor guards singleton creation, the context/listener pair, the provider, and
	 * listener calls coming from the Yandex callback.
	 */
	static Object lock = new Object();
	
	enum InternalLocatorType {
		Google,
		Yandex
	}
	
	static Locator instance;

	/**
	 * Singleton
	 */
	private Locator() {
	}

	public static Locator getInstance() {
		synchronized (lock) {
			if (instance == null)
				instance = new Locator();
			return instance;
		}
	}
	
	public final void init(Context ctx, LocationListener2 l) {
		synchronized (lock)
		{
			this.context = ctx;
			this.listener = l;
		}
	}

	InternalLocatorType selectLocatorType() {

		// Availability is checked against the application context, not the context passed to init.
		int statusCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppApplication.getContext());

		// 0 - сервисы Google Play доступны
		if (statusCode == 0){
			return InternalLocatorType.Google;
		}
		return InternalLocatorType.Yandex;

	}

	public final void start() {
		synchronized (lock)
		{
			if (provider == null)
				createProvider();
			provider.start();
		}
	}

	public final void stop() {
		synchronized (lock)
		{
			if (provider != null)
				provider.stop();
		}
	}

	public final void release() {
		synchronized (lock)
		{
			// If no provider exists yet, release still builds one before releasing it.
			if (provider == null)
				createProvider();
			provider.release();
		}
	}

	void createProvider() {
		synchronized (lock) { 
			// The previous provider is only stopped, not released, before it is replaced.
			if (provider != null) {
				provider.stop();
				provider = null;
			}

			switch (selectLocatorType())
			{
				case Google:
					provider = new GoogleLocator(context, this.listener);
					break;
					
				case Yandex: {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// The key includes the server path, so each server gets its own identifier,
					// generated once and reused afterwards.
					String uooid = prefs.getString("UUID-" + AppConfig.serverPath, null);
					if (uooid == null) {
						uooid = StringUtils.generateUuid();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("UUID-" + AppConfig.serverPath, uooid);
						editor.apply();
					}
					
					provider = new YandexLocator(context, new YandexLocationListener() {
						
						// The flag belongs to this listener instance, so a recreated provider
						// skips its first usable fix again.
						boolean initialized = false;
						
						@Override
						public void onLocation(YandexLocation location) {
							// IP-based fixes are ignored entirely and do not count as the skipped
							// first fix.
							if ("ip".equalsIgnoreCase(location.source))
								return;
							
							if (!initialized) {
								// первое определение пропускается
								initialized = true;
								return;
							}
							
							try {
								// Fallback fixes and fixes lacking either coordinate are dropped.
								// Parse failures go to ErrorReporter instead of propagating.
								if (!location.fallback && !StringUtils.isEmpty(location.latitude) &&
									!StringUtils.isEmpty(location.longitude))
								{
									double lat = Double.parseDouble(location.latitude);
									double lng = Double.parseDouble(location.longitude);
									
									synchronized (lock) {
										// listener is read from the Locator field under the lock,
										// so a later init redirects the fixes that follow.
										listener.onLocationChanged(new GeoPoint2(lat, lng));
									}
								}
							} catch (Exception e) {
								ErrorReporter.report(context.getString(R.string.error_on_location_changed_processing_internal_ya), e);
							}								
						}
					}, uooid, AppConfig.serverPath);
				}
			}
		}
	}
}
