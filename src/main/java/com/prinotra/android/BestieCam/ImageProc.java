package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;

import com.texfilter.TexBeautyFilter;

/** Photo retouch passes of the editor. */
public class ImageProc {
	/**
	 * Auto retouch at a level, 0 (none) to 3: smooths the skin by strength (0 to 100) times the
	 * level and lightens skin tones, more with each level. The bitmap is retouched in place and the
	 * result becomes the working layer 2.
	 */
	public static void nativeAutoRetouch(Bitmap bitmap, int level, int strength) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		if (level > 0) {
			new TexBeautyFilter(Math.min(1f, strength * level / 100f), 3).apply(pixels, width, height);
			NativeFunc.whitenSkin(pixels, pixels, 0.06f * level);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		BeautyEditor.nativeSetPhoto(bitmap, 2);
	}
}
