/*
 * Applies one EFFECTS row to a bitmap in place, pixel by pixel, using a blurred copy as the
 * reference for detail. Each colour channel is sharpened against the blur, stretched about
 * mid-grey, clamped, then screen-blended with the row's light colour.
 */
package com.lyrebirdstudio.hdrlightlib;

import android.content.Context;
import android.graphics.Bitmap;

import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;

/**
 * HDR and light effects (effect ids 34 and up).
 */
public class HdrLightHelper {
    /**
     * One row per effect: detail boost, contrast, then the light's red, green, blue and strength.
     * The light shines from the top-left corner and fades towards the opposite one.
     */
    static final float[][] EFFECTS = {
            {1.5f, 1.2f, 0, 0, 0, 0}, {3, 1.8f, 0, 0, 0, 0}, {0.5f, 1, 255, 150, 50, 0.7f},
            {0.5f, 1, 80, 170, 255, 0.7f}, {0, 1, 255, 255, 255, 0.6f},
    };

    public HdrLightHelper(Context context) {
    }

    public void applyEffect(Bitmap bitmap, int index) {
        // index picks a row of EFFECTS, so it must be 0 to 4; any other value throws
        // ArrayIndexOutOfBoundsException.
        float[] row = EFFECTS[index];
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap blurred = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Blur radius is one fiftieth of the longer side and at least 2; a 1000 by 800 bitmap gets
        // 20.
        EffectFragment.functionToBlur(blurred, Math.max(2, Math.max(w, h) / 50));
        int[] pixels = new int[w * h];
        int[] soft = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurred.getPixels(soft, 0, w, 0, 0, w, h);
        blurred.recycle();
        double diagonal = Math.hypot(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Strength falls linearly with distance from (0, 0): full row[5] there, zero at
                // the far corner; halfway along the diagonal with row[5] 0.7 it is 0.35.
                float light = row[5] * (float) Math.max(0, 1 - Math.hypot(x, y) / diagonal);
                // Alpha is carried over unchanged; only red, green and blue are rebuilt.
                int out = pixels[i] & 0xff000000;
                for (int c = 0; c < 3; c++) {
                    int shift = 16 - 8 * c;
                    float v = (pixels[i] >> shift) & 255;
                    // Unsharp mask: the gap from the blurred value is scaled by row[0], so v 150,
                    // blurred 130 and row[0] 1.5 give 180.
                    v += row[0] * (v - ((soft[i] >> shift) & 255));
                    v = (v - 128) * row[1] + 128;
                    v = Math.max(0, Math.min(255, v));
                    // Screen blend: with v 100, colour 255 and light 0.7, 255 - 155 * 76.5 / 255
                    // gives 208.5, rounded to 209; a zero colour or zero light leaves v unchanged.
                    v = 255 - (255 - v) * (255 - row[2 + c] * light) / 255;
                    out |= Math.round(Math.max(0, Math.min(255, v))) << shift;
                }
                pixels[i] = out;
            }
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
