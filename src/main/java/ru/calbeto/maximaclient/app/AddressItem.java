/*
 * Holds one address point (id, short and full name, coordinates, entrance, comment) and converts
 * it to and from JSON, from search-adapter results and into display text. create and
 * fromSearchResult apply AppConfig.addressFilter, which may replace the short name with the full
 * one before the constructor runs. getDisplayName picks the text by nameMode, and formatLabel
 * builds on it by adding entrance and comment. setPoint stores 0,0 for a point GeoUtils rejects,
 * and toJson and getPoint leave out coordinates it rejects.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.GeoUtils;

public class AddressItem {

	public int number;
	public AddressItemNameMode nameMode = AddressItemNameMode.Default;
	/**
	 * Starts null, unlike the other strings; toJson passes it to JSONObject.put, which drops the
	 * key for a null value.
	 */
	public String entrance;
	public String comment = "";
	public String fullName = "";
	public String name = "";
	public String type = "";
	public double longitude = 0;
	public double latitude = 0;

	public AddressItem() {
		
	}

	private static int parseTypeCode(String sType) {
		if (StringUtils.isBlank(sType))
			return 0;
		else if (sType.equalsIgnoreCase("none"))
			return 0;

		return 0;

	}

	private static String typeName(int nType) {
		switch (nType) {
			case 0:
				return "none";
			default:
				return "none";
		}
	}

	/**
	 * Passes each name to StringUtils.appendWithSeparator together with the flag returned by the
	 * previous call; a null or empty vector gives an empty string.
	 */
	public static String joinNames(Vector<AddressItem> items) {
		StringBuilder sb = new StringBuilder();
		boolean bComma = false;

		if (items == null || items.size() <= 0)
			return sb.toString();

		for (AddressItem address : items) {
			bComma = StringUtils.appendWithSeparator(sb, address.name, "", bComma);
		}

		return sb.toString();
	}

	/**
	 * When a filter is set and the non-blank full name lacks the filter text, name becomes
	 * fullName, unless the mode is Name_FullName with a non-blank name. Only fullName is
	 * lowercased, so the filter must already be lowercase to match: filter "lenina" with fullName
	 * "Mira 5" and mode Name gives name "Mira 5".
	 */
	static AddressItem create(int id, String name, String fullName, double lat, double lon, String category,
							  AddressItemNameMode nameMode) {
		if (!StringUtils.isBlank(AppConfig.addressFilter) && !StringUtils.isBlank(fullName)
				&& fullName.toLowerCase().contains(AppConfig.addressFilter) == false
				&& (nameMode != AddressItemNameMode.Name_FullName || StringUtils.isBlank(name))) {
			name = fullName;
		}

		return new AddressItem(id, name, fullName, lat, lon, category, nameMode);
	}


	public AddressItem(int id, String title, String address, double lat, double lon, String category, AddressItemNameMode nameMode) {
		this();
		this.number = id;
		this.name = title;
		this.fullName = address;
		this.latitude = lat;
		this.longitude = lon;
		this.type = category;
		this.nameMode = nameMode;
	}

	/**
	 * Every key is optional and a missing one keeps the default. pos is read after top-level lat
	 * and lon, so it wins when both exist; a pos lacking lat or lon throws JSONException.
	 */
	public static final AddressItem fromJson(JSONObject jsonObj) throws JSONException {
		AddressItem result = new AddressItem();

		if (jsonObj.has("")) {
			result.number = jsonObj.getInt("");
		}

		if (jsonObj.has("type")) {
			result.type = typeName(jsonObj.getInt("type"));
		}

		if (jsonObj.has("name")) {
			result.name = jsonObj.getString("name");
		}

		if (jsonObj.has("lat") && jsonObj.has("lon")) {
			result.latitude = jsonObj.getDouble("lat");
			result.longitude = jsonObj.getDouble("lon");
		}

		if (jsonObj.has("pos")) {
			JSONObject posObj = jsonObj.getJSONObject("pos");
			result.latitude = posObj.getDouble("lat");
			result.longitude = posObj.getDouble("lon");
		}

		if (jsonObj.optJSONObject("") != null) {
			JSONObject posObj = jsonObj.getJSONObject("");
			result.latitude = posObj.getDouble("lat");
			result.longitude = posObj.getDouble("lon");
		}

		if (jsonObj.has("entrance")) {
			result.entrance = jsonObj.getString("entrance");
		}

		if (jsonObj.has("comment")) {
			result.comment = StringUtils.normalize(jsonObj.getString("comment"));
		}

		return result;
	}

	/**
	 * The result's address becomes name and its title becomes fullName.
	 */
	public static AddressItem fromSearchResult(ru.calbeto.maximaclient.adapters.AddressItem searchResult) {
		return AddressItem.create(searchResult.getId(), searchResult.getAddress(), searchResult.getTitle(),
				searchResult.getLatitude(), searchResult.getLongitude(), searchResult.getCategory(),
				searchResult.nameMode);
	}


	/**
	 * Blank parts are skipped: "Mira 5" with entrance "2" and comment "gate" gives "Mira 5, " then
	 * the localized entrance prefix, then "2 (gate)".
	 */
	public String formatLabel(Context context) {
		StringBuilder sb = new StringBuilder(this.getDisplayName());

		if (StringUtils.isBlank(entrance) == false) {
			sb.append(", ").append(context.getString(R.string.quick_order_confirm_address_entrance_short))
					.append(entrance);
		}

		if (StringUtils.isBlank(comment) == false) {
			sb.append(" (").append(comment).append(")");
		}

		return sb.toString();
	}

	/**
	 * fullName and nameMode are not written, so a round trip through fromJson leaves them at their
	 * defaults.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();

		result.put("", number);
		result.put("type", parseTypeCode(type));
		result.put("name", name);

		if (!GeoUtils.isInvalidCoordinate(latitude, longitude)) {
			result.put("lat", latitude);
			result.put("lon", longitude);
		}

		result.put("entrance", entrance);

		if (StringUtils.isBlank(comment) == false) {
			result.put("comment", comment);
		}

		return result;
	}

	public void setPoint(GeoPoint2 pt) {
		if (!GeoUtils.isInvalidPoint(pt)) {
			this.latitude = pt.latitude;
			this.longitude = pt.longitude;
		} else {
			this.longitude = this.latitude = 0;
		}
	}

	public String getTitle() {
		if (!StringUtils.isBlank(fullName))
			return fullName;

		return name;
	}

	/**
	 * Returns null for coordinates GeoUtils rejects, so callers must check.
	 */
	public GeoPoint2 getPoint() {
		if (!GeoUtils.isInvalidCoordinate(latitude, longitude)) {
			return new GeoPoint2(latitude, longitude);
		}

		return null;
	}

	public String getDisplayName() {
		switch (nameMode) {
			case Default:
			case Name:
				return name;

			case FullName:
				return fullName;

			// Case-insensitive containment avoids repeating text: "Lenina 5" with "City, Lenina 5"
			// gives the full name, while "Cafe" with "Mira 5" gives "Cafe, Mira 5".
			case Name_FullName:
			{
				if (StringUtils.isBlank(name))
				{
					return fullName;
				}

				if (StringUtils.isBlank(fullName))
				{
					return name;
				}

				if (fullName.toUpperCase().contains(name.toUpperCase()))
				{
					return fullName;
				}

				if (name.toUpperCase().contains(fullName.toUpperCase()))
				{
					return name;
				}

				return name + ", " + fullName;
			}
		}

		// Reached only for a constant the switch lacks, since every current constant returns
		// above.
		return name;

	}
}
