/*
 * Reads the list of order cancel reasons, turning each JSON entry into a Place. JsonResponse's
 * constructor validates the envelope and unwraps "data" before calling parseResponse.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class CancelReasonsResponse extends JsonResponse {
	public Vector<Place> reasons;
	
	public CancelReasonsResponse(String s) {
		super(s);
	}	

	public static CancelReasonsResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new CancelReasonsResponse(((HttpRequest)value).getData());
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		
		super.parseResponse(result);
		// Created before the array is read, so a missing "reasons" key still leaves an empty
		// vector, not null, alongside the failed flag set by JsonResponse.
		reasons = new Vector<Place>();
		JSONArray reasonsArray = result.getJSONArray("reasons");
		for (int i_reason = 0; i_reason < reasonsArray.length(); i_reason++) {
			Place reason = Place.parse(reasonsArray.getJSONObject(i_reason));
			// Entries that Place.parse returns as null are dropped, so the vector can be shorter
			// than the JSON array.
			if (reason != null)
				reasons.add(reason);
		}
	}
}
