/*
 * Parsed reply of the HeartBeat call: success, whether a channel is joined, its number, and
 * whether video arrives.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatStatus implements IDataObject {

	public boolean success;
	public boolean connectedToChannel;
	public int channel;
	public boolean videoReceived;
	
	public HeartbeatStatus(boolean success, boolean connectedToAChannel, int channel, boolean videoReceived) {
		this.success = success;
		this.connectedToChannel = connectedToAChannel;
		this.channel = channel;
		this.videoReceived = videoReceived;
	}
	
	
	public static HeartbeatStatus fromJson(JSONObject obj) throws JSONException {
		
		if (obj == null || obj == JSONObject.NULL)
			return null;
		
		
		// All four keys are required; a missing one makes getBoolean or getInt throw
		// JSONException.
		HeartbeatStatus status  = new HeartbeatStatus(
				obj.getBoolean("Success"),
				obj.getBoolean("ConnectedToAChannel"),
				obj.getInt("Channel"),
				obj.getBoolean("VideoReceived")
		);
		
		return status;
	}
	
}
