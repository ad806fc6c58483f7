package com.jallera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.jallera.cartoonartlib.neurallib.NeuralActivity;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Writes a JPEG of the given size, left half red and right half blue. */
    public static String writeJpeg(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = width / 2; x < width; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    public static Intent startIntent(Class<?> activity, String path, int maxSize) {
        return new Intent(RuntimeEnvironment.getApplication(), activity)
                .putExtra("selectedImagePath", path).putExtra("MAX_SIZE", maxSize).putExtra("title", "Cartoon");
    }

    @Test
    public void pipActivityStartsOnAJpeg() throws IOException {
        PipActivity activity = Robolectric.buildActivity(PipActivity.class,
                startIntent(PipActivity.class, writeJpeg("start.jpg", 300, 200), 600)).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(((RecyclerView) activity.findViewById(R.id.pip_recyler)).getAdapter());
    }

    @Test
    public void neuralActivityStartsOnAJpeg() throws IOException {
        NeuralActivity activity = Robolectric.buildActivity(NeuralActivity.class,
                startIntent(NeuralActivity.class, writeJpeg("start.jpg", 300, 200), 600)).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(((RecyclerView) activity.findViewById(R.id.recycler_view_neural)).getAdapter());
    }
}
