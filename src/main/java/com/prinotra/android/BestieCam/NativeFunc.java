package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.texfilter.TexBeautyFilter;

/**
 * The photo layers that the camera and the editor work on, written in Java. Layer 0 is the photo
 * as loaded, layer 1 the committed photo, layer 2 the working copy of an edit.
 */
public class NativeFunc {
	private static final int[][] layers = new int[3][];
	private static int width = 0, height = 0;

	/** Sizes the three layers for a photo of this size. */
	public static void init(int w, int h) {
		width = w;
		height = h;
		for (int i = 0; i < layers.length; i++)
			layers[i] = new int[w * h];
	}

	static int[] layer(int level) {
		return layers[level];
	}

	/** Rows written into layer 0, the photo as loaded, start layers 1 and 2 from it too. */
	public static void setRowPixels(int level, int y, int[] line) {
		System.arraycopy(line, 0, layers[level], y * width, width);
		if (level == 0) {
			System.arraycopy(line, 0, layers[1], y * width, width);
			System.arraycopy(line, 0, layers[2], y * width, width);
		}
	}

	public static void getRowPixels(int level, int y, int[] line) {
		System.arraycopy(layers[level], y * width, line, 0, width);
	}

	/** An edit starts its working copy from the committed photo. */
	public static void onStartEditor(int mode) {
		System.arraycopy(layers[1], 0, layers[2], 0, layers[1].length);
	}

	/** Status 1 (Done) commits the working copy; 0 (Cancel) drops it. */
	public static void onEndEditor(int status) {
		if (status == 1)
			System.arraycopy(layers[2], 0, layers[1], 0, layers[2].length);
	}

	/**
	 * Skin pass from layer src into the layer above it: an edge-keeping smooth of the given
	 * strength (0 to 100). Type 1 also lightens the skin tones a little.
	 */
	public static void procBeautySkin(int src, int type, int strength) {
		int[] out = layers[src + 1];
		System.arraycopy(layers[src], 0, out, 0, out.length);
		new TexBeautyFilter(Math.min(strength, 100) / 100f, 3).apply(out, width, height);
		if (type == 1)
			whitenSkin(out, out, 0.15f);
	}

	/** Lightens the skin-coloured pixels of src into out by the amount (0 to 1). */
	static void whitenSkin(int[] src, int[] out, float amount) {
		for (int i = 0; i < src.length; i++) {
			int p = src[i], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			boolean skin = r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15;
			if (!skin) {
				out[i] = p;
				continue;
			}
			r += (int) ((255 - r) * amount);
			g += (int) ((255 - g) * amount);
			b += (int) ((255 - b) * amount);
			out[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
		}
	}

	/**
	 * Finds up to maxFaces faces in layer 0 and fills rects with left, top, right, bottom of each,
	 * in photo pixels. Returns how many were found.
	 */
	public static int facialDetect(float[] rects, int maxFaces) {
		if (width == 0)
			return 0;
		float scale = Math.min(1f, 640f / width);
		int w = Math.max(2, (int) (width * scale) & ~1), h = Math.max(1, (int) (height * scale));
		Bitmap photo = Bitmap.createBitmap(layers[0], width, height, Bitmap.Config.ARGB_8888);
		Bitmap small = Bitmap.createScaledBitmap(photo, w, h, true).copy(Bitmap.Config.RGB_565, false);
		photo.recycle();
		FaceDetector.Face[] faces = new FaceDetector.Face[maxFaces];
		int count = new FaceDetector(w, h, maxFaces).findFaces(small, faces);
		small.recycle();
		PointF mid = new PointF();
		for (int i = 0; i < count; i++) {
			faces[i].getMidPoint(mid);
			float half = faces[i].eyesDistance() * 1.2f;
			rects[i * 4] = (mid.x - half) / scale;
			rects[i * 4 + 1] = (mid.y - half) / scale;
			rects[i * 4 + 2] = (mid.x + half) / scale;
			rects[i * 4 + 3] = (mid.y + half * 1.4f) / scale;
		}
		return count;
	}
}
