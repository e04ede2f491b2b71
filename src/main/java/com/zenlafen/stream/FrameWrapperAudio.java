/*
 * Carries one audio frame, with its flags, timestamp, byte count and payload, through an Android
 * Parcel. writeToParcel and the Parcel constructor must keep the same field order: int, long, int,
 * then the byte array.
 */
package com.zenlafen.stream;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameWrapperAudio implements Parcelable {
    public int flags = 0;
    public long timestamp = 0;
    public int length = 0;
    /**
     * Starts as an empty array because length is still 0 when this initializer runs.
     */
    public byte[] payload = new byte[length];

    public FrameWrapperAudio() {
    }

    public FrameWrapperAudio(Parcel in_parcel) {
        flags = in_parcel.readInt();
        timestamp = in_parcel.readLong();
        length = in_parcel.readInt();
        // The array is sized from the length just read, so readByteArray fills it exactly.
        payload = new byte[length];
        in_parcel.readByteArray(payload);
    }

    public static final Parcelable.Creator<FrameWrapperAudio> CREATOR =
            new Parcelable.Creator<FrameWrapperAudio>() {
                public FrameWrapperAudio createFromParcel(Parcel in) {
                    return new FrameWrapperAudio(in);
                }

                public FrameWrapperAudio[] newArray(int size) {
                    return new FrameWrapperAudio[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Writes the frame's own flags field; the flags parameter is not used.
        dest.writeInt(this.flags);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.length);
        // Writes only the first length bytes, so length must not exceed payload.length.
        dest.writeByteArray(this.payload, 0, this.length);
    }
}
