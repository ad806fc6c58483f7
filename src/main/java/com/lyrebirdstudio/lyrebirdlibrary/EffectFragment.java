package com.lyrebirdstudio.lyrebirdlibrary;

import android.graphics.Bitmap;

public class EffectFragment {
    public static Object sharedFilters;

    public static void functionToBlur(Bitmap bitmap, int radius) {
    }

    public static void initSharedFilters() {
        sharedFilters = new Object();
    }

    public static void applyFilter(int effectId, Bitmap bitmap) {
    }
}
