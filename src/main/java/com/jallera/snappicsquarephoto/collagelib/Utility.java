package com.jallera.snappicsquarephoto.collagelib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Picture sizes that fit the screen and the memory at hand (4 bytes a pixel).
 */
public class Utility {
    private static final String TAG = "Utility";

    static long freeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * The longer side for decoding count pictures at once: at most the screen's longer side, and
     * all of them together within a quarter of the free memory; never under minSize.
     */
    public static int maxSizeForDimension(Context context, int count, int minSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        int memorySize = (int) Math.sqrt(freeMemory() / 4 / 4 / Math.max(1, count));
        return Math.max(minSize, Math.min(screenSize, memorySize));
    }

    /**
     * The side of a saved square picture: maxSize, or less if a third of the free memory can't hold it.
     */
    public static int maxSizeForSave(Context context, int maxSize) {
        int memorySize = (int) Math.sqrt(freeMemory() / 3 / 4);
        return Math.min(maxSize, memorySize);
    }

    public static void logFreeMemory(Context context) {
        Log.d(TAG, "free memory: " + (freeMemory() / 1048576) + " MB of " + (Runtime.getRuntime().maxMemory() / 1048576) + " MB");
    }
}
