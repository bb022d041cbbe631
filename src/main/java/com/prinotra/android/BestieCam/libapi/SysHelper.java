package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/** System services: network state, store and web pages, and sharing a photo. */
public class SysHelper {
	/** The external storage root, set by AppMain at start. */
	public static String sdcardRoot = null;

	public static boolean hasInternet() {
		ConnectivityManager manager = (ConnectivityManager) AppUtil.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the activity is started from the application context rather than from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppUtil.context.startActivity(intent);
	}

	public static void showFacebookLike() {
		openUrl("https://www.facebook.com/example.photoapp");
	}

	public static void showGPlusLike() {
		openUrl("https://plus.google.com/+ExamplePhotoApp");
	}

	/** Opens a market:// link, or the same page on the web when no store app is installed. */
	public static void openMarketStore(String url) {
		try {
			openUrl(url);
		} catch (ActivityNotFoundException ex) {
			openUrl(url.replace("market://", "https://play.google.com/store/apps/"));
		}
	}

	private static Intent photoIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		// A file URI built from the absolute path of the photo.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		return intent;
	}

	public static void sharePhotoChooser(Activity activity, String path) {
		activity.startActivity(Intent.createChooser(photoIntent(path), "Share photo"));
	}

	public static void shareToInstagram(Activity activity, String path) {
		Intent intent = photoIntent(path);
		// Limiting the intent to one package makes startActivity throw when that app is missing,
		// which the catch turns into a short message.
		intent.setPackage("com.instagram.android");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(activity, "Instagram is not installed", Toast.LENGTH_SHORT).show();
		}
	}
}
