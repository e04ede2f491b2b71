/*
 * Queues RTP packets in a ring of 300 fixed 1500-byte buffers, fills in their headers and sends
 * them on a background thread. The free semaphore counts buffers a producer may take, and queued
 * counts committed ones. bufferIn moves only on commit, so each packet needs requestBuffer, then
 * updateTimestamp or markNextPacket, then commitBuffer, in that order. The first commit opens the
 * socket and starts the thread, which reads destination, ports and cacheSize, so set those before
 * it.
 */
package com.zenlafen.stream.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends RTP packets over UDP. A packetizer takes a buffer from requestBuffer, writes its payload
 * from byte 12 on and commits it; a sender thread sends each packet cacheSize ms after its commit,
 * in order, to the destination's RTP port, and a sender report to its RTCP port every 5 s.
 */
public class RtpSocket implements Runnable {
	private static final int BUFFER_COUNT = 300;
	private static final int PACKET_SIZE = 1500;
	private static final long REPORT_INTERVAL_MS = 5000;

	private final byte[][] buffers = new byte[BUFFER_COUNT][PACKET_SIZE];
	private final int[] lengths = new int[BUFFER_COUNT];
	private final long[] commitTimes = new long[BUFFER_COUNT];
	private final long[] timestamps = new long[BUFFER_COUNT];
	private final Semaphore free = new Semaphore(BUFFER_COUNT);
	private final Semaphore queued = new Semaphore(0);
	private int bufferIn = 0;
	private int bufferOut = 0;
	private int seq = 0;
	private int ssrc;
	private long clock = 0;
	private long cacheSize = 0;
	private InetAddress destination;
	private int rtpPort;
	private int rtcpPort;
	private DatagramSocket socket;
	private Thread thread;
	private final AtomicLong bytesSent = new AtomicLong();
	private long packetsSent = 0;
	private long lastReport = 0;

	public RtpSocket(int payloadType) {
		for (byte[] buffer : buffers) {
			buffer[0] = (byte) 0x80; // version 2
			// The low 7 bits of byte 1 hold the payload type; its top bit is the marker.
			buffer[1] = (byte) (payloadType & 0x7F);
		}
	}

	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
		for (byte[] buffer : buffers) {
			// Bytes 8 to 11 of every header hold the SSRC, which sender reports also carry.
			setLong(buffer, ssrc, 8, 12);
		}
	}

	public void setClockFrequency(long clock) {
		this.clock = clock;
	}

	/**
	 * How long, in ms, a committed packet waits before it is sent.
	 */
	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}

	public void setDestination(InetAddress destination) {
		this.destination = destination;
	}

	public void setDestinationPorts(int rtpPort, int rtcpPort) {
		this.rtpPort = rtpPort;
		this.rtcpPort = rtcpPort;
	}

	/**
	 * Blocks while every buffer waits to be sent. The buffer comes back with its marker cleared.
	 */
	public byte[] requestBuffer() throws InterruptedException {
		free.acquire();
		// Clears a marker left over from the last time this slot was used.
		buffers[bufferIn][1] &= 0x7F;
		return buffers[bufferIn];
	}

	public void markNextPacket() {
		// Sets the marker bit on the buffer the next commit will queue.
		buffers[bufferIn][1] |= 0x80;
	}

	/**
	 * Sets the RTP timestamp of the current buffer from a time in ns.
	 */
	public void updateTimestamp(long ns) {
		// Converts ns to µs, then to clock ticks: at 90000 Hz, 1,000,000,000 ns is 1,000,000 µs
		// and gives 90000.
		long ts = ns / 1000 * clock / 1000000;
		timestamps[bufferIn] = ts;
		setLong(buffers[bufferIn], ts, 4, 8);
	}

	/**
	 * Queues the current buffer with len bytes, RTP header included, under the next sequence
	 * number.
	 */
	public void commitBuffer(int len) throws IOException {
		if (socket == null) {
			socket = new DatagramSocket();
		}
		// Bytes 2 and 3 get the sequence number, which wraps at 65536; the first packet carries 1.
		setLong(buffers[bufferIn], ++seq & 0xFFFF, 2, 4);
		lengths[bufferIn] = len;
		commitTimes[bufferIn] = System.nanoTime();
		bufferIn = (bufferIn + 1) % BUFFER_COUNT;
		queued.release();
		if (thread == null) {
			thread = new Thread(this, "RTP sender");
			thread.start();
		}
	}

	public long getBytesSent() {
		return bytesSent.get();
	}

	/**
	 * Stops the sender; packets not yet sent are dropped.
	 */
	public void close() {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public void run() {
		try {
			while (!Thread.interrupted()) {
				queued.acquire();
				// Remaining delay in ms: with cacheSize 400 and a commit 100 ms ago, the thread
				// sleeps 300 ms.
				long wait = (commitTimes[bufferOut] + cacheSize * 1000000 - System.nanoTime()) / 1000000;
				if (wait > 0) {
					Thread.sleep(wait);
				}
				socket.send(new DatagramPacket(buffers[bufferOut], lengths[bufferOut], destination, rtpPort));
				bytesSent.addAndGet(lengths[bufferOut]);
				packetsSent++;
				// lastReport starts at 0, so the first packet sent is followed by a report.
				if (System.currentTimeMillis() - lastReport >= REPORT_INTERVAL_MS) {
					sendReport(timestamps[bufferOut]);
				}
				bufferOut = (bufferOut + 1) % BUFFER_COUNT;
				// Only now may requestBuffer reuse this slot.
				free.release();
			}
		} catch (InterruptedException e) {
			// Closed.
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * RTCP sender report (RFC 3550 6.4.1): wall clock as NTP time next to the RTP time of the
	 * packet just sent, with the packet and payload octet counts.
	 */
	private void sendReport(long rtpTime) throws IOException {
		lastReport = System.currentTimeMillis();
		byte[] report = new byte[28];
		report[0] = (byte) 0x80;
		report[1] = (byte) 200;
		// The length field is the report size in 32-bit words minus one: 28 / 4 - 1 = 6.
		report[3] = 6;
		setLong(report, ssrc, 4, 8);
		// Unix seconds shifted to the NTP epoch, which starts in 1900.
		setLong(report, lastReport / 1000 + 2208988800L, 8, 12);
		// Milliseconds as a 32-bit binary fraction: 500 ms gives 2^31.
		setLong(report, (lastReport % 1000) * (1L << 32) / 1000, 12, 16);
		setLong(report, rtpTime, 16, 20);
		setLong(report, packetsSent, 20, 24);
		// Counts payload octets only, by subtracting each packet's 12-byte header.
		setLong(report, bytesSent.get() - 12 * packetsSent, 24, 28);
		socket.send(new DatagramPacket(report, report.length, destination, rtcpPort));
	}

	/**
	 * Writes n big-endian into buffer[begin, end).
	 */
	private static void setLong(byte[] buffer, long n, int begin, int end) {
		// Fills from the last byte backward: n 0x1234 into [2, 4) sets byte 3 to 0x34 and byte 2
		// to 0x12.
		for (end--; end >= begin; end--) {
			buffer[end] = (byte) (n & 0xFF);
			n >>= 8;
		}
	}
}
