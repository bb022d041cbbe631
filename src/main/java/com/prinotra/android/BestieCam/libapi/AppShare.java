package com.prinotra.android.BestieCam.libapi;

/**
 * Features that unlock once the user has shared or rated the app. The state is kept in PrefSave.
 */
public class AppShare {
	public static final String shareFeature = "Share_Feature";

	public static boolean isFeaLock(String feature) {
		return PrefSave.getInt(feature, 0) == 0;
	}

	public static void setShared(String feature) {
		PrefSave.setInt(feature, 1);
	}

	/** Locks the share-unlocked features again. */
	public static void resetShared() {
		PrefSave.setInt(shareFeature, 0);
	}

	/** Rating is offered while the features are still locked. */
	public static boolean isShow5Star() {
		return isFeaLock(shareFeature);
	}
}
