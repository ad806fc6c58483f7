package com.jallera.cartoonartlib.neurallib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class NeuralUtil {
    /**
     * The styles are set whole in their constructors and offer only getters: there is nothing left to prepare.
     */
    public static void prepareStyles(NeuralActivity.FilterStyle[] styles) {
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getStorageDirectory(Context context, String sub) {
        File dir = new File(context.getFilesDir(), sub);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
