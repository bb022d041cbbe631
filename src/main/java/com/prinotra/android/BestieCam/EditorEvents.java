package com.prinotra.android.BestieCam;

/** Events of the editor view, for the screen that holds it. */
public class EditorEvents {
	public interface Listener {
		void onBack();

		void onClose();
	}
}
