package com.texfilter;

import android.graphics.Bitmap;

/**
 * Part of the com.texfilter replacement: a colour lookup table of 512x512 pixels, 8x8 tiles of
 * 64x64. Blue picks the tile, red the column and green the row inside it.
 */
public class TexLookupFilter extends TexFilter {
	private final int[] table = new int[512 * 512];

	public TexLookupFilter(Bitmap lookup) {
		lookup.getPixels(table, 0, 512, 0, 0, 512, 512);
	}

	@Override
	public void apply(int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int blue = (p & 0xFF) >> 2;
			int x = (blue % 8) * 64 + ((p >> 18) & 0x3F);
			int y = (blue / 8) * 64 + ((p >> 10) & 0x3F);
			pixels[i] = (p & 0xFF000000) | (table[y * 512 + x] & 0xFFFFFF);
		}
	}
}
