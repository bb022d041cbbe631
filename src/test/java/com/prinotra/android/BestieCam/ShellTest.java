/*
 * Drives the app's shell as a user would, through the Ui helpers: the first-start dialog on the
 * launcher, the legal and privacy pages it links to, the home page buttons, and the options
 * screen's toggles, rows, Facebook row and reset. Each step clicks a view by its text or id, then
 * reads the next started intent or the latest dialog from Robolectric. Saved preferences and the
 * FbMgr sign-in carry from one activity to the next within a test, and several checks depend on
 * that shared state.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.PrefSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.prinotra.android.BestieCam.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the home page, the web pages and the options screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * FbMgr keeps its user in a static field, so without this a sign-in from an earlier test would
	 * leave the Login button reading Logout.
	 */
	@Before
	public void signedOut() {
		FbMgr.signOut();
	}

	/**
	 * Consumes the next started intent, so successive calls check activities in the order they
	 * were started.
	 */
	private static void assertStarted(Class<?> activity) {
		Intent intent = nextStarted();
		assertNotNull(intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void firstStartConfirmOpensHomeAndLaterStartsSkipTheDialog() {
		Activity first = Robolectric.buildActivity(AoActivity.class).setup().get();
		Dialog dialog = dialog();
		assertTrue(dialog instanceof HhDialog && dialog.isShowing());
		// Confirming starts the home page and finishes the launcher, so the back key cannot return
		// to the dialog.
		click(dialog.getWindow().getDecorView(), "OK");
		assertStarted(FtActivity.class);
		assertTrue(first.isFinishing());

		// On the second start no new dialog may be built: the latest dialog is still the dismissed
		// one, which proves the confirmation was remembered.
		dialog.dismiss();
		Robolectric.buildActivity(AoActivity.class).setup();
		assertStarted(FtActivity.class);
		assertSame(dialog, dialog());
	}

	@Test
	public void cancelClosesTheAppAndTheDialogComesAgain() {
		Activity first = Robolectric.buildActivity(AoActivity.class).setup().get();
		click(dialog().getWindow().getDecorView(), "Cancel");
		assertTrue(first.isFinishing());
		// Cancel only finishes the activity and starts nothing, and it does not record a
		// confirmation, so the next start shows the dialog again.
		assertNull(nextStarted());
		Robolectric.buildActivity(AoActivity.class).setup();
		assertTrue(dialog().isShowing());
		assertNull(nextStarted());
	}

	@Test
	@Config(shadows = WebDebugging.class)
	public void legalLinksOpenTheShippedPages() throws Exception {
		Robolectric.buildActivity(AoActivity.class).setup();
		View dialogView = dialog().getWindow().getDecorView();
		String[] links = { "Legal notices", "Privacy policy" };
		// flg 1 is the legal page and flg 2 the privacy page, matching the link at index flg - 1;
		// the options rows use the same values.
		for (int flg = 1; flg <= 2; flg++) {
			click(dialogView, links[flg - 1]);
			Intent intent = nextStarted();
			assertEquals(CaActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(flg, intent.getIntExtra("flg", 0));
			CaActivity page = Robolectric.buildActivity(CaActivity.class, intent).setup().get();
			String url = shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/"));
			String html = new String(app().getAssets().open(url.substring(22)).readAllBytes());
			assertTrue(html.contains(links[flg - 1]));
			assertFalse("a release build keeps page debugging off", WebDebugging.enabled);
			// Only the back key closes the page; any other key, such as volume down, leaves it
			// open.
			page.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			assertFalse(page.isFinishing());
			page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(page.isFinishing());
		}
	}

	@Implements(android.webkit.WebView.class)
	public static class WebDebugging extends ShadowWebView {
		/**
		 * This field is static and is set only by the shadow, so it stays false unless a page
		 * turns debugging on.
		 */
		static boolean enabled;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean on) {
			enabled = on;
		}
	}

	/**
	 * Depth-first search for the first WebView under the given view, or null if there is none.
	 */
	private static android.webkit.WebView findWebView(View view) {
		if (view instanceof android.webkit.WebView)
			return (android.webkit.WebView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.webkit.WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void homePageOpensCameraEditorAndOptions() {
		View home = Robolectric.buildActivity(FtActivity.class).setup().get().getWindow().getDecorView();
		// With the home page on, opening it starts nothing by itself.
		assertNull(nextStarted());
		click(home, "Camera");
		assertStarted(CameraMain.class);
		click(home, "Edit photo");
		Intent editor = nextStarted();
		assertEquals(BeautyEditor.class.getName(), editor.getComponent().getClassName());
		// The editor intent must carry a Mode extra.
		assertNotNull(editor.getExtras().get("Mode"));
		click(home, "Options");
		assertStarted(AppOptions.class);
	}

	@Test
	public void optionTogglesAreSavedAndShownAgain() {
		AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
		// Each toggle starts on, and one click turns it off; reading with a default of 5 shows
		// that 0 was written, rather than a default being returned.
		click(options.getWindow().getDecorView(), R.id.btUseHome);
		click(options.getWindow().getDecorView(), R.id.btRtPreview);
		assertEquals(0, PrefSave.getInt("App_Show_Homepage", 5));
		assertEquals(0, PrefSave.getInt("Camera_Live_Preview", 5));
		AppOptions again = Robolectric.buildActivity(AppOptions.class).setup().get();
		for (int id : new int[] { R.id.btUseHome, R.id.btRtPreview }) {
			ImageButton toggle = again.findViewById(id);
			// A new options screen reads the saved values back, so both toggles show the off
			// image.
			assertEquals(R.drawable.btn_checkoff, shadowOf(toggle.getBackground()).getCreatedFromResId());
		}
		// With the home page off, the home page goes straight on into the camera.
		Robolectric.buildActivity(FtActivity.class).setup();
		assertStarted(CameraMain.class);
	}

	@Test
	public void optionRowsOpenStorePagesMailAndAbout() {
		AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
		View root = options.getWindow().getDecorView();
		click(root, R.id.vFbFans);
		// The Facebook, Google+ and rate rows open web or market links as intent data.
		assertTrue(nextStarted().getDataString().contains("facebook.com"));
		click(root, R.id.vGFans);
		assertTrue(nextStarted().getDataString().contains("plus.google.com"));
		click(root, R.id.vRateUs);
		assertEquals("market://details?id=com.sweet.camera.camcorder.makeup", nextStarted().getDataString());
		click(root, R.id.vContact);
		// Contact wraps an ACTION_SEND intent in a chooser, so the user picks a mail app.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		click(root, R.id.vLegal);
		assertEquals(1, nextStarted().getIntExtra("flg", 0));
		click(root, R.id.vPrivacy);
		assertEquals(2, nextStarted().getIntExtra("flg", 0));
		click(root, R.id.vAbout);
		// About opens a dialog rather than a new activity.
		assertNotNull(dialog().findViewById(R.id.btClose));
	}

	@Test
	public void facebookRowLogsInSharesAndLogsOut() {
		AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
		View root = options.getWindow().getDecorView();
		Button login = options.findViewById(R.id.btFacebook);
		assertEquals("Login", login.getText().toString());
		// FbMgr signs in at once and reports back through the AuthListener, so the button text,
		// the user name and the Share button all change within this click.
		login.performClick();
		assertEquals("Logout", login.getText().toString());
		assertEquals(FbMgr.getUserName(), ((TextView) options.findViewById(R.id.tvFacebook)).getText().toString());
		assertEquals(View.VISIBLE, options.findViewById(R.id.btFbShare).getVisibility());
		click(root, R.id.btFbShare);
		assertEquals("Shared on your wall", ShadowToast.getTextOfLatestToast());
		login.performClick();
		assertEquals("Login", login.getText().toString());
		assertEquals(View.GONE, options.findViewById(R.id.btFbShare).getVisibility());

		// With no active network, the login click shows a toast before any sign-in happens, so
		// FbMgr stays signed out.
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		login.performClick();
		assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(FbMgr.isSignedIn());
	}

	@Test
	public void resetRelocksTheSharedFeaturesInThisBetaBuild() {
		// A feature is unlocked first, so the assertion can see reset lock it again; reset also
		// closes the options screen.
		AppShare.setShared(AppShare.shareFeature);
		AppOptions options = Robolectric.buildActivity(AppOptions.class).setup().get();
		click(options.getWindow().getDecorView(), R.id.vReset);
		assertTrue(AppShare.isFeaLock(AppShare.shareFeature));
		assertTrue(options.isFinishing());
	}
}
