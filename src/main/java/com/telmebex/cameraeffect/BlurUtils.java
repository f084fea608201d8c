package com.telmebex.cameraeffect;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur of a bitmap: each pixel becomes the mean of the (2 * radius + 1) pixels around it, across
 * the rows and then down the columns. Edges repeat their last pixel.
 */
public class BlurUtils {

	/**
	 * Returns a new mutable ARGB_8888 bitmap of the same size. The source is left untouched, and a
	 * radius below 1 gives a plain copy.
	 */
	public static Bitmap blur(Context context, Bitmap source, int radius) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		if (radius > 0) {
			int[] turned = new int[width * height];
			// Each pass blurs the rows and writes them as columns, so the second pass blurs the columns.
			blurRows(pixels, turned, width, height, radius);
			blurRows(turned, pixels, height, width, radius);
		}
		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
		int size = 2 * radius + 1;
		int[] sums = new int[4];
		for (int y = 0; y < height; y++) {
			int row = y * width;
			sums[0] = sums[1] = sums[2] = sums[3] = 0;
			for (int i = -radius; i <= radius; i++) {
				add(sums, in[row + clamp(i, width)], 1);
			}
			for (int x = 0; x < width; x++) {
				int pixel = 0;
				for (int c = 0; c < 4; c++) {
					pixel |= ((sums[c] + size / 2) / size) << (24 - 8 * c);
				}
				out[x * height + y] = pixel;
				add(sums, in[row + clamp(x + radius + 1, width)], 1);
				add(sums, in[row + clamp(x - radius, width)], -1);
			}
		}
	}

	/** Adds (sign 1) or removes (sign -1) the alpha, red, green and blue of a pixel. */
	private static void add(int[] sums, int pixel, int sign) {
		for (int c = 0; c < 4; c++) {
			sums[c] += sign * ((pixel >>> (24 - 8 * c)) & 0xff);
		}
	}

	private static int clamp(int index, int length) {
		return Math.max(0, Math.min(index, length - 1));
	}
}
