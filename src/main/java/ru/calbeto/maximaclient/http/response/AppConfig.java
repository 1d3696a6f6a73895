/*
 * Reads the application configuration reply: refresh intervals, network timeouts, address-search
 * and order-creation options, payment terminal settings, update notices and trip rating score
 * texts. create returns an existing AppConfig as is or builds one from an HttpRequest's data.
 * parseResponse runs the base parser, resets a block of fields to defaults, then overwrites each
 * field whose key is present. Fields outside that block, such as ykey, phoneMask or callback, are
 * set only when their key exists.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.JsonUtils;
import ru.calbeto.utils.StringUtils;

public class AppConfig  extends JsonResponse {

    public String updateUrl;
    public String updateMessage;
    public boolean paymentCardsAllowed;
    public String terminalId;
    public String terminalPass;
    public String terminalPublicKey;
    public Boolean promoCodeMode;
    public Boolean allowAuction;

    /**
     * These order-creation options take their values only from the create_order_params object, and
     * hasCreateOrderParams tells whether that object was present.
     */
    public int addrSearchMode;
    public boolean hasCreateOrderParams;
    public boolean anyAddrFrom;
    public boolean anyAddrTo;
    public boolean entranceStep;
    public boolean addrToStep;
    public boolean tariffsStep;

    /**
     * Polling intervals and timeouts are read from integer keys, and parseResponse gives them
     * defaults when the keys are absent.
     */
    public int activeOrderRefresh;
    public int backgroundMonitorSec;
    public int currentOrdersRefresh;
    public GeoPoint2 cityCoords;
    public int tariffPlanId;
    public int readTimeout;
    public int writeTimeout;
    public String dispName;
    public String phoneMask;
    public String callback;
    public boolean allowCallToDriver;
    public int callToDriverMode;
    public String addrMain;
    public int addrSearchRadiusKm;
    public String ykey;
    public boolean useTripRating;
    public long scoresCrc;
    /**
     * Score texts are grouped by score value, and each vector holds every ScoredItem with that
     * score in reply order.
     */
    public Dictionary<Integer, Vector<ScoredItem>> scores;
    public boolean allowFastAddrSearch;
    public int addrSearchModeOnline;
    public String serviceDeskUrl;
    public boolean allowServiceDesk;
    public int idOrigin;
    public int idDestination;
    public boolean updateAvailable;
    public boolean needUpdate;

    public AppConfig(String data) {
        super(data);
    }

    public static AppConfig create(Object obj) {
        if(obj instanceof AppConfig)
            return (AppConfig)obj;
        else if(obj instanceof HttpRequest)
            return new AppConfig(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        // When the reply lacks a key, these defaults apply: 15 and 45 for the two order refresh
        // intervals, 60 for both timeouts and 600 for the background monitor.
        this.activeOrderRefresh = 15;
        this.currentOrdersRefresh = 45;
        this.readTimeout = 60;
        this.writeTimeout = 60;
        this.backgroundMonitorSec = 600;
        this.dispName = "";
        this.useTripRating = false;
        this.tariffPlanId = 0;
        this.promoCodeMode = false;
        this.allowAuction = false;
        // addrSearchMode keeps -1000 unless create_order_params is present. If that object exists
        // but has no addr_search_mode, the value becomes 0.
        this.addrSearchMode = -1000;
        this.tariffsStep = false;
        this.addrToStep = false;
        this.entranceStep = false;
        this.anyAddrTo = false;
        this.anyAddrFrom = false;
        this.hasCreateOrderParams = false;

        if(jo.has("current_orders_refresh"))
            this.currentOrdersRefresh = jo.getInt("current_orders_refresh");

        if(jo.has("active_order_refresh"))
            this.activeOrderRefresh = jo.getInt("active_order_refresh");

        if(jo.has("background_monitor_sec"))
            this.backgroundMonitorSec = jo.getInt("background_monitor_sec");

        // The two timeouts come from the keys "read" and "write".
        if(jo.has("read"))
            this.readTimeout = jo.getInt("read");

        // allowFastAddrSearch and addrSearchModeOnline are not in the default block, so on a fresh
        // object they stay false and 0 when their keys are absent.
        if(jo.has("allow_fast_addr_search"))
            this.allowFastAddrSearch = jo.getBoolean("allow_fast_addr_search");

        if(jo.has("addr_search_mode_online"))
            this.addrSearchModeOnline = jo.getInt("addr_search_mode_online");

        if(jo.has("write"))
            this.writeTimeout = jo.getInt("write");

        if(jo.has("phone_mask"))
            this.phoneMask = jo.getString("phone_mask");

        if(jo.has("disp_name"))
            this.dispName = jo.getString("disp_name");

        if(jo.has("tariff_plan_id"))
            this.tariffPlanId = jo.getInt("tariff_plan_id");

        if(jo.has("ykey"))
            this.ykey = jo.getString("ykey");

        // The ternaries reset these four fields on every parse, to "", false or 0 when the key is
        // missing.
        this.serviceDeskUrl = jo.has("service_desk_url") ? jo.getString("service_desk_url") : "";
        this.allowServiceDesk = jo.has("allow_service_desk") ? jo.getBoolean("allow_service_desk") : false;
        this.idOrigin = jo.has("id_o") ? jo.getInt("id_o") : 0;
        this.idDestination = jo.has("id_d") ? jo.getInt("id_d") : 0;

        if(jo.has("use_trip_rating")) this.useTripRating = jo.getBoolean("use_trip_rating");

        // Here city_coords is a string passed to the GeoPoint2 String constructor. A value that
        // StringUtils.isEmpty reports as empty leaves cityCoords untouched.
        if(jo.has("city_coords")) {
            String ccStr = jo.getString("city_coords");
            if (StringUtils.isEmpty(ccStr) == false) {
                this.cityCoords = new GeoPoint2(ccStr);
            }
        }

        if(jo.has("callback")) callback = jo.getString("callback");
        if(jo.has("allow_call_to_driver")) allowCallToDriver = jo.getBoolean("allow_call_to_driver");
        if(jo.has("call_to_driver_mode")) callToDriverMode = jo.getInt("call_to_driver_mode");

        if(jo.has("addr_search_radius_km")) addrSearchRadiusKm = jo.getInt("addr_search_radius_km");
        if(jo.has("addr_main")) addrMain = jo.getString("addr_main");

        if(jo.has("scores_crc")) scoresCrc = jo.getLong("scores_crc");

        // Entries are grouped by score. For example, entries {id 1, score 5}, {id 2, score 3} and
        // {id 3, score 5} give a map from 5 to [item 1, item 3] and from 3 to [item 2]. Each entry
        // must carry id, score, order and text, or getInt or getString throws.
        if (jo.has("scores")) {
            this.scores = new Hashtable<Integer, Vector<ScoredItem>>();

            JSONArray scoresList = jo.getJSONArray("scores");
            for(int i=0; i<scoresList.length(); i++) {
                JSONObject sco = scoresList.getJSONObject(i);

                int id = sco.getInt("id");
                int score = sco.getInt("score");
                int order = sco.getInt("order");
                String text = sco.getString("text");

                ScoredItem si = new ScoredItem(id, score, order, text);

                // Hashtable.get returns null for a score not seen yet, so a new vector is created
                // and stored before the item is added.
                Vector<ScoredItem> items = scores.get(score);
                if(items == null) {
                    items = new Vector<ScoredItem>();
                    scores.put(score, items);
                }

                items.add(si);
            }
        }

        // Inside update_info, each missing key gives false or "", and update_msg is passed through
        // StringUtils.formatMessage.
        if (jo.has("update_info")) {
            JSONObject ua = jo.getJSONObject("update_info");
            this.updateAvailable = ua.has("update_avilible") ? ua.getBoolean("update_avilible") : false;
            this.needUpdate = ua.has("need_update") ? ua.getBoolean("need_update") : false;
            this.updateUrl = ua.has("url") ? ua.getString("url") : "";
            this.updateMessage = ua.has("update_msg") ? StringUtils.formatMessage(ua.getString("update_msg")) : "";
        }

        if(jo.has("payment_cards")) {
            JSONObject o = jo.getJSONObject("payment_cards");

            // Card payment is allowed only when allow equals 1, and any other number or a missing
            // key means false. The three terminal keys are then all required and are read only in
            // the allowed case.
            this.paymentCardsAllowed = o.has("allow") ? o.getInt("allow") == 1 : false;
            if(this.paymentCardsAllowed) {
                this.terminalId = o.getString("terminal_id");
                this.terminalPass = o.getString("terminal_pass");
                this.terminalPublicKey = o.getString("terminal_public_key");
            }
        }

        // Both flags arrive as numbers in the reply, and only the value 1 turns them on.
        if(jo.has("promo_code_mode")) this.promoCodeMode = jo.getInt("promo_code_mode") == 1;
        if(jo.has("allow_auction")) this.allowAuction = jo.getInt("allow_auction") == 1;

        // hasCreateOrderParams records that the object itself exists, even when every key inside
        // it is missing.
        if(jo.has("create_order_params")) {
            this.hasCreateOrderParams = true;

            JSONObject o = jo.getJSONObject("create_order_params");

            this.addrSearchMode = JsonUtils.optInt(o, "addr_search_mode", 0);
            this.anyAddrFrom = JsonUtils.optBoolean(o, "any_addr_from", false);
            this.anyAddrTo = JsonUtils.optBoolean(o, "any_addr_to", false);

            // o is reassigned to the nested steps object, and the three step flags stay false
            // unless steps is present.
            if(o.has("steps")) {
                o = o.getJSONObject("steps");

                this.entranceStep = JsonUtils.optBoolean(o, "entrance", false);
                this.addrToStep = JsonUtils.optBoolean(o, "addr_to", false);
                this.tariffsStep = JsonUtils.optBoolean(o, "tariffs", false);
            }
        }

    }

}
