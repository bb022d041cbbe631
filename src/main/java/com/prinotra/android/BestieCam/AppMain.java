package com.prinotra.android.BestieCam;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.SysHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The application: sets up the libapi helpers and the folder that photos are saved in.
 */
public class AppMain extends Application {
	/** False in this beta build, so Options' Reset relocks the share-unlocked features. */
	public static boolean goldVersion = false;
	/** Where the camera saves its photos; ends with a separator. */
	public static String saveFolder = null;
	/** Where the editor saves its photos: the same folder. */
	public static String saveDir = null;

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtil.init(this);
		SysHelper.sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		File folder = new File(SysHelper.sdcardRoot, Environment.DIRECTORY_PICTURES + "/BestieCam");
		folder.mkdirs();
		saveFolder = folder.getAbsolutePath() + "/";
		saveDir = saveFolder;
	}

	public static boolean isGold() {
		return goldVersion;
	}

	/** The saved photos (JPEG and PNG) in the save folder, newest first. */
	public static List<File> listPhotos() {
		List<File> photos = new ArrayList<File>();
		File[] files = new File(saveFolder).listFiles();
		if (files != null)
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (name.endsWith(".jpg") || name.endsWith(".png"))
					photos.add(file);
			}
		Collections.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int byTime = Long.compare(b.lastModified(), a.lastModified());
				return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
			}
		});
		return photos;
	}

	/**
	 * A square thumbnail of the newest saved photo, size dp across, with corners rounded by
	 * radius dp and a white border of border dp; null when no photo was saved yet.
	 */
	public static Bitmap getAppGalleryIcon(int size, int radius, int border) throws Exception {
		List<File> photos = listPhotos();
		if (photos.isEmpty())
			return null;
		int px = AppUtil.dp2Px(size);
		Bitmap source = BitmapHelper.decodeBitmapFromFile(photos.get(0).getAbsolutePath(), px * 2, px * 2);
		if (source == null)
			return null;
		int side = Math.min(source.getWidth(), source.getHeight());
		Rect from = new Rect((source.getWidth() - side) / 2, (source.getHeight() - side) / 2, 0, 0);
		from.right = from.left + side;
		from.bottom = from.top + side;
		Bitmap icon = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		float r = AppUtil.dp2Px(radius), b = AppUtil.dp2Px(border);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(new RectF(0, 0, px, px), r, r, paint);
		canvas.drawBitmap(source, from, new RectF(b, b, px - b, px - b), paint);
		source.recycle();
		return icon;
	}
}
