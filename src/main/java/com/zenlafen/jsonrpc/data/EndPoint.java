/*
 * A single port number, read from a JSON object's "Port" field; fromJson returns null for a null
 * input.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class EndPoint implements IDataObject
{
	public int port;
	
	public EndPoint(int port) {
		this.port = port;
	}
	
	public static EndPoint fromJson(JSONObject obj) throws JSONException {
		
		if (obj == null || obj == JSONObject.NULL)
			return null;
		
		return new EndPoint(
				obj.getInt("Port")
				);
	}
}
