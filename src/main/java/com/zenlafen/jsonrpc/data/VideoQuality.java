/*
 * Encoder settings (resolution, frame rate, bit rate, QP range) that JsonClient.setQuality
 * serializes, with size presets and a method that clamps the values into range.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoQuality implements IDataObject{

	public Resolution resolution;
	public int frameRate;
	/**
	 * Stored as bits
	 */
	public int bitRate;
	public int qpMin;
	public int qpMax;

    /**
     * Ordered from largest to smallest; normalized takes the last one, 320x240, as its default.
     */
    public final static Resolution[] PRESETS = {
            new Resolution(720,480),
            new Resolution(640,480),
            new Resolution(320,240)
    };
	
    public VideoQuality(int width, int height, int frameRate,int bitRate,int QPMin,int QPMax) {
        this(new Resolution(width,height),frameRate,bitRate,QPMin,QPMax);
    }

	public VideoQuality(Resolution resolution, int frameRate,int bitRate,int QPMin,int QPMax) {
		this.resolution = resolution;
		this.frameRate = frameRate;
		this.bitRate = bitRate;
		this.qpMin = QPMin;
		this.qpMax = QPMax;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Resolution", resolution.toJson());
		json.put("FrameRate", frameRate);
		json.put("BitRate", bitRate);
		json.put("QPMin", qpMin);
		json.put("QPMax", qpMax);
		return json;
	}

    @Override
    public String toString() {
        // bitRate is in bits, so integer division gives kbps: 1500 shows as 1kbps. Only qpMax is
        // printed, with no space before QP.
        return resolution + " bitrate: " + (bitRate / 1000) + "kbps fps: " + frameRate + "QP" + qpMax ;
    }

    /**
     * Returns a copy with a default resolution if none is set and all values clamped to their allowed ranges
     */
    public VideoQuality normalized()
    {
        // The chosen Resolution object is reused rather than copied, so the result shares it with
        // this object or with PRESETS.
        Resolution  normResolution = resolution != null ? resolution : PRESETS[PRESETS.length-1];
        int normBitrate = bitRate < 1000 ? 1000 : bitRate;
        int normFrameRate = frameRate < 5 ? 5 : frameRate;
        // Frame rate ends up in 5..15, so 30 becomes 15 and 0 becomes 5; bit rate has only a lower
        // bound.
        normFrameRate = normFrameRate > 15 ? 15 : normFrameRate;
        int normMinQP = qpMin < 10 ? 10 : qpMin;
        normMinQP = normMinQP > 51 ? 51 : normMinQP;
        int normMaxQP = qpMax < 10 ? 10 : qpMax;
        normMaxQP = normMaxQP > 51 ? 51 : normMaxQP;

        // Both QP values are first clamped to 10..51, then the minimum is lowered to the maximum
        // if it is above it: qpMin 40 with qpMax 8 gives a maximum of 10, then a minimum of 10.
        if(normMinQP > normMaxQP)
            normMinQP = normMaxQP;

        return new VideoQuality(normResolution,normFrameRate,normBitrate,normMinQP,normMaxQP);

    }
	
}
