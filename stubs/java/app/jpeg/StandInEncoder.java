// Part of the stand-in for the app's real image server, which can't be had (see README): the
// encoder of the progressive image stream that JpegDecoder reads. Test code only, never shipped.
package app.jpeg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StandInEncoder {
	private StandInEncoder() {
	}

	/*
	 * Coefficients of an ARGB raster of blocksWide x blocksHigh blocks of 16x16 pixels (row stride
	 * blocksWide * 16): g = b * 384 + c * 64 + k, F(u,v) = round(256 * sum f(x,y) C[u][x] C[v][y]).
	 */
	public static short[] encode(int[] argb, int blocksWide, int blocksHigh) {
		float[][] cos = BlockDecoder.buildCosTable(8);
		int stride = blocksWide * 16;
		short[] coefs = new short[blocksWide * blocksHigh * 384];
		double[][] f = new double[8][8];
		for (int b = 0; b < blocksWide * blocksHigh; ++b) {
			int top = (b / blocksWide) * 16;
			int left = (b % blocksWide) * 16;
			for (int c = 0; c < 6; ++c) {
				for (int x = 0; x < 8; ++x) {		// x the row, y the column
					for (int y = 0; y < 8; ++y) {
						if (c < 4) {	// luma quadrants: top-left, top-right, bottom-left, bottom-right
							int p = argb[(top + (c / 2) * 8 + x) * stride + left + (c % 2) * 8 + y];
							f[x][y] = luma(p) / 255 - 0.5;
						} else {		// chroma: mean of the 2x2 pixels
							int p = (top + 2 * x) * stride + left + 2 * y;
							f[x][y] = (chroma(argb[p], c) + chroma(argb[p + 1], c)
									+ chroma(argb[p + stride], c) + chroma(argb[p + stride + 1], c)) / 4;
						}
					}
				}
				for (int u = 0; u < 8; ++u) {
					for (int v = 0; v < 8; ++v) {
						double sum = 0;
						for (int x = 0; x < 8; ++x)
							for (int y = 0; y < 8; ++y)
								sum += f[x][y] * cos[u][x] * cos[v][y];
						long value = Math.round(256 * sum);
						value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
						coefs[b * 384 + c * 64 + BlockDecoder.zigzagOrder[u][v] - 1] = (short) value;
					}
				}
			}
		}
		return coefs;
	}

	/* the 9 big-endian doubles of the stream head, as WeightModel.readFrom reads them */
	public static byte[] header(double offsetX, double offsetY, double exponent, double[] weights) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(72);
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeDouble(offsetX);
			out.writeDouble(offsetY);
			out.writeDouble(exponent);
			for (int i = 0; i < 6; ++i)
				out.writeDouble(weights[i]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/* the model the decoder will build for an image of width x height from that head */
	public static WeightModel model(int width, int height, byte[] header) {
		WeightModel model = new WeightModel(width, height);
		try {
			model.readFrom(new DataInputStream(new ByteArrayInputStream(header)));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return model;
	}

	/* the stream: head, then the coefficients in the given order from number 'from' to the end */
	public static byte[] stream(byte[] header, short[] coefs, int[] order, int from) {
		from = Math.max(0, Math.min(from, order.length));
		byte[] out = new byte[header.length + 2 * (order.length - from)];
		System.arraycopy(header, 0, out, 0, header.length);
		int at = header.length;
		for (int i = from; i < order.length; ++i) {
			short value = coefs[order[i]];
			out[at++] = (byte) (value >> 8);
			out[at++] = (byte) value;
		}
		return out;
	}

	private static double luma(int p) {
		return 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
	}

	/* Cb (component 4) or Cr (5), scaled to the decoder's planes */
	private static double chroma(int p, int component) {
		int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
		if (component == 4)
			return (-0.1687 * r - 0.3313 * g + 0.5 * b) / 255;
		return (0.5 * r - 0.4187 * g - 0.0813 * b) / 255;
	}
}
