package com.prinotra.android.BestieCam;

import android.view.View;

/** Short view animations: fades, and bars that fly in from or out to an edge. */
public class AnimLib {
	public enum Direction { BOTTOM }

	public static void fadeIn(View view, int duration) {
		view.animate().cancel();
		view.setAlpha(0f);
		view.animate().alpha(1f).setDuration(duration).start();
	}

	/** Shows the view, fades it out over the given time, then hides it. */
	public static void fadeOut(final View view, int duration) {
		view.animate().cancel();
		view.setVisibility(View.VISIBLE);
		view.setAlpha(1f);
		view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.GONE);
				view.setAlpha(1f);
			}
		}).start();
	}

	private static float offset(View view, Direction direction) {
		View parent = (View) view.getParent();
		return parent != null && parent.getHeight() > 0 ? parent.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
	}

	public static void flyIn(View view, int duration, Direction direction) {
		view.animate().cancel();
		view.setTranslationY(offset(view, direction));
		view.animate().translationY(0f).setDuration(duration).start();
	}

	public static void flyOut(final View view, int duration, Direction direction) {
		view.animate().cancel();
		view.animate().translationY(offset(view, direction)).setDuration(duration).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.setTranslationY(0f);
			}
		}).start();
	}
}
