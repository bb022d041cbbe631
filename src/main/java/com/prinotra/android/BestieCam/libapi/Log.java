package com.prinotra.android.BestieCam.libapi;

import android.widget.Toast;

/** Logcat output, and short messages shown to the user. */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void showMsg(String msg) {
		Toast.makeText(AppUtil.context, msg, Toast.LENGTH_SHORT).show();
	}
}
