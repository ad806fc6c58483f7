/*
 * Reads the save result and its options from Intent extras in onCreate, and fills and reveals the
 * matching views. myClickHandler dispatches on the clicked view's id to share, like or pro
 * actions, using the fields set in onCreate. An interstitial ad loads in onCreate when requested,
 * and is shown on Back only if it has finished loading.
 */
package com.jallera.snappicsquarephoto.imagesavelib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kj.photo.editing.lab.p.R;

import java.io.File;

/**
 * The save screen: shows the saved image (extra imagePath) and offers what the other extras carry.
 * Only imagePath is required; a missing extra hides its view.
 */
public class SaveImageActivity extends AppCompatActivity {
    /**
     * Each of these fields stays null when its extra is absent.
     */
    String imagePath;
    String twitterMessage;
    String urlFacebookLike;
    String proVersionUrl;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_image);

        Intent intent = getIntent();
        // Extra keys are read as spelled here; a sender must use the same keys.
        imagePath = intent.getStringExtra("imagePath");
        twitterMessage = intent.getStringExtra("twitter_message");
        urlFacebookLike = intent.getStringExtra("urlFacebookLike");
        proVersionUrl = intent.getStringExtra("proVersionUrl");
        String folder = intent.getStringExtra("folder");

        // Decodes at most the screen width on the longer side. If decodeSampled returns null, the
        // image view stays empty.
        int maxSize = getResources().getDisplayMetrics().widthPixels;
        ((ImageView) findViewById(R.id.save_image_view)).setImageBitmap(ImageDecoder.decodeSampled(imagePath, maxSize));

        // The like, pro and folder views are only made visible here. Their hidden state when the
        // extra is missing comes from the layout.
        if (urlFacebookLike != null) {
            findViewById(R.id.save_image_like).setVisibility(View.VISIBLE);
        }
        if (proVersionUrl != null) {
            findViewById(R.id.save_image_pro).setVisibility(View.VISIBLE);
        }
        if (folder != null) {
            TextView folderText = findViewById(R.id.save_image_folder);
            folderText.setText(getString(R.string.save_image_lib_image_saved_message, folder));
            folderText.setVisibility(View.VISIBLE);
        }

        // Ads are off unless the sender sets the flag to true.
        if (intent.getBooleanExtra("should_show_ads", false)) {
            AdView adView = findViewById(R.id.save_image_banner);
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        }
        // Loads early so the ad has time to be ready by the time Back is pressed.
        if (intent.getBooleanExtra("show_inter_ad", false)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.save_image_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            // The image goes to the share target as a file Uri built from imagePath.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            if (twitterMessage != null) {
                share.putExtra(Intent.EXTRA_TEXT, twitterMessage);
            }
            try {
                startActivity(share);
            } catch (ActivityNotFoundException e) {
                // When no app handles the share, the user sees a toast instead of a crash.
                Toast.makeText(this, getString(R.string.save_image_lib_no_email_app), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.save_image_like) {
            // Reachable only when urlFacebookLike is not null, since the button is shown only in
            // that case.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlFacebookLike)));
        } else if (id == R.id.save_image_pro) {
            // proVersionUrl carries the pro version's package name; the store opens its page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + proVersionUrl)));
        }
    }

    @Override
    public void onBackPressed() {
        // Called before super.onBackPressed, so the ad is shown while this activity is still
        // finishing.
        ImageDecoder.showInterstitial(interstitialAd, this, ImageDecoder.placement, "SAVE_IMAGE");
        super.onBackPressed();
    }
}
