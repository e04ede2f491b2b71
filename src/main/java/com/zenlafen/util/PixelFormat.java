package com.zenlafen.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

public class PixelFormat {

	/**
	 * Turns a camera preview frame (NV21, or YV12 with its 16-byte aligned strides) clockwise by
	 * rotation (0, 90, 180 or 270) and scales it to outWidth x outHeight as planar I420, nearest
	 * pixel.
	 */
	public static byte[] toI420(byte[] src, int width, int height, int format, int rotation,
								int outWidth, int outHeight) {
		byte[] out = new byte[outWidth * outHeight * 3 / 2];
		boolean yv12 = format == ImageFormat.YV12;
		int yStride = yv12 ? align16(width) : width;
		int cStride = yv12 ? align16(yStride / 2) : width;
		int vStart = yStride * height;
		int uStart = yv12 ? vStart + cStride * height / 2 : vStart + 1;
		int step = yv12 ? 1 : 2;
		int q = outWidth * outHeight;
		samplePlane(src, 0, yStride, 1, width, height, rotation, out, 0, outWidth, outHeight);
		samplePlane(src, uStart, cStride, step, width / 2, height / 2, rotation, out, q, outWidth / 2, outHeight / 2);
		samplePlane(src, vStart, cStride, step, width / 2, height / 2, rotation, out, q + q / 4, outWidth / 2, outHeight / 2);
		return out;
	}

	private static int align16(int n) {
		return (n + 15) & ~15;
	}

	private static void samplePlane(byte[] src, int start, int stride, int step, int w, int h, int rotation,
									byte[] dst, int dstStart, int outW, int outH) {
		boolean turned = rotation % 180 != 0;
		int rw = turned ? h : w;
		int rh = turned ? w : h;
		int i = dstStart;
		for (int y = 0; y < outH; y++) {
			int ry = y * rh / outH;
			for (int x = 0; x < outW; x++) {
				int rx = x * rw / outW;
				int sx, sy;
				switch (rotation) {
					case 90: sx = ry; sy = h - 1 - rx; break;
					case 180: sx = w - 1 - rx; sy = h - 1 - ry; break;
					case 270: sx = w - 1 - ry; sy = rx; break;
					default: sx = rx; sy = ry;
				}
				dst[i++] = src[start + sy * stride + sx * step];
			}
		}
	}

	/**
	 * Converts a packed BGR24 frame (as the remote sources deliver it) to NV21 (BT.601).
	 */
	public static byte[] bgrToNv21(byte[] bgr, int width, int height) {
		byte[] out = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 3;
				int b = bgr[i] & 0xFF;
				int g = bgr[i + 1] & 0xFF;
				int r = bgr[i + 2] & 0xFF;
				out[y * width + x] = (byte) clamp((77 * r + 150 * g + 29 * b) >> 8);
				if ((y & 1) == 0 && (x & 1) == 0) {
					int c = width * height + (y / 2) * width + x;
					out[c] = (byte) clamp(((128 * r - 107 * g - 21 * b) >> 8) + 128);
					out[c + 1] = (byte) clamp(((-43 * r - 85 * g + 128 * b) >> 8) + 128);
				}
			}
		}
		return out;
	}

	/**
	 * An ARGB bitmap of a planar I420 frame (full-range BT.601).
	 */
	public static Bitmap toBitmap(byte[] i420, int width, int height) {
		int[] argb = new int[width * height];
		int q = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = (y / 2) * (width / 2) + x / 2;
				int l = i420[y * width + x] & 0xFF;
				int u = (i420[q + c] & 0xFF) - 128;
				int v = (i420[q + q / 4 + c] & 0xFF) - 128;
				int r = clamp(l + (359 * v >> 8));
				int g = clamp(l - ((88 * u + 183 * v) >> 8));
				int b = clamp(l + (454 * u >> 8));
				argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int n) {
		return n < 0 ? 0 : (n > 255 ? 255 : n);
	}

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
