package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service (banners, interstitials and native install ads). No ad network can
 * be reached here, so every call shows nothing and the screens carry on as they would with no ad
 * to fill.
 */
public class AdsMgr {
	public static void showAdsBanner(Activity activity, ViewGroup adsLayout) {
	}

	public static void showAdsInsters(Activity activity) {
	}

	public static void showClickAdsInsters(Activity activity) {
	}

	public static void showNativeAdInstall(Activity activity, String adUnitId, int layoutId, ViewGroup adsLayout) {
	}
}
