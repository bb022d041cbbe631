/*
 * Shows the saved photos in a three-column grid and opens the tapped one in the editor.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved photos, newest first, in a grid. A tap opens the photo in the editor.
 */
public class GalleryPhotos extends Activity {
	private final List<String> photoPaths = new ArrayList<String>();
	private GridItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new GridItemAdapter(this);
		GridView gridView = new GridView(this);
		gridView.setNumColumns(3);
		gridView.setBackgroundColor(Color.BLACK);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GalleryPhotos.this, BeautyEditor.class);
				intent.putExtra("Mode", "EXTERNAL");
				// The EXTERNAL mode plus a file Uri tells BeautyEditor to open this file.
				intent.setData(Uri.fromFile(new File(photoPaths.get(position))));
				startActivity(intent);
			}
		});
		setContentView(gridView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so photos saved while this screen was hidden appear
		// when it returns.
		photoPaths.clear();
		for (File photo : AppMain.listPhotos())
			photoPaths.add(photo.getAbsolutePath());
		// The adapter copies the paths, and its three columns match the grid's.
		adapter.setItems(photoPaths, 3);
	}
}
