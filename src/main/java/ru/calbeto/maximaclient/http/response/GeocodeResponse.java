/*
 * Turns a geocoder JSON answer into AddressItem results. It keeps only locality, street, area and
 * house objects, and drops those too far from AppConfig.lastPosition. Each kept item gets
 * coordinates, a name, a description and the full-name display mode. The list is rebuilt on every
 * parseResponse call and exposed through getGeoObjects.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.adapters.AddressItem;
import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.helpers.http.ApiResponse;
import ru.calbeto.utils.JsonUtils;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;

public class GeocodeResponse extends ApiResponse {

	Vector<AddressItem> geoObjects;
	
	
	public GeocodeResponse(String responseBodyString) {
		super(responseBodyString);
	}
	
	public List<AddressItem> getGeoObjects(){
		return geoObjects;
	}
	
	@Override
	protected void parseResponse(JSONObject result) throws Exception {
		super.parseResponse(result);
		// Created before any parsing step that can throw, so getGeoObjects returns a non-null list
		// once parseResponse has started.
		geoObjects = new Vector<AddressItem>();
		JSONArray jsonGeoObjects = result.getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
		for (int i_geo_object = 0; i_geo_object < jsonGeoObjects.length(); i_geo_object++) {
			JSONObject jsonGeo = jsonGeoObjects.getJSONObject(i_geo_object).getJSONObject("GeoObject");
			String pos = jsonGeo.getJSONObject("Point").getString("pos");
			String name = jsonGeo.getString("name");
			String kind = jsonGeo.getJSONObject("metaDataProperty")
					.getJSONObject("GeocoderMetaData").getString("kind");
			// Only these four kinds, compared case-insensitively, become results; any other kind
			// is skipped.
			if (!kind.equalsIgnoreCase("locality") && !kind.equalsIgnoreCase("street") &&
					!kind.equalsIgnoreCase("area") && !kind.equalsIgnoreCase("house"))
				continue;
			String description = JsonUtils.getStringOrDefault(jsonGeo, "description", "");

            String[] points = null;
            // For non-house kinds, the collection-level point from the response metadata is used
            // instead of the object's own point. If that lookup throws, it is logged and points
            // stays null.
            if (!kind.equalsIgnoreCase("house")) {
                try {
                    points = result.getJSONObject("GeoObjectCollection")
                            .getJSONObject("metaDataProperty")
                            .getJSONObject("GeocoderResponseMetaData")
                            .getJSONObject("Point")
                            .getString("pos").split(" ");
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }
            if (points == null)
                // Fall back to the object's own point
                points = pos.split(" ");

            // Positions are "longitude latitude" separated by a space, so index 1 is latitude. For
            // example, "37.6 55.7" gives lat 55.7 and lon 37.6.
            double lat = Double.parseDouble(points[1]);
            double lon = Double.parseDouble(points[0]);

            // The distance filter applies only when a last position is known and
            // AppConfig.retryCount is non-zero. In that case, items whose GeoUtils.distance from
            // that position exceeds retryCount are skipped.
            if (!GeoUtils.isMissingPoint(AppConfig.lastPosition)
                    && AppConfig.retryCount != 0
                    && GeoUtils.distance(lat, lon, AppConfig.lastPosition.latitude,
                    AppConfig.lastPosition.longitude) > AppConfig.retryCount)
                continue;

            AddressItem a = new AddressItem(0,description,name,kind, lat, lon);
            a.nameMode = AddressItemNameMode.Name_FullName;

            geoObjects.add(a);
		}
	}
}
