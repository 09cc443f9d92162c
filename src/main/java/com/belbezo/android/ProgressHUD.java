/*
 * Builds and shows a centred wait dialog in one static call. show inflates progress_hud, hides the
 * message view when the message is null or empty, applies the cancel flag and shows the dialog.
 * Whenever the window's focus changes, the spinner image's background animation is started.
 */
package com.belbezo.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A spinning wait dialog with a message, drawn from the resources of this package's R.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every focus change, whether focus is gained or lost. The layout must give
        // spinnerImageView an animation-list background, or the cast below throws
        // ClassCastException.
        ImageView imageView = findViewById(R.id.spinnerImageView);
        ((AnimationDrawable) imageView.getBackground()).start();
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean cancelable) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        dialog.setTitle("");
        // The content must be set before the findViewById below, which otherwise finds no message
        // view.
        dialog.setContentView(R.layout.progress_hud);
        TextView text = dialog.findViewById(R.id.message);
        if (message == null || message.length() == 0) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
        }
        dialog.setCancelable(cancelable);
        // Gravity is written into the window attributes before show, so the dialog opens centred.
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        dialog.show();
        return dialog;
    }
}
