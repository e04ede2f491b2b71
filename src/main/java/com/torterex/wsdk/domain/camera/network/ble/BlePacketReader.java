/*
 * Parses BLE response packets whose first byte holds the packet flags. The static helpers read the
 * header: bit 7 marks a continuation packet. With bit 7 clear and bit 5 set, the header is
 * extended and carries a 13-bit length. Otherwise the length is the first byte's low five bits. An
 * instance walks the length-prefixed fields that follow the two-byte header, and each successful
 * readNext call updates the public key, valueOffset and valueLength fields.
 */
package com.torterex.wsdk.domain.camera.network.ble;

public class BlePacketReader {
    private byte[] data;
    private int pos;
    private boolean hasLeadingByte;

    public String key;
    public int valueOffset;
    public int valueLength;

    public static boolean isExtendedHeader(byte[] data){
        return (BleGattUtils.toUnsigned(data[0]) & 0xA0)==0x20;
    }

    public static int getPacketLength(byte[] data) {
        // Example: bytes 0x21,0x04 form an extended header with length (0x01<<8)+4 = 260, and a
        // first byte of 0x05 gives length 5.
        return isExtendedHeader(data) ?
                ((BleGattUtils.toUnsigned(data[0])&0x1F)<<8) + BleGattUtils.toUnsigned(data[1]):
                        (BleGattUtils.toUnsigned(data[0]) & 0x1F);
    }

    public static boolean isContinuationPacket(byte[] data) {
        return (BleGattUtils.toUnsigned(data[0]) & 0x80) > 0;
    }

    public static int getHeaderSize(byte[] data) {
        return 2;
    }

    public static int getFirstByte(byte[] data) {
        return data==null || data.length < 1 ? -1 : BleGattUtils.toUnsigned(data[0]);
    }
    public static int getSecondByte(byte[] data) {
        // Unlike getFirstByte, this returns the signed byte, so values of 0x80 and above come back
        // negative.
        return data==null || data.length < 2 ? -1 : data[1];
    }

    public BlePacketReader(byte[] data, boolean hasLeadingByte) {
        this.data = data;
        if(this.data == null || this.data.length == 0) {
            return;
        }
        this.pos = getHeaderSize(this.data);
        this.hasLeadingByte = hasLeadingByte;
    }

    public boolean readNext() {
        if(pos < data.length){
            byte keyByte;
            if(hasLeadingByte) {
                keyByte = data[pos++];
                if (pos >= data.length)
                    return false;
            } else {
                keyByte = 0;
            }
            // A length of zero still counts as a field; it yields an empty value at the current
            // position.
            int len = data[pos++] & 0xff;

            if(pos < data.length && pos + len <= data.length){
                int offset = pos;
                pos += len;
                // Example with a leading byte: data [h0,h1,0x07,0x02,a,b] gives key "7",
                // valueOffset 4 and valueLength 2, and pos moves to 6.
                key = String.valueOf(keyByte & 0xff);
                valueOffset = offset;
                valueLength = len;
                return true;
            }
        }
        return false;
    }
}
