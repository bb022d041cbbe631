/*
 * Runs the live camera screen. A GLSurfaceView shows the camera feed through a TexImage whose
 * filter applyFilters rebuilds from the chosen beauty level and lookup filter index, and those
 * settings plus the timer are read from and written back to PrefSave. onCreate builds the GL view
 * and CameraHelper, then setupViews wires the buttons, the beauty level bar and a filter bar that
 * is filled in the background. A shot, whether from the capture button, a volume key or the end of
 * the timer countdown, goes through takePicture to saveInBackground. That queues processAndSave on
 * one static background thread, which rotates, beautifies, filters and writes the JPEG, then
 * refreshes the gallery button icon on the UI thread. The camera is started in onResume and
 * released in onPause, and background code reaches the activity through the static instance field.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facetune2.camera.R;
import com.texfilter.TexFilter;
import com.texfilter.TexFilterGroup;
import com.texfilter.TexImage;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraMain extends Activity {

	/**
	 * Set in onCreate and read by the timer, save and scan code, so the most recently created
	 * activity is the one they reach.
	 */
	public static CameraMain instance = null;
	private TexImage texImage;
	private GLSurfaceView glView;
	private CameraHelper cameraHelper;
	private TextView messageView;
	private TimerView timerView;
	private ViewGroup cameraContainer, filterBar, beautyBar;
	private ViewGroup beautyContainer;
	private ImageView beautyIcon;
	private ViewGroup filterContainer;
	private ImageView filterIcon;

	private GridView gridView = null;
	/**
	 * Only tested for being above zero: at zero or below, applyFilters leaves the preview filter
	 * unchanged. onCreate replaces the 1 with the stored value, default 5.
	 */
	private int livePreviewLevel = 1;
	private int filterIndex = 0; // Camera_Beauty_Filter is a filter index
	private int beautyLevel = 0; // Camera_Beauty_Level: 0->None, 1->Beauty 1, 2->Beauty 2, 3->Beauty 3, 4->Beauty 4
	private int timerValue = 0;  // Camera_Timer_Value in seconds: 0->off

	private CameraTask cameraTask = null;
	/**
	 * Static, so the icon outlives a recreated activity; loadGalleryIcon recycles the previous
	 * bitmap only after a new one has been obtained.
	 */
	private static Bitmap galleryIcon = null;
	/**
	 * One thread shared by every activity instance, so photos are processed strictly one after
	 * another in the order they are queued.
	 */
	private static final ExecutorService saver = Executors.newSingleThreadExecutor();
	/**
	 * Last timestamp used in a file name; static so it keeps increasing across activity instances.
	 */
	private static long lastShotTime = 0;
	private List<String> pendingNames = new ArrayList<String>();

	private List<Bitmap> filterBitmaps = new ArrayList<Bitmap>();
	private List<String> filterNames = new ArrayList<String>();

	private ProgressDialog progressDialog = null;
	private Dialog currentDialog = null;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_main);

		instance = this;

		AppUtil.changeAppBrightness(instance, 0.6f);

		try {
			// Defaults when nothing is stored: beauty level 2, filter index 0, live preview 5,
			// timer off.
			beautyLevel = PrefSave.getInt("Camera_Beauty_Level", 2);
			filterIndex = PrefSave.getInt("Camera_Beauty_Filter", 0);
			livePreviewLevel = PrefSave.getInt("Camera_Live_Preview", 5);
			timerValue = PrefSave.getInt("Camera_Timer_Value", 0);

			// The TexImage gets its GL view before CameraHelper is built on it; if a step here
			// throws, the fields after it stay null and setupViews still runs.
			texImage = new TexImage(instance);
			glView = new GLSurfaceView(instance);
			texImage.setGLSurfaceView(glView);
			cameraHelper = new CameraHelper(instance, texImage);

			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			cameraContainer = (ViewGroup) findViewById(R.id.cameraLayout);
			cameraContainer.addView(glView, layoutParams);

		} catch (Exception e) {
			e.printStackTrace();
		}

		setupViews();
	}

	private ImageButton galleryButton;
	private ImageButton toolButton;

	public void setupViews() {
		filterBar = (ViewGroup) findViewById(R.id.vFilterBar);
		beautyBar = (ViewGroup) findViewById(R.id.vBeautyBar);
		beautyContainer = (ViewGroup) findViewById(R.id.vBeauty);
		beautyIcon = (ImageView) findViewById(R.id.ivBeauty);
		filterContainer = (ViewGroup) findViewById(R.id.vFilter);
		filterIcon = (ImageView) findViewById(R.id.ivFilter);
		messageView = (TextView) findViewById(R.id.tvMessage);
		timerView = (TimerView) findViewById(R.id.timerView);
		// Only the listener's onFinish acts, so a countdown started from the capture button ends
		// in takePicture.
		timerView.setTimerListener(timerListener);

		ImageButton switchButton = (ImageButton) findViewById(R.id.btSwitch);
		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClickAd();
				cameraHelper.switchCamera();
			}
		});
		ImageButton homepageButton = (ImageButton) findViewById(R.id.btHomepage);
		homepageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						exitCamera();
					}
				});
		final ImageButton timerButton = (ImageButton) findViewById(R.id.btTimer);
		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The tag holds the current step, and each click advances OFF to 5S to 10S to
					// 20S and back to OFF; for example, from 10S it becomes 20S with timerValue
					// 20.
					String s = (String) timerButton.getTag();
					if (s.equals("OFF")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_5s);
						timerButton.setTag("5S");
						timerValue = 5;
					} else if (s.equals("5S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_10s);
						timerButton.setTag("10S");
						timerValue = 10;
					} else if (s.equals("10S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_20s);
						timerButton.setTag("20S");
						timerValue = 20;
					} else if (s.equals("20S")) {
						timerButton.setImageResource(R.drawable.ic_camtimer_off);
						timerButton.setTag("OFF");

						// Turning the timer off also cancels a countdown already running.
						if (timerValue > 0) {
							timerView.cancel();
						}
						timerValue = 0;
					}
					// Saved on every click, so the next onCreate restores the same step through
					// the block below.
					PrefSave.setInt("Camera_Timer_Value", timerValue);

					if (timerValue == 0) {
						messageView.setText("Timer: OFF");
					} else {
						messageView.setText("Timer: " + timerValue + "s");
					}
					AnimLib.fadeOut(messageView, 2000);
				} catch (Exception e) {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}
			}
		});
		// Restores the button from the stored value; a stored value other than 0, 5, 10 or 20
		// leaves the button image and tag untouched here.
		if (timerValue == 0) {
			timerButton.setImageResource(R.drawable.ic_camtimer_off);
			timerButton.setTag("OFF");
		} else if (timerValue == 5) {
			timerButton.setImageResource(R.drawable.ic_camtimer_5s);
			timerButton.setTag("5S");
		} else if (timerValue == 10) {
			timerButton.setImageResource(R.drawable.ic_camtimer_10s);
			timerButton.setTag("10S");
		} else if (timerValue == 20) {
			timerButton.setImageResource(R.drawable.ic_camtimer_20s);
			timerButton.setTag("20S");
		}

		ImageButton btCamInfo = (ImageButton) findViewById(R.id.btCamInfo);
		btCamInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClickAd();
				showHelpDialog();
			}
		});

		// Gallery
		galleryButton = (ImageButton) findViewById(R.id.btGallery);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(instance, GalleryPhotos.class);
				intent.putExtra("Mode", "Start");
				startActivity(intent);
			}
		});
		// Runs before any shot, so the button shows the latest gallery picture right away.
		loadGalleryIcon();

		// Opening the beauty bar first closes the filter bar, so at most one of the two bars is
		// open after a click.
		beautyContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClickAd();
				if (filterBar.getVisibility() == View.VISIBLE) {
					filterBar.setVisibility(View.GONE);
					AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
					filterContainer.setBackgroundResource(R.drawable.btn_icon_state);
				}

				if (beautyBar.getVisibility() == View.GONE) {
					beautyBar.setVisibility(View.VISIBLE);
					beautyContainer.setBackgroundResource(R.drawable.icon_selected);
				} else {
					beautyBar.setVisibility(View.GONE);
					beautyContainer.setBackgroundResource(R.drawable.btn_icon_state);
				}
			}
		});

		// Mirrors the beauty toggle: the beauty bar is hidden first, then the filter bar slides in
		// or out over 500 ms.
		filterContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showClickAd();
				if (beautyBar.getVisibility()==View.VISIBLE)
				{
					beautyBar.setVisibility(View.GONE);
					beautyContainer.setBackgroundResource(R.drawable.btn_icon_state);
				}
				if (filterBar.getVisibility() == View.GONE) {
					filterBar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(filterBar, 500, AnimLib.Direction.BOTTOM);
					filterContainer.setBackgroundResource(R.drawable.icon_selected);
				} else {
					filterBar.setVisibility(View.GONE);
					AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
					filterContainer.setBackgroundResource(R.drawable.btn_icon_state);
				}
			}
		});

		ImageButton captureButton = (ImageButton) findViewById(R.id.btCapture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (filterBar.getVisibility() == View.VISIBLE) {
					filterBar.setVisibility(View.GONE);
					AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
					filterContainer.setBackgroundResource(R.drawable.btn_item_state);
				}
				// With the timer on, the shot is deferred to timerListener.onFinish; otherwise it
				// is taken at once.
				if (timerValue > 0) {
					timerView.start(timerValue);
				} else {
					takePicture();
				}
			}
		});

		// Both read beautyLevel and filterIndex, which onCreate loads before calling setupViews.
		setupBeautyLevels();
		initFilterBar();
	}

	public void loadGalleryIcon() {
		// Posted to the UI thread because the saver thread also calls this after each save.
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = AppMain.getAppGalleryIcon(80, 3, 1);
					// A null result keeps the current icon, neither recycling nor replacing it.
					if (bitmap != null) {
						if (galleryIcon != null) {
							galleryIcon.recycle();
						}
						galleryIcon = bitmap;
						galleryButton.setImageBitmap(galleryIcon);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void takePicture() {
		try {
			// The quoted '.jpg' is literal text, so the name is Photo_ plus 15 digits (two-digit
			// year down to milliseconds) plus .jpg.
			SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmssSSS'.jpg'");
			// Forces a strictly increasing stamp: if the clock still reads the last shot's
			// millisecond, say last 1000 and now 1000, the stamp becomes 1001.
			lastShotTime = Math.max(new Date().getTime(), lastShotTime + 1);
			final String name = "Photo_" + format.format(new Date(lastShotTime));
			// The path is a plain concatenation, so saveFolder must end with a separator. The name
			// resolves to the millisecond, and never repeats the shot before.
			final String filePath = AppMain.saveFolder + name;

			// The raw callback is null and only the JPEG callback saves; the front or back flag is
			// read when the JPEG arrives, not when the shot starts.
			cameraHelper.camera.takePicture(new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
				}
			}, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] bytes, Camera camera) {
					saveInBackground(filePath, bytes, cameraHelper.isFrontCamera());
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setupBeautyLevels() {
		final int levelIds[] = new int[] { R.id.ivBeLevel0, R.id.ivBeLevel1,
				R.id.ivBeLevel2, R.id.ivBeLevel3, R.id.ivBeLevel4 };
		final int levelIcons[] = new int[] { R.drawable.ic_beauty_num0,
				R.drawable.ic_beauty_num1, R.drawable.ic_beauty_num2,
				R.drawable.ic_beauty_num3, R.drawable.ic_beauty_num4 };

		// The bar's tag holds the selected level view; it is cleared first and set again below for
		// the stored level.
		beautyBar.setTag(null);
		for (int i = 0; i < levelIds.length; i++) {
			final int level = i;

			final View levelView = findViewById(levelIds[i]);
			levelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showClickAd();
					View selectedView = (View) beautyBar.getTag();
					// Re-clicking the selected level still shows the ad but changes nothing else.
					if (selectedView != levelView) {
						if (selectedView != null)
							selectedView.setBackgroundDrawable(null);
						beautyBar.setTag(levelView);
						levelView.setBackgroundResource(R.drawable.ic_num_bg); // Background of the selected beauty level
						beautyIcon.setImageResource(levelIcons[level]);
						if (level == 0) {
							messageView.setText("None");
						} else {
							messageView.setText("Beauty " + level);
						}
						AnimLib.fadeOut(messageView, 2000);
						beautyLevel = level;
						PrefSave.setInt("Camera_Beauty_Level", beautyLevel);

						// The preview filter is rebuilt at once; saved photos read beautyLevel
						// only when they are processed.
						applyFilters();
					}
				}
			});

			// Marks the stored level without running the click code, so no message, save or filter
			// change happens here; a stored level outside 0 to 4 leaves none marked.
			if (beautyLevel == i) {
				beautyBar.setTag(levelView);
				levelView.setBackgroundResource(R.drawable.ic_num_bg);
				beautyIcon.setImageResource(levelIcons[i]);
			}
		}
	}

	public void initFilterBar() {
		Log.d("CameraMain", "# initFilterBar... ");
		// Icons are decoded off the UI thread; the views are built and the first filter applied
		// only in onPostExecute, which runs on the UI thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return loadFilterResources(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onFilterLoaded(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			protected Boolean loadFilterResources(Void... params) {
				try {
					String folder = "texfilter_beauty1_ics";
					List<String> filterPaths = new ArrayList<String>();
					// List order fixes the filter indexes: index 0 is the first file the folder
					// listing returns.
					ResMgr.getFolderFiles(folder, filterPaths);
					for (int i = 0; i < filterPaths.size(); i++) {
						String path = filterPaths.get(i);
						Bitmap bitmap = ResMgr.getBitmapPath(path, 1);
						filterBitmaps.add(bitmap);

						// Strips the folder and extension, then a two-character prefix with a
						// dash: 'x/01-Soft.png' gives '01-Soft', then 'Soft'. Both lists grow in
						// step, so one index serves the bitmap and the name.
						String name = path.substring(path.lastIndexOf('/') + 1);
						int last = name.lastIndexOf('.');
						// A name whose only dot is its first character, or that has no dot, keeps
						// its full text.
						if (last > 0) {
							name = name.substring(0, last);
						}
						if (name.charAt(2) == '-') {
							name = name.substring(3);
						}
						filterNames.add(name);
					}
				} catch (Exception e) {
					// A failure stops the loop but still reports true, so the bar is built from
					// whatever loaded before it.
					e.printStackTrace();
				}
					return true;
			}

			private void onFilterLoaded(Boolean result) {
				super.onPostExecute(result);
				// applyFilters is called here because it reads filterNames, which only now holds
				// the loaded names.
				addFilterItems();
				applyFilters();
			}
		}.execute();
	}

	public void addFilterItems() {
		// Items are appended one per loaded name, each clickable and selecting its own index.
		final ViewGroup filterBox = (ViewGroup) findViewById(R.id.vFilterBox);
		try {
			final int innerDimens = AppUtil.dp2Px(35);
			final int paddingDimens = AppUtil.dp2Px(2);
			final int itemWidth = AppUtil.dp2Px(55);
			final int itemHeight = AppUtil.dp2Px(55);
			final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
					itemWidth, itemHeight);

			for (int i = 0; i < filterNames.size(); i++) {
				final int index = i;

				final LinearLayout itemLayout = new LinearLayout(instance);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setGravity(Gravity.CENTER);
				itemLayout.setLayoutParams(itemParams);
				itemLayout.setPadding(0, paddingDimens, 0, paddingDimens);
				itemLayout.setClickable(true);
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showClickAd();
						try {
							// The filterBar tag holds the selected item; re-clicking it returns
							// after the ad, before any change.
							ViewGroup selectedView = (ViewGroup) filterBar.getTag();
							if (selectedView != null) {
								if (selectedView == itemLayout) {
									return;
								}

								selectedView.setBackgroundDrawable(null);
							}
							filterBar.setTag(itemLayout);
							itemLayout.setBackgroundResource(R.drawable.icon_selected);

							// Index 0 shows the generic filter icon in the toolbar instead of its
							// bitmap; applyFilters treats index 0 as no lookup filter.
							if (index == 0) {
								filterIcon.setImageResource(R.drawable.ic_cam_filter);
							} else {
								filterIcon.setImageBitmap(filterBitmaps.get(index));
							}
							messageView.setText(filterNames.get(index));
							AnimLib.fadeOut(messageView, 2000);

							filterIndex = index;
							PrefSave.setInt("Camera_Beauty_Filter", filterIndex);
							applyFilters();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Marks the stored filter without running the click code; for index 0 the toolbar
				// icon keeps its layout image.
				if (filterIndex == index) {
					filterBar.setTag(itemLayout);
					itemLayout.setBackgroundResource(R.drawable.icon_selected);

					if (index > 0) {
						filterIcon.setImageBitmap(filterBitmaps.get(index));
					}
				}

				final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
						innerDimens, innerDimens);
				final ImageView iconView = new ImageView(instance);

				iconView.setLayoutParams(iconParams);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				int ipadding = AppUtil.dp2Px(2);
				iconView.setPadding(ipadding, ipadding, ipadding, ipadding);
				// The list entry itself shows the loaded bitmap for every index, including 0.
				iconView.setImageBitmap(filterBitmaps.get(index));
				itemLayout.addView(iconView);

				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final TextView labelView = new TextView(instance);

				labelView.setLayoutParams(textParams);
				labelView.setMaxLines(1);
				labelView.setTextColor(Color.WHITE);
				labelView.setTextSize(10);
				labelView.setText(filterNames.get(index));

				itemLayout.addView(labelView);
				filterBox.addView(itemLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseBitmaps() {
		try {

			// Called from onDestroy; afterwards both lists are empty, so no filter index resolves
			// to a name.
			for (int i = 0; i < filterBitmaps.size(); i++) {
				filterBitmaps.get(i).recycle();
			}
			filterBitmaps.clear();
			filterNames.clear();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showClickAd() {
		AdsMgr.showClickAdsInsters(instance);
	}

	public void exitCamera() {
		try {
			texImage.setFilter(new TexFilter());
			cameraHelper.releaseCamera();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// Both volume keys act as a shutter on key down; returning true for both down and
				// up keeps the event from the default handling, so the volume does not change.
				if (event.getAction() == KeyEvent.ACTION_DOWN) takePicture();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with startCamera in onResume, so the camera is held only while the activity is in
		// the foreground.
		cameraHelper.releaseCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraHelper.startCamera();
        AdsMgr.showAdsInsters(instance);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseBitmaps();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open filter bar; an open beauty bar does not stop it from leaving
		// the camera. Returning true consumes the key either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (filterBar.getVisibility() == View.VISIBLE) {
				filterBar.setVisibility(View.GONE);
				AnimLib.flyOut(filterBar, 500, AnimLib.Direction.BOTTOM);
				filterContainer.setBackgroundResource(R.drawable.btn_icon_state);
			} else {
				exitCamera();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Nothing happens per tick; onFinish shows a message and takes the picture.
	 */
	private final TimerView.TimerListener timerListener = new TimerView.TimerListener() {
		@Override
		public void onTick(int seconds) {
		}

		@Override
		public void onFinish() {
			messageView.setText("Taking...");
			AnimLib.fadeOut(messageView, 2000);
			takePicture();
		}
	};

	private TexFilter loadLookupFilter(String filterName) {
		String idFolder = "texfilter_beauty1";
		// Lookup images share names with the icons from texfilter_beauty1_ics, so the name Soft
		// maps to texfilter_beauty1/Soft.png.
		String lookupPath = String.format("%s/%s.png", idFolder, filterName);
		return TexHelper.getLookupFilter(lookupPath);
	}

	private void applyFilters() {
		// Picks one of four cases from the two settings. Both set gives a group with the beauty
		// filter listed before the lookup filter, one set gives that filter alone, and neither
		// gives a plain TexFilter; for example, beautyLevel 2 with filterIndex 3 builds the group.
		if (livePreviewLevel > 0) {
			try {
				List<TexFilter> filterList;
				// Read before the case is chosen, so even the beauty-only and plain cases need
				// filterNames to hold filterIndex; otherwise the catch leaves the preview as it
				// was.
				String filterName = filterNames.get(filterIndex);
				if (filterIndex > 0 && beautyLevel > 0) { // Beauty + Filter
					filterList = new LinkedList<TexFilter>();
					filterList.add(TexHelper.getBeautyFilter(beautyLevel, false));
					filterList.add(loadLookupFilter(filterName));
					texImage.setFilter(new TexFilterGroup(filterList));
				} else if (beautyLevel > 0) { // Beauty only
					texImage.setFilter(TexHelper.getBeautyFilter(beautyLevel, false));
				} else if (filterIndex > 0) { // Filter only
					texImage.setFilter(loadLookupFilter(filterName));
				} else {
					texImage.setFilter(new TexFilter());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posted to the UI thread through the static instance; processAndSave passes false, so from
	 * this activity only the scan runs, not the MediaStore insert.
	 */
	private void scanMedia(final String path, final boolean saveToGallery) {
		CameraMain.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
					if (saveToGallery) {
						// Inserts into MediaStore only when no content entry exists for the file
						// yet, so the photo is not listed twice.
						if (!BitmapHelper.isExistContentUri(instance, new File(path))) {
							MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs on the saver thread and reads beautyLevel and filterIndex when it runs, not when the
	 * shot was taken. Returns false if any step throws, and then nothing after that step happens.
	 */
	public boolean processAndSave(String targetPath, byte[] data, boolean isFrontCamera) {
		boolean success = false;

		try {
			Bitmap bitmap = BitmapHelper.decodeBitmapFromData(data, 1280, 1600);

			Matrix matrix = new Matrix();

			// Front frames turn by -90 degrees and back frames by +90; the front result is then
			// mirrored horizontally.
			if (isFrontCamera) {
				matrix.postRotate(-90);
			} else {
				matrix.postRotate(90);
			}

			Bitmap dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bitmap.recycle(); // Free up some memory

			if (isFrontCamera) {
				BitmapHelper.flipH(dst);
			}

			// With beauty on, the native skin pass is followed by the GPU beauty filter. With it
			// off, the native pass still runs, with a second argument of 0 when a lookup filter
			// follows and 1 when none does.
			if (beautyLevel > 0) {
				BeautyEditor.nativeInitPhoto(dst);
				NativeFunc.procBeautySkin(0, 0, 30);
				BeautyEditor.nativeGetPhoto(dst, 1);

				// The saved photo gets the chosen level, as the preview does (which passes false).
				TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(beautyLevel), dst);
			} else {
				int type = (filterIndex > 0) ? 0 : 1;
				BeautyEditor.nativeInitPhoto(dst);
				NativeFunc.procBeautySkin(0, type, 40);
				BeautyEditor.nativeGetPhoto(dst, 1);
			}

			if (filterIndex > 0 ) {
				TexFilter lookupFilter = loadLookupFilter(filterNames.get(filterIndex));
				// A null lookup filter skips this step, and the photo is saved without it.
				if (lookupFilter != null) {
					TexHelper.applyFilterOnImage(lookupFilter, dst);
				}
			}

			BitmapHelper.saveBitmapJPG(dst, targetPath);
			dst.recycle();

			// Passes saveToGallery as false, so only the media scan is requested.
			scanMedia(targetPath, false);

			System.gc(); // Run garbage collector to free up memory space

			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * The preview goes to on-demand rendering while saving. restartPreview is called right after
	 * the save is queued; saves run one at a time, in the order of the shots.
	 */
	public void saveInBackground(final String path, final byte[] data, final boolean isFrontCamera) {
		// The queued task keeps the JPEG bytes until its turn, so several quick shots hold several
		// JPEGs in memory.
		Toast.makeText(CameraMain.instance, "Saving...", Toast.LENGTH_SHORT).show();
		glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		saver.execute(new Runnable() {
			@Override
			public void run() {
				processAndSave(path, data, isFrontCamera);
				loadGalleryIcon();
			}
		});
		cameraHelper.restartPreview(1000);
	}

	public void showHelpDialog() {
		// Builds a new dialog on each call, placed at the top right, 5 dp from the right edge and
		// 50 dp from the top, and closed by a touch outside it.
		Dialog dialog = new Dialog(this, R.style.dialog_style);
		dialog.setContentView(R.layout.camera_help_dialog);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = AppUtil.dp2Px(5);
		params.y = AppUtil.dp2Px(50);
		dialog.show();
	}
}
