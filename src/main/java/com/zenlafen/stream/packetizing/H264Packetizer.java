/*
 * Reads a length-prefixed H.264 stream from the input channel on its own thread and sends each NAL
 * unit as RTP packets through the inherited socket. Each unit arrives as a 4-byte big-endian
 * length followed by the NAL bytes. SPS and PPS units (types 7 and 8) are stored rather than sent,
 * and once both are known, an aggregate of the two goes out ahead of every other unit. Units over
 * 1258 bytes are split into FU-A fragments and smaller ones fill one packet, while every byte read
 * is also subtracted from the video controller's pipeLimit counter when that counter exists.
 */
package com.zenlafen.stream.packetizing;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zenlafen.CameraBroadcastService;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class H264Packetizer extends AbstractPacketizer implements Runnable {
	public H264Packetizer(CameraBroadcastService service) {
		super(96);
		this.parentService = service;
		rtpSocket.setClockFrequency(90000L);
	}

	public void start() {
		// Only one worker runs at a time; stop clears thread, so start can later launch a fresh
		// one.
		if (thread == null) {
			thread = new Thread(this, "Packetizer Thread");
			thread.start();
		}
	}

	public void stop() {
		// Interrupting ends run's loop at its next Thread.interrupted() check, or ends a blocked
		// read with ClosedByInterruptException when the channel is interruptible; an
		// InterruptedException from join is ignored.
		running = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
	}

	/**
	 * Parameters come pps first, then sps. The aggregate is rebuilt only when both are non-null.
	 * Its layout is 0x18, a 2-byte big-endian SPS length, the SPS, a 2-byte PPS length, then the
	 * PPS; for example, a 10-byte SPS and 4-byte PPS give 19 bytes, with the PPS length at indices
	 * 13 and 14 and the PPS at 15 to 18.
	 */
	public void setParameterSets(byte[] pps, byte[] sps) {
		ppsData = pps;
		spsData = sps;
		if (pps != null && sps != null) {
			spsPpsData = new byte[sps.length + pps.length + 5];

			spsPpsData[0] = 0x18;

			spsPpsData[1] = (byte) (sps.length >> 8);
			spsPpsData[2] = (byte) (sps.length & 0xFF);
			spsPpsData[sps.length + 3] = (byte) (pps.length >> 8);
			spsPpsData[sps.length + 4] = (byte) (pps.length & 0xFF);

			System.arraycopy(sps, 0, spsPpsData, 3, sps.length);
			System.arraycopy(pps, 0, spsPpsData, sps.length + 5, pps.length);
		}
	}

	// "FU Indicator"
	// 0 1 2 3 4 5 6 7
	// +-+-+-+-+-+-+-+-+
	// |F|NRI| Type |
	// +-+-+-+-+-+-+-+-+

	// "FU Header"
	// 0 1 2 3 4 5 6 7
	// +-+-+-+-+-+-+-+-+
	// |S|E|R| Type |
	// +-+-+-+-+-+-+-+-+

	private Thread thread = null;
	private int nalSize = 0;
	private AbstractPacketizer.Statistics statistics = new AbstractPacketizer.Statistics();
	private byte[] spsData = null;
	private byte[] ppsData = null;
	private byte[] spsPpsData = null;
	/**
	 * Holds the 4 length bytes and the NAL header byte read before each unit; the FU-A path reuses
	 * indices 0 and 1 for the FU indicator and FU header.
	 */
	byte[] header = new byte[5];
	public boolean running = false;
	/**
	 * Wall time of the last sendNextNal call, written by the worker thread.
	 */
	public Duration packetDuration = null;

	public Instant lastFrameTime;
	/**
	 * Set from outside; every packet of the next unit is stamped with frameTime multiplied by
	 * 1,000,000.
	 */
	public long frameTime;

	private CameraBroadcastService parentService;

	@Override
	public void run() {
		Log.i("H264Packetizer", "H264 packetizer started !");

		statistics.reset();
		rtpSocket.setCacheSize(400L);
		running = true;
		try {
			while (!Thread.interrupted()) {
				Instant start = Instant.now();
				sendNextNal();
				Instant finish = Instant.now();
				packetDuration = new Duration(start, finish);
			}
		} catch (InterruptedException | ClosedByInterruptException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i("H264Packetizer", "H264 packetizer stopped !");
	}

	@SuppressLint({"NewApi"})
	private boolean sendNextNal() throws IOException, InterruptedException {
		int type = 0;
		boolean dataRead = false;

		readFully(header, 0, 5);

		AtomicInteger pipeLimit = parentService.getVideoController().pipeLimit;
		if (pipeLimit != null) pipeLimit.addAndGet(-5);

		// The first four header bytes form a big-endian length that counts the NAL header byte in
		// header[4].
		nalSize = (header[3] & 0xFF) | ((header[2] & 0xFF) << 8) | ((header[1] & 0xFF) << 16) | ((header[0] & 0xFF) << 24);

		// A length outside 0 to 100000 means the stream position is lost; resynchronize leaves
		// header and nalSize describing the next plausible unit.
		if (nalSize > 100000 || nalSize < 0)
			resynchronize();

		type = header[4] & 0x1F;

		if (type == 7 || type == 8) {
			// The whole NAL is kept, with its header byte at index 0, so it can be placed in the
			// aggregate as is.
			byte[] buffer = new byte[nalSize];

			buffer[0] = header[4];
			readFully(buffer, 1, nalSize - 1);

			pipeLimit = parentService.getVideoController().pipeLimit;
			if (pipeLimit != null) pipeLimit.addAndGet(-(nalSize - 1));

			if (type == 7) {
				Log.v("H264Packetizer", "Found the sps in the stream");
				setParameterSets(ppsData, buffer);
			} else {
				Log.v("H264Packetizer", "Found the pps in the stream");
				setParameterSets(buffer, spsData);
			}

			dataRead = true;
		} else {
			long timeStamp = frameTime * 1000000L;

			// With both parameter sets known, the aggregate goes out with the marker set and the
			// same timestamp before each non-parameter unit.
			if (ppsData != null && spsData != null) {
				packetBuffer = rtpSocket.requestBuffer();
				rtpSocket.markNextPacket();
				rtpSocket.updateTimestamp(timeStamp);

				System.arraycopy(spsPpsData, 0, packetBuffer, 12, spsPpsData.length);
				super.sendData(12 + spsPpsData.length);
			}

			if (nalSize > 1258) { // FU-A packet, used if the NAL exceeds the MTU of the
				// network
				header[1] = (byte) (header[4] & 0x1F); // FU header type
				header[1] += 0x80; // Start bit

				header[0] = (byte) ((header[4] & 0x60) & 0xFF); // FU indicator
				// NRI
				header[0] += 28;

				int len = 0;
				int written = 1;

				// For nalSize 3000 this sends fragments of 1258, 1258 and 483 bytes, each in a
				// packet of len + 14 bytes: 12 for the RTP header and 2 for the FU bytes.
				while (written < nalSize) {
					packetBuffer = rtpSocket.requestBuffer();
					packetBuffer[12] = header[0];
					packetBuffer[13] = header[1];

					rtpSocket.updateTimestamp(timeStamp);

					pipeLimit = parentService.getVideoController().pipeLimit;
					if (pipeLimit != null)
						pipeLimit.addAndGet(-(nalSize - written > 1258 ? 1258 : nalSize - written));

					if ((len = readFully(packetBuffer, 14, nalSize - written > 1258 ? 1258 : nalSize - written)) < 0)
						return false;

					written += len;
					// Last packet before next NAL
					if (written >= nalSize) {
						// Adding 0x40 sets the end bit on the last fragment, which also carries
						// the marker.
						packetBuffer[13] += 0x40;
						rtpSocket.markNextPacket();
					}

					super.sendData(len + 12 + 2);

					// Switch start bit
					header[1] = (byte) (header[1] & 0x7F);
				}
			} else {
				// Single-packet form: the header byte goes at offset 12 right after the RTP
				// header, the rest follows, and nalSize + 12 bytes are sent.
				packetBuffer = rtpSocket.requestBuffer();
				packetBuffer[12] = header[4];
				readFully(packetBuffer, 13, nalSize - 1);
				pipeLimit = parentService.getVideoController().pipeLimit;
				if (pipeLimit != null)
					pipeLimit.addAndGet(-(nalSize - 1));

				rtpSocket.updateTimestamp(timeStamp);

				rtpSocket.markNextPacket();

				super.sendData(nalSize + 12);
			}
			// Type is never 7 or 8 in this branch, so false is returned; run ignores the value.
			dataRead = (type == 7 || type == 8) ? true : false;
		}
		return dataRead;
	}

	private int readFully(byte[] buffer, int off, int len) throws IOException {
		int n = 0;
		// The array is wrapped as a view limited to [off, off + len), so reads land in place. The
		// cast through Buffer calls Buffer's own position and limit methods.
		final ByteBuffer hack = (ByteBuffer) ((Buffer) ByteBuffer.wrap(buffer))
				.position(off).limit(off + len);
		// Reads repeat until len bytes arrive, so the return value is always len; end of stream
		// throws instead.
		while (n < len) {
			int count = this.inputChannel.read(hack);

			if (count < 0)
				throw new IOException("End of stream");
			n += count;
		}
		return n;
	}

	/**
	 * Slides a 5-byte window over the stream one byte at a time. It stops when the last byte has
	 * type 5 or 1 and the four before it give a length from 1 to 99999; for example, 00 00 04 00
	 * 65 stops with type 5 and nalSize 1024. Zero and all-0xFF lengths are only logged, and the
	 * scan goes on.
	 */
	private void resynchronize() throws IOException {
		Log.e("H264Packetizer", "Packetizer out of sync ! Let's try to fix that...(NAL length: "
				+ nalSize + ")");

		while (true) {
			byte[] buf = new byte[1];
			readFully(buf, 0, 1);
			AtomicInteger pipeLimit = parentService.getVideoController().pipeLimit;
			if (pipeLimit != null)
				pipeLimit.addAndGet(-1);

			header[0] = header[1];
			header[1] = header[2];
			header[2] = header[3];
			header[3] = header[4];
			header[4] = buf[0];

			int type = header[4] & 0x1F;

			if (type == 5 || type == 1) {
				nalSize = (header[3] & 0xFF)
						| ((header[2] & 0xFF) << 8)
						| ((header[1] & 0xFF) << 16)
						| ((header[0] & 0xFF) << 24);

				if (nalSize > 0 && nalSize < 100000) {
					Log.v("H264Packetizer", "A NAL unit may have been found in the bit stream !");
					break;
				}

				if (nalSize == 0) {
					Log.v("H264Packetizer", "NAL unit with NULL size found...");
				} else if ((header[3] & 0xFF) == 0xFF && (header[2] & 0xFF) == 0xFF
						&& (header[1] & 0xFF) == 0xFF && (header[0] & 0xFF) == 0xFF) {
					Log.v("H264Packetizer", "NAL unit with 0xFFFFFFFF size found...");
				}
			}
		}
	}
}
