/*
 * The holder feeds this view a photo with setPhoto, then drives one mode at a time with startMode,
 * selectItem, slider and button calls, the touches it passes on, and endMode. startMode saves
 * layer 1 as base and sets up that mode's state, and each edit then writes layer 2 or draws into
 * photoBitmap. show and showRect copy layer 2 back into photoBitmap. width and height are taken
 * from photoBitmap in startMode, and every pixel loop indexes the layers as y * width + x, so they
 * must match the layers' size. onDraw and handleTouch share photoRect and the same fit scale, so a
 * touch lands on the pixel drawn under it.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.texfilter.TexFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The editor's photo view. It draws photoBitmap fitted to the view, with what only the view
 * draws on top (stickers, the crop frame, the taller band, the retouch sparkle), and runs the
 * current edit mode. A mode works on the photo layers of NativeFunc: it starts from layer 1 and
 * shows its result from layer 2. Crop, rotate and taller change the size, so they show a preview
 * and set the layers again on Done.
 */
public class MEditorView extends View {
	public Bitmap photoBitmap = null;
	public final Overlay overlay = new Overlay();

	/**
	 * Star images for the sparkle, one per ring position.
	 */
	private Bitmap[] animBitmaps = null;
	/**
	 * Uptime in ms when the sparkle began; -1 means none is running.
	 */
	private long animStart = -1;
	private ImageView hintView = null;
	private EditorEvents.Listener listener = null;
	/**
	 * When true, onDraw draws only photoBitmap, with no preview, stickers, frames or lines.
	 */
	private boolean skipDraw = false;
	private int faceCount = 0;
	/**
	 * Four floats per face, left, top, right and bottom, in photo pixels. They are copied, so
	 * later changes by the caller do not show.
	 */
	private float[] faceRects = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF photoRect = new RectF();
	private final int[] location = new int[2];

	// State of the current mode
	private int mode = 0;
	/**
	 * Photo size taken in startMode; the layers are indexed with it.
	 */
	private int width, height;
	/**
	 * Last slider progress, 0 to 100, read by most pixel passes.
	 */
	private int value = 50;
	/**
	 * Flipped by the extra button in modes 5 and 7. It turns the focus blend inside out and makes
	 * mode 7 paint grey.
	 */
	private boolean swapped = false;
	/**
	 * Resized result of rotate (2) or taller (26). It is drawn instead of photoBitmap, touches map
	 * onto it, and endMode commits it on Done.
	 */
	private Bitmap preview = null;
	/**
	 * Layer 1 as a bitmap at mode start. Colour, blur and frame passes redraw from it, so repeated
	 * slider moves do not compound.
	 */
	private Bitmap base = null;
	/**
	 * Pixels that strokes paint in: a grey copy in mode 7, a blurred copy in mode 9.
	 */
	private int[] second = null;
	/**
	 * Brightness, contrast and saturation in that order, as adjustMatrix reads them.
	 */
	private final int[] adjust = { 50, 50, 50 };
	/**
	 * Which adjustment the slider sets; -1 until one is picked, when slider moves only reapply the
	 * matrix.
	 */
	private int adjustSel = -1;
	private int focusType = 0;
	private final PointF focus = new PointF();
	/**
	 * The crop frame in photo pixels.
	 */
	private final RectF crop = new RectF();
	/**
	 * Width over height; 0 is free, and only a free frame can be resized by its corners.
	 */
	private float cropRatio = 0;
	/**
	 * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, matching the corners array in
	 * touchDown; -1 moves the whole frame.
	 */
	private int cropCorner = -1;
	/**
	 * All rotations and flips picked so far, applied together to photoBitmap each time.
	 */
	private final Matrix turn = new Matrix();
	/**
	 * Photo rows that bound the taller band; either one may be the upper.
	 */
	private float line1, line2;
	private int dragLine = 0;
	/**
	 * Last sticker category tapped; -1 after startMode, so the first tap always opens the panel.
	 */
	private int stickerSel = -1;
	private Bitmap frame = null;
	/**
	 * Snapshots of layer 2, newest first, kept to at most 10 by pushUndo.
	 */
	private final LinkedList<int[]> undo = new LinkedList<int[]>();
	/**
	 * Previous touch point in photo pixels; while null, touchMove does nothing.
	 */
	private PointF last = null;
	/**
	 * Index in overlay of the sticker being dragged, or -1.
	 */
	private int dragItem = -1;

	/**
	 * Index 0 is free, and the rest are width over height: 4 / 3f gives a frame 4 wide for every 3
	 * high.
	 */
	private static final float[] CROP_RATIOS = { 0, 1, 4 / 3f, 3 / 4f, 16 / 9f };

	public MEditorView(Context context) {
		super(context);
	}

	/**
	 * Modes 60 to 62 are the lookup-filter lists that selectItem applies.
	 */
	public static boolean isModeFilter(int mode) {
		return mode == 60 || mode == 61 || mode == 62;
	}

	/**
	 * Modes for which startMode shows the hint view.
	 */
	private static boolean isTouchMode(int mode) {
		return mode == 5 || mode == 7 || mode == 8 || mode == 9 || (mode >= 23 && mode <= 26);
	}

