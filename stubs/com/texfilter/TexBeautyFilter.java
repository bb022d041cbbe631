package com.texfilter;

/**
 * Part of the com.texfilter replacement: an edge-keeping smooth. Each pixel moves towards the box
 * average around it, by the strength (0 to 1), less where the two differ a lot, so that edges stay.
 */
public class TexBeautyFilter extends TexFilter {
	private final float strength;
	private final int radius;

	public TexBeautyFilter(float strength, int radius) {
		this.strength = strength;
		this.radius = radius;
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		if (strength <= 0)
			return;
		int[] blur = pixels.clone();
		boxBlur(blur, width, height, radius, true);
		boxBlur(blur, width, height, radius, false);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i], b = blur[i], out = p & 0xFF000000;
			int diff = 0;
			for (int s = 0; s <= 16; s += 8)
				diff += Math.abs(((b >> s) & 0xFF) - ((p >> s) & 0xFF));
			float k = strength * Math.max(0f, 1f - diff / 120f);
			for (int s = 0; s <= 16; s += 8) {
				int c = (p >> s) & 0xFF;
				out |= Math.round(c + (((b >> s) & 0xFF) - c) * k) << s;
			}
			pixels[i] = out;
		}
	}

	/** Running-sum box average of the given radius along rows (horizontal) or columns. */
	private static void boxBlur(int[] pixels, int width, int height, int r, boolean horizontal) {
		int lines = horizontal ? height : width, length = horizontal ? width : height;
		int step = horizontal ? 1 : width;
		int[] line = new int[length];
		for (int l = 0; l < lines; l++) {
			int start = horizontal ? l * width : l;
			for (int i = 0; i < length; i++)
				line[i] = pixels[start + i * step];
			for (int s = 0; s <= 16; s += 8) {
				int sum = 0, count = 0;
				for (int i = 0; i < Math.min(r, length); i++) {
					sum += (line[i] >> s) & 0xFF;
					count++;
				}
				for (int i = 0; i < length; i++) {
					if (i + r < length) { sum += (line[i + r] >> s) & 0xFF; count++; }
					if (i - r - 1 >= 0) { sum -= (line[i - r - 1] >> s) & 0xFF; count--; }
					int index = start + i * step;
					pixels[index] = (pixels[index] & ~(0xFF << s)) | ((sum / count) << s);
				}
			}
		}
	}
}
