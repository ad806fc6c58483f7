package com.jallera.snappicsquarephoto.canvastext;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class TextOverlayManager {
    public void open(FragmentActivity activity, FrameLayout container, int editorContainerId) {
    }

    public void reattach(FragmentActivity activity, FrameLayout container, int editorContainerId) {
    }

    public void restore(FragmentActivity activity, Bundle state, FrameLayout container, int editorContainerId, Object extra) {
    }

    public void save(Bundle state, FrameLayout container, Object extra) {
    }

    public boolean handleBack(FragmentActivity activity) {
        return false;
    }

    public boolean dismissEditor(FragmentActivity activity) {
        return false;
    }

    public static boolean hasTexts(FrameLayout container) {
        return false;
    }

    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
    }
}
