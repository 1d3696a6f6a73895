/*
 * Reads the server version string from the optional "srv" object's "ver" key.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

public class ServerVersionResponse extends JsonResponse {

	
	public String serverVersion;
	
	
	public ServerVersionResponse(String response) {
		super(response);
	}
	
	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		super.parseResponse(result);
		
		// Set to empty before the lookup, so a response without "srv" or "ver" gives "" rather
		// than null.
		serverVersion="";
		if (result.has("srv")) {
			JSONObject srv=result.getJSONObject("srv");
			if (srv.has("ver")) {
				serverVersion=srv.getString("ver");
			}
		}
	}
	
	
}
