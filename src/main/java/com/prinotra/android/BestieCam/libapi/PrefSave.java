package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved settings, one preferences file for every screen. */
public class PrefSave {
	private static SharedPreferences prefs() {
		return AppUtil.context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void setInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}
}
