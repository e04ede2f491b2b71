/*
 * Holds the audio and video RTP/RTCP port pairs that the Connect call returns.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientConnection implements IDataObject {

	public RtpRtcp audio;
	public RtpRtcp video;
	
	public ClientConnection(RtpRtcp audio, RtpRtcp video) {
		this.audio = audio;
		this.video = video;
	}
	/**
	 * Copies only the four port numbers into new EndPoint and RtpRtcp objects, so the copy shares
	 * no mutable objects with the source; every endpoint of the source must be non-null.
	 */
	public ClientConnection(ClientConnection client) {
		this.audio = new RtpRtcp(new EndPoint(client.audio.rtp.port), new EndPoint(client.audio.rtcp.port));
		this.video = new RtpRtcp(new EndPoint(client.video.rtp.port), new EndPoint(client.video.rtcp.port));
	}
	
	
	
	public static ClientConnection fromJson(JSONObject obj) throws JSONException {
		
		if (obj == null || obj == JSONObject.NULL)
			return null;
		
		ClientConnection conn = new ClientConnection(
				RtpRtcp.fromJson( obj.getJSONObject("Audio") ),
				RtpRtcp.fromJson( obj.getJSONObject("Video") )
				);
		
		return conn;

	}
}
