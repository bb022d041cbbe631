/*
 * Runs a photo editor screen. A picked or passed-in photo is decoded off the UI thread, copied row
 * by row into native image layers through NativeFunc, and drawn and edited by an MEditorView. A
 * top menu opens one of four tool bars. Each tool calls enterEditMode, which copies the current
 * photo into native level 1, loads that mode's thumbnail items in the background and starts the
 * mode on the editor view. exitEditMode keeps the result or copies level 1 back. Saving writes a
 * PNG under AppMain.saveDir, then shows the save view, opens a share chooser or closes.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;
import com.prinotra.android.BestieCam.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Photo editing screen: image edits, beauty tools, decorations and filters.
 */
public class BeautyEditor extends Activity{
	
	/**
	 * Assigned in onCreate and used as the Context by the static helpers, dialogs, listeners and
	 * background tasks. It always points at the most recently created editor.
	 */
	public static BeautyEditor instance = null;
	/**
	 * Because it is static, it outlives a single editor within one process. Only the first photo
	 * loaded after process start goes through runFirstLaunchRetouch. loadNewPhoto clears the flag
	 * there, and every later photo only gets detectFacesAsync.
	 */
	public static boolean firstLaunch = true;		// beware as static running in background ...
	/**
	 * Selects what the sign-in listener set in onResume does after signing in. True shares the app
	 * link; false posts the saved photo with shareComment. The share-app dialog sets it true and
	 * the save view's post button sets it false, each just before starting sign-in.
	 */
	private boolean shareAppLinkOnSignIn = true;
	/**
	 * Text for a photo post. It is taken from the save view's input, or from the app_share_msg
	 * string when the input is empty, and the sign-in listener reuses it for a post made after
	 * signing in.
	 */
	private String shareComment = "";
	
	/**
	 * Path of the last saved file, built as AppMain.saveDir plus fileName. The save view's share
	 * buttons and the photo post all act on this path, so they always send whatever was saved
	 * last.
	 */
	public String sharedFilePath = null;
	/**
	 * Null means the next save builds a new time-stamped name. Once the name is set, later saves
	 * of the same photo overwrite that file. Choosing a new photo from the save view resets both
	 * this name and sharedFilePath to null.
	 */
	public String fileName = null;
	/**
	 * Set from worker threads by runFirstLaunchRetouch and detectFacesAsync. When it is above
	 * zero, renderToBitmap uses the first face rectangle instead of the whole photo as its source.
	 */
	private int faceCount = 0;
	/**
	 * Filled by NativeFunc.facialDetect, which is called with this array and the value 5.
	 * renderToBitmap reads only the first four entries and passes them to Rect.set as left, top,
	 * right and bottom.
	 */
	private float[] faceRects = new float[20];
	
	public ViewGroup photoLayout;
	public ViewGroup mainLayout; 		// Main UI Layout
	public ViewGroup editLayout; 		// Edit UI Layout
	public ViewGroup saveLayout; 		// Save UI Layout
	
	
	/**
	 * The tag of vMainBar holds whichever of the four tool bars below is open, or null when none
	 * is. Each tool bar's tag holds its menu icon, and that icon's tag holds its label. A handler
	 * can therefore reset the colors of the previously open bar from the bar alone.
	 */
	private ViewGroup vMainBar;
	private ViewGroup vImageBar;
	private ViewGroup vBeautyBar;
	private ViewGroup vDecorBar;
	private ViewGroup vFilterBar;
	private ViewGroup vTopBar;
	
	private TextView editTitleView;
	private TextView messageTextView;
	private TextView valueTextView;
	private ImageButton extraButton1;
	private ImageButton extraButton2;
	private ImageView autoRetouchIcon;
	
	
	private ViewGroup vEtTopBar;
	private ViewGroup vItemsBar;
	/**
	 * Holds the item views built by buildSubItemViews. Its tag is the currently highlighted item
	 * layout, or null. initSubItems and exitEditMode both empty it.
	 */
	private ViewGroup vItemsBox;
	/**
	 * A sliding panel holding the sticker grid. showStickerPanel opens it for modes 40 and 45, and
	 * enterEditMode hides it whenever a mode starts.
	 */
	private ViewGroup vStickerBar;

	private SeekBar mainSeekBar;		// Offer slider control
	private MEditorView editorView = null; // Set view, canvas for draw image
	/**
	 * Items of the current edit mode. initSubItems rebuilds the list and exitEditMode clears it.
	 * Each item's thumb bitmap is recycled before the list is cleared, and exitEditMode removes
	 * the item views first.
	 */
	private List<EditItem> editItems = new ArrayList<EditItem>();
	
	private GridView quickGrid = null;
	private TextView quickTitleView = null;
	/**
	 * Asset paths for the sticker grid, filled by showStickerPanel. A grid tap uses the tapped
	 * position as an index into this list, so the adapter must be given the same list.
	 */
	private List<String> quickPaths = new ArrayList<String>();
	private GridItemAdapter quickAdapter = null;
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult switches on. A cancelled
	 * requestOpenPhoto result finishes the activity.
	 */
	public final int requestOpenPhoto = 5001;
	public final int requestOverlayImage = 5002;
	public final int requestTextOverlay = 5003;
	public final int requestExtra = 5004;
	
	private final int colorActive = Color.rgb(255, 35, 145); // Color: pink
	private final int colorDark = Color.rgb(72, 72, 72); // Color: dark grey
	private final int colorLight = Color.rgb(145, 145, 145); // Color: light grey
	
	public boolean inEditMode = false; 	// If false = UI at main view.
									// If true = UI at edit view.
	public int currentMode = -1; 	// Define which edit mode doing at editLayout view
	
	/** Here detect if have change need to save photo. */
	private boolean unsavedChanges = false;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initViews because initViews finds every view by id.
		// instance is assigned before it as well, since the helpers called there use instance as
		// their Context.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beauty_editor);
		instance = this;
		//
		initViews();
		AppUtil.changeAppBrightness(instance, 0.60f);
		
