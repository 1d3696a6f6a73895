/*
 * Reads organisation settings from the "org" object: ids, a location, a radius, the address search
 * mode, the bonus factor, two URLs and an address. JsonResponse's constructor handles the envelope
 * and calls parseResponse.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class OrgInfoResponse extends JsonResponse {
	public int orgId, destId, radius, addressSearchMode;
	public GeoPoint2 geo;
	public String address, urlBecomeDriver, urlAbout;
	public double bonusFactor;

	public OrgInfoResponse(String s) {
		super(s);
	}

	/**
	 * Also accepts a raw String body, unlike the other fromObject methods here, which accept only
	 * an HttpRequest.
	 */
	public static OrgInfoResponse fromObject(Object value) {
		if (value instanceof HttpRequest) {
			return new OrgInfoResponse(
					((HttpRequest) value).getData());
		} else if (value instanceof String) {
			return new OrgInfoResponse((String) value);
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		super.parseResponse(result);
		// Without an "org" key every field keeps its Java default, so geo stays null rather than
		// GeoPoint2.ZERO.
		if (result.has("org")) {
			JSONObject orgInfo = result.getJSONObject("org");
			if (orgInfo.has("id_o"))  
            	orgId = orgInfo.getInt("id_o");
            if (orgInfo.has("id_d")) 
            	destId = orgInfo.getInt("id_d");
			if (orgInfo.has("geo")) {
				JSONObject jsonGeo = orgInfo.getJSONObject("geo");
				geo = new GeoPoint2(jsonGeo.getDouble("lat"),
						jsonGeo.getDouble("lon"));
			} else {
				// With "org" present but no "geo", the location becomes GeoPoint2.ZERO.
				geo = GeoPoint2.ZERO;
			}
			if (orgInfo.has("radius")) {
				this.radius = orgInfo.getInt("radius");
			}
	        // Defaults: an absent address_search_mode gives 0, and an absent bonus_factor gives 1,
	        // not 0.
	        this.addressSearchMode = orgInfo.has("address_search_mode") ? orgInfo.getInt("address_search_mode") : 0;
	        this.bonusFactor = orgInfo.has("bonus_factor") ? orgInfo.getDouble("bonus_factor") : 1;
			this.urlAbout = (orgInfo.has("url_about")) ? orgInfo.getString("url_about") : "";
			this.urlBecomeDriver = (orgInfo.has("url_become_driver")) ? orgInfo.getString("url_become_driver") : "";
			// address is the only required field inside "org"; without it getString throws, and
			// the response is marked failed after the fields above are already set.
			this.address = orgInfo.getString("address");
		}
	}
}
