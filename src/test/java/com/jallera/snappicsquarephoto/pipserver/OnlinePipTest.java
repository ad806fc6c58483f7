/*
 * Robolectric tests for the online frame library opened from PipActivity. Each test serves frames
 * from a local FrameServer on the port taken from the app's frame server URL, builds the activity,
 * opens OnlinePipView through its button and polls until background work has updated the views.
 * The tests cover listing and downloading a frame, a download that fails partway, a list request
 * that fails once the server is gone, and opening the library with no network.
 */
package com.jallera.snappicsquarephoto.pipserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jallera.StartTest;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.p.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubservers.FrameServer;

@RunWith(RobolectricTestRunner.class)
public class OnlinePipTest {
    /**
     * Set by startServer and stopped after each test; a test that stops it itself sets it to null
     * so stopServer skips it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 closes the listening socket at once, so the next test can bind the same
        // port again.
        if (server != null) server.stop(0);
    }

    /** Starts the frame server from stubs/ on the port of the app's setting. */
    private void startServer(File folder) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        server = FrameServer.start(Uri.parse(ctx.getString(R.string.pip_frame_server_url)).getPort(), folder);
    }

    private static PipActivity startPip() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any lookup.
        return Robolectric.buildActivity(PipActivity.class, StartTest.startIntent(PipActivity.class,
                StartTest.writeJpeg("pip.jpg", 300, 200), 600)).setup().get();
    }

    /** Clicks the library button and returns the view it shows. */
    private static OnlinePipView openLibrary(PipActivity activity) {
        // The click is expected to add an OnlinePipView as a direct child of the main layout; when
        // nothing is added the loop finds none and null is returned, which the no-network test
        // relies on.
        activity.findViewById(R.id.pip_online_open_lib).performClick();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.layout_pip_main);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof OnlinePipView) return (OnlinePipView) root.getChildAt(i);
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls against a 10-second deadline. Each round sleeps 20 ms and then idles the main
        // looper, so results that background work posts to the main thread get to run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String row(OnlinePipView view, int position) {
        // Builds the row with no view to reuse and reads its text; the adapter's rows must be
        // TextViews.
        return ((TextView) view.listView.getAdapter().getView(position, null, view.listView)).getText().toString();
    }

    @Test
    public void p9ListsDownloadsAndNextStartOffersTheFrame() throws Exception {
        startServer(new File("stubs/frames"));
        PipActivity activity = startPip();
        // Built-in frame count, kept to compare with a fresh activity after the download.
        int builtIn = ((RecyclerView) activity.findViewById(R.id.pip_recyler)).getAdapter().getItemCount();
        final OnlinePipView view = openLibrary(activity);
        final ListAdapter list = view.listView.getAdapter();
        // The list arrives asynchronously; FrameServer sorts folder names, so circle comes before
        // diamond.
        waitFor(() -> list.getCount() == 2);
        assertEquals("circle", row(view, 0));
        assertEquals("diamond", row(view, 1));

        // Position 0 downloads "circle"; its row text gains "downloaded" when the download is
        // done.
        view.listView.performItemClick(null, 0, 0);
        waitFor(() -> row(view, 0).contains("downloaded"));
        File folder = OnlinePipView.getPipDirectory(activity, "circle");
        // All four files of the frame must be on disk, and the mask must not be empty.
        assertEquals(4, folder.list().length);
        assertTrue(Files.readAllBytes(new File(folder, "mask.png").toPath()).length > 0);

        PipActivity next = startPip();
        // The fresh activity counts the downloaded frame among its own: one more than before.
        assertEquals(builtIn + 1, ((RecyclerView) next.findViewById(R.id.pip_recyler)).getAdapter().getItemCount());
        // The folder name reaches the library as one on disk.
        OnlinePipView nextView = openLibrary(next);
        waitFor(() -> nextView.listView.getAdapter().getCount() == 2);
        assertTrue(row(nextView, 0).contains("downloaded"));
        assertFalse(row(nextView, 1).contains("downloaded"));
    }

    @Test
    public void failedDownloadLeavesNoFolderAndAFailedListSaysSo() throws Exception {
        // This frame has conf.json, so it is listed, but it lacks frame.png and mask.png, which
        // the server answers with 404, so the download fails partway.
        File data = Files.createTempDirectory("frames").toFile();
        File broken = new File(data, "broken");
        broken.mkdirs();
        Files.copy(new File("stubs/frames/circle/conf.json").toPath(), new File(broken, "conf.json").toPath());
        Files.copy(new File("stubs/frames/circle/thumb.png").toPath(), new File(broken, "thumb.png").toPath());
        startServer(data);
        PipActivity activity = startPip();
        OnlinePipView view = openLibrary(activity);
        waitFor(() -> view.listView.getAdapter().getCount() == 1);

        view.listView.performItemClick(null, 0, 0);
        String failed = activity.getString(R.string.pip_online_download_failed, "broken");
        waitFor(() -> view.statusView.getText().toString().equals(failed));
        // A failed download must not leave a partial folder behind.
        assertFalse(OnlinePipView.getPipDirectory(activity, "broken").exists());

        // With the server stopped, reopening the view makes its list request fail; nulling the
        // field keeps stopServer from stopping it twice.
        server.stop(0);
        server = null;
        view.open();
        String listFailed = activity.getString(R.string.pip_online_list_failed);
        waitFor(() -> view.statusView.getText().toString().equals(listFailed));
    }

    @Test
    public void p9WithoutNetworkShowsTheNoNetworkDialog() throws Exception {
        PipActivity activity = startPip();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so openLibrary finds no view. Idling lets the fragment transaction
        // run, so the dialog can be found by its tag.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(openLibrary(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
