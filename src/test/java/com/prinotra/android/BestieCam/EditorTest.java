/*
 * Robolectric tests of BeautyEditor, mostly driven through EditorUi, which opens the editor on a
 * generated photo file. Checks compare the view's photoBitmap pixel arrays, bar visibility, dialog
 * text, toasts and the intents started. Before each test FbMgr is signed out and a fresh 120x160
 * photo is written. MediaImages answers MediaStore image queries, so a picker result that is a
 * media document goes through UriToUrl's MediaStore branch to a real file.
 */
package com.prinotra.android.BestieCam;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.prinotra.android.BestieCam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Loading, menus, compare, the edit view, save and share, locks, tips. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private File photo;

	@Before
	public void makePhoto() throws Exception {
		FbMgr.signOut();
		photo = EditorUi.photo(120, 160);
	}

	private static void back(EditorUi ui) {
		// onKeyDown is called directly with a Back down event, and idle() runs before the caller
		// checks for a dialog or for finishing.
		ui.editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Exposure at full: an edit that visibly brightens the photo. */
	private static int[] brighten(EditorUi ui) {
		// Slider 100 then Done, so the returned pixels are the kept edit, not a preview.
		ui.enter(R.id.vImExposure);
		ui.slide(100);
		ui.done();
		return ui.pixels();
	}

	/** A 40x20 JPEG whose EXIF says to turn it. */
	private static File turnedJpeg(int orientation) throws Exception {
		File jpeg = File.createTempFile("exif", ".jpg");
		// The bitmap is 40 wide and 20 high; the orientation tag is written afterwards, so only
		// the EXIF says to turn it.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(jpeg));
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return jpeg;
	}

	/** MediaStore's images as a device answers them: image 42 is the file at path. */
	public static class MediaImages extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider instance.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the requested projection, so UriToUrl's DATA column exists even
			// when there is no row.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Matches UriToUrl's query for "image:42": the id after ':' is "42" and the selection
			// is _ID + "=?", which is "_id=?". Any other query returns an empty cursor, and
			// UriToUrl then returns null.
			if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && "_id=?".equals(selection) && "42".equals(args[0]))
				cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photoLoadsUprightByItsExifAndABadFileGivesAnError() throws Exception {
		EditorUi ui = new EditorUi(turnedJpeg(ExifInterface.ORIENTATION_ROTATE_90));
		// ROTATE_90 turns the 40x20 file to 20x40 when loaded, which proves the EXIF was applied.
		assertEquals(20, ui.view.photoBitmap.getWidth());
		assertEquals(40, ui.view.photoBitmap.getHeight());
		assertEquals(View.VISIBLE, ui.editor.findViewById(R.id.vBeautyBar).getVisibility());

		File text = File.createTempFile("text", ".jpg");
		// A text file with a .jpg name must yield no bitmap and the "Error occurred!" toast, not a
		// crash.
		new FileOutputStream(text).write("not a photo".getBytes());
		assertNull(new EditorUi(text).view.photoBitmap);
		assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
	}

	/** The picker hands back a media document: it loads turned as its EXIF says. */
	@Test
	public void pickerResultLoadsThePhotoAndCancelClosesTheEditor() throws Exception {
		MediaImages.path = turnedJpeg(ExifInterface.ORIENTATION_ROTATE_270).getPath();
		// Registered under MediaStore.AUTHORITY so that queries of EXTERNAL_CONTENT_URI reach
		// MediaImages.
		Robolectric.buildContentProvider(MediaImages.class).create(MediaStore.AUTHORITY);
		// The document id is "image:42", with the colon encoded as %3A.
		Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
		// Registers a stream for the document Uri itself, so any code that opens the Uri directly
		// also reads the same file.
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(document, () -> {
			try {
				return new FileInputStream(MediaImages.path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Intent start = new Intent(app(), BeautyEditor.class).putExtra("Mode", "Start");
		// "Start" mode opens the document picker at launch, so the next started intent must be
		// ACTION_OPEN_DOCUMENT.
		BeautyEditor editor = Robolectric.buildActivity(BeautyEditor.class, start).setup().get();
		Intent picker = nextStarted();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		shadowOf(editor).receiveResult(picker, BeautyEditor.RESULT_OK, new Intent().setData(document));
		settle();
		Bitmap loaded = ((MEditorView) org.robolectric.util.ReflectionHelpers.getField(editor, "editorView")).photoBitmap;
		// ROTATE_270 also swaps 40x20 to 20x40.
		assertEquals(20, loaded.getWidth());
		assertEquals(40, loaded.getHeight());

		editor = Robolectric.buildActivity(BeautyEditor.class, start).setup().get();
		// Cancelling the picker of a fresh editor must finish it.
		shadowOf(editor).receiveResult(nextStarted(), BeautyEditor.RESULT_CANCELED, null);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void firstLoadIsAutoRetouchedLaterLoadsAreNot() {
		int[] original = new EditorUi(photo).pixels();
		// EditorUi sets firstLaunch to true before building. The editor must clear it, and must
		// change the pixels only on this load; the next EditorUi sets false, and that load must
		// match the first one exactly.
		EditorUi first = new EditorUi(photo, true);
		assertFalse(BeautyEditor.firstLaunch);
		assertFalse(Arrays.equals(original, first.pixels()));
		assertArrayEquals(original, new EditorUi(photo).pixels());
	}

	@Test
	public void menuButtonsSwitchTheBars() {
		EditorUi ui = new EditorUi(photo);
		click(ui.root(), R.id.vMbEdit);
		assertEquals(View.VISIBLE, ui.editor.findViewById(R.id.vImageBar).getVisibility());
		assertEquals(View.GONE, ui.editor.findViewById(R.id.vBeautyBar).getVisibility());
		click(ui.root(), R.id.vMbFilter);
		assertEquals(View.GONE, ui.editor.findViewById(R.id.vImageBar).getVisibility());
		// A second tap on the same menu button closes its bar.
		click(ui.root(), R.id.vMbFilter);
		assertEquals(View.GONE, ui.editor.findViewById(R.id.vFilterBar).getVisibility());
	}

	@Test
	public void compareShowsTheOriginalWhileHeld() {
		EditorUi ui = new EditorUi(photo);
		int[] original = ui.pixels(), edited = brighten(ui);
		View compare = ui.editor.findViewById(R.id.btCompare);
		long now = SystemClock.uptimeMillis();
		// Holding compare down shows the original, and lifting it shows the edit again; idle()
		// runs between each event and its check.
		compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		assertArrayEquals(original, ui.pixels());
		compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		assertArrayEquals(edited, ui.pixels());
	}

	@Test
	public void editViewCancelRestoresDoneKeepsAndBackAsksToSave() {
		EditorUi ui = new EditorUi(photo);
		int[] original = ui.pixels();
		ui.enter(R.id.vImExposure);
		assertEquals(View.VISIBLE, ui.editor.editLayout.getVisibility());
		assertEquals("Image Exposure", ((TextView) ui.editor.findViewById(R.id.tvEtTitle)).getText().toString());
		// Exposure offers exactly one item.
		assertEquals(1, ((ViewGroup) ui.editor.findViewById(R.id.vItemsBox)).getChildCount());
		ui.slide(100);
		assertFalse(Arrays.equals(original, ui.pixels()));
		// Cancel must undo the slider change completely, pixel for pixel.
		ui.cancel();
		assertArrayEquals(original, ui.pixels());

		brighten(ui);
		back(ui);
		Dialog dialog = dialog();
		assertEquals("Save change?", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
		// Cancel in the "Save change?" dialog keeps the editor open; No closes it without saving.
		click(dialog.getWindow().getDecorView(), "Cancel");
		assertFalse(ui.editor.isFinishing());
		back(ui);
		click(dialog().getWindow().getDecorView(), "No");
		assertTrue(ui.editor.isFinishing());
	}

	@Test
	public void saveWritesWhatIsShownAndShareOffersIt() {
		EditorUi ui = new EditorUi(photo);
		int[] edited = brighten(ui);
		click(ui.root(), R.id.btSave);
		settle();
		File saved = new File(AppMain.saveDir + ui.editor.fileName);
		// The editor saves PNG with a 12-digit name, unlike the camera's 15-digit JPEG. PNG is
		// lossless, so the pixels must equal the shown ones exactly.
		assertTrue(saved.getName().matches("Photo_\\d{12}\\.png"));
		Bitmap png = BitmapFactory.decodeFile(saved.getPath());
		int[] pixels = new int[edited.length];
		// 120 is both the stride and the width, and 160 the height, of the photo made in
		// makePhoto.
		png.getPixels(pixels, 0, 120, 0, 0, 120, 160);
		assertArrayEquals(edited, pixels);
		assertEquals(View.VISIBLE, ui.editor.saveLayout.getVisibility());
		assertEquals("File: " + saved.getName(), ((TextView) ui.editor.findViewById(R.id.tvSvFile)).getText().toString());
		assertNotNull(dialog().findViewById(R.id.adsNativeLayout));

		click(ui.root(), R.id.btSvInsta);
		// This save-view button must start an intent aimed at one app package.
		assertEquals("com.instagram.android", nextStarted().getPackage());
		click(ui.root(), R.id.btSvBack);
		click(ui.root(), R.id.btShare);
		settle();
		// Share starts a chooser; its EXTRA_INTENT carries the saved file's Uri as EXTRA_STREAM.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backWithChangesYesSavesAndCloses() {
		EditorUi ui = new EditorUi(photo);
		brighten(ui);
		back(ui);
		// Yes in the save dialog must both write one photo and close the editor.
		click(dialog().getWindow().getDecorView(), "Yes");
		settle();
		assertEquals(1, AppMain.listPhotos().size());
		assertTrue(ui.editor.isFinishing());
	}

	@Test
	public void facebookPostUnlocksAndTheSaveViewLeadsHomeOrToAnotherPhoto() {
		EditorUi ui = new EditorUi(photo);
		click(ui.root(), R.id.btSave);
		settle();
		// Posting from the save view must unlock shareFeature and show the unlock toast.
		click(ui.root(), R.id.btSvFacebook);
		assertEquals("Photo posted. Feature unlocked!", ShadowToast.getTextOfLatestToast());
		assertFalse(AppShare.isFeaLock(AppShare.shareFeature));
		click(ui.root(), R.id.btSvBeauty);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, nextStarted().getAction());
		click(ui.root(), R.id.btSvHome);
		assertTrue(ui.editor.isFinishing());
	}

	@Test
	public void lockedFeaturesAskToShareAndRatingUnlocksThem() {
		EditorUi ui = new EditorUi(photo);
		View taller = ui.editor.findViewById(R.id.vBbTaller);
		// A locked item shows btn_lock_state. Tapping the locked vFbInsta opens a dialog instead
		// of the edit view.
		assertEquals(R.drawable.btn_lock_state, shadowOf(taller.getBackground()).getCreatedFromResId());
		click(ui.root(), R.id.vFbInsta);
		assertEquals(View.GONE, ui.editor.editLayout.getVisibility());
		click(dialog().getWindow().getDecorView(), "Rate 5 stars");
		assertTrue(nextStarted().getDataString().startsWith("market://"));
		assertEquals(R.drawable.btn_item_state, shadowOf(taller.getBackground()).getCreatedFromResId());
		ui.enter(R.id.vBbTaller);
		assertEquals("Shape Leg - Taller", ((TextView) ui.editor.findViewById(R.id.tvEtTitle)).getText().toString());
	}

	@Test
	public void helpItemShowsTheModesTips() {
		EditorUi ui = new EditorUi(photo);
		ui.enter(R.id.vBbSmooth);
		// Item 0 of the smooth mode shows a tip dialog rather than editing the photo.
		ui.item(0);
		assertEquals("Slide to smooth the skin.", ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString());
	}
}