	public void setAnimBitmaps(Bitmap[] bitmaps) {
		animBitmaps = bitmaps;
	}

	public void setEtMode(int etMode) {
		mode = etMode;
	}

	public void setListener(EditorEvents.Listener listener) {
		this.listener = listener;
	}

	public void setHintView(ImageView view) {
		hintView = view;
	}

	public void setSkipDraw(boolean skip) {
		skipDraw = skip;
		invalidate();
	}

	public void setFaces(int count, float[] rects) {
		faceCount = count;
		faceRects = rects == null ? null : rects.clone();
	}

	/** Keeps a mutable copy of the photo; the layers already hold it. */
	public void setPhoto(Bitmap bitmap) {
		// Ends any mode without committing and frees the old bitmap first. The mutable copy is
		// needed because strokes, frames and canvases draw into photoBitmap.
		release();
		photoBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		invalidate();
	}

	public void release() {
		// The mode ends before the bitmap is recycled, and stickers are dropped with it.
		endMode(false);
		overlay.clear();
		animStart = -1;
		if (photoBitmap != null)
			photoBitmap.recycle();
		photoBitmap = null;
	}

	/** Shows the committed photo; after the first load's auto retouch (20), with a sparkle. */
	public void applyMode(int appliedMode) {
		if (photoBitmap == null)
			return;
		// Copies the committed layer 1 into the shown photo.
		BeautyEditor.nativeGetPhoto(photoBitmap, 1);
		if (appliedMode == 20 && animBitmaps != null)
			animStart = SystemClock.uptimeMillis();
		invalidate();
	}

	/** Merges what only the view draws into the photo and the committed layer. */
	public void prepareSave() {
		// Stickers are drawn into photoBitmap and cleared, then layer 1 takes the result, so
		// saving picks them up.
		overlay.merge(photoBitmap);
		BeautyEditor.nativeSetPhoto(photoBitmap, 1);
	}

	// ---------------------------------------------------------------- modes

	public void startMode(int newMode, int sel) {
		if (photoBitmap == null)
			return;
		mode = newMode;
		width = photoBitmap.getWidth();
		height = photoBitmap.getHeight();
		// The slider's current position becomes the mode's starting strength.
		value = BeautyEditor.instance.getSliderProgress();
		swapped = false;
		undo.clear();
		// A bitmap built from the layer-1 pixels, kept as the unchanging source for this mode.
		base = Bitmap.createBitmap(NativeFunc.layer(1), width, height, Bitmap.Config.ARGB_8888);
		switch (mode) {
		case 1:
			// A negative sel falls back to index 0, the free frame.
			cropRatio = CROP_RATIOS[Math.max(0, sel)];
			initCrop();
			break;
		case 2:
			turn.reset();
			break;
		case 3:
			adjust[0] = adjust[1] = adjust[2] = 50;
			adjustSel = -1;
			break;
		case 5:
			focusType = Math.max(0, sel);
			focus.set(width / 2f, height / 2f);
			applyFocus();
			break;
		case 7:
			// The grey copy is also put into layer 2, so the photo starts grey and strokes paint
			// the colour of layer 1 back.
			second = NativeFunc.layer(1).clone();
			toGrey(second);
			System.arraycopy(second, 0, NativeFunc.layer(2), 0, second.length);
			show();
			break;
		case 9:
			// The blurred copy uses the current slider; onSliderReleased remakes it.
			second = blurred(value);
			break;
		case 26:
			// For a 1000-row photo the lines start at rows 450 and 750.
			line1 = height * 0.45f;
			line2 = height * 0.75f;
			makeTaller();
			break;
		}
		stickerSel = -1;
		if (hintView != null)
			hintView.setVisibility(isTouchMode(mode) ? View.VISIBLE : View.GONE);
		invalidate();
	}

	public void endMode(boolean done) {
		if (hintView != null)
			hintView.setVisibility(View.GONE);
		// Only Done commits; endMode(false) just drops the mode's state.
		if (photoBitmap != null && done) {
			Bitmap result = null;
			if (mode == 1) {
				// Left and top are rounded, right and bottom are clamped to the photo, and each
				// side is at least 1. A frame from 10.4 to 200.6 gives left 10 and width 191.
				int left = Math.round(crop.left), top = Math.round(crop.top);
				result = Bitmap.createBitmap(photoBitmap, left, top, Math.max(1, Math.min(width, Math.round(crop.right)) - left),
						Math.max(1, Math.min(height, Math.round(crop.bottom)) - top));
			}
			else if ((mode == 2 || mode == 26) && preview != null)
				result = preview;
			if (result != null) {
				// A mutable copy becomes the new photo, and nativeInitPhoto resizes the layers to
				// it.
				photoBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
				BeautyEditor.nativeInitPhoto(photoBitmap);
			}
			// Placed stickers are burned into the photo and layer 2 on Done.
			if (mode == 40 || mode == 45) {
				overlay.merge(photoBitmap);
				BeautyEditor.nativeSetPhoto(photoBitmap, 2);
			}
		}
		// For sticker modes the overlay is cleared either way, so a cancel drops unmerged
		// stickers.
		if (mode == 40 || mode == 45)
			overlay.clear();
		preview = null;
		second = null;
		frame = null;
		undo.clear();
		// Mode 0 makes handleTouch ignore touches until the next startMode.
		mode = 0;
		invalidate();
	}

