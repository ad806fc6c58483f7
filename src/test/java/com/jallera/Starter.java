/*
 * Runs under Robolectric on a 360 by 720 dp screen; each @Test method starts one activity through
 * show, which reads the properties photo, maxSize (default 1024), title (default empty) and out
 * (default screen.png). neural first writes the server property as one line to config.inf in the
 * artconfig folder when it is given. show then drives the main looper for about a second, draws
 * the decor view into a bitmap and saves it as a PNG.
 */
package com.jallera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jallera.cartoonartlib.imageloader.ImageLoaderUtil;
import com.jallera.cartoonartlib.neurallib.NeuralActivity;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

/**
 * Not a test: starts one activity under Robolectric on the photo given with -Dphoto and writes what its
 * screen then shows to the PNG given with -Dout. Run only when asked (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class Starter {
    @Test
    public void pip() throws Exception {
        show(PipActivity.class);
    }

    @Test
    public void neural() throws Exception {
        // Without -Dserver the config file is left as it is.
        String server = System.getProperty("server");
        if (server != null) {
            File config = new File(ImageLoaderUtil.getDirectory(RuntimeEnvironment.getApplication(), "", "/artconfig"), "config.inf");
            // The server value and a newline replace whatever the file held.
            try (FileWriter writer = new FileWriter(config)) {
                writer.write(server + "\n");
            }
        }
        show(NeuralActivity.class);
    }

    private void show(Class<? extends Activity> activityClass) throws Exception {
        // Without -Dphoto the path extra is null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass)
                .putExtra("selectedImagePath", System.getProperty("photo"))
                .putExtra("MAX_SIZE", Integer.parseInt(System.getProperty("maxSize", "1024")))
                .putExtra("title", System.getProperty("title", ""));
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Twenty rounds of idle plus a 50 ms sleep give other threads about a second in all to
        // post work to the main looper, and each idle runs whatever was posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("out", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reports whether the activity had started finishing by the time the screen was drawn.
        System.out.println("finishing: " + activity.isFinishing() + ", screen written to " + System.getProperty("out", "screen.png"));
    }
}
