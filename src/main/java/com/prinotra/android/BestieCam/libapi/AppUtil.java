package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Application-wide helpers. AppMain hands in the application context once at start; the other
 * libapi helpers read it from here.
 */
public class AppUtil {
	public static Context context = null;
	private static ProgressDialog loadingDialog = null;

	public static void init(Context appContext) {
		context = appContext;
	}

	/** Sets this activity's window brightness, 0 to 1. */
	public static void changeAppBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = brightness;
		activity.getWindow().setAttributes(params);
	}

	public static int dp2Px(int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static String getStringRS(int resId) {
		return context.getString(resId);
	}

	/** One loading dialog at a time: a new one replaces the one still showing. */
	public static void showLoading(Activity activity) {
		hideLoading();
		loadingDialog = ProgressDialog.show(activity, null, "Loading...", true, false);
	}

	public static void hideLoading() {
		try {
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
		} catch (Exception ex) { ex.printStackTrace(); }
		loadingDialog = null;
	}
}
