/*
 * Shows a banner image that fills the screen, with a close button over its top-end corner, built
 * in code from two intent extras with no layout XML. The banner's click handler calls
 * UnityAndroidUtils.openInGooglePlay with the "app_package" extra before finishing. The close
 * button's handler just finishes.
 */
package ru.selletix.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * The promotion banner that UnityAndroidUtils.startAdMyAppsRequest starts, with the extras "banner"
 * (the image's bytes) and "app_package". A tap on the banner opens that app's store page and closes
 * the screen; the close button only closes it.
 */
public class BannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "banner" extra must be present: without it, banner.length throws a
        // NullPointerException.
        byte[] banner = getIntent().getByteArrayExtra("banner");
        final String appPackage = getIntent().getStringExtra("app_package");

        ImageView bannerView = new ImageView(this);
        // decodeByteArray returns null for bytes it cannot decode, which leaves the view empty
        // instead of failing.
        bannerView.setImageBitmap(BitmapFactory.decodeByteArray(banner, 0, banner.length));
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page is opened before finish(), so it opens even though this screen is
                // closing.
                UnityAndroidUtils.openInGooglePlay(appPackage);
                finish();
            }
        });

        ImageButton closeButton = new ImageButton(this);
        closeButton.setImageResource(R.drawable.close_button);
        // Clearing the background removes the default button frame, so only the icon is drawn.
        closeButton.setBackground(null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout layout = new FrameLayout(this);
        layout.addView(bannerView);
        // The button is added after the banner, so it draws on top. TOP | END pins it to the
        // top-right corner in left-to-right layouts and the top-left in right-to-left ones.
        layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
    }
}
