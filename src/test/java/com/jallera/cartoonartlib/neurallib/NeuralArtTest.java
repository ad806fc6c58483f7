package com.jallera.cartoonartlib.neurallib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.jallera.StartTest;
import com.jallera.cartoonartlib.imageloader.ImageLoaderUtil;
import com.kj.photo.editing.lab.p.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import stubservers.ArtServer;

@RunWith(RobolectricTestRunner.class)
public class NeuralArtTest {
    private HttpServer server;
    private int port;
    private String photo;

    @Before
    public void setUp() throws IOException {
        // The real port is read back from the bound address, so the config written next points at
        // whichever port the server got.
        server = ArtServer.start(0);
        port = server.getAddress().getPort();
        // The config has to be on disk before any activity starts, because start waits for the
        // activity's serverPort to equal this port. The trailing field is read as the minimum
        // duration, and configAndUnreadablePhoto expects it as 0.
        new FileWriter(new File(ImageLoaderUtil.getDirectory(RuntimeEnvironment.getApplication(), "", "/artconfig"), "config.inf")).append("127.0.0.1," + port + ",0\n").close();
        photo = StartTest.writeJpeg("photo.jpg", 300, 200);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before each 20 ms sleep, so a condition that already holds
        // returns at once without idling.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            // Idling the main looper runs posted callbacks, such as results handed back from
            // background work, which would otherwise never reach the activity under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private NeuralActivity start(String path) throws Exception {
        NeuralActivity a = Robolectric.buildActivity(NeuralActivity.class,
                StartTest.startIntent(NeuralActivity.class, path, 600)).setup().get();
        // An unreadable photo makes the activity finish before it reads any config, so isFinishing
        // is the second way out of the wait.
        waitFor(() -> a.serverPort == port || a.isFinishing());
        return a;
    }

