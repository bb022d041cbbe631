/*
 * Each turn of the loop idles the main looper, takes the latest dialog that is still showing,
 * saves and prints the screen, then builds whichever activity the current one started. It stops
 * when no activity was started. CameraStandIn is installed as a shadow, and its cameras are added
 * first so that a camera screen can open.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): no device exists here, so this starts the app under Robolectric as a device
 * would: the Application, then the launcher AoActivity, then each activity that it starts. It
 * writes a PNG of each screen to target/screens/ and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		CameraStandIn.addCameras();
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(AoActivity.class).setup().get();
		// At most five screens are taken, so a pair of activities that keep starting each other
		// cannot loop forever.
		for (int screen = 1; activity != null && screen <= 5; screen++) {
			// Idling runs posted work, so dialogs and layouts appear before the capture.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog that has already been dismissed is still the latest one, so it is skipped
			// here to avoid drawing a closed box.
			if (dialog != null && !dialog.isShowing())
				dialog = null;
			String name = screen + "-" + activity.getClass().getSimpleName();
			save(activity, dialog, new File("target/screens/" + name + ".png"));
			System.out.println("== Screen " + name + (dialog != null ? " with a dialog" : "") + ":");
			printTexts(activity.getWindow().getDecorView());
			if (dialog != null)
				printTexts(dialog.getWindow().getDecorView());
			// Robolectric only records started intents, so the next activity is built here from
			// the intent's class name, and the intent is passed on so its extras reach the new
			// activity.
			Intent next = shadowOf(app).getNextStartedActivity();
			activity = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	static void save(Activity activity, Dialog dialog, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window that was never laid out has a size of 0, and createBitmap rejects zero sizes,
		// so each side is kept at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View box = dialog.getWindow().getDecorView();
			// A translucent black wash dims the screen behind the dialog, and the dialog is then
			// drawn centred on top.
			canvas.drawColor(0x66000000);
			canvas.translate((bitmap.getWidth() - box.getWidth()) / 2f, (bitmap.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		// Creates target/screens on the first save.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void printTexts(View view) {
		// A hidden view skips its whole subtree, so only text a user could see is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
