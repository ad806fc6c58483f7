/*
 * Copies the picked image into a local file if needed, sets selectedPath, and then calls the
 * callback. A cancelled pick or a failed copy returns early: selectedPath keeps its previous value
 * and the callback is not called.
 */
package com.jallera.snappicsquarephoto.imagesavelib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the picker's result into a file path: a file Uri gives its own path, a content Uri is
 * copied into the cache folder first. The callback runs once selectedPath is set.
 */
public class ImagePicker {
    public interface ImageLoadCallback {
        void onImageLoaded();
    }

    /**
     * The last successfully picked image's path, or null before any pick.
     */
    public String selectedPath;
    private ImageLoadCallback callback;
    private Activity activity;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ImageLoadCallback callback) {
        this.callback = callback;
    }

    public void handleResult(Intent data) {
        // A cancelled pick has no Intent or no Uri, and returns without calling the callback.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        // A file Uri is used in place, with no copy.
        if ("file".equals(uri.getScheme())) {
            selectedPath = uri.getPath();
        } else {
            // One fixed file name, so each pick overwrites the previous copy.
            File file = new File(activity.getCacheDir(), "picked_image");
            try {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // Copies in 8 KB chunks until the stream ends.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // On a read or write error, selectedPath stays unchanged and the callback is not
                // called.
                return;
            }
            selectedPath = file.getAbsolutePath();
        }
        // Runs only after selectedPath holds the new path, so the callback can read it.
        if (callback != null) {
            callback.onImageLoaded();
        }
    }
}
