package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facetune2.camera.R;
import com.prinotra.android.BestieCam.libapi.PrefSave;

/**
 * Home page: opens the camera, the photo editor and the options. With the home page switched off
 * in the options, it goes straight on into the camera and stays beneath it.
 */
public class FtActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(rootLayout);

        TextView titleView = new TextView(this);
        titleView.setText(R.string.app_name);
        titleView.setTextSize(32);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(0xFFE91E63);
        rootLayout.addView(titleView);
        rootLayout.addView(button("Camera", new Intent(this, CameraMain.class)));
        rootLayout.addView(button("Edit photo", new Intent(this, BeautyEditor.class).putExtra("Mode", "Start")));
        rootLayout.addView(button("Options", new Intent(this, AppOptions.class)));

        // Same key and default as the options screen's toggle: 0 means the home page is off.
        if (savedInstanceState == null && PrefSave.getInt("App_Show_Homepage", 5) == 0)
            startActivity(new Intent(this, CameraMain.class));
    }

    private Button button(String text, final Intent intent) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        return button;
    }
}
