/*
 * Pairs the RTP and RTCP endpoints of one media stream, parsed from the "RTP" and "RTCP" JSON
 * objects.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class RtpRtcp implements IDataObject
{
	public EndPoint rtp;
	public EndPoint rtcp;
	
	public RtpRtcp(EndPoint rtp, EndPoint rtcp) {
		this.rtp = rtp;
		this.rtcp = rtcp;
	}
	
	/**
	 * If either key is missing, JSONException is thrown before EndPoint.fromJson runs.
	 */
	public static RtpRtcp fromJson(JSONObject obj) throws JSONException {
		
		if (obj == null || obj == JSONObject.NULL)
			return null;
				
		return new RtpRtcp(
				EndPoint.fromJson( obj.getJSONObject("RTP") ),
				EndPoint.fromJson( obj.getJSONObject("RTCP") )
				);

	}
}
