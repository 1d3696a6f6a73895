/*
 * Reads order statistics: an id, optional plan and fact strings, and the nested order built by
 * Order2.fromJson. JsonResponse's constructor unwraps the payload and calls parseResponse.
 */
package ru.calbeto.maximaclient.http.response;

import org.json.JSONObject;

import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class OrderStatsResponse extends JsonResponse {

	public int id;
	public String plan, fact;
	public Order2 order;
	
	public OrderStatsResponse(String s) {
		super(s);
	}

	public static OrderStatsResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new OrderStatsResponse(((HttpRequest)value).getData());
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		
		super.parseResponse(result);
		// id and order are required; a missing one throws, and JsonResponse marks the response
		// failed.
		id = result.getInt("id");
		if (result.has("plan")) {
			plan = result.getString("plan");
		}	
		if (result.has("fact")) {
			fact = result.getString("fact");
		}	
		// Parsing of the nested order is delegated entirely to Order2.fromJson.
		JSONObject jsonOrder = result.getJSONObject("order");
		order = Order2.fromJson(jsonOrder);		
	}
}
