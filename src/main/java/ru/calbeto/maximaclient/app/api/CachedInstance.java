/*
 * Holds one cached server instance, keyed by the pair (id, instanceId), with a location, a
 * distance limit and attached connection parameters. InstanceCache builds these from server
 * replies, keeps them in a list and asks each one whether it is stale, expired or in range of a
 * point. Two clocks run side by side. createdAt starts at construction, is reset by touch, and
 * drives the five-minute stale check. createdMillis is fixed from the constructor argument and
 * drives the 24-hour expiry. connect and setParams attach an ExtraParams, which converts to and
 * from JSON text.
 */
package ru.calbeto.maximaclient.app.api;

import android.text.format.DateUtils;

import java.util.Dictionary;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.cache.ConnectionDao;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.GeoUtils;

public class CachedInstance {
    GeoPoint2 point;
    int timeoutSec;
    long createdAt;
    private final long createdMillis;
    double radius;
    boolean connected;

    private int retries = 0;
    public int instanceId;
    public int id;
    private String key;
    private String state;
    private ExtraParams params;
    public String title;

    /**
     * The first argument becomes id and the second becomes instanceId, the order that
     * InstanceCache.findEntry(instance, destination) matches against. The createdAt argument goes
     * to createdMillis, while the createdAt field starts at the current time.
     */
    public CachedInstance(int instanceId, int destinationId, String title, GeoPoint2 point, int timeoutSec, long createdAt, double radius) {
        this.id = instanceId;
        this.instanceId = destinationId;
        this.title = title;
        this.point = point;
        this.timeoutSec = timeoutSec;
        this.createdAt = System.currentTimeMillis();
        this.createdMillis= createdAt;
        this.radius = radius;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isExpired(Vector<OrderKey> serviceKeys) {
        // True only when more than 24 hours have passed since createdMillis and serviceKeys holds
        // no OrderKey equal to (id, instanceId, 0). An entry still referenced by such a key is
        // therefore never expired here, however old it is.
        return (System.currentTimeMillis() - createdMillis > DateUtils.HOUR_IN_MILLIS * 24) && !serviceKeys.contains(new OrderKey(id, instanceId, 0));
    }

    /**
     * An entry with no point, or with a non-positive timeoutSec, matches every point, so
     * InstanceCache.findInRange returns it for any valid location.
     */
    public boolean isInRange(GeoPoint2 point2) {
        if( GeoPoint2.isEmpty(this.point) )
            return true;

        if( timeoutSec<=0 )
            return true;

        // The distance is scaled by 1000 before the strict comparison. For example, a distance of
        // 0.4 gives 400, which is in range when timeoutSec is 500 but not when it is 400.
        return GeoUtils.distanceBetween(point,point2) * 1000 < timeoutSec;
    }

    public void connect(GeoPoint2 point, String callback, String product, String ykey, boolean useTripRating, boolean allowCallToDriver, int callToDriverMode, String extra, long scoresCrc, Dictionary<Integer, Vector<ScoredItem>> scores) {
        connected = true;
        params = new ExtraParams(point, callback, product, ykey, useTripRating, allowCallToDriver, callToDriverMode, extra, scoresCrc, scores);

        if (!AppConfig.testMode && !GeoPoint2.isEmpty(point))
            AppConfig.lastPosition = point;

        // Persisting comes after params is assigned, because the DAO is handed this whole object
        // rather than the new params.
        ConnectionDao.getInstance().updateExtraParams(this);
    }

    public void setParams(ExtraParams extraParams) {
        // connected mirrors whether params is present, so passing null detaches the entry.
        connected = extraParams!=null;
        params = extraParams;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getState() {
        return state;
    }

    public String getKey() {
        return key;
    }

    public int getTimeoutSec() {
        return timeoutSec;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isStale() {
        // Stale once more than five minutes have passed since construction or the last touch.
        // InstanceCache.markUsed calls touch so that an entry in use is not reported by
        // findExpired for staleness.
        return System.currentTimeMillis() - createdAt> DateUtils.MINUTE_IN_MILLIS*5;
    }

    public void touch() {
        this.createdAt = System.currentTimeMillis();
    }

    public boolean isConnected() {
        return connected;
    }

    public ExtraParams getParams() {
        return params;
    }

    public GeoPoint2 getPoint() {
        return point;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public static class ExtraParams {
        boolean allowCallToDriver;

        int callToDriverMode;

        Dictionary<Integer, Vector<ScoredItem>> scores;

        GeoPoint2 point = null;
        String callback = "";
        String dispName = "";
        String ykey = "";
        boolean useTripRating;
        long scoresCrc;
        String extra;

        /**
         * Empty input throws JSONException instead of giving a default object. Missing keys fall
         * back to a ZERO point, empty strings, false or 0. extra and scores are never set here, so
         * they stay null after parsing.
         */
        public ExtraParams(String extraParams) throws JSONException {
            if (StringUtils.isEmpty(extraParams))
                throw new JSONException("extraParams = null");

            JSONObject jsObj = new JSONObject(extraParams);
            point = jsObj.has("city_coords") ? new GeoPoint2(jsObj.getString("city_coords")) : GeoPoint2.ZERO;

            callback = jsObj.has("callback") ? jsObj.getString("callback") : "";
            dispName = jsObj.has("disp_name") ? jsObj.getString("disp_name") : "";

            allowCallToDriver = jsObj.has("allow_call_to_driver") ? jsObj.getBoolean("allow_call_to_driver") : false;

            callToDriverMode = jsObj.has("call_to_driver_mode") ? jsObj.getInt("call_to_driver_mode") : 0;


            ykey = jsObj.has("ykey") ? jsObj.getString("ykey") : "";
            useTripRating = jsObj.has("use_trip_raiting") ? jsObj.getBoolean("use_trip_raiting") : false;

            scoresCrc = jsObj.has("scores_crc") ? jsObj.getLong("scores_crc") : 0;

            if( jsObj.has("scores") ) {
                JSONArray jsScores = jsObj.getJSONArray("scores");
                // items are parsed but not kept
                for (int j = 0; j < jsScores.length(); j++) {
                    ScoredItem si = new ScoredItem(jsScores.getJSONObject(j));
                }
            }
        }


        public ExtraParams(GeoPoint2 point, String callback, String product, String ykey, boolean useTripRating, boolean allowCallToDriver, int callToDriverMode, String extra, long scoresCrc, Dictionary<Integer, Vector<ScoredItem>> scores) {
            this.point = point;
            this.callback = callback;
            this.dispName = product;
            this.ykey = ykey;
            this.useTripRating = useTripRating;
            this.allowCallToDriver = allowCallToDriver;
            this.callToDriverMode = callToDriverMode;
            this.extra = extra;
            this.scoresCrc = scoresCrc;
            this.scores = scores;
        }

        public boolean isAllowCallToDriver() {
            return allowCallToDriver;
        }

        public int getCallToDriverMode() {
            return callToDriverMode;
        }

        /**
         * Writes the same keys the String constructor reads, including the spelling
         * use_trip_raiting, so the output parses back. extra and scores are not written and do not
         * survive that round trip.
         */
        public String toJson() throws JSONException {
            JSONObject jsObj = new JSONObject();
            jsObj.put("city_coords", GeoUtils.toCsv(point));
            jsObj.put("callback", callback);
            jsObj.put("disp_name", dispName);
            jsObj.put("allow_call_to_driver", allowCallToDriver);
            jsObj.put("call_to_driver_mode", callToDriverMode);
            jsObj.put("ykey", ykey);
            jsObj.put("use_trip_raiting", useTripRating);

            jsObj.put("scores_crc", scoresCrc);

            return jsObj.toString();
        }
    }
}
