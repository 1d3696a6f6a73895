/*
 * Builds the newline-separated key=value parameter text for requests, supplies the default
 * ServerApi, and classifies the error strings passed to ResultListener.onRequestError. The
 * builders read AppConfig's last coordinates and test-mode flag. They add client_location only
 * when a last position exists, and add extra fields in test mode.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.helpers.AppInfo;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.GeoUtils;

public final class RequestUtils {
    /**
     * clientType is written as client_id, while client_type is always 1. For example, clientType 7
     * with no last position gives lines app_type=client_android, ver, client_id=7 and
     * client_type=1.
     */
    public static final String buildRequestParams(int clientType) {
        GeoPoint2 lastPosition = new GeoPoint2(AppConfig.lastLatitude, AppConfig.lastLongitude);
        if (GeoUtils.isMissingPoint(lastPosition)) {
            return String.format("app_type=%s\nver=%s\nclient_id=%d\nclient_type=1\n", "client_android", AppInfo.getVersionName(), clientType);
        }
        return String.format("app_type=%s\nver=%s\nclient_id=%d\nclient_type=1\nclient_location=%s\n", "client_android", AppInfo.getVersionName(), clientType, GeoUtils.toDisplayString(lastPosition));
    }

    public static ServerApi defaultServer() {
        return ApiClient.getInstance();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE. With no active network,
        // getActiveNetworkInfo gives null, which is reported as unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService("connectivity");
        NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
        return nwInfo != null && nwInfo.isConnectedOrConnecting();
    }

    /**
     * This check and isNoServer and isStreamEnded each match the whole message ignoring case.
     * InstanceCache.loadEntry uses isNoServer and isTimeout to decide whether a pending request
     * stays marked.
     */
    public static boolean isTimeout(String error) {
        return !StringUtils.isEmpty(error) && "SocketTimeout".equalsIgnoreCase(error);
    }

    public static final String buildDefaultParams() {
        return buildUidParams(ClientSession.getInstance().getUid());
    }

    /**
     * Output order is the base lines, then uid, then client_location when a last position exists,
     * then the client_phone text in test mode.
     */
    public static final String buildUidParams(String uid) {
        String arg = "";
        GeoPoint2 lastPosition = new GeoPoint2(AppConfig.lastLatitude, AppConfig.lastLongitude);

        if( AppConfig.testMode)
            arg = String.format("\nclient_phone=%s\n", ClientSession.getInstance().getPhone());

        if (GeoUtils.isMissingPoint(lastPosition)) {
            return buildBaseParams() + String.format("uid=%s\n%s" , uid, arg);
        }
        return buildBaseParams() + String.format("uid=%s\nclient_location=%s\n%s", uid, GeoUtils.toDisplayString(lastPosition), arg);
    }

    public static final String buildBaseParams() {
        if( AppConfig.testMode)
            return String.format("app_type=%s\nver=%s\nclient_type=1\nsrv=1\n", "client_android", AppInfo.getVersionName());
        return String.format("app_type=%s\nver=%s\nclient_type=1\n", "client_android", AppInfo.getVersionName());
    }

    public static String stripHttp(String rUrl) {
        return (!StringUtils.isEmpty(rUrl) && rUrl.toLowerCase().startsWith("http://")) ? rUrl.substring(7) : rUrl;
    }

    public static boolean isNoServer(String error) {
        return !StringUtils.isEmpty(error) && "No server address".equalsIgnoreCase(error);
    }

    public static boolean isStreamEnded(String error) {
        return !StringUtils.isEmpty(error) && "unexpected end of stream".equalsIgnoreCase(error);
    }
}
