/*
 * A screen that shows a saved image with the name of its folder and shares the image through a
 * chooser. It reads everything from the starting intent's extras in onCreate, and passes the
 * activity's resume, pause and destroy on to its AdManager. When an interstitial was asked for,
 * leaving with back waits for the ad's callback before finishing.
 */
package com.bramerel.collage.musically.grid.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import angle.wings.photo.effects.R;
import app.editor.core.lib.base.ads.AdCallback;
import app.editor.core.lib.base.ads.AdManager;
import app.editor.core.lib.base.ads.AdSizes;

import java.io.File;

/**
 * Shows a saved image and the folder it was saved in, and shares it with a message. Extras:
 * imagePath, folder, twitter_message, and the ad flags should_show_ads (a banner) and
 * show_inter_ad (an interstitial on leaving).
 */
public class SaveActivity extends Activity {

    private final AdManager adManager = new AdManager();
    private String imagePath;
    private String message;
    private boolean showInterAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        Bundle extras = getIntent().getExtras();
        // The path is kept because share needs the file again.
        imagePath = extras.getString("imagePath");
        message = extras.getString("twitter_message");
        showInterAd = extras.getBoolean("show_inter_ad");

        ((ImageView) findViewById(R.id.save_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        ((TextView) findViewById(R.id.save_folder)).setText(
                getString(R.string.save_image_lib_image_saved_message, extras.getString("folder")));
        findViewById(R.id.save_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        if (extras.getBoolean("should_show_ads")) {
            adManager.loadBanner(this, findViewById(R.id.save_ad_container), 1,
                    AdSizes.bannerAdSize(this));
        }
        if (showInterAd) {
            adManager.loadAd(this, AdSizes.bannerAdSize(this));
        }
    }

    /** Sends the image, readable through this app's file provider, with the message as text. */
    private void share() {
        // The authority is the package name plus ".fileprovider", and it has to match the provider
        // declared for this app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imagePath));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_TEXT, message);
        // The receiving app gets read access only to this content URI, through this flag.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.save_share)));
    }

    @Override
    public void onBackPressed() {
        if (showInterAd) {
            // finish waits for onComplete, so the screen closes only when the ad flow calls back.
            adManager.showInterstitial(this, new AdCallback() {
                @Override
                public void onComplete() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resume();
    }

    @Override
    protected void onPause() {
        // The ad manager is paused before super.onPause, as each lifecycle call is passed on in
        // turn.
        adManager.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adManager.destroy();
        super.onDestroy();
    }
}
