/*
 * Robolectric tests of PipActivity's picture-in-picture canvas. They start the editor on a 900x600
 * JPEG and draw the whole canvas into a screen-sized bitmap to sample pixels. The canvas matrix
 * maps the source photo to its screen rectangle. Tests cover the masked photo over a blurred
 * background, picking no frame, a built-in frame or a frame folder, dragging and pinching that
 * must keep the mask covered, effects on foreground or background, and blur radius against image
 * width. touch and pinch build raw multi-pointer MotionEvents for the canvas view.
 */
package com.jallera.snappicsquarephoto.pipcameralib;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.graphics.Color.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jallera.StartTest;
import com.jallera.snappicsquarephoto.pipserver.OnlinePipView;
import com.kj.photo.editing.lab.p.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PipEditorTest {
    static PipActivity start(String path) {
        // p1ShowsPhotoInsideMaskOverBlurredBackground expects a 300 px wide source here, so 300
        // caps the loaded width of the 900 px JPEG.
        return Robolectric.buildActivity(PipActivity.class, StartTest.startIntent(PipActivity.class, path, 300)).setup().get();
    }

    String jpeg;
    @Before
    public void writePhoto() throws IOException {
        jpeg = StartTest.writeJpeg("pip.jpg", 900, 600);
    }

    static int px(PipActivity a, float x, float y) {
        Bitmap b = Bitmap.createBitmap(a.screenWidth, a.screenHeight, ARGB_8888);
        a.canvasView.draw(new Canvas(b));
        return b.getPixel((int) x, (int) y);
    }

    static void near(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red within 40 each, while alpha is ignored.
        // For example, 0xFFE81010 passes as RED.
        for (int s = 0; s < 24; s += 8) assertEquals(expected >> s & 255, actual >> s & 255, 40);
    }

    static void tap(PipActivity a, int listId, int position) {
        RecyclerView rv = a.findViewById(listId);
        rv.scrollToPosition(position);
        // Idling lets the list bind the scrolled-to row, so a view holder exists for the click.
        ShadowLooper.idleMainLooper();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static RectF photo(PipActivity a) {
        RectF r = new RectF(0, 0, a.sourceBitmap.getWidth(), a.sourceBitmap.getHeight());
        // Maps the source bounds through the canvas matrix to get where the photo sits on screen.
        a.canvasMatrix.mapRect(r);
        return r;
    }

    @Test
    public void p1ShowsPhotoInsideMaskOverBlurredBackground() {
        PipActivity a = start(jpeg);
        assertEquals(300, a.sourceBitmap.getWidth());
        RectF m = a.canvasView.overlayBounds;
        float top = a.canvasView.offsetY + 5;
        // Just left of the mask centre the photo must show red, and just right of it blue.
        near(RED, px(a, m.centerX() - 3, m.centerY()));
        near(BLUE, px(a, m.centerX() + 3, m.centerY()));
        near(RED, px(a, 5, top));
        int mid = px(a, a.screenWidth / 2, top);
        // The top middle of the background has both red and blue above 60, showing the halves are
        // blurred together.
        assertTrue(red(mid) > 60 && blue(mid) > 60);
    }

    @Test
    public void p1UnreadablePhotoToastsAndCloses() {
        PipActivity a = start("/nonexistent/none.jpg");
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    /** conf.json, then a magenta frame (60 px window at 20, 20), mask, thumb. */
    static void frameFolder(String name, int files) throws IOException {
        File dir = OnlinePipView.getPipDirectory(RuntimeEnvironment.getApplication(), name);
        dir.mkdirs();
        String conf = "{'offsetX': 20, 'offsetY': 20, 'frame': 'frame.png', 'mask': 'mask.png', 'thumb': 'thumb.png'}";
        // Single quotes keep the literal readable. They are turned into double quotes so the file
        // is valid JSON.
        Files.write(new File(dir, "conf.json").toPath(), conf.replace('\'', '"').getBytes());
        for (int i = 0; i < files; i++) {
            // Index 1 is the 60x60 mask. The frame and the thumb are 100x100.
            Bitmap b = Bitmap.createBitmap(i == 1 ? 60 : 100, i == 1 ? 60 : 100, ARGB_8888);
            b.eraseColor(MAGENTA);
            // Zeroed pixels cut a transparent 60x60 window into the frame at (20, 20), matching
            // the offsets in conf.json.
            if (i == 0) b.setPixels(new int[3600], 0, 60, 20, 20, 60, 60);
            // Files are written in the order frame, mask, thumb, so a count of 2 leaves the thumb
            // out.
            try (OutputStream out = new FileOutputStream(new File(dir, new String[]{"frame", "mask", "thumb"}[i] + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void p2ChoosesNoFrameBuiltInFrameAndFrameFolder() throws IOException {
        frameFolder("good", 3);
        frameFolder("three", 2);
        PipActivity a = start(jpeg);
        // Only one item is added beyond the catalog, so the folder without a thumb is not listed.
        assertEquals(PipItemCatalog.items.length + 1, a.pipItems.size());
        tap(a, R.id.pip_recyler, 0);
        RectF p = photo(a);
        near(RED, px(a, 5, p.centerY()));
        // With no frame, the point just above the photo reads fully transparent.
        assertEquals(0, px(a, 5, p.top - 5));
        tap(a, R.id.pip_recyler, 1);
        RectF m = a.canvasView.overlayBounds;
        // Item 1 draws magenta just outside the mask and shows red photo just inside it.
        near(MAGENTA, px(a, m.left - 5, m.centerY()));
        near(RED, px(a, m.left + 5, m.centerY()));
        tap(a, R.id.pip_recyler, 3);
        // Item 3 draws a different frame colour at the same point.
        near(rgb(0, 170, 80), px(a, m.left - 5, m.centerY()));
    }

    static void touch(View v, int action, float y, float... xs) {
        PointerCoords[] c = new PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            (c[i] = new PointerCoords()).x = xs[i];
            c[i].y = y;
        }
        // Uses one pointer per x, all at the same y, with ids 0 and 1, so at most two fingers are
        // supported.
        v.dispatchTouchEvent(obtain(0, 0, action, xs.length, new int[]{0, 1}, c, 0, 1, 1, 0, 0, 0, 0));
    }

    static void pinch(View v, float x, float y, float from, float to) {
        touch(v, ACTION_DOWN, y, x - from);
        touch(v, ACTION_POINTER_2_DOWN, y, x - from, x + from);
        // Moves in ten equal steps until within 1 px of the target. For example, from 100 to 150
        // the spread goes 100, 105, and so on to 145.
        for (float d = from; Math.abs(d - to) > 1; d += (to - from) / 10) touch(v, ACTION_MOVE, y, x - d, x + d);
        touch(v, ACTION_POINTER_2_UP, y, x - to, x + to);
        touch(v, ACTION_UP, y, x - to);
    }

    static boolean covered(PipActivity a) {
        RectF m = new RectF(a.canvasView.overlayBounds);
        // The 1 px inset allows for float rounding at the mask edges.
        m.inset(1, 1);
        return photo(a).contains(m);
    }

    @Test
    public void p3DragAndPinchKeepTheMaskCovered() {
        PipActivity a = start(jpeg);
        View v = a.canvasView;
        RectF m = a.canvasView.overlayBounds;
        float x = m.centerX(), y = m.centerY(), width = photo(a).width();
        touch(v, ACTION_DOWN, y, x);
        touch(v, ACTION_MOVE, y - 300, x + 300);
        touch(v, ACTION_UP, y - 300, x + 300);
        // A drag of 300 px right and up is limited so the photo's left edge stops at the mask's
        // left edge.
        assertEquals(m.left, photo(a).left, .5f);
        assertTrue(covered(a));
        pinch(v, x, y, 100, 150);
        // Spreading from 100 to 150 must enlarge the photo by more than 15 percent.
        assertTrue(photo(a).width() > width * 1.15f && covered(a));
        pinch(v, x, y, 150, 90);
        // Pinching in to 90 brings the width back to its starting value and no smaller.
        assertEquals(width, photo(a).width(), 1);
        assertTrue(covered(a));
    }

    @Test
    public void p4EffectsApplyToForegroundBackgroundOrBoth() {
        PipActivity a = start(jpeg);
        RectF m = a.canvasView.overlayBounds;
        float fx = m.left + 5, fy = m.centerY(), by = a.canvasView.offsetY + 5;
        int fg = px(a, fx, fy), bg = px(a, 5, by);
        a.findViewById(R.id.button_pip_adj).performClick();
        tap(a, R.id.pip_filter_recycler_view, 1);
        for (int[] b : new int[][]{{R.id.button_pip_fx_fg, 1, 0}, {R.id.button_pip_fx_bg, 0, 1}, {R.id.button_pip_fx_both, 1, 1}}) {
            a.findViewById(b[0]).performClick();
            // Each button decides whether the foreground point's red changes by more than 60, and
            // the background check below does the same for the background point.
            assertEquals(b[1] == 1, Math.abs(red(px(a, fx, fy)) - red(fg)) > 60);
            assertEquals(b[2] == 1, Math.abs(red(px(a, 5, by)) - red(bg)) > 60);
        }
        tap(a, R.id.pip_filter_recycler_view, 36);
        // Filter 36 raises the background's green by more than 60.
        assertTrue(green(px(a, 5, by)) - green(bg) > 60);
    }

    @Test
    public void blurRadiusGrowsWithWidthOnTheCentredSquare() {
        PipActivity a = start(jpeg);
        for (int[] c : new int[][]{{1000, 600, 9}, {60, 100, 2}}) {
            // Each case is width, height and the expected lower bound on half the blur spread. out
            // is two fifths of the shorter side: 600 * 2 / 5 = 240 and 60 * 2 / 5 = 24.
            int w = c[0], h = c[1], side = Math.min(w, h), out = side * 2 / 5, spread = 0;
            Bitmap source = Bitmap.createBitmap(w, h, ARGB_8888);
            for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                // p is the offset along the longer side from the start of the centred square. For
                // 1000x600 that start is (1000 - 600) / 2 = 200.
                int p = w > h ? x - (w - side) / 2 : y - (h - side) / 2;
                // Red lies outside the centred square, white on its left half and black on its
                // right.
                source.setPixel(x, y, p < 0 || p >= side ? RED : x < w / 2 ? WHITE : BLACK);
            }
            a.setBlurredBackground(source);
            assertEquals(out, a.blurredBitmap.getWidth());
            for (int x = 0; x < out; x++) {
                int p = a.blurredBitmap.getPixel(x, out / 2);
                // Red equals blue within 2 across the middle row, so no red from outside the
                // square reaches the blurred output.
                assertEquals(red(p), blue(p), 2);
                // Counts grey pixels strictly between near-white and near-black, which make up the
                // blurred edge.
                if (red(p) > 8 && red(p) < 247) spread++;
            }
            // Half the grey span must exceed the expected value but stay at most three times it.
            // For 1000x600 that is more than 9 and at most 27 pixels.
            assertTrue(spread / 2 > c[2] && spread / 2 <= 3 * c[2]);
        }
    }
}
