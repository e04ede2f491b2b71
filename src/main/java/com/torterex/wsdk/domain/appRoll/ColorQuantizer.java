package com.torterex.wsdk.domain.appRoll;

/**
 * Builds a 256 color palette from RGB pixel data with a self-organising neural network.
 */
class ColorQuantizer {

	// The next two variables contain the quantized colormap data
	protected int[][] network; // int[netsize][4]
	/**
	 * Maps each green value 0..255 to a start position in the green-sorted network.
	 * buildColorIndex fills it and nearestIndex reads it.
	 */
	protected int[] colorIndex = new int[256];

	//the next two variables are used in training the network
	protected int[] bias = new int[256];
	protected int[] frequency = new int[256];

	//lookup of color learning effect
	protected int[] radiusTable = new int[32];

	protected byte[] pixels;
	protected int pixelLength;
	protected int samplingFactor;
	protected int decayInterval;

	//constructor initializes network and other data
	public ColorQuantizer(byte[] pixels, int length, int samplingFactor) {

		this.pixels = pixels;
		this.pixelLength = length;
		this.samplingFactor = samplingFactor;

		network = new int[256][];
		for (int i = 0; i < 256; i++) {
			network[i] = new int[4];
			int[] color = network[i];
			// Starts as a grey ramp in the learning scale, which is 16 times the byte scale. (i <<
			// 12) / 256 equals i * 16, so i = 255 starts at 4080.
			int color1 = (i << 12) / 256;
			color[2] = color1;
			color[1] = color1;
			color[0] = color1;
			frequency[i] = 256;
			bias[i] = 0;
		}
	}

	//get colormap information from network
	public byte[] getColormap() {

		byte[] map = new byte[768];
		int[] index = new int[256];
		for (int i = 0; i < 256; i++) {
			// network[i][3] must be a permutation of 0..255, which unbiasNetwork sets. The
			// colormap is therefore ordered by learning position, not by the green sort.
			index[network[i][3]] = i;
		}
		int k = 0;
		for (int l = 0; l < 256; l++) {
			int j = index[l];
			// Components are written in the same byte order as the input pixels. Values 128..255
			// wrap to negative bytes.
			map[k++] = (byte) (network[j][0]);
			map[k++] = (byte) (network[j][1]);
			map[k++] = (byte) (network[j][2]);
		}
		return map;
	}

	//sort the network by green and build the green lookup index
	public void buildColorIndex() {

		int previousCol = 0;
		int startPosition = 0;
		// Selection sort on green. Every swap exchanges all four fields, so the recorded position
		// moves with its color.
		for (int i = 0; i < 256; i++) {
			int[] color = network[i];
			int smallval = color[1];
			int smallposition = i;
			for (int j = i + 1; j < 256; j++) {
				int[] color2 = network[j];
				if (color2[1] < smallval) {
					smallposition = j;
					smallval = color2[1];
				}
			}
			int[] color1 = network[smallposition];
			if (i != smallposition) {
				int j = color1[0];
				color1[0] = color[0];
				color[0] = j;
				j = color1[1];
				color1[1] = color[1];
				color[1] = j;
				j = color1[2];
				color1[2] = color[2];
				color[2] = j;
				j = color1[3];
				color1[3] = color[3];
				color[3] = j;
			}
			if (smallval != previousCol) {
				// When green changes, the finished green value points at the middle of its run.
				// Green values skipped in between point at i.
				colorIndex[previousCol] = (startPosition + i) >> 1;
				for (int j = previousCol + 1; j < smallval; j++) {
					colorIndex[j] = i;
				}
				previousCol = smallval;
				startPosition = i;
			}
		}
		// Closes the last run. Every green value above the largest one points at 255.
		colorIndex[previousCol] = (startPosition + 255) >> 1;
		for (int j = previousCol + 1; j < 256; j++) {
			colorIndex[j] = 255;
		}
	}

