/*
 * Shows one image full screen in a zoomable PhotoView, taking its URL or path from the launching
 * intent, and closes through a button that acts like Back.
 */
package com.belnovo.oops.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.belnovo.oops.R;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.wang.avi.AVLoadingIndicatorView;

public class ImageFullscreenActivity extends AppCompatActivity implements View.OnClickListener {

    private AVLoadingIndicatorView indicatorView;

    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullscreen);

        if(getIntent() != null)
        {
            // getStringExtra gives null when the extra is absent, and the emptiness check below
            // then skips all image loading.
            imageUrl = getIntent().getStringExtra("image_path");
        }

        Button btnClose = (Button) findViewById(R.id.imagefullscreen_close);
        btnClose.setOnClickListener(this);

        if(!TextUtils.isEmpty(imageUrl))
        {
            indicatorView = (AVLoadingIndicatorView) findViewById(R.id.imagefullscreen_indicator);

            PhotoView photoView = (PhotoView) findViewById(R.id.imagefullscreen_imageview);
            // Loading against the application context ties the request to the app rather than to
            // this activity's lifecycle, and Glide fills the view asynchronously.
            Glide.with(getApplicationContext())
                    .load(imageUrl)
                    .into(photoView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imagefullscreen_close:
                // Finishes the activity the same way a normal back press would.
                onBackPressed();
                break;
        }
    }


}
