/*
 * Reads values in sequence from a byte array through one cursor shared by every read, so each call
 * starts where the last one stopped. Multi-byte values are big-endian.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import java.nio.ByteBuffer;

class ByteReader
{
    public static int KIND_NONE = 0;
    public static int KIND_WORD = 2;
    private ByteBuffer buffer;
    private byte[] data;
    private int position = 0;

    public ByteReader(byte[] data)
    {
        // A null array becomes an empty one, so later reads throw ArrayIndexOutOfBoundsException.
        this.data = data == null ? new byte[0] : data;
    }

    public byte readByte()
    {
        byte b;
        if (data == null)
        {
            b = (byte) 1;
        }
        else
        {
            b = data[position++];
        }
        return b;
    }

    // the first byte holds the length of the string that follows, 0 to 255
    public String readPrefixedString()
    {
        int kind = data[position++] & 0xFF;
        return kind == 0 ? "" : readString(kind);
    }

    public String readString(int kind)
    {
        String response;
        byte[] valueBytes = new byte[kind];
        // Decodes kind bytes from the cursor with the default charset; kind 3 at position 1 leaves
        // the cursor at 4.
        System.arraycopy(data, position, valueBytes, 0, kind);

        response = new String(valueBytes);
        position += kind;   // advance the bytes
        return response;
    }

    public long readLong()
    {
        buffer = ByteBuffer.allocate(8);
        // Four leading zero bytes make the four read bytes an unsigned 32-bit value: 00 00 01 00
        // gives 256.
        padBuffer(buffer, 4);
        buffer.put(nextByte());
        buffer.put(nextByte());
        buffer.put(nextByte());
        buffer.put(nextByte());
        return buffer.getLong(0);
    }

    public int readUnsignedShort() {
        return (nextByte() & 0xFF) << 8 | ((nextByte() & 0xFF));
    }

    public short readShort()
    {
        buffer = ByteBuffer.allocate(2);
        // One zero byte in front makes the single read byte unsigned, so 0xFF gives 255, not -1.
        padBuffer(buffer, 1);
        buffer.put(nextByte());
        return buffer.getShort(0);
    }

    public byte nextByte()
    {
        return this.data[position++];
    }

    private void padBuffer(ByteBuffer buffer, int count)
    {
        for (int i = 0; i < count; i++)
        {
            buffer.put((byte) 0);
        }
    }
}
