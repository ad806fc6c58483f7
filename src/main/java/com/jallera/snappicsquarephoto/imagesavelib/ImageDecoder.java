package com.jallera.snappicsquarephoto.imagesavelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.InterstitialAd;

public class ImageDecoder {
    public static String placement = "";

    /**
     * Decodes the file with its longer side at most maxSize; null for a missing or unreadable file.
     */
    public static Bitmap decodeSampled(String path, int maxSize) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) return null;
        float scale = (float) maxSize / Math.max(sampled.getWidth(), sampled.getHeight());
        if (scale >= 1) return sampled;
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, Math.max(1, Math.round(sampled.getWidth() * scale)),
                Math.max(1, Math.round(sampled.getHeight() * scale)), true);
        if (scaled != sampled) sampled.recycle();
        return scaled;
    }

    /**
     * Shows the interstitial if it has finished loading; an ad that is missing or still loading is skipped.
     */
    public static void showInterstitial(InterstitialAd interstitialAd, Activity activity, String placement, String tag) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
