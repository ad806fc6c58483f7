/*
 * Test helpers: writes a two-colour JPEG into the Robolectric application's cache folder and
 * builds an intent carrying the same three extras Starter sets, an image path, a maximum size and
 * a title.
 */
package com.jallera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartTest {
    /** Writes a JPEG of the given size, left half red and right half blue. */
    public static String writeJpeg(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns from width / 2 onward turn blue, so with an odd width such as 5 the blue part
        // takes columns 2 to 4.
        for (int x = width / 2; x < width; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so pixels near the colour edge may not stay pure red or blue.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    public static Intent startIntent(Class<?> activity, String path, int maxSize) {
        // The title extra is always "Cartoon".
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("selectedImagePath", path).putExtra("MAX_SIZE", maxSize).putExtra("title", "Cartoon");
    }
}
