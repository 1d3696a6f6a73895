/*
 * Reads the online crews as VehicleStatus objects built from each entry's state, latitude and
 * longitude. JsonResponse's constructor calls parseResponse with the unwrapped payload.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.VehicleStatus;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;

public class CrewsOnlineResponse extends JsonResponse {

	public Vector<VehicleStatus> crewsOnline;
		
	public CrewsOnlineResponse(String s) {
		super(s);
	}

	public static CrewsOnlineResponse fromObject(Object value) {
		if (!(value instanceof HttpRequest)) {
			throw new IllegalArgumentException();
		}
		return new CrewsOnlineResponse(((HttpRequest)value).getData());
	}

	@Override
	protected void parseResponse(JSONObject result)
			throws Exception {
		
		super.parseResponse(result);
		
		// Always reset to a new vector, so a response without "crews_online" yields an empty list
		// rather than null.
		crewsOnline=new Vector<VehicleStatus>();
		
		if (result.has("crews_online")) {
			JSONArray jsonCrewsOnline=result.getJSONArray("crews_online");
			for (int i=0;i<jsonCrewsOnline.length();i++) {
				JSONObject jsonCar=jsonCrewsOnline.getJSONObject(i);
				// state, lat and lon are all required. A missing one throws, which stops the loop,
				// and JsonResponse then marks the response failed while keeping the crews added so
				// far.
				VehicleStatus car=new VehicleStatus(
						jsonCar.getInt("state"),
						jsonCar.getDouble("lat"),
						jsonCar.getDouble("lon")
						);
				crewsOnline.add(car);
			}
		}

		
		
	}

	
	
}
