/*
 * Carries one raw video frame as a Parcelable so it can cross Binder. writeToParcel writes the
 * dimensions, the byte count and then the bytes, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.zenlafen.stream;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable BGR24 video frame (width * height * 3 bytes) from a remote source. The parcel order
 * is width, height, length, payload, and both directions must keep it.
 */
public class FrameWrapperVideo implements Parcelable {
    public int width = 0;
    public int height = 0;
    public int length = 0;
    /**
     * Starts empty, since length is still 0 when this initializer runs.
     */
    public byte[] payload = new byte[length];

    public FrameWrapperVideo() {
    }

    public FrameWrapperVideo(Parcel in_parcel) {
        width = in_parcel.readInt();
        height = in_parcel.readInt();
        length = in_parcel.readInt();
        // readByteArray fills an existing array, so the array is sized to the length read just
        // before.
        payload = new byte[length];
        in_parcel.readByteArray(payload);
    }

    public static final Parcelable.Creator<FrameWrapperVideo> CREATOR =
            new Parcelable.Creator<FrameWrapperVideo>() {
                public FrameWrapperVideo createFromParcel(Parcel in) {
                    return new FrameWrapperVideo(in);
                }

                public FrameWrapperVideo[] newArray(int size) {
                    return new FrameWrapperVideo[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.length);
        // Sends only the first length bytes of payload.
        dest.writeByteArray(this.payload, 0, this.length);
    }
}
