package com.prinotra.android.BestieCam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** Capture countdown: shows the seconds left, once a second, and reports the end. */
public class TimerView extends TextView {
	public interface TimerListener {
		void onTick(int seconds);

		void onFinish();
	}

	private TimerListener timerListener = null;
	private int secondsLeft = 0;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			secondsLeft--;
			if (timerListener != null)
				timerListener.onTick(secondsLeft);
			if (secondsLeft > 0) {
				setText(String.valueOf(secondsLeft));
				postDelayed(this, 1000);
			} else {
				cancel();
				if (timerListener != null)
					timerListener.onFinish();
			}
		}
	};

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTimerListener(TimerListener listener) {
		timerListener = listener;
	}

	/** Starts again from the given seconds; a countdown already running is replaced. */
	public void start(int seconds) {
		removeCallbacks(tick);
		secondsLeft = seconds;
		setText(String.valueOf(seconds));
		setVisibility(View.VISIBLE);
		postDelayed(tick, 1000);
	}

	public void cancel() {
		removeCallbacks(tick);
		setText("");
		setVisibility(View.GONE);
	}
}
