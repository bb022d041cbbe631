package com.prinotra.android.BestieCam.cloud;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Stand-in for the Facebook sign-in and sharing service, which cannot be reached here. Signing in
 * signs a local user in at once; a share succeeds only while signed in (and, for a photo, when the
 * file exists). Results reach the screen through its AuthListener, as the service's would.
 */
public class FbMgr {
	public interface AuthListener {
		void onSignedIn(String userName);

		void onError(String message);

		void onShareResult(boolean success, String message);
	}

	private static Context context = null;
	private static AuthListener listener = null;
	private static String userName = null;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static void setAuthListener(AuthListener authListener) {
		listener = authListener;
	}

	public static boolean isSignedIn() {
		return userName != null;
	}

	public static String getUserName() {
		return userName;
	}

	public static void signIn() {
		userName = "Local user";
		if (listener != null)
			listener.onSignedIn(userName);
	}

	public static void startAuthor() {
		signIn();
	}

	public static void signOut() {
		userName = null;
	}

	public static void shareOnWall(String message, String link) {
		report(isSignedIn(), isSignedIn() ? "Shared on your wall" : "Please sign in first");
	}

	public static void postPhotoToWall(String photoPath, String comment) {
		if (!isSignedIn())
			report(false, "Please sign in first");
		else if (photoPath == null || !new File(photoPath).exists())
			report(false, "Photo not found");
		else
			report(true, "Photo posted");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static void report(boolean success, String message) {
		if (listener != null)
			listener.onShareResult(success, message);
	}
}