	//main Learn routine
	public void learn() {

		//small images are sampled at every pixel
		if (pixelLength < 1509) {
			// Inputs of fewer than 1509 bytes (503 pixels) sample every pixel.
			samplingFactor = 1;
		}
		// For example, samplingFactor 10 gives 33, so alpha loses one thirty-third at each decay
		// step.
		decayInterval = 30 + (samplingFactor - 1) / 3;

		byte[] p = pixels;
		int pixellength = pixelLength;
		// pixelLength counts bytes and each pixel is 3 bytes. With 300000 bytes and factor 10 this
		// gives 10000 samples and a decay every 100.
		int samplePixels = pixellength / (samplingFactor * 3);
		int delta = samplePixels / 100;
		int netbiasshift = 4;
		int initalpha = 1024;
		int rad = 32;
		int i;
		for (i = 0; i < rad; i++) {
			// At i = 0 the weight is 256 * 1024 = 1 << 18, the divisor in alterNeighbours. It
			// falls toward 0 as i nears rad.
			radiusTable[i] = (rad * rad - i * i) * 256 / (rad * rad) * initalpha;
		}

		int step;
		//sampling stride whose prime factor does not divide the length
		if (pixellength < 1509) {
			step = 3;
		} else if (pixellength % 499 != 0) {
			// Each stride is 3 times a prime (499, 491, 487, 503), so samples stay on pixel
			// boundaries.
			step = 1497;
		} else if (pixellength % 491 != 0) {
			step = 1473;
		} else if (pixellength % 487 != 0) {
			step = 1461;
		} else {
			step = 1509;
		}

		int iterations = samplePixels;
		int neighbourRadius = 32; //radius on both sides for picking neighbor cells
		int b = 0;
		int c = 0;
		int j = 0;
		int alpha = initalpha;
		// The radius is kept at 64 times its value so that the 1/30 decay is not lost to rounding.
		int radius = neighbourRadius * 64;

		int pixelPos = 0;
		int k = 0;
		while (k < iterations) {
			// Shift into the same scale as the neurons.
			b = (p[pixelPos] & 0xff) << netbiasshift;
			c = (p[pixelPos + 1] & 0xff) << netbiasshift;
			j = (p[pixelPos + 2] & 0xff) << netbiasshift;
			i = contest(b, c, j);

			alterSingle(alpha, i, b, c, j);
			if (neighbourRadius != 0) {
				alterNeighbours(neighbourRadius, i, b, c, j);
			}
			pixelPos += step;
			if (pixelPos >= pixellength) {
				// A single subtraction is enough because the step never exceeds the length while
				// the loop runs.
				pixelPos -= pixellength;
			}

			k++;

			if (delta == 0) {
				// With fewer than 100 samples delta is 0. Forcing 1 avoids a modulo by zero and
				// decays after every sample.
				delta = 1;
			}
			if (k % delta == 0) {
				alpha -= alpha / decayInterval;
				radius -= radius / 30;
				neighbourRadius = radius >> 6;

				if (neighbourRadius <= 1) {
					// A radius of 1 or less turns off neighbour updates for the rest of learning.
					neighbourRadius = 0;
				}

				for (i = 0; i < neighbourRadius; i++) {
					radiusTable[i] = (neighbourRadius * neighbourRadius - i * i) * 256 / (neighbourRadius * neighbourRadius) * alpha;
				}
			}
		}
	}

	/**
	 Search for best matching color (of the neural network)
	 */
	public int nearestIndex(int b, int g, int r) {

		//index on g
		int start = colorIndex[g];
		// a large number > 255*3
		int bestd = 1000;
		// Stays -1 only if no neuron is scanned. It returns the position recorded in field 3,
		// which matches the getColormap order.
		int index = -1;

		int i = start;
		int j = start - 1;

		// Scans outward from the green start in both directions. A side stops once the green gap
		// alone reaches bestd, because the full distance cannot be smaller.
		while ((i < 256) || (j >= 0)) {

			if (i < 256) {

				int dist;
				int[] color = network[i];
				dist = color[1] - g;
				if (dist >= bestd) {
					//stop iter
					i = 256;
				} else {
					i++;
					if (dist < 0) {
						dist = -dist;
					}

					int a = color[0] - b;
					if (a < 0) {
						a = -a;
					}
					dist += a;
					if (dist < bestd) {
						a = color[2] - r;
						if (a < 0) {
							a = -a;
						}
						dist += a;
						if (dist < bestd) {
							bestd = dist;
							index = color[3];
						}
					}
				}
			}
			if (j >= 0) {
				int dist;
				int[] color = network[j];
				dist = g - color[1];
				if (dist >= bestd) {
					//stop iter
					j = -1;
				} else {
					j--;
					if (dist < 0) {
						dist = -dist;
					}
					int a = color[0] - b;
					if (a < 0) {
						a = -a;
					}
					dist += a;
					if (dist < bestd) {
						a = color[2] - r;
						if (a < 0) {
							a = -a;
						}
						dist += a;
						if (dist < bestd) {
							bestd = dist;
							index = color[3];
						}
					}
				}
			}
		}
		return (index);
	}

