package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;

import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.texfilter.TexBeautyFilter;
import com.texfilter.TexFilter;
import com.texfilter.TexLookupFilter;

/** Builds the camera's and the editor's filters, and applies a filter to a bitmap. */
public class TexHelper {
	/** A lookup filter from a 512x512 table in the assets; null when the file is missing. */
	public static TexFilter getLookupFilter(String assetPath) {
		Bitmap table = ResMgr.getBitmapPath(assetPath, 1);
		if (table == null)
			return null;
		TexFilter filter = new TexLookupFilter(table);
		table.recycle();
		return filter;
	}

	/**
	 * Skin smoothing that grows with the level, 1 to 4; 0 changes nothing. A saved photo
	 * (forPhoto) is smoothed over a wider radius than the live preview.
	 */
	public static TexFilter getBeautyFilter(int level, boolean forPhoto) {
		if (level <= 0)
			return new TexFilter();
		return new TexBeautyFilter(Math.min(level, 4) / 4f, forPhoto ? 4 : 2);
	}

	public static TexFilter getBeautyFilter(int level) {
		return getBeautyFilter(level, true);
	}

	/** Writes the filtered pixels back into the (mutable) bitmap. */
	public static void applyFilterOnImage(TexFilter filter, Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		filter.apply(pixels, width, height);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
