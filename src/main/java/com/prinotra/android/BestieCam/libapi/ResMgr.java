package com.prinotra.android.BestieCam.libapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Images shipped in the app's assets. */
public class ResMgr {
	/** Adds each file of an asset folder as "folder/name", in name order. */
	public static void getFolderFiles(String folder, List<String> paths) throws Exception {
		String[] names = AppUtil.context.getAssets().list(folder);
		Arrays.sort(names);
		for (String name : names)
			paths.add(folder + "/" + name);
	}

	/**
	 * Decodes an asset image, mutable so that it can be drawn on, taking every sampleSize-th
	 * pixel. Returns null when the asset cannot be read.
	 */
	public static Bitmap getBitmapPath(String path, int sampleSize) {
		try (InputStream in = AppUtil.context.getAssets().open(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			options.inMutable = true;
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
