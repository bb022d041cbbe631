/*
 * Fills a GridView with square image cells, one per path, each as wide as the screen shared by the
 * columns. Paths under the sdcard root are decoded from files, and all others are loaded through
 * ResMgr.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Square image cells for a GridView: asset images, or image files under SysHelper.sdcardRoot.
 */
public class GridItemAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> paths = new ArrayList<String>();
	/**
	 * Used only until setItems sets the real column count.
	 */
	private int columns = 4;

	public GridItemAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The items are copied, so the caller may clear or refill its own list afterwards.
	 */
	public void setItems(List<String> items, int columns) {
		paths.clear();
		paths.addAll(items);
		this.columns = columns;
		notifyDataSetChanged();
	}

	/** Cell size in pixels: the screen's width shared by the columns. */
	public int getItemSize() {
		// For example, a 1080-pixel-wide screen with 3 columns gives 360-pixel cells.
		return context.getResources().getDisplayMetrics().widthPixels / columns;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its scale type and padding, so only a new one needs them set.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(4, 4, 4, 4);
		}
		int size = getItemSize();
		// The size is set on every bind because setItems can change the column count.
		imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		String path = paths.get(position);
		Bitmap bitmap = null;
		try {
			// Files are decoded at up to twice the cell size, so a large photo is not read at full
			// size. A failed load leaves the cell with no image.
			if (path.startsWith(SysHelper.sdcardRoot))
				bitmap = BitmapHelper.decodeBitmapFromFile(path, size * 2, size * 2);
			else
				bitmap = ResMgr.getBitmapPath(path, 1);
		} catch (Exception ex) { ex.printStackTrace(); }
		imageView.setImageBitmap(bitmap);
		return imageView;
	}
}
