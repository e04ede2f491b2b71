package com.torterex.wsdk.domain.camera.network.ble;

public class StatusFlagsParser {

    public StatusFlagsParser() {
    }

    public static StatusFlags parseStatusFlags(byte[] data) {

        if (data == null || data.length <= 28) {
            return new StatusFlags((byte)0);
        }

        return statusFromByte(data[28]);
    }

    public static StatusFlags statusFromByte(byte b) {

        return new StatusFlags(b);
    }

    public static class StatusFlags {
        public int mode = -1;
        public boolean bit4;
        public boolean paired;
        public boolean poweredOn;

        private StatusFlags(byte b) {

            // Read the three lowest bits of the flags byte.
            bit4 = (b & 0x01 << 2) > 0;
            paired = (b & 0x01 << 1) > 0;
            poweredOn = (b & 0x01 ) > 0;

            // Derive the mode from the bits; with bit 4 set, only all three bits set give a mode.
            if (bit4) {
                if(paired && poweredOn) mode = 0x07;
            }
            else {
                if(paired) {
                    if (poweredOn) mode = 0x01;
                    else mode = 0x00;
                }
                else {
                    if (poweredOn) mode = 0x01;
                    else mode = 0x00;
                }
            }
        }
    }
}
