/*
 * Reads referral data: how many users are inviting and invited, the promo code, and SMS and share
 * texts with the code inserted. parseResponse runs the base parser and uses -1 for a missing count
 * and "" for a missing string.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class PromoInfo extends JsonResponse {

    public int invitedCount;
    public int invitingCount;
    public String promoCode;
    public String smsText;
    public String shareText;

    public PromoInfo(String data) {
        super(data);
    }

    public static PromoInfo create(Object obj) {
        if(obj instanceof HttpRequest)
            return new PromoInfo(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    @Override
    protected void parseResponse(JSONObject jo) throws Exception {
        super.parseResponse(jo);

        // -1 lets callers tell an unreported count from a real count of zero.
        if(jo.has("inviting")) this.invitingCount = jo.getInt("inviting");
        else this.invitingCount = -1;

        if(jo.has("invited")) this.invitedCount = jo.getInt("invited");
        else this.invitedCount = -1;

        // promoCode must be set before the two texts below, because both substitute it.
        this.promoCode = jo.has("promo") ? jo.getString("promo") : "";

        // Every occurrence of the placeholder token is replaced with the code, so promo "AB12"
        // turns "Code [ПРОМО]" into "Code AB12". With no promo key the token is replaced with "".
        this.smsText = jo.has("sms") ? jo.getString("sms").replace("[ПРОМО]", this.promoCode) : "";
        this.shareText = jo.has("share") ? jo.getString("share").replace("[ПРОМО]", this.promoCode) : "";
    }
}
