/*
 * Robolectric tests that drive CameraMain through its ActivityController, with CameraStandIn
 * shadowing android.hardware.Camera so that every takePicture gets a JPEG. That JPEG is a 320x240
 * grey frame with a red top-left quarter, unless pictureForNextShots has named a file. Each test
 * begins in open(), which clears that choice, registers the back and front cameras and builds the
 * activity. A finished save is detected when the gallery button's drawable changes; the photo is
 * then read back from AppMain.listPhotos. Some checks reach private fields by name through
 * ReflectionHelpers (cameraHelper, glView, saver), so renaming those fields breaks the tests.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.libapi.PrefSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import static com.prinotra.android.BestieCam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen, capture and save, and the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class CameraTest {
	/**
	 * Replaced on every start(), so a test that destroys the activity and calls start() again gets
	 * a fresh controller and activity.
	 */
	private ActivityController<CameraMain> controller;
	private CameraMain camera;

	@Before
	public void open() {
		// System properties are JVM-wide and pictureBytes reads this one on every shot. Without
		// clearing it, a file set by an earlier test's pictureForNextShots would still feed this
		// test's shots.
		System.clearProperty("bestiecam.picture");
		// Back is id 0 with orientation 90 and front is id 1 with orientation 270. Both must be
		// registered before setup() opens a camera.
		CameraStandIn.addCameras();
		start();
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so the camera is already
		// open when this returns.
		controller = Robolectric.buildActivity(CameraMain.class).setup();
		camera = controller.get();
		// The filter box is filled after setup returns; tests that count or click its children
		// depend on this wait.
		waitFor(() -> ((ViewGroup) camera.findViewById(R.id.vFilterBox)).getChildCount() > 0);
	}

	private CameraHelper helper() {
		return ReflectionHelpers.getField(camera, "cameraHelper");
	}

	private String message() {
		return ((TextView) camera.findViewById(R.id.tvMessage)).getText().toString();
	}

	/** Shoots, waits until the save is done (the gallery button shows it) and decodes the photo. */
	private Bitmap savedPhoto(Runnable shoot) {
		// The current icon is captured before shooting, so that a different drawable afterwards
		// marks the end of this save.
		ImageButton gallery = camera.findViewById(R.id.btGallery);
		Object icon = gallery.getDrawable();
		shoot.run();
		waitFor(() -> gallery.getDrawable() != icon);
		// Index 0 is taken as the newest photo; the name must be "Photo_", 15 digits, then ".jpg".
		File newest = AppMain.listPhotos().get(0);
		assertTrue(newest.getName().matches("Photo_\\d{15}\\.jpg"));
		return BitmapFactory.decodeFile(newest.getPath());
	}

	private Bitmap capture() {
		Bitmap photo = savedPhoto(() -> click(camera.getWindow().getDecorView(), R.id.btCapture));
		// Deleting every photo after each capture keeps the next capture's get(0) pointing at its
		// own file.
		for (File file : AppMain.listPhotos())
			file.delete();
		return photo;
	}

	/** The stand-in camera hands this picture to the next shots. */
	private static void pictureForNextShots(Bitmap picture) throws Exception {
		// JPEG is lossy even at quality 100, so later colour checks use thresholds instead of
		// exact values.
		File file = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// This takes effect on the next takePicture, because pictureBytes reads the property on
		// each call.
		System.setProperty("bestiecam.picture", file.getPath());
	}

	private static boolean isRed(int pixel) {
		// The frame's red (220,30,30) passes this check and its grey (128,128,128) fails it
		// because red is not above 150. The margins absorb JPEG colour drift.
		return Color.red(pixel) > 150 && Color.green(pixel) < 100;
	}

	@Test
	public void cameraOpensOnResumeAndIsReleasedOnPause() {
		// The device object is kept so that, once the helper's field is nulled on pause, its
		// shadow can still confirm it was released.
		Camera device = helper().camera;
		assertNotNull(device);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(device).isPreviewing());
		controller.pause();
		assertNull(helper().camera);
		assertTrue(shadowOf(device).isReleased());
		controller.resume();
		assertNotNull(helper().camera);
	}

	@Test
	public void switchOpensTheFrontCamera() {
		click(camera.getWindow().getDecorView(), R.id.btSwitch);
		assertTrue(helper().isFrontCamera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void timerCyclesIsSavedAndComesBack() {
		ImageButton timer = camera.findViewById(R.id.btTimer);
		// Starting from OFF, five clicks cycle 5S, 10S, 20S, OFF and back to 5S. The message and
		// the stored value 5 reflect only the last click.
		String[] tags = { "5S", "10S", "20S", "OFF", "5S" };
		for (String tag : tags) {
			timer.performClick();
			assertEquals(tag, timer.getTag());
		}
		assertEquals("Timer: 5s", message());
		assertEquals(5, PrefSave.getInt("Camera_Timer_Value", 0));
		// Destroying and rebuilding the activity proves the timer is read back from PrefSave, not
		// merely kept in the view.
		controller.pause().stop().destroy();
		start();
		assertEquals("5S", camera.findViewById(R.id.btTimer).getTag());
	}

	private static void seconds(int count) {
		// The main looper's clock is advanced one second at a time, so each one-second tick that
		// is posted runs in turn.
		for (int i = 0; i < count; i++)
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void timerCountsDownThenTakesThePictureOrIsCancelled() {
		View root = camera.getWindow().getDecorView();
		TextView timerView = camera.findViewById(R.id.timerView);
		// One click from OFF gives 5S. After two seconds the count reads 3 and nothing is saved
		// yet; three more seconds make the shot.
		click(root, R.id.btTimer);
		click(root, R.id.btCapture);
		assertEquals("5", timerView.getText().toString());
		seconds(2);
		assertEquals("3", timerView.getText().toString());
		assertTrue(AppMain.listPhotos().isEmpty());
		assertNotNull(savedPhoto(() -> seconds(3)));
		assertEquals(View.GONE, timerView.getVisibility());

		// A second countdown is started, then three timer clicks move 5S, 10S, 20S to OFF. The
		// count hides, and six seconds later the first photo is still the only one.
		click(root, R.id.btCapture);
		for (int i = 0; i < 3; i++)
			click(root, R.id.btTimer);
		assertEquals(View.GONE, timerView.getVisibility());
		seconds(6);
		assertEquals(1, AppMain.listPhotos().size());
	}

	@Test
	public void beautyLevelAndFilterAreSavedShownAndComeBack() {
		View root = camera.getWindow().getDecorView();
		click(root, R.id.vBeauty);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.vBeautyBar).getVisibility());
		click(root, R.id.ivBeLevel3);
		assertEquals("Beauty 3", message());
		click(root, R.id.vFilter);
		assertEquals(View.GONE, camera.findViewById(R.id.vBeautyBar).getVisibility());
		ViewGroup filterBox = camera.findViewById(R.id.vFilterBox);
		assertEquals(3, filterBox.getChildCount());
		filterBox.getChildAt(1).performClick();
		assertEquals("Warm", message());
		assertTrue(((android.widget.ImageView) camera.findViewById(R.id.ivFilter)).getDrawable() instanceof BitmapDrawable);
		// The getInt defaults (2 and 0) differ from the expected 3 and 1, so a passing check
		// proves the values were written.
		assertEquals(3, PrefSave.getInt("Camera_Beauty_Level", 2));
		assertEquals(1, PrefSave.getInt("Camera_Beauty_Filter", 0));
		controller.pause().stop().destroy();
		start();
		// After the rebuild, each bar's tag holds the view that was chosen before it.
		assertSame(camera.findViewById(R.id.ivBeLevel3), camera.findViewById(R.id.vBeautyBar).getTag());
		assertSame(((ViewGroup) camera.findViewById(R.id.vFilterBox)).getChildAt(1), camera.findViewById(R.id.vFilterBar).getTag());
	}

	@Test
	public void captureSavesTheTurnedPhotoAndTheGalleryButtonShowsIt() {
		// start() rebuilds the activity so that beauty level 0 is read at launch; the activity
		// from open() already read the earlier value.
		PrefSave.setInt("Camera_Beauty_Level", 0);
		start();
		// The back camera's 90-degree turn moves pixel (x,y) of the 320x240 frame to (239-y, x).
		// The red quarter (x<160, y<120) therefore lands at x 120..239, y 0..159: (200,40) is red
		// and (40,40) is not.
		Bitmap back = capture();
		assertEquals(240, back.getWidth());
		assertEquals(320, back.getHeight());
		assertTrue(isRed(back.getPixel(200, 40)));
		assertFalse(isRed(back.getPixel(40, 40)));
		assertTrue(((ImageButton) camera.findViewById(R.id.btGallery)).getDrawable() instanceof BitmapDrawable);

		click(camera.getWindow().getDecorView(), R.id.btSwitch);
		// The volume-up key also shoots. With the front camera the red quarter ends up
		// bottom-right, so (200,280) is red and (40,280) is not.
		Bitmap front = savedPhoto(() -> camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(isRed(front.getPixel(200, 280)));
		assertFalse(isRed(front.getPixel(40, 280)));
	}

	@Test
	public void filterAndBeautyLevelVisiblyChangeTheSavedPhoto() throws Exception {
		PrefSave.setInt("Camera_Beauty_Level", 0);
		start();
		// (40,280) lies in the grey part of the turned frame, where red minus blue is near 0. Warm
		// must raise it by more than 30.
		int plain = capture().getPixel(40, 280);
		((ViewGroup) camera.findViewById(R.id.vFilterBox)).getChildAt(1).performClick();
		int warm = capture().getPixel(40, 280);
		assertTrue(Color.red(warm) - Color.blue(warm) > Color.red(plain) - Color.blue(plain) + 30);

		// Skin-toned noise (red 190..229, green 130..169, blue 110..149) from a seeded Random, so
		// every run gets the same picture and the same roughness.
		Bitmap noise = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				noise.setPixel(x, y, Color.rgb(190 + random.nextInt(40), 130 + random.nextInt(40), 110 + random.nextInt(40)));
		pictureForNextShots(noise);
		((ViewGroup) camera.findViewById(R.id.vFilterBox)).getChildAt(0).performClick();
		// none is level 0, set at the top of the test. Because previous starts at MAX_VALUE, level
		// 1 only has to be finite; level 2 must beat both level 1 and none, and levels 3 and 4
		// must each beat the level before.
		double none = roughness(capture()), previous = Double.MAX_VALUE;
		int[] levels = { R.id.ivBeLevel1, R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4 };
		for (int level = 1; level <= 4; level++) {
			click(camera.getWindow().getDecorView(), levels[level - 1]);
			double rough = roughness(capture());
			assertTrue("level " + level, rough < (level == 2 ? Math.min(previous, none) : previous));
			previous = rough;
		}
		// Level 4 must cut roughness by more than 40% compared with level 0.
		assertTrue(previous < none * 0.6);
	}

	private static double roughness(Bitmap photo) {
		double sum = 0;
		// The loops cover x 10..230 and y 10..299 of the 240x320 photo, keeping at least 10 pixels
		// away from every edge.
		for (int y = 10; y < 300; y++)
			for (int x = 10; x < 230; x++)
				sum += Math.abs(Color.green(photo.getPixel(x, y)) - Color.green(photo.getPixel(x + 1, y)));
		return sum;
	}

	@Test
	public void previewRendersContinuouslyASecondAfterAShotThenAFlipOrAPause() {
		GLSurfaceView view = ReflectionHelpers.getField(camera, "glView");
		View root = camera.getWindow().getDecorView();
		// A shot drops rendering to when-dirty. A switch made while the save is still running must
		// not stop continuous rendering from returning one second later.
		savedPhoto(() -> {
			click(root, R.id.btCapture);
			assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
			click(root, R.id.btSwitch);
		});
		seconds(1);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
		// The same check with a pause and resume in place of the camera switch.
		savedPhoto(() -> {
			click(root, R.id.btCapture);
			controller.pause().resume();
		});
		seconds(1);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
	}

	/** Two shots at once, a red then a blue picture, in the afternoon. */
	@Test
	public void twoShotsBackToBackLeaveTwoPhotosEachWithItsOwnPicture() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The offset makes the local hour 15: UTC hour 9 gives +6 h and UTC hour 20 gives -5 h.
		// The default zone is JVM-wide, so it is restored in finally.
		TimeZone.setDefault(new SimpleTimeZone((15 - LocalTime.now(ZoneOffset.UTC).getHour()) * 3600000, "afternoon"));
		try {
			// The first shot gets the red-quarter frame; the blue picture is set only before the
			// second shot, which is made with the volume key.
			click(camera.getWindow().getDecorView(), R.id.btCapture);
			Bitmap blue = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			blue.eraseColor(Color.BLUE);
			pictureForNextShots(blue);
			camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		} finally {
			TimeZone.setDefault(zone);
		}
		((ExecutorService) ReflectionHelpers.getStaticField(CameraMain.class, "saver")).submit(() -> { }).get();
		File[] photos = new File(AppMain.saveFolder).listFiles();
		// Sorting by path orders the photos by the digits in their names.
		Arrays.sort(photos);
		assertEquals(2, photos.length);
		// Characters 12 and 13, the 7th and 8th digits after "Photo_", are read as the hour; with
		// a local hour of 15 they must fall in 12..23.
		int hour = Integer.parseInt(photos[0].getName().substring(12, 14));
		assertTrue(hour >= 12 && hour <= 23);
		assertTrue(isRed(BitmapFactory.decodeFile(photos[0].getPath()).getPixel(200, 40)));
		int second = BitmapFactory.decodeFile(photos[1].getPath()).getPixel(200, 40);
		assertTrue(Color.blue(second) > 150 && Color.red(second) < 100);
	}

	@Test
	public void helpDialogAndBackClosesTheFilterBarFirst() {
		View root = camera.getWindow().getDecorView();
		click(root, R.id.btCamInfo);
		assertTrue(dialog().isShowing());
		dialog().dismiss();
		click(root, R.id.vFilter);
		// The first Back only closes the open filter bar; the second one finishes the activity.
		camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, camera.findViewById(R.id.vFilterBar).getVisibility());
		assertFalse(camera.isFinishing());
		camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void galleryListsTheSavedPhotosAndATapOpensTheEditor() {
		savedPhoto(() -> click(camera.getWindow().getDecorView(), R.id.btCapture));
		click(camera.getWindow().getDecorView(), R.id.btGallery);
		android.content.Intent intent = nextStarted();
		assertEquals("Start", intent.getStringExtra("Mode"));
		GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class, intent).setup().get();
		// The GridView is taken as the first child of the gallery's content view.
		android.widget.GridView photos = (android.widget.GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, photos.getAdapter().getCount());
		// A tap on item 0 must start the editor in "EXTERNAL" mode, with the saved photo's path as
		// its data.
		photos.performItemClick(null, 0, 0);
		android.content.Intent editor = nextStarted();
		assertEquals("EXTERNAL", editor.getStringExtra("Mode"));
		assertEquals(AppMain.listPhotos().get(0).getPath(), editor.getData().getPath());
	}
}
