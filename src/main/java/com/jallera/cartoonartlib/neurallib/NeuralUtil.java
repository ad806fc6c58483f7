package com.jallera.cartoonartlib.neurallib;

import android.content.Context;

import java.io.File;

public class NeuralUtil {
    public static void prepareStyles(NeuralActivity.FilterStyle[] styles) {
    }

    public static boolean isOnline(Context context) {
        return true;
    }

    public static String getStorageDirectory(Context context, String sub) {
        File dir = new File(context.getFilesDir(), sub);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
