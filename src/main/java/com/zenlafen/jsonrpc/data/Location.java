/*
 * Longitude and latitude pair, with no setters, serialized as the location argument of the
 * HeartBeat call.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Location implements IDataObject {

	private double longitude;
	private double latitude;
	
	/**
	 * Takes longitude before latitude, so a caller passing latitude first gets the coordinates
	 * swapped.
	 */
	public Location(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}


	public double getLongitude() {
		return longitude;
	}
	public double getLatitude() {
		return latitude;
	}
	
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Long", longitude);
		json.put("Lat", latitude);
		return json;
	}
	
}
