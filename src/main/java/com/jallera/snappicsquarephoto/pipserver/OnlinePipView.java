package com.jallera.snappicsquarephoto.pipserver;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class OnlinePipView extends FrameLayout {
    public interface OnlinePipListener {
    }

    public OnlinePipView(Context context, ArrayList<String> pipNames) {
        super(context);
    }

    /** Where the downloaded frames live; with "" the folder of all of them. */
    public static File getPipDirectory(Context context, String name) {
        return new File(context.getFilesDir(), "pip/" + name);
    }

    public static void sortPipDirectories(File[] directories) {
        Arrays.sort(directories);
    }

    public void setPipOnlineListener(OnlinePipListener listener) {
    }

    public void open() {
    }
}
