/*
 * Settings screen that inflates app_options and wires each row to an action. Rows toggle
 * preference ints, sign in, out or share through FbMgr, open the store, mail or bundled web pages,
 * or show an about dialog. The static instance is set in onCreate and serves as the Context for
 * toasts and starts inside the listeners. onResume registers this activity with FbMgr as its
 * context and auth listener and loads the ads. A Facebook sign-in started from the button
 * completes through onActivityResult or the listener's onSignedIn, and both refresh the row
 * through updateFacebookStatus.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.SysHelper;

public class AppOptions extends Activity {
	/**
	 * Assigned in onCreate and not cleared here, so it refers to the most recently created options
	 * screen.
	 */
	public static AppOptions instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AppMain", "## onCreate ...");
		setContentView(R.layout.app_options);
		instance = this;
		initLayout();
	}

	/**
	 * Must run after setContentView, because every findViewById below looks in the app_options
	 * layout; an absent id yields null and the following setOnClickListener throws.
	 */
	public void initLayout() {
		Log.d("AppMain", "## initLayout ... ");
		final ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageButton btHomePage = (ImageButton) findViewById(R.id.btUseHome);
		btHomePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored int defaults to 5 and any value above 0 counts as on. For example,
				// with no value stored it reads 5, is set to 0, and the check-off image is shown;
				// a second click reads 0, stores 5 and shows check-on.
				if(PrefSave.getInt("App_Show_Homepage", 5) > 0) {
					PrefSave.setInt("App_Show_Homepage", 0);
					btHomePage.setBackgroundResource(R.drawable.btn_checkoff);
				}
				else {
					PrefSave.setInt("App_Show_Homepage", 5);
					btHomePage.setBackgroundResource(R.drawable.btn_checkon);
				}
			}
		});
		// Applies the same rule once at setup, so the image matches the stored value before any
		// click.
		if(PrefSave.getInt("App_Show_Homepage", 5) > 0) btHomePage.setBackgroundResource(R.drawable.btn_checkon);
		else btHomePage.setBackgroundResource(R.drawable.btn_checkoff);

		final ImageButton btLivePreview = (ImageButton) findViewById(R.id.btRtPreview);
		btLivePreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle for live preview: 5 (also the default) means on, 0 off.
				if(PrefSave.getInt("Camera_Live_Preview", 5) > 0) {
					PrefSave.setInt("Camera_Live_Preview", 0);
					btLivePreview.setBackgroundResource(R.drawable.btn_checkoff);
				}
				else {
					PrefSave.setInt("Camera_Live_Preview", 5);
					btLivePreview.setBackgroundResource(R.drawable.btn_checkon);
				}
			}
		});
		if(PrefSave.getInt("Camera_Live_Preview", 5) > 0) 	btLivePreview.setBackgroundResource(R.drawable.btn_checkon);
		else btLivePreview.setBackgroundResource(R.drawable.btn_checkoff);

		final ViewGroup vFbFans = (ViewGroup) findViewById(R.id.vFbFans);
        vFbFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysHelper.showFacebookLike();
            }
        });

        final ViewGroup vGFans = (ViewGroup) findViewById(R.id.vGFans);
        vGFans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysHelper.showGPlusLike();
            }
        });

		final ViewGroup vGPlus = (ViewGroup) findViewById(R.id.vGPlus);
		final TextView tvGPlus = (TextView) findViewById(R.id.tvGPlus);
		final Button btGPlus = (Button) findViewById(R.id.btGPlus);
		final Button btGShare = (Button) findViewById(R.id.btGShare);

		// The Google+ row and all its parts are hidden; only the Facebook account row is shown.
		vGPlus.setVisibility(View.GONE);
		tvGPlus.setVisibility(View.GONE);
		btGPlus.setVisibility(View.GONE);
		btGShare.setVisibility(View.GONE);

		final ViewGroup vFacebook = (ViewGroup) findViewById(R.id.vFacebook);
		final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
		final Button btFacebook = (Button) findViewById(R.id.btFacebook);
		final Button btFbShare = (Button) findViewById(R.id.btFbShare);

		vFacebook.setVisibility(View.VISIBLE);

		// Sets the initial label from FbMgr's state at creation; updateFacebookStatus later
		// refreshes these same three views.
		if(FbMgr.isSignedIn()) {
			tvFacebook.setText(FbMgr.getUserName());
			btFacebook.setText("Logout");
			btFbShare.setVisibility(View.VISIBLE);
		}
		else {
			tvFacebook.setText("Facebook");
			btFacebook.setText("Login");
			btFbShare.setVisibility(View.GONE);
		}

		btFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection neither sign-out nor sign-in runs, only the toast.
				if(!SysHelper.hasInternet()) {
					Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}

				// Sign-out updates the row at once, while startAuthor only begins the flow; the
				// row changes later through onActivityResult or onSignedIn.
				if(FbMgr.isSignedIn()) {
					FbMgr.signOut();
					tvFacebook.setText("Facebook");
					btFacebook.setText("Login");
					btFbShare.setVisibility(View.GONE);
				}
				else {
					FbMgr.startAuthor();
				}
			}
		});

		btFbShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!SysHelper.hasInternet()) {
					Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}

				// The outcome of the post comes back through onShareResult on the listener
				// registered in onResume, which toasts its message.
				FbMgr.shareOnWall(	"BestieCam - Selfie Beauty Makeover!",
												"https://play.google.com/store/apps/details?id=com.sweet.camera.camcorder.makeup");
			}
		});

        final ViewGroup vInsta = (ViewGroup) findViewById(R.id.vInsta);
        final TextView tvInsta = (TextView) findViewById(R.id.tvInsta);
        final Button btInsta = (Button) findViewById(R.id.btInsta);

        // The Instagram row and its parts are hidden.
        vInsta.setVisibility(View.GONE);
        tvInsta.setVisibility(View.GONE);
        btInsta.setVisibility(View.GONE);

		final ViewGroup vAbout = (ViewGroup) findViewById(R.id.vAbout);
		vAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAboutDialog();
			}
		});

		final ViewGroup vHelp = (ViewGroup) findViewById(R.id.vHelp);
		vHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		final ViewGroup vRateUs = (ViewGroup) findViewById(R.id.vRateUs);
		vRateUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.openMarketStore("market://details?id=com.sweet.camera.camcorder.makeup");
			}
		});

		final ViewGroup vMoreApps = (ViewGroup) findViewById(R.id.vMoreApps);
		vMoreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		final ViewGroup vContact = (ViewGroup) findViewById(R.id.vContact);
		vContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure building or starting the chooser is caught and only logged, so the
				// screen stays open.
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
					intent.putExtra(Intent.EXTRA_SUBJECT, "BestieCam support");
					intent.putExtra(Intent.EXTRA_TEXT, "...");
					instance.startActivity(Intent.createChooser(intent, "Send Message"));

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		final ViewGroup vLegal = (ViewGroup) findViewById(R.id.vLegal);
		vLegal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final Intent intent = new Intent(instance, CaActivity.class);
                // The extra selects the page: 1 is the legal notices, 2 the privacy policy.
                intent.putExtra("flg", 1);
                startActivity(intent);
			}
		});

		final ViewGroup vPrivacy = (ViewGroup) findViewById(R.id.vPrivacy);
		vPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final Intent intent = new Intent(instance, CaActivity.class);
                intent.putExtra("flg", 2);
                startActivity(intent);
			}
		});

		// shared state is reset only in beta builds
		final ViewGroup vReset = (ViewGroup) findViewById(R.id.vReset);
		vReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In gold builds the reset is skipped, but the "Done" toast and finish still run.
				if(!AppMain.goldVersion) {
					Log.showMsg("This is beta version! Reset Shared feature!");
					AppShare.resetShared();
				}
				Toast.makeText(AppOptions.instance, "Done", Toast.LENGTH_LONG).show();
				finish();
			}
		});
	}

	/**
	 * Each call builds a new dialog from about_dialog; its close button only dismisses it and
	 * leaves this screen open.
	 */
	public void showAboutDialog() {
		Log.d("AppMain", "## showAboutDialog ... ");
		final Dialog dialog = new Dialog(AppOptions.this, R.style.dialog_style);
		dialog.setContentView(R.layout.about_dialog);

		final Button btClose = (Button) dialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("AppMain", "### onStart().....");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("AppMain", "### onPause().....");
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("AppMain", "### onResume().....");

		// Registered on every resume, so whenever this screen is in front FbMgr holds it as
		// context and reports sign-in, errors and share results to this listener.
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onSignedIn(String username) {
				Toast.makeText(instance, "Welcome " + username, Toast.LENGTH_SHORT).show();
				updateFacebookStatus();
			}

            @Override
            public void onError(String msg) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onShareResult(boolean success, String message) {
                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
            }
		});

		// Both the banner, placed into adsLayout, and the interstitial are requested again on each
		// resume.
		final ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, adsLayout);
		AdsMgr.showAdsInsters(instance);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppMain", "# onActivityResult");
        // Only this request code is handled: FbMgr processes the result first, then the row is
        // refreshed from its new state; all other codes are ignored.
        switch (requestCode) {
            case 64206: // Facebook login result
                FbMgr.onActivityResult(requestCode, resultCode, data);
                updateFacebookStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Changes the views only when signed in; the signed-out labels are set by the logout click.
     * Any exception while updating is caught and logged.
     */
    public void updateFacebookStatus() {
        try {
            if(FbMgr.isSignedIn()) {
                final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
                final Button btFacebook = (Button) findViewById(R.id.btFacebook);
                final Button btFbShare = (Button) findViewById(R.id.btFbShare);

                tvFacebook.setText(FbMgr.getUserName());
                btFacebook.setText("Logout");
                btFbShare.setVisibility(View.VISIBLE);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
