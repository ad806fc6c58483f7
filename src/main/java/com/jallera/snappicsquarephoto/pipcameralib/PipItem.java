package com.jallera.snappicsquarephoto.pipcameralib;

import android.content.Context;

/**
 * A frame: its picture and its mask, with the mask's place inside the picture.
 */
public class PipItem {
    public int resId;
    public int maskResId;
    public int offsetX;
    public int offsetY;
    public boolean fromFile;
    public String folderName;

    public PipItem(int resId, int maskResId, int offsetX, int offsetY) {
        this.resId = resId;
        this.maskResId = maskResId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static PipItem load(String confPath, boolean fromFile) {
        return null;
    }

    public String getFilePath(Context context) {
        return null;
    }

    public String getMaskPath(Context context) {
        return null;
    }
}
