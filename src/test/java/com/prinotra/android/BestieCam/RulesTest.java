/*
 * Checks, under Robolectric, the rules that photo decoding, the filters and the gallery rely on. A
 * large JPEG must decode to a mutable bitmap within the size limit, and bytes that are not an
 * image must give null. A missing lookup table must give no filter, and beauty level zero must
 * leave pixels alone. With nothing saved, the gallery must be empty and there must be no icon.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.prinotra.android.BestieCam.libapi.BitmapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;

/** Rules and error paths that the camera and the editor rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void photosAreDecodedWithinTheLimitInEitherOrientation() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
		// The 3000x2000 photo halves to 1500x1000, which fits the 1280x1600 limit only when the
		// limit is turned to match this landscape photo, so a width of 1500 shows that the
		// orientation is taken into account.
		Bitmap decoded = BitmapHelper.decodeBitmapFromData(jpeg.toByteArray(), 1280, 1600);
		assertEquals(1500, decoded.getWidth());
		assertTrue(decoded.isMutable());
		assertNull(BitmapHelper.decodeBitmapFromData("no photo".getBytes(), 1280, 1600));
	}

	@Test
	public void aMissingLookupTableGivesNoFilterAndLevelZeroChangesNothing() {
		assertNull(TexHelper.getLookupFilter("texfilter_beauty1/Missing.png"));
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 150, 120));
		photo.setPixel(3, 3, Color.BLACK);
		// A lone black pixel among warm ones would be pulled towards its neighbours by any
		// smoothing, so it staying black proves that level 0 does nothing.
		TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(0), photo);
		assertEquals(Color.BLACK, photo.getPixel(3, 3));
		TexHelper.applyFilterOnImage(TexHelper.getLookupFilter("texfilter_beauty2/Mono.png"), photo);
		int grey = photo.getPixel(0, 0);
		// After the Mono table, the red and blue channels of a pixel may differ by at most 4.
		assertEquals(Color.red(grey), Color.blue(grey), 4);
	}

	@Test
	public void withNoSavedPhotoTheGalleryIsEmptyAndHasNoIcon() throws Exception {
		assertNull(AppMain.getAppGalleryIcon(80, 3, 1));
		GalleryPhotos gallery = Robolectric.buildActivity(GalleryPhotos.class).setup().get();
		GridView grid = (GridView) ((android.view.ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0, grid.getAdapter().getCount());
	}
}
