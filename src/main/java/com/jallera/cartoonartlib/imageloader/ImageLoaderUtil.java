package com.jallera.cartoonartlib.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.jallera.snappicsquarephoto.imagesavelib.ImageDecoder;

import java.io.File;

public class ImageLoaderUtil {
    public interface DownloadListener {
        void onDownloaded(String path);

        void onFailed();
    }

    public static File getDirectory(Context context, String a, String sub) {
        File dir = new File(context.getFilesDir(), a + sub);
        dir.mkdirs();
        return dir;
    }

    public static void downloadFile(Context context, String url, String sub, DownloadListener listener) {
        listener.onFailed();
    }

    public static Bitmap decodeScaledBitmap(String path, int maxSize) {
        return ImageDecoder.decodeSampled(path, maxSize);
    }
}
