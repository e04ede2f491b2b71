package com.torterex.wsdk.domain.camera.network;

import com.torterex.common.GPTextUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class WolMagicPacket {

    private static final int MAGIC_PACKET_SIZE = 102;
    private static final int MAGIC_PACKET_SYNC_DATA_START_INDEX = 0;
    private static final int MAGIC_PACKET_SYNC_DATA_RETRY_COUNT = 6;
    private static final int MAGIC_PACKET_SYNC_DATA_VALUE = 0xff;
    private static final int HEXADECIMAL_RADIX = 16;

    private final String macAddress;
    private final String ipAddress;
    private final int port;

    /**
     * Allocates a new {@link WolMagicPacket} which will be used to wake up a device.
     * @param macAddress Mac address of the device to wake up.
     * @param ipAddress IP Address or broadcast IP of the device to wake up.
     * @param port Port used by the magic packet.
     */
    public WolMagicPacket(String macAddress, String ipAddress, int port) {
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Send a wake up packet.
     * @return The MAC address of the device sent the wake up signal.
     * @throws UnknownHostException
     * @throws SocketException
     * @throws IOException
     */
    public String wake() throws UnknownHostException, SocketException, IOException, IllegalArgumentException {

        String[] macAddressDigits = MacAddressFormatter.splitMacAddress(macAddress);

        byte[] macAddressBytes = new byte[6];
        for(int i = 0; i < 6; i++) {
            Integer hex = Integer.parseInt(macAddressDigits[i], HEXADECIMAL_RADIX);
            macAddressBytes[i] = hex.byteValue();
        }

        byte[] bytes = new byte[MAGIC_PACKET_SIZE];

        for(int i = MAGIC_PACKET_SYNC_DATA_START_INDEX; i < MAGIC_PACKET_SYNC_DATA_RETRY_COUNT; i++) {
            bytes[i] = (byte) MAGIC_PACKET_SYNC_DATA_VALUE;
        }

        for(int i = MAGIC_PACKET_SYNC_DATA_RETRY_COUNT; i < bytes.length; i += macAddressBytes.length) {
            System.arraycopy(macAddressBytes, 0, bytes, i, macAddressBytes.length);
        }

        InetAddress address = InetAddress.getByName(ipAddress);
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
        DatagramSocket socket = new DatagramSocket();

        try {
            socket.send(packet);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        // This will specifically return the formatted string using the ":" separator
        return GPTextUtil.join(Arrays.asList(macAddressDigits), ":");
    }
}
