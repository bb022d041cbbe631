/*
 * Shows a consent dialog on the first launch and then hands control to FtActivity. It keeps an
 * "isFirst" int in the private "loginUser" preferences. Cancelling the dialog closes the app
 * screen. Confirming stores the flag, so later launches skip the dialog and go straight on.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class AoActivity extends Activity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        setContentView(rootLayout);

        prefs = getSharedPreferences("loginUser", MODE_PRIVATE);
        // A missing key reads as 0, so a fresh install takes the dialog path; any other stored
        // value goes straight to FtActivity.
        if(prefs.getInt("isFirst", 0) == 0) {
            HhDialog dialog = new HhDialog(this);
            dialog.setListener(new HhDialog.HhDialogListener() {
                @Override
                public final void onCancel() {
                    finish();
                }
                @Override
                public final void onConfirm() {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("isFirst", 1);
                    // commit writes synchronously, so the flag is stored before launchFtActivity
                    // finishes this activity.
                    editor.commit();
                    launchFtActivity();
                }
            });
            dialog.show();
        }
        else {
            launchFtActivity();
        }
    }
    /**
     * Finishing after the start keeps this blank white screen out of the back stack, so Back from
     * FtActivity does not land here.
     */
    private void launchFtActivity() {
        final Intent ftIntent = new Intent();
        ftIntent.setClassName(getApplicationContext(), "com.prinotra.android.BestieCam.FtActivity");
        startActivity(ftIntent);
        finish();
    }
}
