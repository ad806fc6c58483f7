package com.jallera.snappicsquarephoto.pipcameralib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.jallera.StartTest;
import com.jallera.snappicsquarephoto.pipserver.OnlinePipView;
import com.kj.photo.editing.lab.p.R;
import com.lyrebirdstudio.hdrlightlib.HdrLightHelper;
import com.lyrebirdstudio.lyrebirdlibrary.EffectCatalog;
import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PipEditorTest {
    static PipActivity start(String path) {
        return Robolectric.buildActivity(PipActivity.class, StartTest.startIntent(PipActivity.class, path, 300)).setup().get();
    }

    static PipActivity startOnPhoto() throws IOException {
        return start(StartTest.writeJpeg("pip.jpg", 900, 600));
    }

    static Bitmap draw(PipActivity a) {
        Bitmap b = Bitmap.createBitmap(a.screenWidth, a.screenHeight, Bitmap.Config.ARGB_8888);
        a.canvasView.draw(new Canvas(b));
        return b;
    }

    /** Clicks the item at position of a recycler, as a user would after scrolling to it. */
    static void tap(PipActivity a, int recyclerId, int position) {
        RecyclerView rv = (RecyclerView) a.findViewById(recyclerId);
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 255, (actual >> shift) & 255, 40);
        }
    }

    static RectF photoBounds(PipActivity a) {
        RectF r = new RectF(0, 0, a.sourceBitmap.getWidth(), a.sourceBitmap.getHeight());
        a.canvasMatrix.mapRect(r);
        return r;
    }

    @Test
    public void p1OpensPhotoInsideMaskOverBlurredBackground() throws IOException {
        PipActivity a = startOnPhoto();
        assertEquals(300, a.sourceBitmap.getWidth());
        Bitmap shown = draw(a);
        RectF mask = a.canvasView.overlayBounds;
        int y = (int) mask.centerY();
        // The photo is centred in the mask: its red half turns blue at the mask's centre.
        int edge = (int) mask.left;
        while (Color.red(shown.getPixel(edge, y)) > 128) edge++;
        assertEquals(mask.centerX(), edge, 3);
        assertColor(Color.rgb(30, 90, 200), shown.getPixel((int) mask.left - 10, y));
        // Outside the frame: the blurred centred square of the photo.
        int top = (int) a.canvasView.offsetY + 5;
        assertColor(Color.RED, shown.getPixel(5, top));
        assertColor(Color.BLUE, shown.getPixel(a.screenWidth - 5, top));
        int mid = shown.getPixel(a.screenWidth / 2, top);
        assertTrue(Color.red(mid) > 60 && Color.blue(mid) > 60);
    }

    @Test
    public void p1UnreadablePhotoToastsAndCloses() throws IOException {
        File bad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a picture".getBytes());
        }
        PipActivity a = start(bad.getPath());
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    static void writeFrameFolder(String name, String conf, String... files) throws IOException {
        File dir = OnlinePipView.getPipDirectory(RuntimeEnvironment.getApplication(), name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "conf.json"))) {
            out.write(conf.getBytes());
        }
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        frame.eraseColor(Color.MAGENTA);
        for (String file : files) {
            Bitmap b = file.startsWith("mask") ? Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888) : frame;
            b.eraseColor(file.startsWith("mask") ? Color.WHITE : Color.MAGENTA);
            if (file.startsWith("frame")) for (int x = 20; x < 80; x++) for (int y = 20; y < 80; y++) b.setPixel(x, y, 0);
            try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void p2ChoosesNoFrameBuiltInFrameAndFrameFolder() throws IOException {
        String conf = "{\"offsetX\": 20, \"offsetY\": 20, \"frame\": \"frame.png\", \"mask\": \"mask.png\", \"thumb\": \"thumb.png\"}";
        writeFrameFolder("good", conf, "frame.png", "mask.png", "thumb.png");
        writeFrameFolder("three", conf, "frame.png", "mask.png");
        writeFrameFolder("five", conf, "frame.png", "mask.png", "thumb.png", "more.png");
        writeFrameFolder("unparsable", "{offsetX", "frame.png", "mask.png", "thumb.png");
        PipActivity a = startOnPhoto();
        assertEquals(PipItemCatalog.items.length + 1, a.pipItems.size());
        assertEquals("good", a.pipItems.get(1).folderName);

        tap(a, R.id.pip_recyler, 0);
        assertEquals(0, a.selectedPipIndex);
        Bitmap shown = draw(a);
        RectF photo = photoBounds(a);
        assertEquals(a.screenWidth, photo.width(), 1);
        assertColor(Color.RED, shown.getPixel(5, (int) photo.centerY()));
        assertEquals(0, shown.getPixel(5, (int) photo.top - 5));

        tap(a, R.id.pip_recyler, 1);
        RectF mask = a.canvasView.overlayBounds;
        assertColor(Color.MAGENTA, draw(a).getPixel((int) mask.left - 5, (int) mask.centerY()));
        assertColor(Color.RED, draw(a).getPixel((int) mask.left + 5, (int) mask.centerY()));

        tap(a, R.id.pip_recyler, 3);
        assertEquals(3, a.selectedPipIndex);
        mask = a.canvasView.overlayBounds;
        assertColor(Color.rgb(0, 170, 80), draw(a).getPixel((int) mask.left - 5, (int) mask.centerY()));
    }

    static void touch(View v, int action, float[] xs, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        long time = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void assertCovers(RectF photo, RectF mask) {
        assertTrue(photo + " " + mask, photo.left <= mask.left + 0.5f && photo.top <= mask.top + 0.5f
                && photo.right >= mask.right - 0.5f && photo.bottom >= mask.bottom - 0.5f);
    }

    @Test
    public void p3DragAndPinchKeepTheMaskCovered() throws IOException {
        PipActivity a = startOnPhoto();
        View v = a.canvasView;
        RectF mask = a.canvasView.overlayBounds;
        float cx = mask.centerX(), cy = mask.centerY();
        float left = photoBounds(a).left;
        touch(v, MotionEvent.ACTION_DOWN, new float[]{cx}, cy);
        touch(v, MotionEvent.ACTION_MOVE, new float[]{cx + 10}, cy + 50);
        assertEquals(left + 10, photoBounds(a).left, 0.5f);
        touch(v, MotionEvent.ACTION_MOVE, new float[]{cx + 300}, cy - 300);
        touch(v, MotionEvent.ACTION_UP, new float[]{cx + 300}, cy - 300);
        assertEquals(mask.left, photoBounds(a).left, 0.5f);
        assertCovers(photoBounds(a), mask);

        float width = photoBounds(a).width();
        pinch(v, cx, cy, 100, 150);
        assertTrue(photoBounds(a).width() > width * 1.15f);
        assertCovers(photoBounds(a), mask);
        pinch(v, cx, cy, 150, 90);
        pinch(v, cx, cy, 150, 90);
        assertEquals(width, photoBounds(a).width(), 1);
        assertCovers(photoBounds(a), mask);
    }

    static void pinch(View v, float cx, float cy, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, new float[]{cx - from}, cy);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{cx - from, cx + from}, cy);
        for (int i = 1; i <= 10; i++) {
            float d = from + (to - from) * i / 10;
            touch(v, MotionEvent.ACTION_MOVE, new float[]{cx - d, cx + d}, cy);
        }
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{cx - to, cx + to}, cy);
        touch(v, MotionEvent.ACTION_UP, new float[]{cx - to}, cy);
    }

    @Test
    public void p4EffectsApplyToForegroundBackgroundOrBoth() throws IOException {
        PipActivity a = startOnPhoto();
        RectF mask = a.canvasView.overlayBounds;
        int fx = (int) mask.left + 5, fy = (int) mask.centerY(), by = (int) a.canvasView.offsetY + 5;
        Bitmap before = draw(a);
        a.findViewById(R.id.button_pip_adj).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(a, R.id.pip_filter_recycler_view, 1);
        int[][] expected = {{R.id.button_pip_fx_fg, 1, 0}, {R.id.button_pip_fx_bg, 0, 1}, {R.id.button_pip_fx_both, 1, 1}};
        for (int[] e : expected) {
            a.findViewById(e[0]).performClick();
            Bitmap shown = draw(a);
            assertEquals(e[1] == 1, Math.abs(Color.red(shown.getPixel(fx, fy)) - Color.red(before.getPixel(fx, fy))) > 60);
            assertEquals(e[2] == 1, Math.abs(Color.red(shown.getPixel(5, by)) - Color.red(before.getPixel(5, by))) > 60);
        }
        tap(a, R.id.pip_filter_recycler_view, 36);
        Bitmap shown = draw(a);
        assertNotEquals(before.getPixel(fx, fy), shown.getPixel(fx, fy));
        assertTrue(Color.green(shown.getPixel(5, by)) - Color.green(before.getPixel(5, by)) > 60);
    }

    @Test
    public void blurRadiusGrowsWithWidthFromTheCentredSquare() throws IOException {
        PipActivity a = startOnPhoto();
        int[][] cases = {{1000, 600, 9}, {60, 100, 2}};
        for (int[] c : cases) {
            int w = c[0], h = c[1], side = Math.min(w, h);
            Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.RED);
            for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                int p = w > h ? x - (w - side) / 2 : y - (h - side) / 2;
                if (p >= 0 && p < side) source.setPixel(x, y, x < w / 2 ? Color.WHITE : Color.BLACK);
            }
            a.setBlurredBackground(source);
            Bitmap blurred = a.blurredBitmap;
            assertEquals(side * 2 / 5, blurred.getWidth());
            assertEquals(side * 2 / 5, blurred.getHeight());
            int spread = 0;
            for (int x = 0; x < blurred.getWidth(); x++) {
                int p = blurred.getPixel(x, blurred.getHeight() / 2);
                assertEquals(Color.red(p), Color.blue(p), 2);
                if (Color.red(p) > 8 && Color.red(p) < 247) spread++;
            }
            assertTrue(c[2] + " " + spread, spread / 2 > c[2] && spread / 2 <= 3 * c[2]);
        }
    }

    @Test
    public void everyEffectIdGivesADifferentPicture() {
        Bitmap base = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) base.setPixel(x, y, Color.rgb(x * 8, y * 8, 128));
        EffectFragment.initSharedFilters();
        int n = EffectCatalog.effects.length;
        Bitmap[] out = new Bitmap[n];
        for (int id = 0; id < n; id++) {
            out[id] = base.copy(Bitmap.Config.ARGB_8888, true);
            if (id <= 33) EffectFragment.applyFilter(id, out[id]);
            else new HdrLightHelper(RuntimeEnvironment.getApplication()).applyEffect(out[id], id - 34);
        }
        assertTrue(base.sameAs(out[0]));
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) {
            long diff = 0;
            for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) {
                int p = out[i].getPixel(x, y), q = out[j].getPixel(x, y);
                diff += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
            }
            assertTrue(i + " vs " + j, diff / 1024 > 6);
        }
    }
}
