/*
 * Decodes an order's pricing: plan and algorithm names, then taximeter data for a non-fixed price,
 * or a default price and optional PriceValue choices for a fixed one. The AppConfig used here is
 * the app one, not the response class. parseResponse returns early twice, so fields below each
 * return keep their prior values. Without extra_pricing only plan and algorithm are read, and for
 * a non-fixed price bonusCoefficient is not set.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.pricing.PriceValue;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.JsonUtils;

public class PricingInfo extends JsonResponse {

    public String plan;
    public String algorithm;
    public boolean hasExtraPricing;
    public boolean isFixPrice;
    public boolean taxometerEnabled;
    public String taxometerDescription;
    public String taxometerFeed;
    public boolean hasPriceOptions;
    public Vector<PriceValue> priceOptions;
    public double bonusCoefficient;
    public String defaultPrice;
    public int defaultPriceIdx;

    public PricingInfo(String data) {
        super(data);
    }

    public static PricingInfo create(Object obj) {
        if(obj instanceof HttpRequest)
            return new PricingInfo(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        if(jo.has("plan"))
            this.plan = jo.getString("plan");

        if(jo.has("alg"))
            this.algorithm = jo.getString("alg");

        // hasExtraPricing is set on both paths, so it can be relied on even when the rest is
        // skipped.
        if(!jo.has("extra_pricing")) {
            this.hasExtraPricing = false;
            return;
        }

        // jo now points at the nested extra_pricing object, and every key below is read from it,
        // not from the root.
        jo = jo.getJSONObject("extra_pricing");
        this.hasExtraPricing = true;
        this.isFixPrice = jo.getBoolean("is_fix_price");
        // "0" is the fallback default price on both the taximeter and the fixed-price paths.
        this.defaultPrice = "0";

        if(!this.isFixPrice) {
            this.taxometerEnabled = true;
            this.taxometerDescription = "";
            this.taxometerFeed = "0";

            if(jo.has("taxometer_info")) {
                JSONObject ti = jo.getJSONObject("taxometer_info");
                this.taxometerDescription = JsonUtils.optString(ti, "description", "");
                // feed falls back to "" here, but it stays "0" when taxometer_info is absent.
                this.taxometerFeed = JsonUtils.optString(ti, "feed", "");
            }

            return;
        }

        // Price options are read only when AppConfig.isSupported() is true. Otherwise only
        // default_price is taken, if present.
        if(jo.has("allow_prices")  && AppConfig.isSupported()) {
            this.hasPriceOptions = true;
            this.priceOptions = new Vector<PriceValue>();

            // Each option needs a numeric cost and wait_time_sec, and getDouble or getInt throws
            // when either is missing.
            JSONArray prices = jo.getJSONArray("allow_prices");
            for (int i = 0; i < prices.length(); i++) {
                JSONObject p = prices.getJSONObject(i);
                PriceValue pv = new PriceValue(p.getDouble("cost"), p.getInt("wait_time_sec"), false, false);
                priceOptions.add(pv);
            }

            // On this path default_price and default_price_idx are both required. The index must
            // lie between 0 and priceOptions.size()-1: with three options, an index of 3 makes
            // elementAt throw ArrayIndexOutOfBoundsException.
            this.defaultPrice = jo.getString("default_price");
            this.defaultPriceIdx = jo.getInt("default_price_idx");

            // the server's default option starts out selected
            priceOptions.elementAt(this.defaultPriceIdx).defaultChoice = true;
            priceOptions.elementAt(this.defaultPriceIdx).selected = true;
        }
        else if(jo.has("default_price")) {
            this.defaultPrice = jo.getString("default_price");
        }

        // Reached only for fixed prices. A missing bonus_koeff gives 1.
        this.bonusCoefficient = jo.has("bonus_koeff") ? jo.getDouble("bonus_koeff") : 1;
    }
}
