package com.jallera.snappicsquarephoto.imagesavelib;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public interface ImageLoadCallback {
        void onImageLoaded();
    }

    public String selectedPath;
    private ImageLoadCallback callback;

    public ImagePicker(Activity activity) {
    }

    public void setCallback(ImageLoadCallback callback) {
        this.callback = callback;
    }

    public void handleResult(Intent data) {
    }
}
