/*
 * Opens BeautyEditor in "EXTERNAL" mode on a photo file, holding its controller, the activity and
 * the private editorView. It offers the actions tests need: tap a button or an item, drag the
 * slider, touch points given in photo pixels, read the pixels back. Each action ends with settle()
 * or idle() before returning, except done() and cancel(). photo() writes the 120x160 test image
 * used by EditorTest and ModesTest.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.facetune2.camera.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static com.prinotra.android.BestieCam.Ui.*;
import static org.robolectric.Shadows.shadowOf;

/** The editor as a user drives it: a photo of our own, its buttons, items, slider and touches. */
class EditorUi {
	final ActivityController<BeautyEditor> controller;
	final BeautyEditor editor;
	final MEditorView view;

	/** A skin-toned photo with noise, a dark spot in the middle and a blue top-left corner. */
	static File photo(int width, int height) throws Exception {
		// With 120x160 the blue corner is x<30, y<40. The dark spot is every pixel within 4 of
		// (60,80), with colour (60,30,20). All other pixels are skin, red 200..229, green
		// 140..169, blue 120..149. The seeded Random makes the file identical on every run.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Random random = new Random(3);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				bitmap.setPixel(x, y, x < width / 4 && y < height / 4 ? Color.BLUE
						: Math.hypot(x - width / 2, y - height / 2) < 4 ? Color.rgb(60, 30, 20)
						: Color.rgb(200 + random.nextInt(30), 140 + random.nextInt(30), 120 + random.nextInt(30)));
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG keeps these exact colours, so pixel comparisons can be strict.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	EditorUi(File photo) {
		this(photo, false);
	}

	EditorUi(File photo, boolean firstLaunch) {
		// Set before the activity is built, so it holds this value when the editor launches.
		BeautyEditor.firstLaunch = firstLaunch;
		Intent intent = new Intent(app(), BeautyEditor.class).putExtra("Mode", "EXTERNAL").setData(Uri.fromFile(photo));
		controller = Robolectric.buildActivity(BeautyEditor.class, intent).setup();
		editor = controller.get();
		view = ReflectionHelpers.getField(editor, "editorView");
		settle();
	}

	View root() {
		return editor.getWindow().getDecorView();
	}

	void enter(int button) {
		click(root(), button);
		settle();
	}

	void item(int index) {
		((ViewGroup) editor.findViewById(R.id.vItemsBox)).getChildAt(index).performClick();
		settle();
	}

	void slide(int progress) {
		SeekBar seekBar = editor.findViewById(R.id.sbMainVal);
		seekBar.setProgress(progress);
		// setProgress alone is followed by direct calls to the listener's onProgressChanged with
		// fromUser true and then onStopTrackingTouch, as a finger drag would produce.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
	}

	/** A finger put down on the first photo point, moved through the others and lifted. */
	void touch(float... photoPoints) {
		Bitmap shown = view.photoBitmap;
		// The preview bitmap, when present, is the one on screen, so its size sets the mapping.
		Bitmap preview = ReflectionHelpers.getField(view, "preview");
		if (preview != null)
			shown = preview;
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// The photo is fitted inside the view and centred. For a 480x800 view and a 120x160 photo,
		// scale is min(4, 5) = 4, left is the view's x, and top is its y plus (800 - 640) / 2 =
		// 80.
		float scale = Math.min(view.getWidth() / (float) shown.getWidth(), view.getHeight() / (float) shown.getHeight());
		float left = location[0] + (view.getWidth() - shown.getWidth() * scale) / 2;
		float top = location[1] + (view.getHeight() - shown.getHeight() * scale) / 2;
		for (int i = 0; i < photoPoints.length; i += 2) {
			// DOWN goes at the first point and MOVE at each later one; UP repeats the last point.
			// A single point gives DOWN then UP in the same place.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			send(action, left + photoPoints[i] * scale, top + photoPoints[i + 1] * scale);
			if (i + 2 == photoPoints.length)
				send(MotionEvent.ACTION_UP, left + photoPoints[i] * scale, top + photoPoints[i + 1] * scale);
		}
		idle();
	}

	private void send(int action, float x, float y) {
		// The same uptime is used for both the down time and the event time.
		long now = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void done() {
		click(root(), R.id.btEtDone);
	}

	void cancel() {
		click(root(), R.id.btEtCancel);
	}

	int[] pixels() {
		Bitmap bitmap = view.photoBitmap;
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// Row-major with a stride equal to the width, so pixel (x, y) sits at y * width + x, as
		// the tests index original.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}
}
