/*
 * Each test opens the editor on a fresh 120x160 photo from EditorUi.photo and keeps its pixels as
 * original. It then enters one mode by its button and drives items, the slider or touches. Results
 * are checked against original at points indexed y * 120 + x, and Cancel must restore the photo
 * exactly. Tests that walk several modes reset original to the result after each Done, so each
 * mode is measured against the one before.
 */
package com.prinotra.android.BestieCam;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.libapi.AppShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.prinotra.android.BestieCam.Ui.*;
import static org.junit.Assert.*;

/** Each edit mode changes the photo as it says; Cancel restores and Done keeps. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
	private EditorUi ui;
	private int[] original;

	@Before
	public void open() throws Exception {
		ui = new EditorUi(EditorUi.photo(120, 160));
		original = ui.pixels();
	}

	private int pixel(int x, int y) {
		return ui.view.photoBitmap.getPixel(x, y);
	}

	private static int light(int pixel) {
		// Sum of the three channels, from 0 to 765: skin is at least 460 and the dark spot is 110.
		return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
	}

	/** Sum of the green steps between neighbours in the middle: less after a smooth or blur. */
	private double roughness(int size) {
		double sum = 0;
		// A square of side 2 * size around the centre (60,80); size 12 covers x 48..71 and y
		// 68..91. Pixels within 6 of the centre are skipped, so the edge of the radius-4 dark spot
		// adds nothing.
		for (int y = 80 - size; y < 80 + size; y++)
			for (int x = 60 - size; x < 60 + size; x++)
				if (Math.hypot(x - 60, y - 80) > 6)
					sum += Math.abs(Color.green(pixel(x, y)) - Color.green(pixel(x + 1, y)));
		return sum;
	}

	private void assertChangedThenCancelRestores() {
		assertFalse(Arrays.equals(original, ui.pixels()));
		ui.cancel();
		assertArrayEquals(original, ui.pixels());
	}

	@Test
	public void cropCutsTheChosenRatioOnDoneAndASavedPngHasTheNewSize() {
		ui.enter(R.id.vImCrop);
		// The drag has no effect until Done; after Done the photo is 108x108.
		ui.touch(60, 80, 60, 100);
		assertEquals(160, ui.view.photoBitmap.getHeight());
		ui.done();
		assertEquals(108, ui.view.photoBitmap.getWidth());
		assertEquals(108, ui.view.photoBitmap.getHeight());
		ui.enter(R.id.vImCrop);
		// Item 0 with a drag from (5,5) to (25,35) leaves the photo 78 wide, and the PNG saved
		// afterwards has that width.
		ui.item(0);
		ui.touch(5, 5, 25, 35);
		ui.done();
		assertEquals(78, ui.view.photoBitmap.getWidth());
		click(ui.root(), R.id.btSave);
		settle();
		assertEquals(78, BitmapFactory.decodeFile(AppMain.saveDir + ui.editor.fileName).getWidth());
	}

	@Test
	public void rotateTurnsOnlyOnDone() {
		ui.enter(R.id.vImRotate);
		// Picking item 1 leaves the 120-wide photo unturned until Done. After Done the blue corner
		// (x<30, y<40) moves to x = 159 - y and y = x, so (150,10) is blue; item 2 brings it back
		// to (10,10).
		ui.item(1);
		assertEquals(120, ui.view.photoBitmap.getWidth());
		ui.done();
		assertEquals(160, ui.view.photoBitmap.getWidth());
		assertEquals(Color.BLUE, pixel(150, 10));
		ui.enter(R.id.vImRotate);
		ui.item(2);
		ui.done();
		assertEquals(Color.BLUE, pixel(10, 10));
	}

	@Test
	public void adjustSaturationGreysThePhoto() {
		ui.enter(R.id.vImAdjust);
		ui.item(2);
		// The saturation item starts its slider at 50; 0 makes skin grey, with red and blue within
		// 2.
		assertEquals(50, ((android.widget.SeekBar) ui.editor.findViewById(R.id.sbMainVal)).getProgress());
		ui.slide(0);
		assertEquals(Color.red(pixel(100, 100)), Color.blue(pixel(100, 100)), 2);
		assertChangedThenCancelRestores();
	}

	@Test
	public void focusKeepsTheTouchedAreaSharpAndSwapBlursItInstead() {
		ui.enter(R.id.vImFocus);
		// The touched point (60,120) keeps its exact colour while (100,20) changes; the swap
		// button reverses which one blurs.
		ui.touch(60, 120);
		assertEquals(original[120 * 120 + 60], pixel(60, 120));
		assertNotEquals(original[20 * 120 + 100], pixel(100, 20));
		click(ui.root(), R.id.btEtExtra2);
		assertNotEquals(original[120 * 120 + 60], pixel(60, 120));
		assertEquals(original[20 * 120 + 100], pixel(100, 20));
	}

	@Test
	public void splashPaintsColourBackOnTheGreyPhoto() {
		ui.enter(R.id.vImSplash);
		// The mode opens grey. A stroke from (100,140) to (100,150) restores the original colour
		// there, while (100,40) stays grey, and Done keeps the result.
		assertEquals(Color.red(pixel(100, 150)), Color.blue(pixel(100, 150)), 2);
		ui.touch(100, 140, 100, 150);
		assertEquals(original[150 * 120 + 100], pixel(100, 150));
		assertEquals(Color.red(pixel(100, 40)), Color.blue(pixel(100, 40)), 2);
		ui.done();
		assertEquals(original[150 * 120 + 100], pixel(100, 150));
	}

	@Test
	public void dodgeWhitenPaintingLightens() {
		ui.enter(R.id.vImWhiten);
		// The stroke must raise the light sum by more than 20, while (100,20), far from the
		// stroke, stays exactly as it was.
		ui.touch(100, 140, 100, 150);
		assertTrue(light(pixel(100, 145)) > light(original[145 * 120 + 100]) + 20);
		assertEquals(original[20 * 120 + 100], pixel(100, 20));
		assertChangedThenCancelRestores();
	}

	@Test
	public void blurPaintingBlurs() {
		double rough = roughness(12);
		ui.enter(R.id.vImBlur);
		// A diagonal stroke across the measured square must cut roughness below 70%.
		ui.touch(50, 70, 70, 90);
		assertTrue(roughness(12) < rough * 0.7);
		assertChangedThenCancelRestores();
	}

	@Test
	public void autoRetouchLevelsAndNone() {
		ui.enter(R.id.vBbAutoRet);
		assertEquals(4, ((ViewGroup) ui.editor.findViewById(R.id.vItemsBox)).getChildCount());
		// With four items, item 3 lightens the photo and item 0 restores it exactly.
		ui.item(3);
		assertTrue(light(pixel(100, 100)) > light(original[100 * 120 + 100]));
		ui.item(0);
		assertArrayEquals(original, ui.pixels());
	}

	@Test
	public void smoothSliderSmoothsTheSkin() {
		double rough = roughness(20);
		ui.enter(R.id.vBbSmooth);
		ui.slide(100);
		// At slider 100, roughness must fall below 60% of the original.
		assertTrue(roughness(20) < rough * 0.6);
		assertChangedThenCancelRestores();
	}

	@Test
	public void whitenSliderLightensSkinTones() {
		ui.enter(R.id.vBbWhiten);
		ui.slide(100);
		assertTrue(light(pixel(100, 100)) > light(original[100 * 120 + 100]) + 40);
		// The skin gains more than 40 in light, while the pure blue corner stays exactly blue.
		assertEquals(Color.BLUE, pixel(5, 5));
		assertChangedThenCancelRestores();
	}

	@Test
	public void reshapePushesThePhotoAlongTheFinger() {
		ui.enter(R.id.vBbReshape);
		// The finger starts on the dark spot and moves 8 pixels right; the light sum at (66,80)
		// must stay below 200 (spot 110, skin at least 460), which shows the spot was pushed
		// there. It must stay there after Done.
		ui.touch(60, 80, 64, 80, 68, 80);
		assertTrue(light(pixel(66, 80)) < 200);
		ui.done();
		assertTrue(light(pixel(66, 80)) < 200);
	}

	@Test
	public void slimStrokesAreUndone() {
		ui.enter(R.id.vBbSlim);
		ui.touch(60, 80, 70, 80, 80, 80);
		assertFalse(Arrays.equals(original, ui.pixels()));
		// btEtExtra must undo every stroke back to the original.
		click(ui.root(), R.id.btEtExtra);
		assertArrayEquals(original, ui.pixels());
	}

	@Test
	public void blemishTapFillsTheSpotAndUndoBringsItBack() {
		ui.enter(R.id.vBbBlemish);
		// Tapping the dark spot must fill it with a light sum over 400; btEtExtra2 undoes it.
		ui.touch(60, 80);
		assertTrue(light(pixel(60, 80)) > 400);
		click(ui.root(), R.id.btEtExtra2);
		assertArrayEquals(original, ui.pixels());
	}

	@Test
	public void tallerStretchesTheBandOnDone() {
		// Taller is locked until shareFeature is marked shared.
		AppShare.setShared(AppShare.shareFeature);
		ui.enter(R.id.vBbTaller);
		ui.slide(50);
		assertEquals(160, ui.view.photoBitmap.getHeight());
		ui.done();
		// The slider alone keeps 160 rows; Done at 50 gives 184.
		assertEquals(184, ui.view.photoBitmap.getHeight());
	}

	@Test
	public void stickersAndFunFacesAreAddedMovedAndMerged() {
		int[] buttons = { R.id.vDcSticker, R.id.vDcFunFace };
		for (int button : buttons) {
			ui.enter(button);
			// Item 0 opens the sticker bar. After a grid pick, item 0 closes it again; a drag from
			// (60,80) to (60,120) changes nothing in photoBitmap until Done. After Done, (60,120)
			// differs and (60,40) is unchanged.
			ui.item(0);
			assertEquals(View.VISIBLE, ui.editor.findViewById(R.id.vStickerBar).getVisibility());
			GridView grid = ui.editor.findViewById(R.id.vQckGrid);
			grid.performItemClick(null, 0, 0);
			ui.item(0);
			assertEquals(View.GONE, ui.editor.findViewById(R.id.vStickerBar).getVisibility());
			ui.touch(60, 80, 60, 120);
			assertArrayEquals(original, ui.pixels());
			ui.done();
			assertNotEquals(original[120 * 120 + 60], pixel(60, 120));
			assertEquals(original[40 * 120 + 60], pixel(60, 40));
			original = ui.pixels();
		}
	}

	@Test
	public void framesAndFlaresCoverThePhotoAndNoneRemovesThem() {
		int[] buttons = { R.id.vDcFrame, R.id.vDcFrmXmas, R.id.vDcFlare };
		for (int button : buttons) {
			ui.enter(button);
			// Item 1 must change the photo and item 0 must remove it exactly; Cancel then leaves
			// the photo unchanged for the next button.
			ui.item(1);
			assertFalse(Arrays.equals(original, ui.pixels()));
			ui.item(0);
			assertArrayEquals(original, ui.pixels());
			ui.cancel();
		}
	}

	@Test
	public void filtersApplyTheirLookupTableAndTheFirstItemIsNone() {
		// Unlocks the features before any filter button is used.
		AppShare.setShared(AppShare.shareFeature);
		int[] buttons = { R.id.vFbSweet, R.id.vFbSpark, R.id.vFbInsta };
		for (int button : buttons) {
			ui.enter(button);
			ui.item(1);
			// Item 1 must shift either the light sum or the red channel at (100,100) by more than
			// 20. Item 0 restores the photo exactly, and item 2 with Done keeps a change.
			assertTrue(Math.abs(light(pixel(100, 100)) - light(original[100 * 120 + 100])) > 20
					|| Math.abs(Color.red(pixel(100, 100)) - Color.red(original[100 * 120 + 100])) > 20);
			ui.item(0);
			assertArrayEquals(original, ui.pixels());
			ui.item(2);
			ui.done();
			assertFalse(Arrays.equals(original, ui.pixels()));
			original = ui.pixels();
		}
	}
}
