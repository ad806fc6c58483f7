package com.jallera.snappicsquarephoto.sticker;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class StickerManager {
    public void open(FragmentActivity activity, FrameLayout container, int gridContainerId) {
    }

    public void restore(FragmentActivity activity, FrameLayout container) {
    }

    public boolean handleBack() {
        return false;
    }
}
