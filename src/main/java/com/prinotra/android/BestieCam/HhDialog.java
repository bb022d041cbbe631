/*
 * Builds a modal welcome dialog in code: a message, two links, and Cancel and OK buttons side by
 * side. Each link opens CaActivity with a number in the "flg" extra and leaves the dialog open.
 * Each button dismisses the dialog, then calls the matching listener method. The listener is
 * optional and set after construction with setListener.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * First-run dialog: a short welcome, links to the legal notices and the privacy policy (CaActivity
 * flg 1 and 2), and Cancel / OK, which it hands to the listener.
 */
public class HhDialog extends Dialog {

    public interface HhDialogListener {
        void onCancel();

        void onConfirm();
    }

    private HhDialogListener listener;

    public HhDialog(final Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close it, so the dialog only closes through Cancel or OK.
        setCancelable(false);

        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        // 16 dp turned into pixels by the screen density.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        rootLayout.setPadding(padding, padding, padding, padding);

        TextView messageView = new TextView(activity);
        messageView.setTextColor(0xFF212121);
        messageView.setTextSize(16);
        messageView.setText("Welcome to BestieCam! Please read the legal notices and the privacy policy, then tap OK to agree and start.");
        rootLayout.addView(messageView);
        rootLayout.addView(link(activity, "Legal notices", 1));
        rootLayout.addView(link(activity, "Privacy policy", 2));

        LinearLayout buttonLayout = new LinearLayout(activity);
        Button cancelButton = new Button(activity);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the listener can start another
                // screen or finish the activity.
                dismiss();
                if (listener != null) listener.onCancel();
            }
        });
        Button okButton = new Button(activity);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onConfirm();
            }
        });
        // Zero width with weight 1 each splits the row into two equal halves.
        buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttonLayout.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        rootLayout.addView(buttonLayout);
        setContentView(rootLayout);
    }

    /**
     * Makes a tappable text that starts CaActivity with the given flg, keeping the dialog open.
     */
    private TextView link(final Activity activity, String text, final int flg) {
        TextView linkView = new TextView(activity);
        linkView.setText(text);
        linkView.setTextColor(0xFF1565C0);
        linkView.setTextSize(16);
        // This padding is in raw pixels, not dp.
        linkView.setPadding(0, 12, 0, 12);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CaActivity.class);
                intent.putExtra("flg", flg);
                activity.startActivity(intent);
            }
        });
        return linkView;
    }

    /**
     * With no listener set, the buttons only dismiss the dialog.
     */
    public void setListener(HhDialogListener listener) {
        this.listener = listener;
    }
}
