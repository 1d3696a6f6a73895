/*
 * Parses the sign-in answer into the user's uid, phone, name parts, an extra message and a hash.
 * JsonResponse's constructor handles the envelope and error flags, then calls parseResponse with
 * the payload object.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.StringUtils;

public class AuthResponse extends JsonResponse {

	public long hash;
	public String name, surname, patronymic, extraMessage2;
	String uid, phone;

	public AuthResponse(String responseBodyString) {
		super(responseBodyString);
	}

	public static AuthResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new AuthResponse(((HttpRequest) value).getData());
	}

	public String getPhone() {
		return phone;
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		super.parseResponse(result);
		// uid and phone are required: getString throws if either is missing, and JsonResponse's
		// constructor catches that and marks the whole response failed.
		uid = result.getString("uid");
		phone = result.getString("phone");
		if (result.has("name")) {
			name = result.getString("name");
		}
		if (result.has("surname")) {
			surname = result.getString("surname");
		}
		if (result.has("patronymic")) {
			patronymic = result.getString("patronymic");
		}
		if (result.has("extra_message")) {
			// extra_message is passed through StringUtils.unescapeValue before it is stored.
			extraMessage2 = StringUtils.unescapeValue(result.getString("extra_message"));
		}
		if (result.has("hash")) {
			// hash stays 0 when the key is absent.
			hash = result.getLong("hash");
		}
	}

	public String getUid() {
		return uid;
	}
}
