/*
 * Process-wide settings kept in static fields, filled from three encoded asset files and from the
 * server's configuration response. app_params is read lazily by loadAppParams under lock and backs
 * readInt, getStringParam, getBoolParam, getLocation, applyParams and buildRouteInfo.
 * server_address is decrypted by loadServers into the servers list, and the active_server_index
 * preference picks the current entry, read by getActiveServer and advanced by rotateServer.
 * initial_params is decoded on demand by loadInitialParams and not cached. applyServerConfig
 * copies a parsed server response into the fields grouped after the server-settings comment.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceId;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.Digests;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.TextCodec;
import ru.calbeto.utils.UtilsConfig;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;

public class AppConfig {
	public static String notificationGroupKey = "GROUP_OF_NOTIFICATIONS_MX";

	/**
	 * Keys for SharedPreferences or the app_params object; in this class only addressSearchModeKey
	 * and defaultLocationKey are read.
	 */
	public static String autoUseBankCardsKey = "auto_use_bank_cards";
	public static String pinNumKey = "pin_num";
	public static String versionStartKey = "version_start";
	public static String appStartKey = "app_start";
	public static String ymapModeKey = "ymap_mode";
	public static String addressSearchModeKey = "addr_search_mode";
	public static String defaultLocationKey = "default_location";
	public static String requirePinKey = "require_pin";
	public static String addressConfirmationModeKey = "address_confirmation_mode";
	public static int regionId, cityId;
	public static String userName;
	public static String maskedPin = "••••";
	public static String apiKey;
	public static String lastError = "";
	public static boolean testMode = false;
	public static boolean requirePin;

	public static boolean premiumFlag;

	public static boolean trialFlag;

	public static boolean authorized;

	public static boolean logEnabled;

	public static boolean autoUseBankCards;

	public static boolean allowTripRatings;

	public static String extraInfo = "";

	public static GeoPoint2 lastPosition;

	public static int rateLimit;

	/**
	 * Guards appParams and cachedLocation; the synchronized static methods use the class monitor
	 * instead, so they do not exclude holders of this lock.
	 */
	private static Object lock = new Object();

	/**
	 * Becomes true only after a non-empty servers array is parsed; otherwise loadServers reads the
	 * asset again on the next call.
	 */
	static Boolean serversLoaded = false;

	/**
	 * Fallback in getLocation when the default_location value in app_params does not parse.
	 */
	public static final IGeoPoint defaultLocation;

	/**
	 * Filled by loadServers and indexed by the active_server_index preference.
	 */
	static Vector<InstanceId> servers = new Vector<InstanceId>();

	/**
	 * Holds -1 until getActiveServer or rotateServer reads the stored index.
	 */
	static int activeServerIndex = -1;

	public static byte[] cryptoKey = {};

	public static byte[] cryptoIv = {};

	static {
		UtilsConfig.logEnabled = logEnabled;
		UtilsConfig.packageName = "ru.calbeto.maximaclient";

		defaultLocation = new GeoPoint(55.7542886495075, 37.6201915740967);
	}

    public static String sessionToken = "";

    public static String sessionSecret = "";

	public static int retryCount;
	public static int serviceId;

	static boolean visible;
	/**
	 * Once set, getLocation returns it without reading preferences again; nothing in this class
	 * clears it, so a position later stored by saveLastPosition is not returned through it.
	 */
	static IGeoPoint cachedLocation;
	/**
	 * Null until loadAppParams runs, then either the parsed object or an empty one after a
	 * failure, so it is non-null for every reader that loads first.
	 */
	static JSONObject appParams;

	public static String scoresCrcKey = "scores_crc";

	public static int defaultTimeout = 15;

	public static boolean useYandexMap;

	public static boolean confirmAddress;

	public static boolean showNews;

	public static boolean showPromo;

	public static boolean saasMode;

	public static String saasIdKey = "saas_id";

	public static String allowTripRatingsKey = "allow_trip_ratings";

	public static String addressFilter;

	public static int pinAttempts;

	public static int orderCount;

	public static String defaultLanguage;

	public static boolean scoresEnabled;

	public static boolean cardPaymentEnabled;

	public static boolean pushEnabled;

	public static boolean bonusesEnabled;

	public static double lastLatitude;

	public static double lastLongitude;

	public static int lastOrderId = -1;

    public static String serverScheme;
    public static String serverHost;
    public static String serverPath;

	public static boolean agentMode;
	public static boolean running;

	// Из настроек сервера (applyServerConfig)
	public static boolean allowServiceDesk;
	public static String dispName = "";
	public static String callback;
	public static int callToDriverMode;
	public static boolean flagR;
	public static boolean customStepFlow;
	/**
	 * Holds -1000 until applyServerConfig copies the server's address search mode.
	 */
	public static int forcedSearchMode = -1000;
	public static boolean freeAddressInputEnabled;
	public static boolean addressToInputEnabled;
	public static boolean addrFromConfirmEnabled;
	public static boolean addrToSelectorEnabled;
	public static boolean tariffSelectorEnabled;

	public static boolean orderStepsEnabled = true;
	public static boolean freeAddressInputAvailable = true;
	public static boolean addressToEnabled = true;
	public static boolean addressSearchRestricted;
	public static int addressSearchAreaId = -1;
	public static String addressSearchArea;
	public static boolean showSearchDistance;
	public static boolean callLogEnabled;
	public static boolean debugLog;
	public static boolean ignoreIncomingSms;
	public static boolean offlineMode;

	// Адрес проверки версии из app_params (version_check_host), иначе null
	public static String versionCheckHost;

	/**
	 * A missing key gives def, and a value org.json cannot coerce to int is logged and also gives
	 * def: "5" yields 5, "abc" yields def.
	 */
	public static int readInt(Context context, String key, int def) {
		AppConfig.loadAppParams(context);
		int result = def;
		try {
			if (appParams.has(key)) {
				result = appParams.getInt(key);
			}
		}
		catch (JSONException e)
		{
			LogHelper.logException(e);
		}

		return result;
	}

	public static String getApiKey() {
		return apiKey;
	}

	/**
	 * Same pattern as readInt; org.json getString turns a non-string value such as 7 into "7".
	 */
	public static String getStringParam(Context context, String key, String def) {
		AppConfig.loadAppParams(context);
		String result = def;
		try {
			if (appParams.has(key)) {
				result = appParams.getString(key);
			}
		}
		catch (JSONException e)
		{
			LogHelper.logException(e);
		}

		return result;
	}

	/**
	 * Reads the initial_params asset line by line, trims it, decodes it with TextCodec and
	 * Digests.digest and parses the result as JSON. The local variable shadows the appParams
	 * field, so the field is untouched and nothing is cached; an IO or JSON failure is logged and
	 * null is returned.
	 */
	public static JSONObject loadInitialParams(Context context)
	{
		JSONObject appParams = null;

		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.getResources().getAssets().open("initial_params")));

			StringBuilder content = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null) {
				content.append(line).append("\n");
			}

			String sParams = Digests.digest(TextCodec.decode(content.toString().trim()));
			appParams = new JSONObject(sParams);
		} catch (IOException e) {
			LogHelper.logException(e);
		} catch (JSONException je) {
			LogHelper.logException(je);
		}

		return appParams;
	}

	/**
	 * Advances the stored index by one and wraps to 0 at or past the last entry: with three
	 * servers, 0 becomes 1 and 2 becomes 0. It does not load servers, so before loadServers has
	 * run the list is empty and the result is always 0.
	 */
	public static void rotateServer(Context context, SharedPreferences sharedPreferences) {
		activeServerIndex = sharedPreferences.getInt("active_server_index", 0);

		if (activeServerIndex >= servers.size() - 1) {
			activeServerIndex = 0;
		} else {
			activeServerIndex++;
		}

		sharedPreferences.edit().putInt("active_server_index", activeServerIndex).commit();
	}

	public static void saveLastServiceAddress(Context context, SharedPreferences sharedPreferences, String serviceAddress) {
		sharedPreferences.edit().putString("last_active_service_address", serviceAddress).commit();
	}

	/**
	 * The old token is read before it is overwritten so the server call receives both the previous
	 * and the new value.
	 */
	public static void saveDeviceToken(Context context, String token) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String oldToken = sharedPrefs.getString("device_token", "");
		sharedPrefs.edit().putString("device_token", token).commit();

		RequestUtils.defaultServer().sendDeviceToken(oldToken, token);
	}

	/**
	 * Stores the point in the CSV form that getLocation later parses back into a GeoPoint2.
	 */
	public static void saveLastPosition(Context context, GeoPoint2 pt) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("last_known_position",
				GeoUtils.toCsv(pt)).commit();
	}

	public static void clearLastServiceAddress(Object context, SharedPreferences sharedPreferences) {
		sharedPreferences.edit().putString("last_active_service_address", "").commit();
	}

	/**
	 * Acts only when the value changes: becoming visible pauses and disconnects the service
	 * wrapper, becoming hidden resumes it. visible starts false, so a first call with false leaves
	 * the service alone.
	 */
	public static synchronized void setVisible(boolean value) {
		if (visible != value) {
            if (value)
            {
                MaximaServiceWrapper.getInstance().pause();
                MaximaServiceWrapper.getInstance().disconnect();
            }
            else
            {
                MaximaServiceWrapper.getInstance().resume();
            }
		}

		visible = value;

		if (logEnabled) {
			LogHelper.logDebugIfAllowed(visible ? "Main: visible" : "Main: paused");
		}
	}

	/**
	 * org.json getBoolean also accepts the strings "true" and "false"; any other value is logged
	 * and def is returned.
	 */
	public static boolean getBoolParam(Context context, String key, boolean def) {
		AppConfig.loadAppParams(context);
		boolean result = def;
		try {
			if (appParams.has(key)) {
				result = appParams.getBoolean(key);
			}
		}
		catch (JSONException e)
		{
			LogHelper.logException(e);
		}

		return result;
	}

	/**
	 * Chooses, in order, the cached point, the last_known_position preference when GeoUtils
	 * accepts it, the default_location parameter unless testMode is on, and defaultLocation when
	 * that parameter does not parse into two numbers. With no usable saved point and either
	 * testMode or no parameter it returns null, and null is not cached, so the next call tries
	 * again.
	 */
	public static IGeoPoint getLocation(Context context) {
		synchronized (lock) {
			AppConfig.loadAppParams(context);

			try {
				if (cachedLocation != null) {
					return cachedLocation;
				}

				GeoPoint2 lastPoint = null;
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				if (sharedPrefs.contains("last_known_position")) {
					lastPoint = new GeoPoint2(sharedPrefs.getString("last_known_position", ""));
				}

				if (!GeoUtils.isInvalidPoint(lastPoint)) {
					cachedLocation = new GeoPoint(lastPoint.latitude, lastPoint.longitude);
				} else if (!testMode && appParams.has(defaultLocationKey)) {
					double[] coordinates = GeoUtils.parseCoordinates(appParams.getString(defaultLocationKey));

					if (coordinates != null && coordinates.length >= 2) {
						cachedLocation = new GeoPoint(coordinates[0], coordinates[1]);
					} else {
						cachedLocation = defaultLocation;
					}
				}
			} catch (JSONException e) {
				LogHelper.logException(e);
			}

			return cachedLocation;
		}
	}

	/**
	 * Hashes the raw asset text before decryption; when the hash differs from servers_hash, the
	 * stored index and last service address are reset so an index into the old list is not reused.
	 * Each entry needs address and type, otherwise JSONException ends the load and is logged;
	 * unrecognised types are skipped.
	 */
	public static synchronized void loadServers(Context context, SharedPreferences sharedPreferences) {
		try {
			if (!serversLoaded) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(context.getResources().getAssets().open("server_address")));

				StringBuilder json = new StringBuilder();
				String line;

				while ((line = reader.readLine()) != null) {
					json.append(line).append("\n");
				}

				String sJsonHash = Digests.digest(json.toString());

				if (!sharedPreferences.getString("servers_hash", "").equalsIgnoreCase(sJsonHash)) {
					sharedPreferences.edit().putString("servers_hash", sJsonHash)
							.putInt("active_server_index", 0).putString("last_active_service_address", "").commit();
				}

				String decoded = CryptoUtils.getInstance().decrypt(json.toString().trim(), AppConfig.cryptoKey, AppConfig.cryptoIv);
				JSONObject obj = new JSONObject(decoded);

				if (obj.has("servers") && obj.getJSONArray("servers").length() != 0) {
					JSONArray arr = obj.getJSONArray("servers");

                    int nCount = arr.length();
                    for (int n = 0; n < nCount; n++) {
                        JSONObject item = arr.getJSONObject(n);
                        boolean defaultFlag = false;
						if (item.has("")) {
                            defaultFlag = item.getBoolean("");
                        }
                        String address = item.getString("address");

						// Type codes: url 0, google_sheet 1, direct 2, intermediate_url 10,
						// intermediate_google 11; both sheet types turn the address into a public
						// Google Sheets feed URL.
						if (item.getString("type").equalsIgnoreCase("url"))
						{
							servers.add(new InstanceId(0, address, defaultFlag));
						}
						else if (item.getString("type").equalsIgnoreCase("google_sheet"))
						{
							servers.add(new InstanceId(1, String.format("https://spreadsheets.google.com/feeds/list/%s/od6/public/values?alt=json", address), defaultFlag));
						}
						else if (item.getString("type").equalsIgnoreCase("direct"))
						{
							if (!StringUtils.isBlank(address)) {
								// A comma list yields one entry per non-blank piece, so "a,,b"
								// adds a and b with the same default flag.
								if (address.contains(",")) {
									String[] list = address.split(",");

									for (String inst : list) {
										if (!StringUtils.isBlank(inst)) {
											servers.add(new InstanceId(2, inst, defaultFlag));
										}
									}
								} else {
									servers.add(new InstanceId(2, address, defaultFlag));
								}
							}
						}
                        else if (item.getString("type").equalsIgnoreCase("intermediate_url"))
                        {
                            servers.add(new InstanceId(10, address, defaultFlag));
                        }
                        else if (item.getString("type").equalsIgnoreCase("intermediate_google"))
                        {
							servers.add(new InstanceId(11, String.format("https://spreadsheets.google.com/feeds/list/%s/od6/public/values?alt=json", address), defaultFlag));
                        }
                    }

					serversLoaded = true;
				}
			}
		} catch (IOException | JSONException e) {
			LogHelper.logException(e);
		} catch (Exception e) {
			LogHelper.logException(e);
		}
	}

    public static boolean isLogEnabled() {
		return logEnabled;
	}

	/**
	 * Returns null when loading yields no servers or anything throws. A stored index past the end
	 * is reset to 0 and saved, so index 4 with three servers returns the first server.
	 */
	public static synchronized InstanceId getActiveServer(Context context, SharedPreferences sharedPreferences) {
		try {
			loadServers(context, sharedPreferences);

			if (servers.size() == 0) {
				return null;
			}

			activeServerIndex = sharedPreferences.getInt("active_server_index", 0);

			if (activeServerIndex > servers.size() - 1) {
				activeServerIndex = 0;
				sharedPreferences.edit().putInt("active_server_index", 0).commit();
			}

			return servers.get(activeServerIndex);
		}
		catch (Exception e)
		{
			LogHelper.logException(e);
		}

		return null;
	}

	/**
	 * Copies default_language, log and agent_mode when present; absent keys leave the current
	 * values, and log sets both this class's and UtilsConfig's flags.
	 */
	public static void applyParams(Context context) {
		synchronized (lock) {
			AppConfig.loadAppParams(context);
			try {
				if (appParams.has("default_language")) {
					defaultLanguage = appParams.getString("default_language");
				}

				if (appParams.has("log")) {
					UtilsConfig.logEnabled = AppConfig.logEnabled = appParams.getBoolean("log");
				}

				if (appParams.has("agent_mode")) {
					agentMode = appParams.getBoolean("agent_mode");
				}
			} catch (JSONException e) {
				LogHelper.logException(e);
			}
		}
	}

	/**
	 * Copies the parsed server response into static fields and passes the card-payment terminal
	 * settings on; no reference to config is kept.
	 */
	public static void applyServerConfig(ru.calbeto.maximaclient.http.response.AppConfig config) {
		serverScheme = config.serviceDeskUrl;
		allowServiceDesk = config.allowServiceDesk;
		cityId = config.idOrigin;
		regionId = config.idDestination;
		dispName = config.dispName;
		callback = config.callback;
		callToDriverMode = config.callToDriverMode;
		flagR = config.allowCallToDriver;
		allowTripRatings = config.useTripRating;
		customStepFlow = config.hasCreateOrderParams;
		forcedSearchMode = config.addrSearchMode;
		freeAddressInputEnabled = config.anyAddrFrom;
		addressToInputEnabled = config.anyAddrTo;
		addrFromConfirmEnabled = config.entranceStep;
		addrToSelectorEnabled = config.addrToStep;
		tariffSelectorEnabled = config.tariffsStep;
		// Boolean.TRUE.equals turns a null promoCodeMode into false instead of failing on
		// unboxing.
		bonusesEnabled = Boolean.TRUE.equals(config.promoCodeMode);
		TinkoffSettings.configure(config.paymentCardsAllowed, config.terminalId, config.terminalPass, config.terminalPublicKey);
	}

	public static boolean isVisible() {
		return visible;
	}

	public static String getLastServiceAddress(Context context, SharedPreferences sharedPreferences) {
		return sharedPreferences.getString("last_active_service_address", "");
	}

	public static boolean isLanguageUnset() {
		return StringUtils.isBlank(defaultLanguage) || "".equalsIgnoreCase(defaultLanguage);
	}

	/**
	 * Reads a boolean resource; a null context or null resources gives false.
	 */
	public static boolean isTablet(Context context) {
		if (context != null && context.getResources() != null) {
			return context.getResources().getBoolean(R.bool.isd);
		} else {
			return false;
		}
	}

	/**
	 * Needs a non-blank apiKey and AppApplication.onCreate to have run, since readInt uses its
	 * context. The stored address search mode sets retries: 0 gives 1, 1 gives 3, 2 gives 4, any
	 * other value gives 0.
	 */
	public static CachedInstance buildRouteInfo() {
		if (!StringUtils.isBlank(AppConfig.apiKey)) {
			CachedInstance instance = new CachedInstance(AppConfig.cityId, AppConfig.regionId, AppConfig.apiKey,
					GeoPoint2.ZERO, 0, 0L, 1.0);

			int nSearchMode = AppConfig.readInt(AppApplication.getContext(), AppConfig.addressSearchModeKey, 0);

			if (nSearchMode == 0) {
				instance.setRetries(1);
			} else if (nSearchMode == 1) {
				instance.setRetries(3);
			} else if (nSearchMode == 2) {
				instance.setRetries(4);
			} else {
				instance.setRetries(0);
			}

			return instance;
		}

		return null;
	}

	/**
	 * Reads and decrypts app_params once under lock. Any failure is logged and leaves an empty
	 * object, so the load is not retried and every getter falls back to its default;
	 * versionCheckHost stays null when the key is missing or its value is empty.
	 */
	private static void loadAppParams(Context context) {
		synchronized (lock) {
			if (appParams == null) {
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(context.getResources().getAssets().open("app_params")));

					StringBuilder json = new StringBuilder();
					String line;

					while ((line = reader.readLine()) != null) {
						json.append(line).append("\n");
					}

					String sDecrypted = CryptoUtils.getInstance().decrypt(json.toString().trim(),
							AppConfig.cryptoKey, AppConfig.cryptoIv);
					appParams = new JSONObject(sDecrypted);
					String checkHost = appParams.optString("version_check_host");
					versionCheckHost = StringUtils.isEmpty(checkHost) ? null : checkHost;
				} catch (Exception e) {
					LogHelper.logException(e);
					appParams = new JSONObject();
				}
			}
		}
	}

	/**
	 * testMode forces true here and in isAdvanced; otherwise the stored flag is returned.
	 */
	public static boolean isPremium()
	{
        if (testMode)
            return true;

        return premiumFlag;
	}

	public static boolean isAdvanced()
	{
        if (testMode)
            return true;

        return trialFlag;
	}

	public static boolean isSupported()
	{
        if (testMode)
            return true;

		return true;
	}
}