		// Actions on creating new Bestie Editor instance
		try {
			// A Mode extra equal to "EXTERNAL" together with a data Uri loads that photo directly.
			// Any other extra, or EXTERNAL without a Uri, opens the image picker instead, and
			// cancelling the picker later finishes the activity in onActivityResult.
			Intent intent = this.getIntent();
			String action = (String)intent.getExtras().get("Mode");
			// Bestie Cam capture/pick photo then go to Bestie Editor.
			if (action!=null && action.equals("EXTERNAL")) {
				Uri uri = intent.getData();
				if (uri!=null) {
					loadNewPhoto("EXTERNAL", uri);
				} else
					openImagePicker(requestOpenPhoto);
			} else
				openImagePicker(requestOpenPhoto);
		} catch (Exception ex) {	ex.printStackTrace(); }
	}

	
	
	/** 
	 * Number of views in Bestie Editor:
	 * - View 1 - Options items the design for: Image Edit, Photo Correction, Image Adjust, Image Structural, Features on photo
	 * - View 2 - Do edit on photo directly
	 * - View 3 - Save view
	 */
	public void initViews() {
		// Order matters here. editorView is created before initEditViews, which hands it the hint
		// view and wires the slider to it, and before every button handler that forwards to it.
		photoLayout = (ViewGroup) findViewById(R.id.photoLayout);
		mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
		editLayout = (ViewGroup) findViewById(R.id.editLayout);
		saveLayout = (ViewGroup) findViewById(R.id.saveLayout);
		
		vTopBar = (ViewGroup) findViewById(R.id.vTopBar);
		vMainBar = (ViewGroup) findViewById(R.id.vMainBar);
		vBeautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		vImageBar = (ViewGroup) findViewById(R.id.vImageBar);
		vDecorBar = (ViewGroup) findViewById(R.id.vDecorBar);
		vFilterBar = (ViewGroup) findViewById(R.id.vFilterBar);
		
		// EditorView
		editorView = new MEditorView(instance); // Set view, canvas for draw image
		// The three decoded star bitmaps are given to the editor view for its animation. setEtMode
		// receives 0, and the listener's back and close callbacks are left empty, so the editor
		// view cannot close the screen through them.
		Bitmap[] animBit = { BitmapFactory.decodeResource(getResources(),R.drawable.star2_blue), // Inits animation image array
				BitmapFactory.decodeResource(getResources(), R.drawable.star2_red),
				BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow) };
		editorView.setAnimBitmaps(animBit);
		editorView.setEtMode(0);
		editorView.setListener(new EditorEvents.Listener() {
			@Override
			public void onBack() {
			}
			@Override
			public void onClose() {
			}
		});
		
		// The editor view fills photoLayout from its top edge. releasePhoto later removes every
		// child of photoLayout, this view included.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		photoLayout.addView(editorView, params1);
		
		// Upper toolbar buttons...
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		// With unsaved changes, back asks through showSaveDialog. Otherwise the editor view is
		// released before the activity finishes. onKeyDown applies the same rule to the hardware
		// back key when no edit or save view is showing.
		vBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				if (unsavedChanges)
					showSaveDialog();
				else {
					editorView.release();
					finish(); // Close app
				}
			}
		});
		
		// Share saves first with action 1, and saveAndShare opens the share chooser only after the
		// save succeeds. Save uses action 0, which shows the save view and the saved-photo dialog
		// instead.
		ImageButton imageButton = (ImageButton) findViewById(R.id.btShare);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				saveAndShare(1);
			}
		});
		
		imageButton = (ImageButton) findViewById(R.id.btSave);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				saveAndShare(0); // Save....
			}
		});
		
		final Button compareButton = (Button) findViewById(R.id.btCompare);
		// Press-and-hold compare. On down, editor drawing is skipped and native level 0, as
		// written by nativeInitPhoto, is copied into the editor bitmap. On up, drawing resumes and
		// level 1 is copied back. Returning true keeps the following up event coming to this
		// listener.
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					compareButton.setBackgroundResource(R.drawable.btn_round_on);
					editorView.setSkipDraw(true);
					fetchNativePhoto(0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					compareButton.setBackgroundResource(R.drawable.btn_round_off);
					editorView.setSkipDraw(false);
					fetchNativePhoto(1);
				}
				return true;
			}
		});
		
		// First Create views
		initEditViews();
		//
		initMenuBar();
		//
		initBeautyButtons();
		initImageButtons();
		initDecorButtons();
		initFilterButtons();
		//
		initSaveView();
		//
		initQuickGrid();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("BeautyEditor", "### onStart().....");
	}
	
	public void initEditViews() {
		// Finds the edit view's controls and wires them to editorView. initViews must therefore
		// have created the editor view before this runs.
		vEtTopBar = (ViewGroup) findViewById(R.id.vEtTopBar);
		editTitleView = (TextView) findViewById(R.id.tvEtTitle); // To show editor mode title
		
		vItemsBar = (ViewGroup) findViewById(R.id.vItemsBar);
		vItemsBox = (ViewGroup) findViewById(R.id.vItemsBox);
		vStickerBar = (ViewGroup) findViewById(R.id.vStickerBar);
		
		valueTextView = (TextView) findViewById(R.id.tvShowVal); // To show value in slider
		messageTextView = (TextView) findViewById(R.id.tvShowMsg); // To show message on the screen
		final ImageView hintView = (ImageView) findViewById(R.id.ivEtHint); // To show hint on screen
		editorView.setHintView(hintView);
		
		final Button compareButton = (Button) findViewById(R.id.btEtCompare);
		// The same compare gesture as on the main screen, except that release copies native level
		// 2 back rather than the level 1 snapshot taken by enterEditMode.
		compareButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					compareButton.setBackgroundResource(R.drawable.btn_round_on);
					editorView.setSkipDraw(true);
					fetchNativePhoto(0); // Show the original photo
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					compareButton.setBackgroundResource(R.drawable.btn_round_off);
					editorView.setSkipDraw(false); // Enable draw as default
					fetchNativePhoto(2);
				}
				return true;
			}
		});
		
		extraButton1 = (ImageButton) findViewById(R.id.btEtExtra);
		// Each extra button passes its index, 1 or 2, to the editor view. initSubItems decides per
		// mode which button is shown and with which icon, and enterEditMode hides both buttons at
		// the start of every mode.
		extraButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				editorView.onExtraButton(1);
			}
		});
		extraButton2 = (ImageButton) findViewById(R.id.btEtExtra2);
		extraButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				editorView.onExtraButton(2);
			}
		});
		
		// LightingColorFilter multiplies each RGB channel by the given color and adds 1. Both
		// icons therefore start tinted dark grey until setExtraButtonState changes them.
		extraButton1.setColorFilter(new LightingColorFilter(colorDark, 1));
		extraButton2.setColorFilter(new LightingColorFilter(colorDark, 1));
		
		mainSeekBar = (SeekBar) findViewById(R.id.sbMainVal);
		// The value text and onSliderChanged react only to user drags, so the setProgress calls
		// made by initSubItems never reach the editor. onSliderReleased receives the final value
		// once, when the finger lifts, and the value text is hidden again at that point.
		mainSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				valueTextView.setVisibility(View.GONE);
				editorView.onSliderReleased(progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if  ( fromUser ) {
		             valueTextView.setText("" + progress);
		             valueTextView.setVisibility(View.VISIBLE);
		             editorView.onSliderChanged(progress);
		         }
			}
		});
		
		// Cancel leaves the mode with bDone false. exitEditMode then copies the level 1 snapshot
		// back over the editor bitmap.
		ImageButton imageButton = (ImageButton) findViewById(R.id.btEtCancel);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				exitEditMode(false);
			}
		});
		
		// Done keeps the result and marks the photo as changed. Back or home will then ask whether
		// to save before closing.
		imageButton = (ImageButton) findViewById(R.id.btEtDone);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				exitEditMode(true);
				unsavedChanges = true;
				Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/** 
	 * Init button on the top menu bar for user choose !
	 * Including Image button, Beauty button, Decorate icon button, Filter button and again...
	 */
	public void initMenuBar() {
		// Builds the tag chain for each bar: the bar's tag is its icon and the icon's tag is its
		// label. The click handlers rely on this chain to recolor whichever bar was open before.
		final ImageView editIcon = (ImageView) findViewById(R.id.ivMbEdit);
		final TextView editLabel = (TextView) findViewById(R.id.tvMbEdit);
		vImageBar.setTag(editIcon); // Set this value to get future them selected the Edit button...
		editIcon.setTag(editLabel);
		
		final ImageView beautyIcon = (ImageView) findViewById(R.id.ivMbBeauty);
		final TextView beautyLabel = (TextView) findViewById(R.id.tvMbBeauty);
		vBeautyBar.setTag(beautyIcon);
		beautyIcon.setTag(beautyLabel);
		
		final ImageView decorIcon = (ImageView) findViewById(R.id.ivMbDecor);
		final TextView decorLabel = (TextView) findViewById(R.id.tvMbDecor);
		vDecorBar.setTag(decorIcon);
		decorIcon.setTag(decorLabel);
		
		final ImageView filterIcon = (ImageView) findViewById(R.id.ivMbFilter);
		final TextView filterLabel = (TextView) findViewById(R.id.tvMbFilter);
		vFilterBar.setTag(filterIcon);
		filterIcon.setTag(filterLabel);
		
		// Here set listener for button clicked...
		View vMbEdit = findViewById(R.id.vMbEdit);
		// Tapping the button of the open bar closes that bar and clears the tag. Tapping any other
		// button closes the open bar, found through vMainBar's tag, and opens this one in the
		// active pink color. The three handlers below repeat these steps for their own bars.
		vMbEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				ViewGroup selectedBar = (ViewGroup) vMainBar.getTag();
				if (selectedBar == vImageBar) { // If Click to current is Image Edit bar add selected...
					vImageBar.setVisibility(View.GONE); // Then hide Image Edit bar...
					editIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
					editLabel.setTextColor(colorDark);
					vMainBar.setTag(null); // And set null tag.
				} else {
					if (selectedBar!=null) { // If current selected is another bar above like beauty, decor, filter...
						selectedBar.setVisibility(View.GONE);
						ImageView selectedIcon = (ImageView) selectedBar.getTag();
						selectedIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
						((TextView)selectedIcon.getTag()).setTextColor(colorDark);
					}
					vImageBar.setVisibility(View.VISIBLE); // Show up option value of image edit mode: Like Crop, Rotate/Flip, Adjust, Exposure...
					editIcon.setColorFilter(new LightingColorFilter(colorActive, 1));
					editLabel.setTextColor(colorActive);
					vMainBar.setTag(vImageBar);
				}
			}
		});
		
		View vMbBeauty = findViewById(R.id.vMbBeauty);
		vMbBeauty.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				ViewGroup selectedBar = (ViewGroup) vMainBar.getTag();
				if (selectedBar == vBeautyBar) {
					vBeautyBar.setVisibility(View.GONE);
					beautyIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
					beautyLabel.setTextColor(colorDark);
					vMainBar.setTag(null);
				} else {
					if (selectedBar!=null) {
						selectedBar.setVisibility(View.GONE);
						ImageView selectedIcon = (ImageView) selectedBar.getTag();
						selectedIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
						((TextView)selectedIcon.getTag()).setTextColor(colorDark);
					}
					vBeautyBar.setVisibility(View.VISIBLE);
					beautyIcon.setColorFilter(new LightingColorFilter(colorActive, 1));
					beautyLabel.setTextColor(colorActive);
					vMainBar.setTag(vBeautyBar);
				}
			}
		});
		
		View vMbDecor = findViewById(R.id.vMbDecor);
		vMbDecor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				ViewGroup selectedBar = (ViewGroup) vMainBar.getTag();
				if (selectedBar == vDecorBar) {
					vDecorBar.setVisibility(View.GONE);
					decorIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
					decorLabel.setTextColor(colorDark);
					vMainBar.setTag(null);
				} else {
					if (selectedBar!=null) {
						selectedBar.setVisibility(View.GONE);
						ImageView selectedIcon = (ImageView) selectedBar.getTag();
						selectedIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
						((TextView)selectedIcon.getTag()).setTextColor(colorDark);
					}
					vDecorBar.setVisibility(View.VISIBLE);
					decorIcon.setColorFilter(new LightingColorFilter(colorActive, 1));
					decorLabel.setTextColor(colorActive);
					vMainBar.setTag(vDecorBar);
				}
			}
		});
		
		View vMbFilter = findViewById(R.id.vMbFilter);
		vMbFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				ViewGroup selectedBar = (ViewGroup) vMainBar.getTag();
				if (selectedBar == vFilterBar) {
					vFilterBar.setVisibility(View.GONE);
					filterIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
					filterLabel.setTextColor(colorDark);
					vMainBar.setTag(null);
				} else {
					if (selectedBar!=null) {
						selectedBar.setVisibility(View.GONE);
						ImageView selectedIcon = (ImageView) selectedBar.getTag();
						selectedIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
						((TextView)selectedIcon.getTag()).setTextColor(colorDark);
					}
					vFilterBar.setVisibility(View.VISIBLE);
					filterIcon.setColorFilter(new LightingColorFilter(colorActive, 1));
					filterLabel.setTextColor(colorActive);
					vMainBar.setTag(vFilterBar);
				}
			}
		});
		
		// Set color Default!!!! Below
		editIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
		beautyIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
		decorIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
		filterIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
	}
	
	public void initSaveView() {
		// Only hides the save view. fileName is kept, so saving again from the main view
		// overwrites the same file.
		ImageButton imageButton = (ImageButton) findViewById(R.id.btSvBack);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				saveLayout.setVisibility(View.GONE);
			}
		});
		
		imageButton = (ImageButton) findViewById(R.id.btSvBeauty);
		// Starts over with another photo. It clears the saved name and path so the next save
		// creates a new file, closes any open tool bar, releases the editor view and reopens the
		// picker. Cancelling that picker finishes the activity.
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				fileName = null;
				sharedFilePath = null;
				saveLayout.setVisibility(View.GONE);
				
				ViewGroup selectedBar = (ViewGroup) vMainBar.getTag();
				if (selectedBar!=null) {
					selectedBar.setVisibility(View.GONE);
					ImageView selectedIcon = (ImageView) selectedBar.getTag();
					selectedIcon.setColorFilter(new LightingColorFilter(colorDark, 1));
					((TextView)selectedIcon.getTag()).setTextColor(colorDark);
				}
				vMainBar.setTag(null);
				
				editorView.release();
				// Start open image in Gallery app..
				openImagePicker(requestOpenPhoto);
			}
		});
		
		imageButton = (ImageButton) findViewById(R.id.btSvHome);
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				editorView.release();
				finish(); // Close app its self...
			}
		});
		
		final EditText commentInput = (EditText) findViewById(R.id.etSvComment);
		// The input is prefilled with the last comment used, so a repeated post keeps the earlier
		// text.
		commentInput.setText(shareComment);
		
		final Button facebookButton = (Button) findViewById(R.id.btSvFacebook);
		facebookButton.setVisibility(View.VISIBLE);
		facebookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires a connection. When already signed in, the saved file is posted at once.
				// Otherwise shareAppLinkOnSignIn is set false so that the listener registered in
				// onResume posts this photo after sign-in completes.
				if ( !SysHelper.hasInternet() ) 
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				else {
					try {
						shareComment = commentInput.getText().toString();
						shareComment = shareComment.length()>0? shareComment: AppUtil.getStringRS(R.string.app_share_msg);
						if (FbMgr.isSignedIn())
							FbMgr.postPhotoToWall(sharedFilePath, shareComment);
						else {
							shareAppLinkOnSignIn = false;
							FbMgr.signIn();
						}
					} catch (Exception ex) { ex.printStackTrace(); }
				}
			}
		});
		
		Button button = (Button) findViewById(R.id.btSvGPlus);
		button.setVisibility(View.GONE);
		
		button = (Button) findViewById(R.id.btSvInsta);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.shareToInstagram(instance, sharedFilePath);
			}
		});
		
		button = (Button) findViewById(R.id.btSvShmore);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, sharedFilePath);
			}
		});
		
	}
	
	/** Action of beauty buttons */
	public void initBeautyButtons() {
		// Auto retouch opens mode 20. Its icon is tinted purple with the same multiply filter used
		// for the menu icons.
		autoRetouchIcon = (ImageView)findViewById(R.id.ivBbAutoRet);
		View autoRetouch = findViewById(R.id.vBbAutoRet);
		autoRetouch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				enterEditMode(20, -1);
			}
		});
		int purple = Color.parseColor("#9051db");
		autoRetouchIcon.setColorFilter(new LightingColorFilter(purple, 1));
		
		// Smooth skin
		View vBbSmooth = findViewById(R.id.vBbSmooth);
		vBbSmooth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        showClickAd();
		        enterEditMode(21, -1);
			}
		});
		
		// Whiten skin
		View vBbWhiten = findViewById(R.id.vBbWhiten);
		vBbWhiten.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				enterEditMode(22, -1);
			}
		});
		
		// Face reshape
		View vBbReshape = findViewById(R.id.vBbReshape);
		vBbReshape.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				enterEditMode(23, -1);
			}
		});
		
		// Slim body
		View vBbSlim = findViewById(R.id.vBbSlim);
		vBbSlim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				enterEditMode(24, -1);
			}
		});

		// Remove blemish
		View vBbBlemish = findViewById(R.id.vBbBlemish);
		vBbBlemish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				enterEditMode(25, -1);
			}
		});

		// Taller Leg
		View vBbTaller = findViewById(R.id.vBbTaller);
		// The taller-leg mode, 26, stays behind the share lock. While AppShare reports the feature
		// as locked, a tap shows the share dialog instead, and the button uses the lock
		// background. unlockShareFeatures swaps the background once the feature is unlocked.
		vBbTaller.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAd();
				if (AppShare.isFeaLock(AppShare.shareFeature))
					showShareAppDialog();
				else
					enterEditMode(26, -1);
			}
		});
		if (AppShare.isFeaLock(AppShare.shareFeature))
			vBbTaller.setBackgroundResource(R.drawable.btn_lock_state);
		else
			vBbTaller.setBackgroundResource(R.drawable.btn_item_state);
	}
	
	/** Action of Image buttons */
	public void initImageButtons() {
        // Image Crop
        View vImCrop = findViewById(R.id.vImCrop);
        // The second argument of enterEditMode is the item index to preselect. Crop preselects
        // item 1, focus item 0, and the other image tools pass -1, meaning none is preselected.
        vImCrop.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(1, 1);
          }
        });
        
        // Image Rotate/ Flip
        View vImRotate = findViewById(R.id.vImRotate);
        vImRotate.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(2, -1);
          }
        });
        
        // Adjust Reflect
        View vImAdjust = findViewById(R.id.vImAdjust);
        vImAdjust.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(3, -1);
          }
        });
        
        // Exposure Light
        View vImExposure = findViewById(R.id.vImExposure);
        vImExposure.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(4, -1);
          }
        });
        
        // Focus Blur
        View vImFocus = findViewById(R.id.vImFocus);
        vImFocus.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(5, 0);
          }
        });
        
        // Splash Color
        View vImSplash = findViewById(R.id.vImSplash);
        vImSplash.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(7, -1);
          }
        });
        
        // Dodge Whiten
        View vImWhiten = findViewById(R.id.vImWhiten);
        vImWhiten.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(8, -1);
          }
        });
        
        // Tilt Blur
        View vImBlur = findViewById(R.id.vImBlur);
        vImBlur.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(9, -1);
          }
        });
    }
	
	/** Action of Decor buttons */
	public void initDecorButtons() {
		// Funny Face
        View vDcFunFace = findViewById(R.id.vDcFunFace);
        // Sticker and funny-face modes (40 and 45) use multi-select items and the sticker panel.
        // Frames, Christmas frames and flares (42, 50 and 43) get larger image-only items, and
        // their first item is loaded at type 1 rather than 8.
        vDcFunFace.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(45, -1);
          }
        });
        
        // Frame
        View vDcFrame = findViewById(R.id.vDcFrame);
        vDcFrame.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(42, -1);
          }
        });
        
        // Frame Xmas
        View vDcFrmXmas = findViewById(R.id.vDcFrmXmas);
        vDcFrmXmas.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(50, -1);
          }
        });
        
        // Flare
        View vDcFlare = findViewById(R.id.vDcFlare);
        vDcFlare.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(43, -1);
          }
        });
        
        // Sticker 
        View vDcSticker = findViewById(R.id.vDcSticker);
        vDcSticker.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
        	  showClickAd();
        	  enterEditMode(40, -1);
          }
        });
        
        // Text
        View vDcText = findViewById(R.id.vDcText);
        vDcText.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
          }
        });

        // Draw
        View vDcDraw = findViewById(R.id.vDcDraw);
        vDcDraw.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
          }
        });
	}
	
	/** Action of Filter buttons */
	public void initFilterButtons() {
		// Sweet
        View vFbSweet = findViewById(R.id.vFbSweet);
        // Each filter mode preselects item 0. initSubItems redraws that first item's thumbnail
        // from the photo itself, and buildSubItemViews gives filter items 60 dp rows.
        vFbSweet.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(60, 0);
          }
        });
        
        // Spark
        View vFbSpark = findViewById(R.id.vFbSpark);
        vFbSpark.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            enterEditMode(61, 0);
          }
        });
        
        // Insta
        View vFbInsta = findViewById(R.id.vFbInsta);
        vFbInsta.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            showClickAd();
            // Same share lock as the taller-leg button: a locked feature shows the share dialog,
            // and unlockShareFeatures later swaps the lock background.
            if (AppShare.isFeaLock(AppShare.shareFeature))
              showShareAppDialog();
            else 
              enterEditMode(62, 0);
          }
        });
        if (AppShare.isFeaLock(AppShare.shareFeature))
        	vFbInsta.setBackgroundResource(R.drawable.btn_lock_state);
        else
        	vFbInsta.setBackgroundResource(R.drawable.btn_item_state);
	}
	
	/** Run face detection and automatic retouch on first launch */
	public void runFirstLaunchRetouch(final Bitmap bitmap) {
		// Work runs under the loading view. On the worker thread, faces are detected into
		// faceRects, then nativeAutoRetouch runs on the bitmap between onStartEditor(20) and
		// onEndEditor(1). Any exception makes the result 0.
		Log.d("BeautyEditor", "# runFirstLaunchRetouch... ");
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
			}
			@Override
			protected Integer doInBackground(Void... params) {
				int detected;
				try {
					faceCount = NativeFunc.facialDetect(faceRects, 5);
					NativeFunc.onStartEditor(20);
					ImageProc.nativeAutoRetouch(bitmap, 2, 30);
					NativeFunc.onEndEditor(1);
					detected = faceCount;
				} catch(Exception ex){ ex.printStackTrace(); detected = 0; }
				return detected;
			}
			@Override
			protected void onPostExecute(Integer faceCount) {
				applyResult(faceCount);
			}
			// onPostExecute delegates here on the UI thread, and the super call is AsyncTask's own
			// onPostExecute. The editor receives the shared face fields, or no faces when the
			// count is 0, and then enters mode 20.
			protected void applyResult(Integer faceCount) {
				super.onPostExecute(faceCount);
				AppUtil.hideLoading();
				if (faceCount>0) {
					editorView.setFaces(BeautyEditor.this.faceCount, BeautyEditor.this.faceRects);
				} else {
					editorView.setFaces(0, null);
				}
				editorView.applyMode(20);
				mainLayout.invalidate();
			}
		}.execute();
	}

	/** Copy a native photo layer into the editor bitmap */
	public void fetchNativePhoto( final int nMode ) {
		// Posts to the UI thread, so touch handlers and worker threads alike can call it. Every
		// pixel row of the editor bitmap is overwritten from the chosen native level, and the view
		// is then redrawn.
		runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			        try {
						nativeGetPhoto(editorView.photoBitmap, nMode);
						editorView.invalidate();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			    }
		});
	}
	
	/** Unlock share features */
	public void unlockShareFeatures() {
		// Records the share unlock through AppShare and gives the two locked buttons, taller leg
		// and the Insta filter, their normal background. Their click handlers check AppShare again
		// on each tap, so they open their modes from then on.
		try {
			AppShare.setShared(AppShare.shareFeature);
			View vBbTaller = findViewById(R.id.vBbTaller);
			vBbTaller.setBackgroundResource(R.drawable.btn_item_state);
			View vFbInsta = findViewById(R.id.vFbInsta);
			vFbInsta.setBackgroundResource(R.drawable.btn_item_state);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/** Get value show in SeekBar */
	public int getSliderProgress() {
		return mainSeekBar.getProgress();
	}

	/** Do show value in SeekBar */
	public void setSliderProgress(int val) {
		// Unlike the user-drag path, setting the value here does not call onSliderChanged. The
		// slider is also made visible, which is how initSubItems decides which modes show it.
		mainSeekBar.setProgress(val);
		mainSeekBar.setVisibility(View.VISIBLE);
	}

	/** Set the color and background of an extra button at the right of the screen */
	public void setExtraButtonState(int index, boolean active) {
		try {
			// Index 1 selects extraButton1, and any other index selects extraButton2. Active means
			// a dark icon on the light state background; inactive means a lighter grey icon on the
			// plain light background.
			ImageButton extraButton = (index==1)? extraButton1: extraButton2;
			if (active) {
				extraButton.setColorFilter(new LightingColorFilter(colorDark, 1));
				extraButton.setBackgroundResource(R.drawable.btn_light_state);
			} else {
				extraButton.setColorFilter(new LightingColorFilter(colorLight, 1));
				extraButton.setBackgroundResource(R.drawable.btn_light);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	public void setSliderVisible(boolean visible) {
		if (visible)
			mainSeekBar.setVisibility(View.VISIBLE);
		else
			mainSeekBar.setVisibility(View.GONE);
	}
	
	/** Show a message that fades out */
	public void showHint(String info) {
		// The message is faded out by AnimLib over 1200 ms, so each new hint replaces the previous
		// text.
		messageTextView.setText(info);
		AnimLib.fadeOut(messageTextView, 1200);
	}
	
	/** Intent to open file picker from Gallery App */
	public void openImagePicker(int request) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, request);
			} else {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, request);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/** Do render to Bitmap */
	public void renderToBitmap(Bitmap bmpDstLoc) {
		// Draws the editor photo scaled into bmpDstLoc, and is used for first thumbnails. SRC_IN
		// draws the photo only where the destination already has alpha, so the thumb's own shape
		// masks it. Without faces, a 1280x960 photo becomes the source and is scaled into, say, a
		// 100x100 thumb. With faces, the first face rectangle is the source instead.
		try {
			Canvas canvas = new Canvas(bmpDstLoc);
			Paint bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setStyle(Paint.Style.FILL);
			bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    	int w = editorView.photoBitmap.getWidth();
	    	int h = editorView.photoBitmap.getHeight();
	    	Rect fromRect = new Rect(0,0,w,h);
	    	if (faceCount>0)
	    		fromRect.set( (int)faceRects[0], (int)faceRects[1], (int)faceRects[2], (int)faceRects[3] );
	    	Rect toRect = new Rect(0,0, bmpDstLoc.getWidth(), bmpDstLoc.getHeight());
	    	canvas.drawBitmap(editorView.photoBitmap, fromRect, toRect, bitmapPaint);
		} catch (Exception ex) { ex.printStackTrace();	}
	}

	/**
	 * Run calculate view items
	 * @param nMode
	 * @param nSel: selected mode
	 */
	public void initSubItems( final int nMode , final int nSel ) {
		// Replaces the current mode's items on a worker thread. It recycles the old thumbs, lists
		// the mode's asset folder, loads each thumbnail and derives its label. On the UI thread it
		// then builds the item views, sets up the slider and extra buttons, and starts the mode on
		// the editor view.
		Log.d("BeautyEditor", "# initSubItems... ");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Clearing the views before the old thumbs are recycled in the background keeps
				// any view from drawing a recycled bitmap.
				vItemsBox.removeAllViews();
				mainSeekBar.setVisibility(View.GONE);
				AppUtil.showLoading(instance);
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					for (int i=0; i<editItems.size(); i++) { // Clear all data at current editItems list.
						EditItem item = editItems.get(i);
						if (item.thumb!=null)
							item.thumb.recycle();
						item.thumb = null;
					}
					editItems.clear();
					boolean bFirstNone = false;
					int nType = 2;
					List<String> folderFiles = new ArrayList<String>();
					// The mode chooses the asset folder and the load type. Every listed mode uses
					// type 1 except frames, Christmas frames and flares (42, 50 and 43), which use
					// type 8 and load their first item at type 1. A mode that is not listed leaves
					// the list empty, so no items are built.
					if (nMode == 20) {
						nType = 1;
						ResMgr.getFolderFiles("beauty_retouch_ics", folderFiles);
					} else if (nMode == 21 || nMode == 22 || nMode == 24
							|| nMode == 23 || nMode == 25 || nMode == 26
							|| nMode == 4 || nMode == 8 || nMode == 9
							|| nMode == 7) {
						nType = 1;
						ResMgr.getFolderFiles("beauty_help_ics", folderFiles);
					} else if (nMode == 1) {
						nType = 1;
						ResMgr.getFolderFiles("image_crop_ics", folderFiles);
					} else if (nMode == 2) {
						nType = 1;
						ResMgr.getFolderFiles("image_rotate_ics", folderFiles);
					} else if (nMode == 3) {
						nType = 1;
						ResMgr.getFolderFiles("image_adjust_ics", folderFiles);
					} else if (nMode == 5) {
						nType = 1;
						ResMgr.getFolderFiles("image_focus_ics", folderFiles);
					} else if (nMode == 60) {
						nType = 1;
						ResMgr.getFolderFiles("texfilter_beauty1_ics", folderFiles);
					} else if (nMode == 61) {
						nType = 1;
						ResMgr.getFolderFiles("texfilter_beauty2_ics", folderFiles);
					} else if (nMode == 62) {
						nType = 1;
						ResMgr.getFolderFiles("texfilter_insta_ics", folderFiles);
					} else if (nMode == 40) {
						nType = 1;
						ResMgr.getFolderFiles("decor_stickers", folderFiles);
					} else if (nMode == 45) {
						nType = 1;
						ResMgr.getFolderFiles("decor_funface", folderFiles);
					} else if (nMode == 42) {
						nType = 8;
						bFirstNone = true;
						ResMgr.getFolderFiles("decor_frames", folderFiles);
					} else if (nMode == 50) {
						nType = 8;
						bFirstNone = true;
						ResMgr.getFolderFiles("decor_frames_xmas", folderFiles);
					} else if (nMode == 43) {
						nType = 8;
						bFirstNone = true;
						ResMgr.getFolderFiles("decor_scenes", folderFiles);
					}
					
					for (int i=0; i<folderFiles.size(); i++) { // For each the file path use at above function...
						String assetPath = folderFiles.get(i); // Get path of image
						EditItem item = new EditItem();
						item.index = i;
						item.path = assetPath;
						int type = (i == 0 && bFirstNone)? 1: nType;
						item.thumb = ResMgr.getBitmapPath(assetPath, type); //getting the bitmap
						
						// The first item of filter modes and of mode 20 is overdrawn with the
						// photo itself, so that item previews the current picture.
						if (i == 0 && (MEditorView.isModeFilter(nMode) || 20 == nMode))
							renderToBitmap(item.thumb);
						String fileName = assetPath.substring(assetPath.lastIndexOf('/')+1);
						// Label is the file name without extension and without a two-character "xx-" prefix
						int pos = fileName.lastIndexOf('.');
						// Example: "folder/01-Smooth.png" gives fileName "01-Smooth.png", with the
						// dot at index 9, so the label is first "01-Smooth". Because charAt(2) is
						// '-', the label becomes "Smooth". A name with no dot, or with its dot at
						// index 0, keeps the whole name.
						if (pos>0)
							item.label = fileName.substring(0, pos);
						else
							item.label = fileName;
						if (item.label.length()>2 && item.label.charAt(2)=='-')
							item.label = item.label.substring(3);
						editItems.add(item);
					}
				} catch (Exception ex) { ex.printStackTrace(); }
				// Always returns true, even after an exception. onPostExecute checks the list size
				// instead of this value.
				return true;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				applyResult(result);
			}
			protected void applyResult(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading(); 
				// The slider was hidden in onPreExecute and is reset to 50 here without being
				// shown. Only setSliderProgress shows it: at 2 for 21, 22, 23, 26 and 4; at 60 for
				// 25; at 50 for 5, 7, 8, 9 and 43. Mode 24 gets undo on extra button 1, mode 25
				// undo on button 2, and modes 5 and 7 a swap icon on button 2 marked active.
				if (editItems.size()>0)
					buildSubItemViews(nMode, nSel);
				mainSeekBar.setProgress(50);
				if (nMode == 21 || nMode == 22 || nMode == 23
						|| nMode == 26 || nMode == 4) {
					setSliderProgress(2);
				} else if (nMode == 24) {
					extraButton1.setVisibility(View.VISIBLE);
					extraButton1.setImageResource(R.drawable.ic_extra_undo);
					setExtraButtonState(1, false);
				} else if (nMode == 25) {
					setSliderProgress(60);
					extraButton2.setVisibility(View.VISIBLE);
					extraButton2.setImageResource(R.drawable.ic_extra_undo);
					setExtraButtonState(2, false);
				} else if (nMode == 5 || nMode == 7) {
					setSliderProgress(50);
					extraButton2.setVisibility(View.VISIBLE);
					extraButton2.setImageResource(R.drawable.ic_extra_swap);
					setExtraButtonState(2, true);
				} else if (nMode == 8 || nMode == 9 || nMode == 43) {
					setSliderProgress(50);
				} else if (nMode == 40 || nMode == 45) { // Those mode need edit view with multi sticker...
					if (nSel>=0)
						showStickerPanel(nSel);
				}
				// The editor view starts the mode last, after the items, slider and buttons for
				// that mode are in place.
				editorView.startMode(nMode, nSel);
			}
		}.execute();
	}
	
	/**
	 * Do Build sub items views
	 * @param nMode: edit mode
	 * @param nSel: selected mode
	 */
	public void buildSubItemViews(int nMode, int nSel) {
		try {
			boolean addName = true;
			boolean fullScale = false;
			
			// Default items are 55 dp high with 35 dp icons and a width that fits their content.
			// Frame, Christmas frame and flare items are 55x55 dp with 45 dp icons and no name.
			// Filter items are 60 dp high with 40 dp icons.
			int itemHeight = AppUtil.dp2Px(55);
			int imgSize = AppUtil.dp2Px(35);
			int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
			
			if (nMode == 42 || nMode == 50 || nMode == 43) {
				itemHeight = AppUtil.dp2Px(55);
				imgSize = AppUtil.dp2Px(45);
				itemWidth = AppUtil.dp2Px(55);
				addName = false;
			} 
			else if (MEditorView.isModeFilter(nMode)) {
				itemHeight = AppUtil.dp2Px(60);
				imgSize = AppUtil.dp2Px(40);
			}
			
			boolean reDrawAll = false;
			// Items in these modes act as plain buttons with a pressed-state background and never
			// keep a selection mark.
			if (nMode==2 || nMode==4 || nMode==7 || nMode==8
				|| nMode==9 || nMode==21 || nMode==22 || nMode==24
				|| nMode==23 || nMode==25 || nMode==26)
				reDrawAll = true;
			
			// Sticker and funny-face items may be tapped again while already selected, and the tap
			// is still forwarded to the editor.
			boolean useMultiSel = false;
			if (nMode == 40 || nMode == 45)
				useMultiSel = true;
			
			int textPadY = AppUtil.dp2Px(10);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			
			for (int i=0; i<editItems.size(); i++) {
				final EditItem item = editItems.get(i);
				final LinearLayout itemLayout = new LinearLayout(instance);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setGravity(Gravity.CENTER);
				itemLayout.setLayoutParams(lp);
				itemLayout.setPadding(textPadY, 0, textPadY, 0);
				itemLayout.setClickable(true);
				if (reDrawAll)
					itemLayout.setBackgroundResource(R.drawable.btn_item_state);
				final boolean noSelectionMark = reDrawAll; // Items without a selection mark
				final boolean multiSelect = useMultiSel; // Re-selecting the same item is allowed
				// Trace: in single-select modes, tapping the highlighted item returns early and
				// does nothing. In multi-select modes, the same tap clears the highlight and tag,
				// does not re-mark the item, and still calls selectItem. Tapping a different item
				// moves the highlight to it. Plain-button modes skip the marking entirely.
				itemLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAd();
						try {
							if (!noSelectionMark) {
								ViewGroup vSelected = (ViewGroup) vItemsBox.getTag();
								if (vSelected!=null) {
									if (vSelected == itemLayout && !multiSelect)
										return;
									vSelected.setBackgroundDrawable(null);
									vItemsBox.setTag(null);
								}
								if (vSelected != itemLayout) {
									vItemsBox.setTag(itemLayout);
									itemLayout.setBackgroundResource(R.drawable.icon_selected);
								}
							}
							editorView.selectItem(item); 
						} catch (Exception ex) { ex.printStackTrace(); }
					}
				});
			
				// A preselected index highlights the matching item and records it as the current
				// selection, and nSel -1 matches nothing. The highlight is set only in the view;
				// the editor view learns of the selection from startMode.
				if (nSel==i) {
					itemLayout.setBackgroundResource(R.drawable.icon_selected);
					vItemsBox.setTag(itemLayout);
				}
				
				LinearLayout.LayoutParams imglp = new LinearLayout.LayoutParams(imgSize, imgSize);
				ImageView iconView = new ImageView(instance);
				iconView.setLayoutParams(imglp);
				iconView.setScaleType(ScaleType.FIT_CENTER);
				//
				if (i>0 && nMode == 42) {
					iconView.setBackgroundResource(R.drawable.decor_bg);
				} else {
					int pad = AppUtil.dp2Px(2);
					iconView.setPadding(pad, pad, pad, pad);
				}
				if (item.thumb!=null)
					iconView.setImageBitmap(item.thumb);
				itemLayout.addView(iconView);
				
				// The name is limited to one line of 11-size dark text under the icon.
				if (addName) {
					LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(	LinearLayout.LayoutParams.WRAP_CONTENT, 
																						LinearLayout.LayoutParams.WRAP_CONTENT);
					TextView nameView = new TextView(instance);
					nameView.setLayoutParams(nameLp);
					nameView.setMaxLines(1);
					nameView.setTextColor(colorDark);
					nameView.setTextSize(11);
					nameView.setText(item.label);
					itemLayout.addView(nameView);
				}
				
				vItemsBox.addView(itemLayout);
			}
		} catch (Exception ex) { ex.printStackTrace();	}
	}
	
	public void initQuickGrid() {
		try {
			// Sets up the sticker grid once. A tap adds the asset at the tapped position of
			// quickPaths as a sticker on the editor view.
			quickAdapter = new GridItemAdapter(instance);
			quickTitleView = (TextView) findViewById(R.id.tvQckTitle);
			
			quickGrid = (GridView) findViewById(R.id.vQckGrid);
			quickGrid.setAdapter(quickAdapter);
			quickGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					showClickAd();
					try {
						String assetPath = quickPaths.get(position);
						Log.d("BeautyEditor", "Item path: " + assetPath);
						editorView.addSticker(assetPath);
					} catch (Exception ex) { ex.printStackTrace(); }
				}
			});
			
			LayoutParams lp = quickGrid.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			// The grid height is two and a half item sizes plus 20 dp. For example, a 100 px item
			// size and 40 px for 20 dp give 290 px.
			lp.height = (int) (quickAdapter.getItemSize() * 2.5f + AppUtil.dp2Px(20));
			quickGrid.setLayoutParams(lp);
			
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public void showStickerPanel(final int nSel) {
		// nSel -1 only toggles the panel. Any other value lists that category's assets in the
		// background for the current mode, then opens the panel with its title. A mode and
		// category pair that is not listed leaves the grid and the title empty.
		if (nSel==-1) {
			if (vStickerBar.getVisibility()==View.VISIBLE) {
				vStickerBar.setVisibility(View.GONE);
				AnimLib.flyOut(vStickerBar, 500, AnimLib.Direction.BOTTOM);
			} else {
				vStickerBar.setVisibility(View.VISIBLE);
				AnimLib.flyIn(vStickerBar, 500, AnimLib.Direction.BOTTOM);
			}
		} else {
			new AsyncTask<Void, Void, Boolean>() {
				String strTitle = "";
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					AppUtil.showLoading(instance);
				}
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// The list is emptied before refilling, so each category shows only its
						// own assets.
						quickPaths.clear();
						if (currentMode == 40) {
							if (nSel==0) {
								strTitle = "Lovely Stickers";
								ResMgr.getFolderFiles("sticker_lovely", quickPaths);
							}
							else if (nSel==1) {
								strTitle = "Hand Stickers";
								ResMgr.getFolderFiles("sticker_hand", quickPaths);
							}
							else if (nSel==2) {
								strTitle = "Funny Stickers";
								ResMgr.getFolderFiles("sticker_funny", quickPaths);
							}
						} else if (currentMode == 45) {
							if (nSel==0) {
								strTitle = "Face Funny";
								ResMgr.getFolderFiles("funface_animal", quickPaths);
							}
							else if (nSel==1) {
								strTitle = "Face Masks";
								ResMgr.getFolderFiles("funface_mask", quickPaths);
							}
						}
					} catch (Exception ex) { ex.printStackTrace(); }
					return true;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					applyResult(result);
				}
				protected void applyResult(Boolean result) {
					super.onPostExecute(result);
					AppUtil.hideLoading();
					// The adapter receives the refilled list together with 4, and the panel is
					// shown once the items are set.
					quickAdapter.setItems(quickPaths, 4);
					vStickerBar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(vStickerBar, 500, AnimLib.Direction.BOTTOM);
					quickTitleView.setText(strTitle);
				}
			}.execute();
		}
	}

	/** Save photo file */
	public boolean savePhotoFile(String filePath, int fmt) {
		// prepareSave runs first. fmt 1 writes a PNG and any other value a JPEG. After writing,
		// native level 1 is refilled from the saved bitmap. Out-of-memory errors are caught like
		// other exceptions, so any failure returns false and leaves unsavedChanges as it was.
		boolean ok = true;
		try {
			editorView.prepareSave();
			if (fmt==1)
				BitmapHelper.saveBitmapPNG(editorView.photoBitmap, filePath);
			else
				BitmapHelper.saveBitmapJPG(editorView.photoBitmap, filePath);
			nativeGetPhoto(editorView.photoBitmap, 1); // To update real memory
			unsavedChanges = false;
		} catch (OutOfMemoryError ex) { //
			ex.printStackTrace();
			ok = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			ok = false;
		}
		return ok;
	}

	/** Apply mediascanner */
	private void scanMediaFile(final String path, final boolean add) {
		// Runs on the UI thread of the current instance. The file is always handed to
		// MediaScannerConnection. With add true, it is also inserted into MediaStore when no
		// content Uri exists for it yet; saveAndShare passes false.
		BeautyEditor.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] { path }, null, null);
					if (add) {
						File file = new File(path);
						if (!BitmapHelper.isExistContentUri(BeautyEditor.instance, file)) {
							MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void showSaveDialog() {
		// Dialog shown on back when changes are unsaved. Yes saves with action 2, which closes the
		// editor only after a successful save. No releases the editor view and finishes without
		// saving. Close and Cancel only dismiss.
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.app_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		textViewTitle.setText("Save change?");
		ImageView imView = (ImageView) dialog.findViewById(R.id.ivIcon);
		imView.setImageResource(R.drawable.btn_save);
		TextView textView = (TextView) dialog.findViewById(R.id.tvMessage);
		textView.setText(" Do you want to save the changes? ");
		Button button = (Button) dialog.findViewById(R.id.btClose);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		button = (Button) dialog.findViewById(R.id.btOK);
		button.setText("Yes");
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				saveAndShare(2);
			}
		});
		button = (Button) dialog.findViewById(R.id.btNo);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				editorView.release();
				dialog.dismiss();
				finish(); // close app
			}
		});
		button = (Button) dialog.findViewById(R.id.btCancel);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** 
	 * Show Tip dialog 
	 * @param message: Message to show
	 * @param resID: Icon id resource
	 */
	public static void showTipsDialog(String message, int resID) {
		Log.d("BeautyEditor", "## showTipsDialog ... ");
		// Static, so it uses instance as the dialog owner and needs an editor to have been
		// created. Both close buttons only dismiss the dialog.
		final Dialog dialog = new Dialog(instance, R.style.dialog_style);
		dialog.setContentView(R.layout.editor_tips_dialog);
		//
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		ImageView ivTips = (ImageView) dialog.findViewById(R.id.ivTips);
		tvTitle.setText(message);
		ivTips.setImageResource(resID);
		Button btClose = (Button) dialog.findViewById(R.id.btTopX);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected void showShareAppDialog() {
		Log.d("BeautyEditor", "## showShareAppDialog ... ");
		// Offers ways to unlock the share features. Rate, shown only when AppShare.isShow5Star
		// allows it, unlocks at once when online and opens the store page. The post button shares
		// the app link, or sets shareAppLinkOnSignIn true and starts sign-in; that path unlocks
		// only when onShareResult reports success.
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.share_app_dialog);
		//
		ImageView imgView = (ImageView) dialog.findViewById(R.id.ivIcon);
		imgView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SysHelper.openMarketStore("market://details?id=com.example.photoapp");	
			}
		});
		//
		Button btView = (Button) dialog.findViewById(R.id.btClose);
		btView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//
		btView = (Button) dialog.findViewById(R.id.btRate);
		btView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!SysHelper.hasInternet())
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
				else {
					unlockShareFeatures();
					SysHelper.openMarketStore("market://details?id=com.example.photoapp");
					dialog.dismiss();
				}
			}
		});
		if (AppShare.isShow5Star())
			btView.setVisibility(View.VISIBLE);
		else
			btView.setVisibility(View.GONE);
		//
		btView = (Button) dialog.findViewById(R.id.btFacebook);
		btView.setVisibility(View.VISIBLE);
		btView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ( !SysHelper.hasInternet() ) {
					Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (FbMgr.isSignedIn()) {
					String msg = AppUtil.getStringRS(R.string.app_share_msg);
					String url = "https://play.google.com/store/apps/details?id=com.example.photoapp";
					FbMgr.shareOnWall(msg, url);
				} else {
					shareAppLinkOnSignIn = true;
					FbMgr.signIn();
				}
				dialog.dismiss();
			}
		});
		//
		btView = (Button) dialog.findViewById(R.id.btGPlus);
		btView.setVisibility(View.GONE);
		//
		dialog.show();
	}

	/**
	 * Build a bitmap from text with the given font.
	 * @param text
	 * @param fontName
	 * @param fontColor
	 * @param addShadow
	 */
	public void addTextOverlay(String text, String fontName, int fontColor, boolean addShadow) {
		try {
			// The font is loaded from assets; onActivityResult adds the "fonts/" prefix to the
			// name. A failure to load the font or to build the bitmap shows an error toast.
			Typeface font = Typeface.createFromAsset(instance.getAssets(), fontName);
			Bitmap bmpIcon = BitmapHelper.text2Bitmap(text, font, fontColor, addShadow);
			if (bmpIcon!=null)
				unsavedChanges = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Add an image overlay to the editor view.
	 * @param strPath
	 */
	public void addImageOverlay(String strPath) {
		try {
			Bitmap bmpIcon = null;
			// Paths under SysHelper.sdcardRoot are decoded from a file, and any other path goes
			// through ResMgr at type 1. A null bitmap leaves the overlay and unsavedChanges
			// untouched.
			if (strPath.startsWith(SysHelper.sdcardRoot))
				bmpIcon = BitmapHelper.decodeBitmapFromFile(strPath, 1);
			else
				bmpIcon = ResMgr.getBitmapPath(strPath, 1);
			if (bmpIcon != null) {
				editorView.overlay.addImage(bmpIcon, strPath);
				unsavedChanges = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
		}
	}
	
	public void loadNewPhoto(final String filePath, final Uri uri) {
		// Decodes, orients and copies the photo into native memory on a worker thread. On the UI
		// thread it then opens the beauty bar, hands the bitmap to the editor view, and starts
		// face detection, with the retouch added on the first launch only.
		Log.d("BeautyEditor", "# loadNewPhoto  filePath = " + filePath);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
			}
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp = null;
				try {
					// A Uri is decoded directly; otherwise the file path is used. Both pass 1280
					// and 1600 to BitmapHelper.
					if (uri!=null)
						bmp = BitmapHelper.decodeBitmapFromURI(uri, 1280, 1600);
					else
						bmp = BitmapHelper.decodeBitmapFromFile(filePath, 1280, 1600);
					// Here check orientation of picture in MediaStore
					String realPath = filePath;
					// Orientation needs a real file path. For a Uri the path comes from UriToUrl,
					// and when that yields null the bitmap is kept as decoded.
					if (uri!=null)
						realPath = UriToUrl.get(instance, uri);
					if (realPath!=null)
						bmp = BitmapHelper.modifyOrientation(bmp, realPath);
					// nativeInitPhoto sets up the native layers and fills level 0 from this
					// bitmap, which the compare buttons show later.
					if (bmp!=null)
						nativeInitPhoto(bmp);
				} catch (Exception ex) { ex.printStackTrace(); bmp = null; }
				return bmp;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				applyResult(result);
			}
			protected void applyResult(Bitmap bmp) {
				super.onPostExecute(bmp);
				AppUtil.hideLoading();
				// A null bitmap, from a failed decode or an exception, only shows an error toast
				// and leaves the editor without a photo.
				if (bmp!=null) {
					if (!AppMain.isGold())
						Log.showMsg(String.format("Image W=%d, H=%d", bmp.getWidth(), bmp.getHeight()));

					// Opens the beauty bar as if its menu button had been tapped, recording it in
					// vMainBar's tag so the menu handlers can close it later.
					ImageView vIvIcon = (ImageView) findViewById(R.id.ivMbBeauty);
					TextView vTvText = (TextView) findViewById(R.id.tvMbBeauty);
					// Here show the icon and label of beauty button
					vBeautyBar.setVisibility(View.VISIBLE); 
					vIvIcon.setColorFilter(new LightingColorFilter(colorActive, 1));
					vTvText.setTextColor(colorActive);
					vMainBar.setTag(vBeautyBar); 
					// Animation view fly from bot to bar
					AnimLib.flyIn(vBeautyBar, 500, AnimLib.Direction.BOTTOM);

					editorView.setPhoto(bmp);
					
					// The first load runs face detection and the automatic retouch under a loading
					// view. Later loads only detect faces on a plain thread.
					if (firstLaunch) {
						runFirstLaunchRetouch(bmp);
						firstLaunch = false;
					} else
						detectFacesAsync(bmp);
				} else
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
			}
		}.execute();
	}
	
	/** Run facial detection on a background thread
	 * @param bmp: Image data
	 * */
	public void detectFacesAsync(final Bitmap bmp) {
		// Uses a plain thread with no loading view. Results go to the shared faceCount and
		// faceRects fields and to the editor view, and any exception is only printed.
		Log.d("BeautyEditor", "# detectFacesAsync... ");
		new Thread() {
			@Override
			public void run() {
				try {
					faceCount = NativeFunc.facialDetect(faceRects, 5);
					if (faceCount>0)
						editorView.setFaces(faceCount, faceRects);
					else
						editorView.setFaces(0, null);
				} catch(Exception ex){ ex.printStackTrace(); }
			}
		}.start();
	}
	
	/**
	 * Save the photo, then run the given action
	 * @param sAction -> action type will execute when save finish.
	 * [0] Save photo to file and show the save view
	 * [1] Save & share
	 * [2] Save and close editor
	 */
	public void saveAndShare(final int sAction) {
		// Saves on a worker thread, then runs the action on the UI thread. A missing fileName is
		// created first, so repeated saves of one photo reuse the name and overwrite the file.
		Log.d("BeautyEditor", "# saveAndShare... ");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AppUtil.showLoading(instance);
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean succ = false;
				try {
					if (fileName==null) { 
						// Name is "Photo_" plus 12 digits plus ".png". HH is the 24-hour field.
						SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss'.png'");
						String date = sdf.format(new Date());
						fileName = "Photo_" + date;
					}
					// saveDir is joined to the name directly, so it has to end with a separator.
					sharedFilePath = AppMain.saveDir + fileName;
					// Format 1 makes savePhotoFile write a PNG, matching the ".png" in the
					// generated name.
					succ = savePhotoFile(sharedFilePath, 1);
				} catch (Exception ex) { ex.printStackTrace(); }
				return succ;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				applyResult(result);
			}
			protected void applyResult(Boolean result) {
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// Success clears the dirty flag, registers the file with the media scanner and
				// then runs the action: 0 shows the save view and dialog, 1 opens the share
				// chooser, and 2 toasts, releases the editor view and finishes. Failure only shows
				// a toast.
				if (result) {
					unsavedChanges = false;
					editorView.invalidate();
					scanMediaFile(sharedFilePath, false);
					if (sAction==0)
						showSavedDialog();
					else if (sAction==1)
						SysHelper.sharePhotoChooser(instance, sharedFilePath);
					else if (sAction==2){
						Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
						editorView.release();
						finish(); // Close app
					}
				} else
					Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
			}
		}.execute();
	}	

	/** Show the save view and a dialog with the saved photo */
	public void showSavedDialog() {
		// Fills the save view with the folder and file name and shows it behind a dialog that
		// previews the edited bitmap, with a native ad loaded into the dialog's ad layout.
		try {
			TextView tvSvFolder = (TextView) findViewById(R.id.tvSvFolder);
			TextView tvSvFile = (TextView) findViewById(R.id.tvSvFile);
			tvSvFolder.setText("Saved in: " + AppMain.saveDir);
			tvSvFile.setText("File: " + fileName);
			saveLayout.setVisibility(View.VISIBLE);
			
			// Setup dialog view
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.app_dialog_ads);
			Button button;
			//
			ImageView imView = (ImageView) dialog.findViewById(R.id.ivLogo);
			imView.setVisibility(View.VISIBLE);
			imView.setImageBitmap(editorView.photoBitmap); // The edited photo
			
			TextView textView = (TextView) dialog.findViewById(R.id.tvMessage);
			textView.setText("Your photo was saved.");

			button = (Button) dialog.findViewById(R.id.btAct1);
			button.setText("Done");
			button.setVisibility(View.VISIBLE); // Show button close
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			ViewGroup adsLayout = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
			AdsMgr.showNativeAdInstall(instance, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", R.layout.ad_app_install, adsLayout);
			
			dialog.show();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	public void showClickAd() {
		AdsMgr.showClickAdsInsters(instance);
	}
	
	/**
	 * Start Edit effect mode
	 * @param editMode: mode want to edit view...
	 * @param nSel: selected value ...
	 */
	public void enterEditMode(int editMode, int nSel) {
		// Order matters: the current editor bitmap is copied into native level 1 before
		// NativeFunc.onStartEditor. exitEditMode(false) and the main compare button copy that
		// level back. Each listed mode sets its title and calls initSubItems. An unlisted mode
		// still swaps the layouts and starts native editing but loads no items.
		try {
			currentMode = editMode;
			mainLayout.setVisibility(View.GONE);
			editLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(editLayout, 1200); // Animation to the View ...
			extraButton1.setVisibility(View.GONE);
			extraButton2.setVisibility(View.GONE);
			vStickerBar.setVisibility(View.GONE);
			
			nativeSetPhoto(editorView.photoBitmap, 1);
			NativeFunc.onStartEditor(editMode);
			
			switch (editMode) {
			case 1:
				editTitleView.setText("Image Crop");
				initSubItems(editMode, nSel);
				break;
			case 2:
				editTitleView.setText("Image Rotate/Flip");
				initSubItems(editMode, nSel);
				break;
			case 3:
				editTitleView.setText("Image Adjust");
				initSubItems(editMode, nSel);
				break;
			case 4:
				editTitleView.setText("Image Exposure");
				initSubItems(editMode, nSel);
				break;
			case 7:
				editTitleView.setText("Image Splash");
				initSubItems(editMode, nSel);
				break;
			case 8:
				editTitleView.setText("Image Whiten");
				initSubItems(editMode, nSel);
				break;
			case 9:
				editTitleView.setText("Image Blurring");
				initSubItems(editMode, nSel);
				break;
			case 5:
				editTitleView.setText("Image Focus");
				initSubItems(editMode, nSel);
				break;
			case 42:
				editTitleView.setText("Frame Decoration");
				initSubItems(editMode, nSel);
				break;
			case 50:
				editTitleView.setText("Christmas Frame");
				initSubItems(editMode, nSel);
				break;
			case 43:
				editTitleView.setText("Flare Decoration");
				initSubItems(editMode, nSel);
				break;
			case 40:
				editTitleView.setText("Sticker Decoration");
				initSubItems(editMode, nSel);
				break;
			case 45:
				editTitleView.setText("Funny Face");
				initSubItems(editMode, nSel);
				break;
			case 22:
				editTitleView.setText("Beauty Whitening");
				initSubItems(editMode, nSel);
				break;
			case 21:
				editTitleView.setText("Beauty Smooth");
				initSubItems(editMode, nSel);
				break;
			case 20:
				editTitleView.setText("Auto Beauty Retouch");
				initSubItems(editMode, nSel);
				break;
			case 23:
				editTitleView.setText("Face Reshape");
				initSubItems(editMode, nSel);
				break;
			case 24:
				editTitleView.setText("Beauty Slimming");
				initSubItems(editMode, nSel);
				break;
			case 26:
				editTitleView.setText("Shape Leg - Taller");
				initSubItems(editMode, nSel);
				break;
			case 25:
				editTitleView.setText("Blemish Removal");
				initSubItems(editMode, nSel);
				break;
			case 60:
				editTitleView.setText("Bestie Filters");
				initSubItems(editMode, nSel);
				break;
			case 61:
				editTitleView.setText("Galaxy Filters");
				initSubItems(editMode, nSel);
				break;
			case 62:
				editTitleView.setText("Fantasy Filters");
				initSubItems(editMode, nSel);
				break;
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Leaves the edit view, ends the mode on the editor view, then reports to the native side,
	 * except for modes 26, 2 and 1, which skip onEndEditor. The status is 1 for done and 0 for
	 * cancel.
	 */
	public void exitEditMode(boolean bDone) {
		try {
			inEditMode = false;
			editLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(mainLayout, 1200);
			editorView.endMode(bDone);
			//
			boolean inFreeMode = false;
			if (currentMode==26 || currentMode==2 || currentMode==1)
				inFreeMode = true;
			if (!inFreeMode) {
				int nStatus = 0;
				if (bDone)
					nStatus = 1;
				NativeFunc.onEndEditor(nStatus);
			}
			// On cancel, the snapshot that enterEditMode wrote to level 1 overwrites the editor
			// bitmap, discarding the mode's changes.
			if (!bDone) // On cancel revert back to original
				nativeGetPhoto(editorView.photoBitmap, 1);
			//
			currentMode = -1;
			// Views are removed before their thumbs are recycled, so no item view draws a recycled
			// bitmap.
			vItemsBox.removeAllViews();
			// Recycle icons
			for (int i=0; i<editItems.size(); i++) { // Clear all editItems instance
				EditItem item = editItems.get(i);
				if (item.thumb!=null)
					item.thumb.recycle();
				item.thumb = null;
			}
			editItems.clear();
			editorView.invalidate();
			// Force garbage collection
			System.gc();
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the innermost view first: an open edit mode is cancelled and an open save
		// view is hidden. Only on the main view does it ask to save or finish. The key is always
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (editLayout.getVisibility() == View.VISIBLE) {
				exitEditMode(false);
			}
			else if (saveLayout.getVisibility() == View.VISIBLE) {
				saveLayout.setVisibility(View.GONE);
			}
			else {
				if (unsavedChanges)
					showSaveDialog();
				else {
					editorView.release();
					finish();
				}
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the editor view only while the save view is hidden, and the activity's
		// default handling still runs afterwards.
		if (saveLayout.getVisibility() == View.GONE)
		    editorView.handleTouch(event);
		return super.onTouchEvent(event);
	}
	
	/** Release bitmap to Gc (Garbage Collector)...!
	 */
	public void releasePhoto() {
		// Removes the editor view from its layout, then recycles the photo bitmap and sets it to
		// null, so nothing may draw that bitmap afterwards.
		try {
			// Remove all view
			photoLayout.removeAllViews();
			//
			if (editorView.photoBitmap!=null) {
				editorView.photoBitmap.recycle(); // Recycle bitmap 
				editorView.photoBitmap = null;
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releasePhoto(); // When Activity destroy, Release image memory...
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BeautyEditor", "### onResume().....");
		// The listener is set again on every resume so that it refers to this activity. After
		// sign-in it shares the app link or posts the saved photo, depending on
		// shareAppLinkOnSignIn.
		FbMgr.setContext(instance);
		FbMgr.setAuthListener( new FbMgr.AuthListener() {
			@Override
			public void onSignedIn(String fullName) {
				Toast.makeText(instance, "Welcome " + fullName, Toast.LENGTH_SHORT).show();
				if (shareAppLinkOnSignIn) {
					String msg = AppUtil.getStringRS(R.string.app_share_msg);
					String url = "https://play.google.com/store/apps/details?id=com.example.photoapp";
					FbMgr.shareOnWall(msg, url);
				} else
					FbMgr.postPhotoToWall(sharedFilePath, shareComment);
			}
			@Override
			public void onError(String errMsg) {
				Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onShareResult(boolean succ, String msg) {
				// A successful share also unlocks the share features and adds a note about it to
				// the toast.
				if (!succ)
					Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
				else {
					Toast.makeText(instance, msg + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
					unlockShareFeatures();
				}
			}
		});
		// Check insters ads...
		AdsMgr.showAdsInsters(instance);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("BeautyEditor", "# onActivityResult");
		// A picked photo is loaded from its Uri, and a cancelled pick finishes the activity.
		// Overlay results carry a FilePath extra. Text results carry the color as a decimal
		// integer string and the shadow flag as "1". Request code 64206 is passed on to FbMgr.
		switch (requestCode) {
			case(requestOpenPhoto): {
				if (resultCode == RESULT_OK) { 
					Uri selectedImageUri = data.getData();
					loadNewPhoto(null, selectedImageUri);
				} else {
					finish(); // Close when no photo was picked
				}
				break;
			}
			case(requestOverlayImage): {
				if (resultCode == RESULT_OK) { 
					try {
						Bundle bundle = data.getExtras();
						String assetPath = (String) bundle.get("FilePath");
						addImageOverlay(assetPath);
					} catch (Exception ex) {
						Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case(requestTextOverlay): {
				if (resultCode == RESULT_OK) {
					try {
						Bundle bundle = data.getExtras();
						String text = (String) bundle.get("Text");
						String font = (String) bundle.get("Font");
						String color = (String) bundle.get("Color");
						String shadow = (String) bundle.get("Shadow");
						addTextOverlay(text, "fonts/"+font, Integer.parseInt(color), shadow.equals("1"));
					} catch (Exception ex) {
						ex.printStackTrace();
						Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 64206: {
				FbMgr.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Sub item of an edit mode, with a thumbnail bitmap that is recycled after use */
	class EditItem {
		public int index;
		public String path;
		public String label;
		public Bitmap thumb; // Thumb contains image
	}
	
	/** Init native image data and copy the bitmap into layer 0 */
	public static void nativeInitPhoto(Bitmap bmp) {
		// Calls NativeFunc.init with the photo size, then copies the bitmap into level 0 one row
		// at a time through a single reused buffer. A 1280x960 bitmap takes 960 row copies of 1280
		// ints each.
		try {
			int nWidth = bmp.getWidth();
			int nHeight = bmp.getHeight();
			NativeFunc.init(nWidth, nHeight);
			int[] line = new int[nWidth];
			for (int y=0; y<nHeight; y++) {
				bmp.getPixels(line, 0, nWidth, 0, y, nWidth, 1);
				NativeFunc.setRowPixels(0, y, line);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Row-by-row copy from the bitmap into the given native level, without calling init first.
	 * enterEditMode uses it with level 1 to take its snapshot.
	 */
	public static void nativeSetPhoto(Bitmap bmp, int nLevel) {
		try {
			int nWidth = bmp.getWidth();
			int nHeight = bmp.getHeight();
			int[] line = new int[nWidth];
			for (int y=0; y<nHeight; y++) {
				bmp.getPixels(line, 0, nWidth, 0, y, nWidth, 1);
				NativeFunc.setRowPixels(nLevel, y, line);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	
	/**
	 * The reverse of nativeSetPhoto: it reads each row of the given native level into the buffer
	 * and writes that row into the bitmap, overwriting the whole image.
	 */
	public static void nativeGetPhoto(Bitmap bmp, int nLevel) {
		try {
			int nWidth = bmp.getWidth();
			int nHeight = bmp.getHeight();
			int[] line = new int[nWidth];
			for (int y=0; y<nHeight; y++) {
				NativeFunc.getRowPixels(nLevel, y, line);
				bmp.setPixels(line, 0, nWidth, 0, y, nWidth, 1);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
}