	public byte[] quantize() {

		// Order matters. unbias must run before buildColorIndex, and positions must be recorded
		// before the sort and the colormap.
		learn();
		unbiasNetwork();
		buildColorIndex();
		return getColormap();
	}

	//unbias network and record each neuron's position
	public void unbiasNetwork() {
		for (int i = 0; i < 256; i++) {
			network[i][0] >>= 4;
			network[i][1] >>= 4;
			network[i][2] >>= 4;
			network[i][3] = i;
		}
	}
	protected void alterNeighbours(int rad, int i, int b, int g, int r) {

		// Start and end are exclusive bounds, clamped to -1 and 256. m stays below rad, so
		// radiusTable is never read past the current radius.
		int start = i - rad;
		if (start < -1) {
			start = -1;
		}
		int end = i + rad;
		if (end > 256) {
			end = 256;
		}

		int j = i + 1;
		int k = i - 1;
		int m = 1;
		while ((j < end) || (k > start)) {
			int a = radiusTable[m++];
			if (j < end) {
				try {
					int[] p = network[j++];
					// The neighbour at distance m moves (1 - m²/rad²) * alpha / 1024 of the way
					// toward the sample.
					p[0] -= a * (p[0] - b) / (1 << 18);
					p[1] -= a * (p[1] - g) / (1 << 18);
					p[2] -= a * (p[2] - r) / (1 << 18);
				} catch (Exception e) {
				}
			}
			if (k > start) {
				try {
					int[] p = network[k--];
					p[0] -= a * (p[0] - b) / (1 << 18);
					p[1] -= a * (p[1] - g) / (1 << 18);
					p[2] -= a * (p[2] - r) / (1 << 18);
				} catch (Exception e) {
				}
			}
		}
	}

	//move neuron i towards biased (b,g,r) by factor alpha
	protected void alterSingle(int alpha, int i, int b, int g, int r) {

		int[] n = network[i]; //alter hit neuron
		// Moves the winner alpha/1024 of the way. The first samples, with alpha 1024, set it to
		// the sample.
		n[0] -= (alpha * (n[0] - b)) / (1 << 10);
		n[1] -= (alpha * (n[1] - g)) / (1 << 10);
		n[2] -= (alpha * (n[2] - r)) / (1 << 10);
	}

	//search for biased BGR values, finds closest neuron; updates freq
	//finds closest neuron and updates frequency
	protected int contest(int b, int g, int r) {

		//find closest neuron and closest biased neuron
		int bestd = Integer.MAX_VALUE;
		int bestbiasd = bestd;
		int bestpos = -1;
		int bestbiaspos = bestpos;
		for (int i = 0; i < 256; i++) {
			int[] n = network[i];
			int dist = n[0] - b;
			if (dist < 0) {
				dist = -dist;
			}
			int a = n[1] - g;
			if (a < 0) {
				a = -a;
			}
			dist += a;
			a = n[2] - r;
			if (a < 0) {
				a = -a;
			}
			dist += a;
			if (dist < bestd) {
				bestd = dist;
				bestpos = i;
			}
			// Subtracting the bias favours neurons that rarely win.
			int biasdist = dist - ((bias[i]) >> (12));
			if (biasdist < bestbiasd) {
				bestbiasd = biasdist;
				bestbiaspos = i;
			}
			// Each call, every neuron's frequency decays by 1/1024 and its bias grows by the same
			// amount times 1024.
			int betafreq = (frequency[i] >> 10);
			frequency[i] -= betafreq;
			bias[i] += (betafreq << 10);
		}
		// The plain-distance winner is penalised. The biased winner is the one returned and moved.
		frequency[bestpos] += 64;
		bias[bestpos] -= 65536;
		return (bestbiaspos);
	}
}