	public void selectItem(BeautyEditor.EditItem item) {
		int index = item.index;
		if (photoBitmap == null)
			return;
		// A help item opens the tips for the current mode and does not change the selection.
		if (item.path.startsWith("beauty_help_ics")) {
			BeautyEditor.showTipsDialog(tipText(mode), R.drawable.tips_touch);
			return;
		}
		switch (mode) {
		case 1:
			cropRatio = CROP_RATIOS[Math.min(index, CROP_RATIOS.length - 1)];
			initCrop();
			break;
		case 2:
			// Items 0 to 3 turn left, turn right, mirror across and mirror down. The preview is
			// rebuilt from photoBitmap with the whole matrix each time, so turns do not stack
			// resampling.
			if (index == 0) turn.postRotate(-90);
			else if (index == 1) turn.postRotate(90);
			else if (index == 2) turn.postScale(-1, 1);
			else turn.postScale(1, -1);
			preview = Bitmap.createBitmap(photoBitmap, 0, 0, width, height, turn, true);
			break;
		case 3:
			adjustSel = index;
			// The slider jumps to the value stored for that adjustment.
			BeautyEditor.instance.setSliderProgress(adjust[index]);
			break;
		case 5:
			focusType = index;
			applyFocus();
			break;
		case 20:
			// Layer 1 is reloaded first, so each level retouches the committed photo and not the
			// last retouch. The item index is the level and the strength is fixed at 30.
			BeautyEditor.nativeGetPhoto(photoBitmap, 1);
			ImageProc.nativeAutoRetouch(photoBitmap, index, 30);
			break;
		case 40: case 45:
			// The same category again opens or closes the panel; another one loads its stickers.
			BeautyEditor.instance.showStickerPanel(index == stickerSel ? -1 : index);
			stickerSel = index;
			break;
		case 42: case 43: case 50:
			// Item 0 removes the frame.
			frame = index == 0 ? null : ResMgr.getBitmapPath(item.path, 1);
			drawFrame();
			break;
		case 60: case 61: case 62:
			// Layer 2 is reset from layer 1 first, so filters never stack and item 0 shows the
			// photo unfiltered. The lookup image sits in the folder named by the path before
			// "_ics/": a path starting "abc_ics/" loads "abc/" plus the label plus ".png".
			int[] out = NativeFunc.layer(2);
			System.arraycopy(NativeFunc.layer(1), 0, out, 0, out.length);
			if (index > 0) {
				String folder = item.path.substring(0, item.path.indexOf("_ics/"));
				TexFilter filter = TexHelper.getLookupFilter(folder + "/" + item.label + ".png");
				if (filter != null)
					filter.apply(out, width, height);
			}
			show();
			break;
		}
		invalidate();
	}

	public void onSliderChanged(int progress) {
		value = progress;
		switch (mode) {
		case 3:
			if (adjustSel >= 0)
				adjust[adjustSel] = progress;
			applyColorMatrix(adjustMatrix());
			break;
		case 4:
			// Gain is 2 to the power progress/50: 0 gives 1, 50 gives 2, 100 gives 4.
			float gain = (float) Math.pow(2, progress / 50.0);
			ColorMatrix matrix = new ColorMatrix();
			matrix.setScale(gain, gain, gain, 1);
			applyColorMatrix(matrix);
			break;
		case 21:
			NativeFunc.procBeautySkin(1, 0, progress);
			show();
			break;
		case 22:
			// Progress 0 to 100 becomes a whitening amount of 0 to 0.5 from layer 1 into layer 2.
			NativeFunc.whitenSkin(NativeFunc.layer(1), NativeFunc.layer(2), progress / 200f);
			show();
			break;
		case 26:
			makeTaller();
			break;
		case 43:
			drawFrame();
			break;
		}
	}

	/**
	 * Focus and blur recompute the whole photo, so they wait for release; other modes handle
	 * release like a change. In mode 9, strokes already painted keep their old strength.
	 */
	public void onSliderReleased(int progress) {
		value = progress;
		if (mode == 5)
			applyFocus();
		else if (mode == 9)
			second = blurred(progress);
		else
			onSliderChanged(progress);
	}

	/**
	 * In modes 5 and 7 button 2 flips swapped and shows the opposite state. In modes 24 and 25
	 * buttons 1 and 2 are undo, and each pop restores the newest snapshot.
	 */
	public void onExtraButton(int index) {
		if (mode == 5 || mode == 7) {
			swapped = !swapped;
			BeautyEditor.instance.setExtraButtonState(2, !swapped);
			if (mode == 5)
				applyFocus();
			else
				BeautyEditor.instance.showHint(swapped ? "Paint to turn grey" : "Paint to bring colour back");
		} else if ((mode == 24 && index == 1) || (mode == 25 && index == 2)) {
			if (!undo.isEmpty()) {
				int[] state = undo.pop();
				System.arraycopy(state, 0, NativeFunc.layer(2), 0, state.length);
				show();
			}
			// Undo stays enabled only while snapshots remain.
			BeautyEditor.instance.setExtraButtonState(index, !undo.isEmpty());
		}
	}

