package com.jallera.snappicsquarephoto.collagelib;

import android.content.Context;

public class Utility {
    public static int maxSizeForDimension(Context context, int count, int minSize) {
        return minSize;
    }

    public static int maxSizeForSave(Context context, int maxSize) {
        return maxSize;
    }

    public static void logFreeMemory(Context context) {
    }
}
