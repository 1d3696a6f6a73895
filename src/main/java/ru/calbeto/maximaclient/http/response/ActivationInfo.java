/*
 * Turns an activation reply into public fields: the message, callback URL, activation phones,
 * client phone, activation mode, guid, promo-code use and invitation data. create accepts only an
 * HttpRequest and reads its getData() text. parseResponse fills the fields and uses "" for absent
 * strings, 0 for an absent mode and false for absent flags.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class ActivationInfo  extends JsonResponse {
    public int activationMode;
    public String activationMessage;
    public String activationPhones;
    public String callbackUrl;
    public String clientPhone;
    public String guid;
    public boolean usePromoCode;
    public boolean invited;
    public String invitedBy;

    public ActivationInfo(String data) {
        super(data);
    }

    /**
     * Any argument other than an HttpRequest raises IllegalArgumentException, and so does null,
     * because instanceof is false for null.
     */
    public static ActivationInfo create(Object obj) {
        if(obj instanceof HttpRequest)
            return new ActivationInfo(((HttpRequest)obj).getData());
        else
            throw new IllegalArgumentException();
    }

    @Override
    protected void parseResponse(JSONObject jo) throws JSONException {
        this.activationMessage = jo.has("msg_activation") ? jo.getString("msg_activation") : "";
        this.callbackUrl = jo.has("callback") ? jo.getString("callback") : "";
        this.activationPhones = jo.has("activation_phones") ? jo.getString("activation_phones") : "";
        this.clientPhone = jo.has("client_phone") ? jo.getString("client_phone") : "";
        if(jo.has("activation_mode")) this.activationMode = jo.getInt("activation_mode");
        else this.activationMode = 0;
        // guid has no fallback value, so it keeps whatever it held before when the key is missing.
        if(jo.has("guid"))
            this.guid = jo.getString("guid");

        // The defaults are set first so that each of the three keys below overrides only the value
        // it carries.
        this.usePromoCode = false;
        this.invited = false;
        this.invitedBy = "";

        if(jo.has("use_promo_code")) this.usePromoCode = jo.getBoolean("use_promo_code");
        if(jo.has("invited")) this.invited = jo.getBoolean("invited");
        if(jo.has("invited_by")) this.invitedBy = jo.getString("invited_by");
    }

}
