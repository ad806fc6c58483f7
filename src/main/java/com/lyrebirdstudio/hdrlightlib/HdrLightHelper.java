package com.lyrebirdstudio.hdrlightlib;

import android.content.Context;
import android.graphics.Bitmap;

public class HdrLightHelper {
    public HdrLightHelper(Context context) {
    }

    public void applyEffect(Bitmap bitmap, int index) {
    }
}
