/*
 * Decodes photos from a byte array, a file path or a content URI into mutable bitmaps shrunk by a
 * power-of-two sample, turns them upright from their EXIF orientation, and writes them as JPEG or
 * PNG at quality 95. The three bounded decoders wrap their input in a Source so that decode can
 * open it twice: a first pass reads only the size, sampleSize picks the divisor from it, and a
 * second pass decodes the pixels. It also checks the media store for a file and draws text onto a
 * bitmap.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Decoding, orienting and saving photos. */
public class BitmapHelper {
	/** Source of the bytes of one image, read once for its size and once for its pixels. */
	private interface Source {
		InputStream open() throws Exception;
	}

	/** The power of two that brings the long side within the larger limit and the short side within the smaller. */
	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		// Long side is compared with the larger limit and short with the smaller, so a portrait
		// photo fits landscape limits without swapping them.
		int longMax = Math.max(maxWidth, maxHeight), shortMax = Math.min(maxWidth, maxHeight);
		int longSide = Math.max(width, height), shortSide = Math.min(width, height);
		int sample = 1;
		// Integer division; for 4000x3000 within 1920x1080 the sample goes 1 (4000 > 1920), 2
		// (2000 > 1920), then 4 (1000 and 750 fit), and 4 is returned.
		while (longSide / sample > longMax || shortSide / sample > shortMax)
			sample *= 2;
		return sample;
	}

	private static Bitmap decode(Source source, int maxWidth, int maxHeight) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = source.open()) {
			BitmapFactory.decodeStream(in, null, options);
		}
		// When the bytes are not a decodable image the bounds pass leaves no positive size, so
		// null is returned before the second read.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
		// Mutable so callers such as flipH can write pixels back into the result.
		options.inMutable = true;
		// A stream is read only once, so the pixel pass opens the source again; for a URI this
		// asks the content resolver a second time.
		try (InputStream in = source.open()) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	public static Bitmap decodeBitmapFromData(final byte[] data, int maxWidth, int maxHeight) throws Exception {
		return decode(() -> new ByteArrayInputStream(data), maxWidth, maxHeight);
	}

	public static Bitmap decodeBitmapFromFile(final String path, int maxWidth, int maxHeight) throws Exception {
		return decode(() -> new FileInputStream(path), maxWidth, maxHeight);
	}

	public static Bitmap decodeBitmapFromURI(final Uri uri, int maxWidth, int maxHeight) throws Exception {
		return decode(() -> AppUtil.context.getContentResolver().openInputStream(uri), maxWidth, maxHeight);
	}

	/** Decodes every sampleSize-th pixel of an image file. */
	public static Bitmap decodeBitmapFromFile(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inMutable = true;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Turns the photo upright as its EXIF orientation says. */
	public static Bitmap modifyOrientation(Bitmap bitmap, String path) throws Exception {
		// A photo without the tag reads as normal and falls to the default branch, which returns
		// the same bitmap untouched.
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
		case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
		case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.postScale(1, -1); break;
		// postScale runs after the rotation, so transpose is a 90 degree turn followed by a
		// left-right mirror.
		case ExifInterface.ORIENTATION_TRANSPOSE: matrix.postRotate(90); matrix.postScale(-1, 1); break;
		case ExifInterface.ORIENTATION_TRANSVERSE: matrix.postRotate(270); matrix.postScale(-1, 1); break;
		default: return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The argument is recycled whenever a new bitmap comes back, so callers must use only the
		// returned one afterwards.
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/** Mirrors a mutable bitmap left to right, in place. */
	public static void flipH(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int[] line = new int[width];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(line, 0, width, 0, y, width, 1);
			// Swaps pairs moving inward until they meet; for width 5 it swaps 0 with 4 and 1 with
			// 3 and leaves 2 in place.
			for (int i = 0, j = width - 1; i < j; i++, j--) {
				int swap = line[i];
				line[i] = line[j];
				line[j] = swap;
			}
			bitmap.setPixels(line, 0, width, 0, y, width, 1);
		}
	}

	private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(format, 95, out);
		}
	}

	public static void saveBitmapJPG(Bitmap bitmap, String path) throws Exception {
		save(bitmap, path, Bitmap.CompressFormat.JPEG);
	}

	public static void saveBitmapPNG(Bitmap bitmap, String path) throws Exception {
		save(bitmap, path, Bitmap.CompressFormat.PNG);
	}

	/** Whether the media store already holds this file. */
	public static boolean isExistContentUri(Context context, File file) {
		String[] projection = { MediaStore.Images.Media._ID };
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
			// A null cursor or an empty result both count as not present.
			return cursor != null && cursor.moveToFirst();
		}
	}

	/** Draws one line of text in the given font and colour on a transparent bitmap. */
	public static Bitmap text2Bitmap(String text, Typeface font, int color, boolean addShadow) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(font);
		paint.setTextSize(64);
		paint.setColor(color);
		if (addShadow)
			paint.setShadowLayer(4, 2, 2, Color.BLACK);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The 8 extra pixels on each measure give a 4 pixel margin on every side, room for the
		// shadow's offset.
		int width = (int) Math.ceil(paint.measureText(text)) + 8;
		int height = (int) Math.ceil(metrics.descent - metrics.ascent) + 8;
		if (text.length() == 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Ascent is negative, so a baseline at 4 minus ascent puts the tallest glyph's top 4
		// pixels below the edge.
		new Canvas(bitmap).drawText(text, 4, 4 - metrics.ascent, paint);
		return bitmap;
	}
}
