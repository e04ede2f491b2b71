package com.zenlafen.util;

public class PixelFormat {

	/**
	 * Converts a planar YUV 4:2:0 frame into semi-planar form: the luma plane
	 * is copied and the two chroma planes are interleaved, second plane first
	 * (I420 to NV21).
	 */
	public static byte[] swapChromaPlanes(byte[] input) {
		byte[] output = new byte[input.length];
		// For a 640x480 frame, the input is 460800 bytes, frameSize is 307200 and qFrameSize is
		// 76800 bytes per chroma plane.
		int frameSize = (int)(input.length / 1.5);
		int qFrameSize = frameSize / 4;
		System.arraycopy(input, 0, output, 0, frameSize);
		
		for (int i = 0; i < qFrameSize; i++) {
			output[i * 2 + frameSize] = input[frameSize + i + qFrameSize];
			output[i * 2 + frameSize + 1] = input[frameSize + i];
		}
		
		return output;
	}
}
