/*
 * Provides folders under the app's internal files directory, downloads a file into one of them,
 * and decodes images at a bounded size. The download runs on a fresh thread and reports to a
 * DownloadListener on the main thread. The result reaches the listener as exactly one call:
 * onDownloaded with the saved path, or onFailed.
 */
package com.jallera.cartoonartlib.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.jallera.snappicsquarephoto.imagesavelib.ImageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImageLoaderUtil {
    public interface DownloadListener {
        void onDownloaded(String path);

        void onFailed();
    }

    /**
     * The folder name is a and sub joined with no separator, so ("", "styles") and ("sty", "les")
     * name the same folder. The result of mkdirs is not checked; a folder that can't be made shows
     * up later as a failed write.
     */
    public static File getDirectory(Context context, String a, String sub) {
        File dir = new File(context.getFilesDir(), a + sub);
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads url off the main thread into getDirectory(context, "", sub) under the url's last path segment,
     * then calls onDownloaded(path), or onFailed() on any failure, on the main thread.
     */
    public static void downloadFile(final Context context, final String url, final String sub, final DownloadListener listener) {
        // Bound to the main looper, not the caller's, so the listener runs on the main thread from
        // whichever thread downloadFile is called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    HttpUrl httpUrl = HttpUrl.get(url);
                    List<String> segments = httpUrl.pathSegments();
                    // The last path segment becomes the file name, so two URLs ending in the same
                    // name overwrite each other. A URL ending in "/" has an empty last segment,
                    // which names the folder itself, and the write then fails.
                    File file = new File(getDirectory(context, "", sub), segments.get(segments.size() - 1));
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(httpUrl).build()).execute();
                    try {
                        // A non-2xx reply leaves path null, which ends in onFailed.
                        if (response.isSuccessful()) {
                            byte[] data = response.body().bytes();
                            FileOutputStream out = new FileOutputStream(file);
                            out.write(data);
                            out.close();
                            path = file.getAbsolutePath();
                        }
                    } finally {
                        // Closes the response whether or not its body was read.
                        response.close();
                    }
                } catch (Exception e) {
                    // Any failure, including a malformed URL rejected by HttpUrl.get or an I/O
                    // error, ends in onFailed.
                    path = null;
                }
                // The anonymous Runnable can only capture a final copy of path.
                final String downloaded = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded != null) {
                            listener.onDownloaded(downloaded);
                        } else {
                            listener.onFailed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns what ImageDecoder.decodeSampled returns, including null for an unreadable file.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) {
        return ImageDecoder.decodeSampled(path, maxSize);
    }
}
