/*
 * Reports whether the payload's "result" equals "success", ignoring case. JsonResponse's
 * constructor has already rejected ERROR results before calling parseResponse.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class SuccessResponse extends JsonResponse {

	public boolean success;
	
	public SuccessResponse(String s) {
		super(s);
	}

	public static SuccessResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new SuccessResponse(((HttpRequest)value).getData());
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		super.parseResponse(result);
		
		// When the envelope has a "data" object, "result" is looked up inside it rather than at
		// the top level; a missing key gives false.
		success = result.has("result") && result.getString("result").equalsIgnoreCase("success");
		if (result.has("message")) {
			// A "message" in the payload replaces any errorMessage the envelope set.
			errorMessage = result.getString("message");
		}
	}
	
}
