package com.jallera.cartoonartlib.neurallib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallera.StartTest;
import com.jallera.cartoonartlib.imageloader.ImageLoaderUtil;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.kj.photo.editing.lab.p.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubservers.ArtServer;

@RunWith(RobolectricTestRunner.class)
public class NeuralArtTest {
    private final ProxySelector defaultSelector = ProxySelector.getDefault();
    private HttpServer server;
    private int port;
    private String photo;

    @Before
    public void setUp() throws IOException {
        // Only loopback is reached: any other address (the app's own config address) goes to a closed port.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        server = ArtServer.start(0);
        port = server.getAddress().getPort();
        try (FileWriter w = new FileWriter(new File(ImageLoaderUtil.getDirectory(RuntimeEnvironment.getApplication(), "", "/artconfig"), "config.inf"))) {
            w.write("127.0.0.1," + port + ",0\n");
        }
        photo = StartTest.writeJpeg("photo.jpg", 300, 200);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ProxySelector.setDefault(defaultSelector);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private NeuralActivity start(String path) throws InterruptedException {
        NeuralActivity a = Robolectric.buildActivity(NeuralActivity.class, StartTest.startIntent(NeuralActivity.class, path, 600)).setup().get();
        waitFor(() -> a.serverPort == port || a.isFinishing());
        return a;
    }

    /** Taps style index in the list and waits until its answer is shown (when waiting). */
    private void choose(NeuralActivity a, int index, boolean wait) throws InterruptedException {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view_neural);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap before = a.filteredBitmap;
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        if (wait) waitFor(() -> a.filteredBitmap != before && new File(a.getCachedFilePath(a.filterStyles[index].getKey())).exists());
    }

    private static int composed(NeuralActivity a, int x, int y) {
        a.canvasView.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        return a.canvasView.composedBitmap.getPixel(x, y);
    }

    private static int diff(int c1, int c2) {
        int d = 0;
        for (int s = 0; s < 24; s += 8) d += Math.abs((c1 >> s & 255) - (c2 >> s & 255));
        return d;
    }

    @Test
    public void cachedConfigPointsAtTheServerAndUnreadablePhotoFinishes() throws Exception {
        NeuralActivity a = start(photo);
        assertEquals("127.0.0.1", a.serverHost);
        assertEquals(0, a.minDurationMs);
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.jpg");
        new FileWriter(text).append("no picture").close();
        NeuralActivity b = start(text.getPath());
        assertTrue(b.isFinishing());
        assertEquals(b.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }
}
