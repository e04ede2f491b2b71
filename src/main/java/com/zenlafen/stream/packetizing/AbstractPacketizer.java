/*
 * Holds the state shared by packetizers: an RtpSocket built with the payload code the subclass
 * passes in and given a random SSRC, the channel the encoded stream is read from, and the buffer
 * currently being filled. Subclasses take packetBuffer from the socket, fill it and call sendData
 * with the packet length.
 */
package com.zenlafen.stream.packetizing;

import com.zenlafen.stream.rtp.RtpSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ReadableByteChannel;
import java.util.Random;

public abstract class AbstractPacketizer {
	protected RtpSocket rtpSocket = null;
	protected ReadableByteChannel inputChannel = null;
	protected long timestampBase = 0;
	protected byte[] packetBuffer;

	public AbstractPacketizer(int avpCode) {
		int ssrc = (new Random()).nextInt();
		// timestampBase is a random int widened to long, so it can be negative.
		timestampBase = (new Random()).nextInt();

		rtpSocket = new RtpSocket(avpCode);

		rtpSocket.setSsrc(ssrc);
	}

	public RtpSocket getRtpSocket() {
		return rtpSocket;
	}

	public void setInputChannel(ReadableByteChannel chan) {
		this.inputChannel = chan;
	}

	public void setDestination(InetAddress dest) {
		rtpSocket.setDestination(dest);
	}

	public void setPorts(int rtpPort, int rtcpPort) {
		rtpSocket.setDestinationPorts(rtpPort, rtcpPort);
	}

	protected void sendData(int len) throws IOException {
		rtpSocket.commitBuffer(len);
	}

	protected static class Statistics {
		public Statistics() {
		}

		public void reset() {
			this.ready = false;
			this.frameRate = 0;
			this.bitrate = 0;
			this.count = 0;
			this.bytesSent = 0;
			this.packetCount = 0;
			this.startTime = 0;
		}

		private int threshold = 700;

		private int count = 0;
		private float bitrate = 0;
		private float frameRate = 0;
		private long bytesSent = 0;
		private long packetCount = 0;
		private long startTime = 0;
		private long minDelta = 10000000000L;
		private boolean ready = false;
	}
}