    private void choose(NeuralActivity a, int index, boolean wait) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view_neural);
        list.scrollToPosition(index);
        waitFor(() -> list.findViewHolderForAdapterPosition(index) != null);
        // The old bitmap is kept so the wait detects a new result by reference, not by content.
        Bitmap before = a.filteredBitmap;
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Waiting for the cache file as well as the new bitmap makes sure the result is stored,
        // which the tests rely on once the server is stopped.
        File cache = new File(a.getCachedFilePath(a.filterStyles[index].getKey()));
        if (wait) waitFor(() -> a.filteredBitmap != before && cache.exists());
    }

    private static int composed(NeuralActivity a, int x, int y) {
        // The 9x9 canvas only triggers the view's drawing; the pixel is read from composedBitmap,
        // which the draw is expected to refresh.
        a.canvasView.draw(new Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
        return a.canvasView.composedBitmap.getPixel(x, y);
    }

    /**
     * Sums the absolute red, green and blue differences, 0 to 765. For example, pure red against
     * black gives 255.
     */
    private static int diff(int c, int d) {
        return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.green(c) - Color.green(d)) + Math.abs(Color.blue(c) - Color.blue(d));
    }

    @Test
    public void configAndUnreadablePhoto() throws Exception {
        NeuralActivity a = start(photo);
        assertEquals("127.0.0.1", a.serverHost);
        assertEquals(0, a.minDurationMs);
        // A path in the cache directory that was never written, so decoding fails.
        NeuralActivity b = start(a.getCacheDir() + "/none.jpg");
        assertTrue(b.isFinishing());
        assertEquals(b.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void styleServerCacheRetryBusyOffline() throws Exception {
        NeuralActivity a = start(photo);
        choose(a, 3, true);
        int first = a.filteredBitmap.getPixel(10, 10);
        assertTrue(diff(first, a.sourceBitmap.getPixel(10, 10)) > 60);
        choose(a, 4, true);
        assertTrue(diff(first, a.filteredBitmap.getPixel(10, 10)) > 60);
        // A changed session id must not stop the next style from being served.
        a.sessionId = "newsession";
        choose(a, 5, true);
        a.filterStyles[6] = a.new FilterStyle("style3", R.drawable.s1, "Unknown");
        // No result is expected here, so choose does not wait for one; the busy dialog is awaited
        // instead.
        choose(a, 6, false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Servers are too busy, please try again later.", message.getText().toString());
        server.stop(0);
        // With the server stopped, style 3 can only come from the cache written by the first
        // choose, so the pixel must match exactly.
        choose(a, 3, true);
        assertEquals(first, a.filteredBitmap.getPixel(10, 10));
        // A null active network makes the activity report that it is offline before it contacts
        // any server.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(a, 7, false);
        assertEquals("You need to connected to internet to use this app!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transparencyBarBlends() throws Exception {
        NeuralActivity a = start(photo);
        choose(a, 3, true);
        SeekBar bar = a.findViewById(R.id.transSeekbar);
        int source = a.sourceBitmap.getPixel(10, 10), filtered = a.filteredBitmap.getPixel(10, 10), half;
        bar.setProgress(0);
        // At progress 0 the composed pixel stays within 8 of the source.
        assertTrue(diff(composed(a, 10, 10), source) < 8);
        bar.setProgress(128);
        // At 128 it must differ by more than 20 from both source and filtered, so it is a mix and
        // not either end.
        assertTrue(diff(half = composed(a, 10, 10), source) > 20 && diff(half, filtered) > 20);
    }

    @Test
    public void saveAndShare() throws Exception {
        NeuralActivity a = start(photo);
        a.findViewById(R.id.share_save).performClick();
        // Saving or sharing before any style is chosen only shows a toast.
        assertEquals("Please select a filter first!", ShadowToast.getTextOfLatestToast());
        choose(a, 3, true);
        int[] buttons = {R.id.share_save, R.id.share_instagram, R.id.share_face, R.id.share_others};
        // The save button and the last share button set no package; the other two target a fixed
        // app package.
        String[] packages = {null, "com.instagram.android", "com.facebook.katana", null};
        for (int i = 0; i < 4; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent[] in = new Intent[1];
            waitFor(() -> (in[0] = shadowOf(a).getNextStartedActivity()) != null);
            if (i == 0) assertTrue(in[0].getComponent().getClassName().endsWith("SaveImageActivity"));
            assertEquals(packages[i], in[0].getPackage());
            // Save passes a file path extra, while the share buttons pass a Uri in EXTRA_STREAM.
            // Either way the decoded image keeps the photo's 300 px width.
            assertEquals(300, BitmapFactory.decodeFile(i == 0 ? in[0].getStringExtra("imagePath") : in[0].<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).getWidth());
        }
    }

    @Test
    public void backDialogYesSaves() throws Exception {
        NeuralActivity a = start(photo);
        choose(a, 3, true);
        // a file where the folder goes: the save fails, says so and the screen stays
        File folder = new File(Environment.getExternalStorageDirectory(), a.getString(R.string.app_name));
        assertTrue(folder.createNewFile());
        // First pass: the save fails because a file blocks the folder, the activity stays and the
        // file is removed. Second pass: the save succeeds and the activity finishes.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.neural_back).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (i == 0) {
                waitFor(() -> a.getString(R.string.save_image_lib_save_error_message).equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(a.isFinishing());
                assertTrue(folder.delete());
            }
        }
        waitFor(a::isFinishing);
        assertEquals("Image saved in gallery!", ShadowToast.getTextOfLatestToast());
        // Exactly one file shows that only the second attempt wrote an image.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void watermarkOffAndNewPhotoOnNextStart() throws Exception {
        NeuralActivity a = start(photo);
        choose(a, 3, true);
        // Near the bottom-right corner the composed image differs from the filtered one, so
        // something is drawn over the result there.
        assertTrue(diff(composed(a, 295, 195), a.filteredBitmap.getPixel(295, 195)) > 60);
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView list = settings.getListView();
        waitFor(() -> list.getChildCount() > 0);
        // Clicks the first preference row. The checks on b below show it removes the corner
        // difference.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // another photo at the same path: its own key, so the server is asked again
        NeuralActivity b = start(StartTest.writeJpeg("photo.jpg", 200, 300));
        choose(b, 3, true);
        // A width of 200 proves the new portrait photo was styled, not the cached 300-wide result.
        assertEquals(200, b.filteredBitmap.getWidth());
        // After the preference click the corner of the composed image equals the filtered bitmap.
        assertEquals(b.filteredBitmap.getPixel(195, 295), composed(b, 195, 295));
    }
}
