/*
 * Reads the user profile, where every field is optional and keeps its Java default when its key is
 * absent. JsonResponse's constructor unwraps the payload and calls parseResponse.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class ProfileResponse extends JsonResponse  {
	public String uid,referralCode;
	public long hash;
	public String name, surname, patronymic;
	public int id;
	public String phone;
	
	public ProfileResponse(String s) {
		super(s);
	}
	public static ProfileResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new ProfileResponse(((HttpRequest)value).getData());
	}
	
	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		super.parseResponse(result);

		if (result.has("uid")) {
			uid = result.getString("uid");
		}
		if (result.has("id")) {
			// id stays 0 when absent, just as hash does below.
			id = result.getInt("id");
		}
		if (result.has("name")) {
			name = result.getString("name");
		}
		if (result.has("surname")) {
			surname = result.getString("surname");
		}
		if (result.has("patronymic")) {
			patronymic = result.getString("patronymic");
		}
		if (result.has("phone")) {
			phone = result.getString("phone");
		}
		
		if (result.has("referal_code")) {
			// The referral code is read from the key spelled "referal_code".
			referralCode = result.getString("referal_code");
		}
		if (result.has("hash")) {
			hash = result.getLong("hash");
		}
	}
	
}