	private static String tipText(int mode) {
		switch (mode) {
		case 4: return "Slide to set the exposure of the photo.";
		case 7: return "Paint with your finger to bring the colour back. Swap paints grey.";
		case 8: return "Paint with your finger to whiten. The slider sets the strength.";
		case 9: return "Paint with your finger to blur. The slider sets the strength.";
		case 21: return "Slide to smooth the skin.";
		case 22: return "Slide to whiten the skin.";
		case 23: return "Drag on the face to reshape it. The slider sets the size.";
		case 24: return "Drag to slim. Undo takes back the last stroke.";
		case 25: return "Tap a blemish to remove it. The slider sets the size.";
		case 26: return "Move the two lines around the legs, then slide to make them longer.";
		default: return "Touch the photo to edit it.";
		}
	}

	// ---------------------------------------------------------------- touches

	/** Takes a touch in window coordinates and maps it onto the photo. */
	public void handleTouch(MotionEvent event) {
		// The scale and photoRect come from the same layout as onDraw, so with a preview showing,
		// touches map onto preview rows. A view 1080 wide showing a 2160-wide photo has scale 0.5,
		// and x 540 at photoRect.left 0 maps to photo x 1080.
		if (photoBitmap == null || mode == 0 || getWidth() == 0)
			return;
		getLocationInWindow(location);
		float scale = layoutPhoto(preview != null ? preview : photoBitmap);
		float x = (event.getX() - location[0] - photoRect.left) / scale;
		float y = (event.getY() - location[1] - photoRect.top) / scale;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (hintView != null)
				hintView.setVisibility(View.GONE);
			touchDown(x, y, scale);
		} else if (action == MotionEvent.ACTION_MOVE) {
			touchMove(x, y);
		} else if (action == MotionEvent.ACTION_UP) {
			// The lift point is moved to first, then blemish removal runs once on lift, and
			// clearing last ends the stroke.
			touchMove(x, y);
			if (mode == 25)
				removeBlemish(x, y);
			last = null;
			dragItem = -1;
		}
		invalidate();
	}

	private void touchDown(float x, float y, float scale) {
		last = new PointF(x, y);
		if (mode == 1) {
			cropCorner = -1;
			// 48 view pixels turned into photo pixels. Corners are tested only for a free frame,
			// and a later matching corner overrides an earlier one.
			float reach = 48 / scale;
			float[] corners = { crop.left, crop.top, crop.right, crop.top, crop.left, crop.bottom, crop.right, crop.bottom };
			for (int i = 0; cropRatio == 0 && i < 4; i++)
				if (Math.abs(x - corners[i * 2]) < reach && Math.abs(y - corners[i * 2 + 1]) < reach)
					cropCorner = i;
		} else if (mode == 23 || mode == 24) {
			// One snapshot per stroke, so undo takes back a whole drag.
			pushUndo();
		} else if (mode == 25) {
			// Mode 25 only acts on lift, so no move is tracked.
			last = null;
		} else if (mode == 26) {
			// The nearer line is taken in photo rows, since the touch came in preview rows.
			float photoY = tallerToPhoto(y);
			dragLine = Math.abs(photoY - line1) < Math.abs(photoY - line2) ? 1 : 2;
		} else if (mode == 40 || mode == 45) {
			dragItem = overlay.indexAt(x, y);
		}
		// A tap with no move still paints, moves the focus or places a line.
		touchMove(x, y);
	}

	private void touchMove(float x, float y) {
		if (last == null)
			return;
		// Movement since the last event, in photo pixels.
		float dx = x - last.x, dy = y - last.y;
		switch (mode) {
		case 1:
			moveCrop(dx, dy);
			break;
		case 5:
			focus.set(x, y);
			applyFocus();
			break;
		case 7: case 8: case 9:
			paintStroke(last.x, last.y, x, y);
			break;
		case 23: case 24:
			if (dx != 0 || dy != 0)
				liquify(x, y, dx, dy);
			break;
		case 26:
			// The line is kept within the photo's rows.
			float photoY = Math.max(0, Math.min(height, tallerToPhoto(y)));
			if (dragLine == 1) line1 = photoY;
			else line2 = photoY;
			makeTaller();
			break;
		case 40: case 45:
			if (dragItem >= 0)
				overlay.places.get(dragItem).offset(dx, dy);
			break;
		}
		last.set(x, y);
	}

	// ---------------------------------------------------------------- pixel work

	/** Shows the working layer 2. */
	private void show() {
		BeautyEditor.nativeGetPhoto(photoBitmap, 2);
		invalidate();
	}

	/**
	 * Copies only the dirty rectangle of layer 2 into photoBitmap: it starts at index top * width
	 * + left, and each row is width apart. The rectangle must lie inside the photo.
	 */
	private void showRect(Rect dirty) {
		photoBitmap.setPixels(NativeFunc.layer(2), dirty.top * width + dirty.left, width, dirty.left, dirty.top,
				dirty.width(), dirty.height());
	}

	private void pushUndo() {
		// Each snapshot is a full copy of layer 2; past 10 the oldest is dropped.
		undo.push(NativeFunc.layer(2).clone());
		if (undo.size() > 10)
			undo.removeLast();
		// Enables the undo button, 1 in mode 24 and 2 in mode 25.
		if (mode == 24 || mode == 25)
			BeautyEditor.instance.setExtraButtonState(mode == 24 ? 1 : 2, true);
	}

	/** Draws layer 1 through a colour matrix into the photo and the working layer. */
	private void applyColorMatrix(ColorMatrix matrix) {
		Paint filterPaint = new Paint();
		filterPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
		// SRC replaces the pixels outright instead of blending over the last result, so each call
		// starts again from base.
		filterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		new Canvas(photoBitmap).drawBitmap(base, 0, 0, filterPaint);
		BeautyEditor.nativeSetPhoto(photoBitmap, 2);
		invalidate();
	}

	/** Brightness, contrast and saturation, each 0 to 100 with 50 leaving the photo as it is. */
	private ColorMatrix adjustMatrix() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(adjust[2] / 50f);
		// At 50 contrast is 1 and the shift is 0. Brightness 100 adds 100 to each channel, and
		// contrast 100 doubles each channel and subtracts 128.
		float contrast = adjust[1] / 50f, shift = 128 * (1 - contrast) + (adjust[0] - 50) * 2;
		matrix.postConcat(new ColorMatrix(new float[] { contrast, 0, 0, 0, shift, 0, contrast, 0, 0, shift,
				0, 0, contrast, 0, shift, 0, 0, 0, 1, 0 }));
		return matrix;
	}

	private static void toGrey(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// The weights add up to 256, so shifting right by 8 keeps white at 255; alpha is kept.
			int grey = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 151 + (p & 0xFF) * 28) >> 8;
			pixels[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
		}
	}

	/** Layer 1 blurred by scaling it down and up again; amount 0 to 100. */
	private int[] blurred(int amount) {
		// Amount 0 gives factor 1, no real blur, and 100 gives 13. Each side is at least 1 pixel.
		int factor = 1 + amount / 8;
		Bitmap small = Bitmap.createScaledBitmap(base, Math.max(1, width / factor), Math.max(1, height / factor), true);
		Bitmap big = Bitmap.createScaledBitmap(small, width, height, true);
		int[] pixels = new int[width * height];
		big.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	/**
	 * Per channel, t 0 gives a and t 1 gives b; s at 0, 8 and 16 covers the three colour bytes,
	 * and the alpha of a is kept.
	 */
	private static int mix(int a, int b, float t) {
		int out = a & 0xFF000000;
		for (int s = 0; s <= 16; s += 8) {
			int ca = (a >> s) & 0xFF;
			out |= Math.round(ca + (((b >> s) & 0xFF) - ca) * t) << s;
		}
		return out;
	}

	/** Focus: sharp round the focus point (a circle, or a level band), blurred outside. */
	private void applyFocus() {
		int[] sharp = NativeFunc.layer(1), blur = blurred(value), out = NativeFunc.layer(2);
		// The sharp zone is 25% of the smaller side for a circle and 15% for a band. t is 0 inside
		// it and reaches 1 at 1.5 times the radius, with d 1.25 giving 0.5.
		float radius = Math.min(width, height) * (focusType == 0 ? 0.25f : 0.15f);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				float d = focusType == 0 ? (float) Math.hypot(x - focus.x, y - focus.y) / radius : Math.abs(y - focus.y) / radius;
				float t = Math.max(0f, Math.min(1f, (d - 1f) * 2f));
				int i = y * width + x;
				out[i] = mix(sharp[i], blur[i], swapped ? 1f - t : t);
			}
		show();
	}

	/** Brush strokes of modes 7, 8 and 9, stamped along the line at a third of the brush size. */
	private void paintStroke(float x0, float y0, float x1, float y1) {
		float minSide = Math.min(width, height);
		// In mode 7 the brush grows with the slider, from 2% of the smaller side at 0 to 17% at
		// 100; modes 8 and 9 use a twelfth. A radius of 30 and a 100-pixel move give 10 stamps.
		float radius = mode == 7 ? minSide * (0.02f + value * 0.0015f) : minSide / 12f;
		int steps = Math.max(1, (int) (Math.hypot(x1 - x0, y1 - y0) / (radius / 3)));
		int[] out = NativeFunc.layer(2), colour = NativeFunc.layer(1);
		// The segment's box grown by the radius and clipped to the photo; fully outside, nothing
		// is painted.
		Rect dirty = new Rect((int) Math.min(x0, x1), (int) Math.min(y0, y1), (int) Math.max(x0, x1), (int) Math.max(y0, y1));
		dirty.inset((int) -radius - 1, (int) -radius - 1);
		if (!dirty.intersect(0, 0, width, height))
			return;
		// Stamps start at step 1, since the segment's start was stamped by the previous move.
		for (int step = 1; step <= steps; step++) {
			float cx = x0 + (x1 - x0) * step / steps, cy = y0 + (y1 - y0) * step / steps;
			int left = Math.max(0, (int) (cx - radius)), right = Math.min(width - 1, (int) (cx + radius));
			int top = Math.max(0, (int) (cy - radius)), bottom = Math.min(height - 1, (int) (cy + radius));
			for (int y = top; y <= bottom; y++)
				for (int x = left; x <= right; x++) {
					float d = (float) Math.hypot(x - cx, y - cy) / radius;
					if (d >= 1)
						continue;
					int i = y * width + x;
					if (mode == 7)
						out[i] = swapped ? second[i] : colour[i];
					else if (mode == 8)
						out[i] = mix(out[i], out[i] | 0xFFFFFF, (1 - d) * value / 300f);
					else
						out[i] = mix(out[i], second[i], 1 - d);
				}
		}
		showRect(dirty);
	}

	/** Pushes the pixels round (x, y) along the finger's move (dx, dy), less towards the rim. */
	private void liquify(float x, float y, float dx, float dy) {
		// The radius runs from 5% of the smaller side at slider 0 to 35% at 100. The area also
		// covers the move, so pixels can be drawn in from behind it.
		float radius = Math.min(width, height) * (0.05f + value * 0.003f);
		int[] out = NativeFunc.layer(2);
		Rect area = new Rect((int) (x - radius - Math.abs(dx)) - 1, (int) (y - radius - Math.abs(dy)) - 1,
				(int) (x + radius + Math.abs(dx)) + 2, (int) (y + radius + Math.abs(dy)) + 2);
		if (!area.intersect(0, 0, width, height))
			return;
		// The area is copied first, so every output pixel samples the layer as it was before this
		// move.
		int[] copy = new int[area.width() * area.height()];
		for (int row = area.top; row < area.bottom; row++)
			System.arraycopy(out, row * width + area.left, copy, (row - area.top) * area.width(), area.width());
		for (int row = area.top; row < area.bottom; row++)
			for (int col = area.left; col < area.right; col++) {
				float d2 = (float) ((col - x) * (col - x) + (row - y) * (row - y)) / (radius * radius);
				if (d2 >= 1)
					continue;
				// The weight falls from 1 at the centre to 0 at the rim, and each pixel takes the
				// one that lies dx * w, dy * w behind it, clamped inside the area.
				float w = (1 - d2) * (1 - d2);
				int sx = Math.max(area.left, Math.min(area.right - 1, Math.round(col - dx * w)));
				int sy = Math.max(area.top, Math.min(area.bottom - 1, Math.round(row - dy * w)));
				out[row * width + col] = copy[(sy - area.top) * area.width() + sx - area.left];
			}
		showRect(area);
	}

	/** Fills a round spot from the pixels on its rim, across and down. */
	private void removeBlemish(float x, float y) {
		// The spot's radius is the slider's tenth of a percent of the smaller side, at least 2: a
		// 1000-pixel side at 50 gives 50.
		float radius = Math.max(2f, Math.min(width, height) * value / 1000f);
		int cx = Math.round(x), cy = Math.round(y);
		if (cx < 0 || cy < 0 || cx >= width || cy >= height)
			return;
		pushUndo();
		// peek reads the snapshot just pushed, so the fill samples pixels that this pass does not
		// change.
		int[] out = NativeFunc.layer(2), before = undo.peek();
		for (int row = (int) (cy - radius); row <= cy + radius; row++)
			for (int col = (int) (cx - radius); col <= cx + radius; col++) {
				if (row < 0 || col < 0 || row >= height || col >= width)
					continue;
				float dy = row - cy, dx = col - cx;
				if (dx * dx + dy * dy >= radius * radius)
					continue;
				// Each pixel blends the two rim pixels of its row, then the two of its column, and
				// averages both.
				int half = (int) Math.ceil(Math.sqrt(radius * radius - dy * dy));
				int left = Math.max(0, cx - half), right = Math.min(width - 1, cx + half);
				int across = mix(before[row * width + left], before[row * width + right], (col - left) / (float) Math.max(1, right - left));
				half = (int) Math.ceil(Math.sqrt(radius * radius - dx * dx));
				int top = Math.max(0, cy - half), bottom = Math.min(height - 1, cy + half);
				int down = mix(before[top * width + col], before[bottom * width + col], (row - top) / (float) Math.max(1, bottom - top));
				out[row * width + col] = mix(across, down, 0.5f);
			}
		show();
	}

	/** Frames (42, 50) over the whole photo; flares (43) screened over it by the slider's strength. */
	private void drawFrame() {
		Canvas canvas = new Canvas(photoBitmap);
		Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		framePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		// The photo is redrawn from base first, so a new frame replaces the old one and does not
		// stack.
		canvas.drawBitmap(base, 0, 0, framePaint);
		if (frame != null) {
			framePaint.setXfermode(new PorterDuffXfermode(mode == 43 ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.SRC_OVER));
			if (mode == 43)
				framePaint.setAlpha(Math.round(value * 2.55f));
			// The frame is stretched over the whole photo.
			canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), framePaint);
		}
		BeautyEditor.nativeSetPhoto(photoBitmap, 2);
		invalidate();
	}

	private void initCrop() {
		float cropW = width, cropH = height;
		if (cropRatio > 0) {
			// The largest frame of that ratio that fits, then shrunk to 90% and centred. A
			// 1000x800 photo at ratio 1 gives 720x720 from (140, 40) to (860, 760).
			cropW = Math.min(width, height * cropRatio);
			cropH = cropW / cropRatio;
		}
		cropW *= 0.9f;
		cropH *= 0.9f;
		crop.set((width - cropW) / 2, (height - cropH) / 2, (width + cropW) / 2, (height + cropH) / 2);
	}

	/** Moves the crop frame, or with a free ratio resizes it from the corner that was touched. */
	private void moveCrop(float dx, float dy) {
		if (cropCorner < 0) {
			// The move is clamped so the frame stays inside the photo.
			crop.offset(Math.max(-crop.left, Math.min(width - crop.right, dx)), Math.max(-crop.top, Math.min(height - crop.bottom, dy)));
			return;
		}
		// Even corners move the left edge and corners 0 and 1 the top, and each edge stops a tenth
		// of the smaller side from the opposite one.
		float min = Math.min(width, height) / 10f;
		if (cropCorner % 2 == 0) crop.left = Math.max(0, Math.min(crop.right - min, crop.left + dx));
		else crop.right = Math.min(width, Math.max(crop.left + min, crop.right + dx));
		if (cropCorner < 2) crop.top = Math.max(0, Math.min(crop.bottom - min, crop.top + dy));
		else crop.bottom = Math.min(height, Math.max(crop.top + min, crop.bottom + dy));
	}

	private float stretch() {
		// 1 at slider 0, 2 at 100.
		return 1 + value / 100f;
	}

	/** A row of the taller preview, back in the photo's rows. */
	private float tallerToPhoto(float y) {
		// This undoes makeTaller's stretch. With the top at 450, a band of 300 and stretch 1.5,
		// preview row 600 maps to 550 and row 1000 to 850.
		float top = Math.min(line1, line2), band = Math.abs(line2 - line1), f = stretch();
		if (y <= top)
			return y;
		if (y <= top + band * f)
			return top + (y - top) / f;
		return y - band * (f - 1);
	}

	/** The photo with the band between the two lines stretched down by the slider. */
	private void makeTaller() {
		// The photo is drawn in three strips, with the middle one stretched. A 1000-row photo with
		// a 300-row band at slider 50 gets a 450-row band and a 1150-row preview.
		int top = Math.round(Math.min(line1, line2)), bottom = Math.round(Math.max(line1, line2));
		int band = Math.round((bottom - top) * stretch());
		preview = Bitmap.createBitmap(width, height - (bottom - top) + band, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(preview);
		canvas.drawBitmap(photoBitmap, new Rect(0, 0, width, top), new Rect(0, 0, width, top), paint);
		canvas.drawBitmap(photoBitmap, new Rect(0, top, width, bottom), new Rect(0, top, width, top + band), paint);
		canvas.drawBitmap(photoBitmap, new Rect(0, bottom, width, height), new Rect(0, top + band, width, preview.getHeight()), paint);
		invalidate();
	}

	// ---------------------------------------------------------------- drawing

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (photoBitmap == null || photoBitmap.isRecycled())
			return;
		// skipDraw also hides the preview and shows photoBitmap as it is.
		Bitmap shown = !skipDraw && preview != null ? preview : photoBitmap;
		float scale = layoutPhoto(shown);
		canvas.drawBitmap(shown, null, photoRect, paint);
		if (skipDraw)
			return;
		canvas.save();
		// After this, drawing is in photo pixels, so stickers, the crop frame and the lines use
		// photo coordinates.
		canvas.translate(photoRect.left, photoRect.top);
		canvas.scale(scale, scale);
		overlay.draw(canvas);
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		// Divided by the scale so the line is 3 pixels wide on screen.
		linePaint.setStrokeWidth(3 / scale);
		linePaint.setColor(0xFFE91E63);
		if (mode == 1) {
			Paint dim = new Paint();
			dim.setColor(0x88000000);
			// Four dark rectangles cover everything outside the frame.
			canvas.drawRect(0, 0, width, crop.top, dim);
			canvas.drawRect(0, crop.bottom, width, height, dim);
			canvas.drawRect(0, crop.top, crop.left, crop.bottom, dim);
			canvas.drawRect(crop.right, crop.top, width, crop.bottom, dim);
			canvas.drawRect(crop, linePaint);
		} else if (mode == 26) {
			// The lower line is drawn where the stretched band ends in the preview.
			float top = Math.min(line1, line2), bottom = top + Math.abs(line2 - line1) * stretch();
			canvas.drawLine(0, top, shown.getWidth(), top, linePaint);
			canvas.drawLine(0, bottom, shown.getWidth(), bottom, linePaint);
		}
		drawSparkle(canvas);
		canvas.restore();
	}

	/** Fits the shown bitmap to the view, centred; returns the scale. */
	private float layoutPhoto(Bitmap shown) {
		// The photo is fitted inside the view and centred, and photoRect is written for
		// handleTouch as well. A 1080x1920 view showing 3000x4000 gets scale 0.36, 1080x1440 drawn
		// from y 240.
		float scale = Math.min(getWidth() / (float) shown.getWidth(), getHeight() / (float) shown.getHeight());
		float drawnW = shown.getWidth() * scale, drawnH = shown.getHeight() * scale;
		photoRect.set((getWidth() - drawnW) / 2, (getHeight() - drawnH) / 2, (getWidth() + drawnW) / 2, (getHeight() + drawnH) / 2);
		return scale;
	}

	/** Three stars turning round each face (or the middle) for a moment, growing and fading. */
	private void drawSparkle(Canvas canvas) {
		if (animStart < 0 || animBitmaps == null)
			return;
		// t runs from 0 to 1 over 1.5 seconds, then the sparkle stops.
		float t = (SystemClock.uptimeMillis() - animStart) / 1500f;
		if (t >= 1) {
			animStart = -1;
			return;
		}
		float[] rects = faceRects;
		int faces = rects == null ? 0 : faceCount;
		// Stars are an eighth of the smaller side times 0.5 to 1.5, largest and most opaque
		// halfway.
		float size = Math.min(photoBitmap.getWidth(), photoBitmap.getHeight()) / 8f * (0.5f + (float) Math.sin(Math.PI * t));
		Paint starPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		starPaint.setAlpha((int) (255 * Math.sin(Math.PI * t)));
		// With no faces, one ring is drawn round the middle of the photo.
		for (int f = 0; f < Math.max(1, faces); f++) {
			float cx = faces > 0 ? (rects[f * 4] + rects[f * 4 + 2]) / 2 : photoBitmap.getWidth() / 2f;
			float cy = faces > 0 ? (rects[f * 4 + 1] + rects[f * 4 + 3]) / 2 : photoBitmap.getHeight() / 2f;
			float reach = faces > 0 ? (rects[f * 4 + 2] - rects[f * 4]) / 2 : size * 1.5f;
			for (int k = 0; k < animBitmaps.length; k++) {
				// The stars are evenly spaced and the ring turns half a circle over the run.
				double angle = k * 2 * Math.PI / animBitmaps.length + t * Math.PI;
				float sx = cx + (float) Math.cos(angle) * reach, sy = cy + (float) Math.sin(angle) * reach;
				canvas.drawBitmap(animBitmaps[k], null, new RectF(sx - size / 2, sy - size / 2, sx + size / 2, sy + size / 2), starPaint);
			}
		}
		// Asks for the next frame until t reaches 1.
		postInvalidateOnAnimation();
	}

	/** Images over the photo, in photo pixels, moved by touch until they are merged into it. */
	public class Overlay {
		/**
		 * images and places are parallel lists; the same index is one sticker and its rectangle in
		 * photo pixels.
		 */
		final List<Bitmap> images = new ArrayList<Bitmap>();
		final List<RectF> places = new ArrayList<RectF>();

		/** Adds the image over the middle of the photo, a third of the photo's smaller side across. */
		public void addImage(Bitmap bitmap, String path) {
			if (photoBitmap == null)
				return;
			float side = Math.min(photoBitmap.getWidth(), photoBitmap.getHeight()) / 3f;
			// A 300x150 image on a 1200x900 photo keeps scale 1, its longer side already a third
			// of 900.
			float scale = side / Math.max(bitmap.getWidth(), bitmap.getHeight());
			float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
			float cx = photoBitmap.getWidth() / 2f, cy = photoBitmap.getHeight() / 2f;
			images.add(bitmap);
			places.add(new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2));
			invalidate();
		}

		int indexAt(float x, float y) {
			// Searches from the last one drawn, so the topmost sticker under the finger wins.
			for (int i = places.size() - 1; i >= 0; i--)
				if (places.get(i).contains(x, y))
					return i;
			return -1;
		}

		void draw(Canvas canvas) {
			for (int i = 0; i < images.size(); i++)
				canvas.drawBitmap(images.get(i), null, places.get(i), paint);
		}

		void merge(Bitmap target) {
			// Drawn with the view's paint into the target, then the list is emptied.
			draw(new Canvas(target));
			clear();
		}

		void clear() {
			images.clear();
			places.clear();
		}
	}

	/** Adds a sticker from the assets over the photo. */
	public void addSticker(String assetPath) {
		Bitmap sticker = ResMgr.getBitmapPath(assetPath, 1);
		// An image that fails to load is not added.
		if (sticker != null)
			overlay.addImage(sticker, assetPath);
	}
}
