package com.jallera.snappicsquarephoto.pipcameralib;

import com.kj.photo.editing.lab.p.R;

public class PipItemCatalog {
    /** Item 0 is "no frame"; it keeps the first frame's art so the canvas always has a frame bitmap. */
    public static final PipItem[] items = new PipItem[]{
            new PipItem(R.drawable.pip_frame_1, R.drawable.pip_mask_1, 60, 60),
            new PipItem(R.drawable.pip_frame_1, R.drawable.pip_mask_1, 60, 60),
    };
}
