/*
 * Describes a car with colour, make, plate number, map position, sequence number and optional
 * driver details, and converts it to and from JSON. hasDriverInfo records whether fromJson found a
 * driver_info object, and toJson writes that object only when the flag is set, so driver fields
 * assigned on a car made by the constructor are not serialized.
 */
package ru.calbeto.maximaclient.app;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public class CarInfo {
	public String color;
	public String mark;
	public String carNumber;
	public GeoPoint2 position;
	public int sequence;
	private boolean hasDriverInfo;
	public int driverCode;
	public String driverName;

	public long smallCrc;


	public CarInfo(String color, String mark, String carNumber) {
		this.color = color;
		this.mark = mark;
		this.carNumber = carNumber;
	}

	/**
	 * color, mark and num are required and a missing one throws JSONException; without pos,
	 * position stays null.
	 */
	public static final CarInfo fromJson(JSONObject jsonObj) throws JSONException {
		CarInfo result = new CarInfo(jsonObj.getString("color"), jsonObj.getString("mark"), jsonObj.getString("num"));

		if (jsonObj.has("")) {
			result.sequence = jsonObj.getInt("");
		}

		if (jsonObj.has("pos")) {
			JSONObject pos = jsonObj.getJSONObject("pos");
			result.position = new GeoPoint2(pos.getDouble("lat"), pos.getDouble("lon"));
		}

		if (jsonObj.has("driver_info")) {
			JSONObject driverInfoObj = jsonObj.getJSONObject("driver_info");
			result.hasDriverInfo = true;
			result.driverCode = driverInfoObj.getInt("");
			result.smallCrc = driverInfoObj.getLong("crc_small");
			result.driverName = driverInfoObj.getString("");
		} else {
			result.hasDriverInfo = false;
		}

		return result;
	}

	/**
	 * position is not written, so a round trip through fromJson leaves it null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();

		result.put("color", color);
		result.put("mark", mark);
		result.put("num", carNumber);
		result.put("", sequence);

		if (hasDriverInfo) {
			JSONObject driverInfoObj = new JSONObject();

			driverInfoObj.put("", driverCode);
			driverInfoObj.put("crc_small", smallCrc);
			driverInfoObj.put("", driverName);

			result.put("driver_info", driverInfoObj);
		}

		return result;
	}
}
