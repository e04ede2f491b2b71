/*
 * Width and height of a video frame, compared by value.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Resolution implements IDataObject {


    public int height;
    public int width;

    public Resolution(int width,int height) {
        this.height = height;
        this.width = width;
    }


    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Height", height);
        json.put("Width", width);
        return json;
    }

    @Override
    public String toString() {
        return width + " x " + height;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof Resolution))
            return false;

        final Resolution hc = (Resolution) obj;
        return hc.height == height && hc.width  == width;
    }

    @Override
    public int hashCode() {
        // width * 2^30 overflows int and keeps only the low two bits of width; for 720x480 and
        // 640x480 that product is 0, so both hash to 480.
        return  height + width * 1024 * 1024 * 1024;
    }
}
