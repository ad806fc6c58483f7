/*
 * Builds one colour filter per EFFECTS row into sharedFilters, indexed by effect id, and redraws
 * bitmaps through them; it also box-blurs bitmaps, as HdrLightHelper does for its detail
 * reference. initSharedFilters must run before applyFilter, or the null array throws. Index 0 is
 * left null, so id 0 returns without touching the pixels.
 */
package com.lyrebirdstudio.lyrebirdlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * The colour effects (ids 0-33) and the blur.
 */
public class EffectFragment {
    /**
     * Null until initSharedFilters runs; index 0 stays null.
     */
    public static ColorFilter[] sharedFilters;

    /**
     * One row per effect id 1-33: saturation, contrast, brightness, red, green and blue gain.
     * Id 0 leaves the photo unchanged.
     */
    static final float[][] EFFECTS = {
            {0, 1, 0, 1, 1, 1}, {0, 1, 0, 1.2f, 1, 0.8f}, {1.8f, 1.1f, 0, 1, 1, 1}, {0.6f, 0.8f, 20, 1, 1, 1},
            {1, 1, 40, 1, 1, 1}, {1, 1, -40, 1, 1, 1}, {1, 1.5f, 0, 1, 1, 1}, {1, 0.7f, 0, 1, 1, 1},
            {1, 1, 0, 1.15f, 1, 0.85f}, {1, 1, 0, 0.85f, 1, 1.15f}, {1, 1, 0, 1.2f, 0.9f, 1.05f}, {1, 1, 0, 0.9f, 1.2f, 0.9f},
            {1.2f, 1, 10, 1.2f, 1.05f, 0.7f}, {0.8f, 1, 0, 0.7f, 1, 1.2f}, {0, 1.6f, -10, 1, 1, 1}, {0, 0.8f, 30, 1, 1, 1},
            {0, 1, 0, 0.8f, 1.05f, 1.15f}, {1, 1, 0, 1.1f, 0.8f, 1.2f}, {0.8f, 0.75f, 25, 1, 1, 1}, {1.5f, 1.3f, -10, 1, 1, 1},
            {1.2f, 1.1f, 0, 1.2f, 0.95f, 0.75f}, {0.9f, 1, 10, 0.85f, 1.15f, 1}, {0.9f, 1.1f, -20, 1.05f, 0.9f, 1.15f}, {1.1f, 1, 25, 1.1f, 1.05f, 0.9f},
            {0.5f, 1, 20, 0.9f, 1, 1.2f}, {0.7f, 1.2f, 0, 1.1f, 1, 0.8f}, {0.5f, 0.7f, 40, 1, 1, 1}, {1.3f, 1.2f, -30, 1, 1, 1},
            {1.6f, 1, 15, 1.1f, 0.9f, 1.1f}, {0.8f, 1, 0, 1, 1.1f, 0.8f}, {1.3f, 1.2f, 0, 1.3f, 0.8f, 0.7f}, {0.3f, 1.2f, 0, 0.9f, 1, 1.1f},
            {1, -1, 0, 1, 1, 1},
    };

    /**
     * Box-blurs the bitmap in place, twice across and down, so an edge spreads 2 * radius pixels.
     */
    public static void functionToBlur(Bitmap bitmap, int radius) {
        // A radius below 1 leaves the bitmap unchanged.
        if (radius < 1) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // The first call walks h rows, each starting at l * w and stepping 1 across w pixels;
            // the second walks w columns, each starting at l and stepping w down h pixels.
            boxBlur(pixels, h, w, w, 1, radius);
            boxBlur(pixels, w, h, 1, w, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] pixels, int lines, int length, int lineStep, int step, int radius) {
        // Each line is copied before writing, so the running sum reads original values rather than
        // ones already blurred.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) line[i] = pixels[start + i * step];
            // Each 8-bit channel, alpha at shift 24 included, is averaged on its own.
            for (int shift = 0; shift < 32; shift += 8) {
                int sum = 0;
                // Builds the window for the first pixel; indices outside the line clamp to the
                // edge, so with radius 2 the indices -2, -1 and 0 all read line[0].
                for (int i = -radius; i <= radius; i++) {
                    sum += (line[Math.max(0, Math.min(i, length - 1))] >>> shift) & 255;
                }
                for (int i = 0; i < length; i++) {
                    int p = start + i * step;
                    // Averages 2 * radius + 1 values with integer division rounding down; radius 1
                    // over 10, 20 and 40 gives 23.
                    pixels[p] = (pixels[p] & ~(255 << shift)) | ((sum / (2 * radius + 1)) << shift);
                    // Slides the window one step: adds the pixel entering on the right and removes
                    // the one leaving on the left, both clamped to the line.
                    sum += ((line[Math.min(i + radius + 1, length - 1)] >>> shift) & 255)
                            - ((line[Math.max(i - radius, 0)] >>> shift) & 255);
                }
            }
        }
    }

    public static void initSharedFilters() {
        // One longer than EFFECTS so the index equals the effect id; 33 rows fill ids 1 to 33.
        sharedFilters = new ColorFilter[EFFECTS.length + 1];
        for (int id = 1; id <= EFFECTS.length; id++) {
            float[] row = EFFECTS[id - 1];
            ColorMatrix matrix = new ColorMatrix();
            // Saturation comes first; each postConcat applies after what is already in the matrix,
            // so contrast and brightness follow, then the channel gains.
            matrix.setSaturation(row[0]);
            float c = row[1];
            // c * v + 128 * (1 - c) keeps 128 fixed while scaling distance from it; c 1.5 turns
            // 200 into 236, and the invert row's c of -1 gives 256 - v.
            float t = 128 * (1 - c) + row[2];
            matrix.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
            ColorMatrix gain = new ColorMatrix();
            // Alpha is scaled by 1, so transparency is kept.
            gain.setScale(row[3], row[4], row[5], 1);
            matrix.postConcat(gain);
            sharedFilters[id] = new ColorMatrixColorFilter(matrix);
        }
    }

    /**
     * Redraws the bitmap in place through the effect's filter.
     */
    public static void applyFilter(int effectId, Bitmap bitmap) {
        // An id beyond the array throws ArrayIndexOutOfBoundsException; id 0 finds null and
        // returns.
        ColorFilter filter = sharedFilters[effectId];
        if (filter == null) return;
        // Drawing from a separate copy keeps the pixels being read apart from the ones being
        // overwritten.
        Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        // SRC replaces each destination pixel, alpha included, rather than blending over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(bitmap).drawBitmap(source, 0, 0, paint);
        source.recycle();
    }
}
