package com.jallera.snappicsquarephoto.pipcameralib;

import com.kj.photo.editing.lab.p.R;

public class PipItemCatalog {
    /** Item 0 is "no frame"; it keeps the first frame's art so the canvas always has a frame bitmap. */
    public static final PipItem[] items = new PipItem[]{
            new PipItem(R.drawable.pip_frame_1, R.drawable.pip_mask_1, 80, 80),
            new PipItem(R.drawable.pip_frame_1, R.drawable.pip_mask_1, 80, 80),
            new PipItem(R.drawable.pip_frame_2, R.drawable.pip_mask_2, 90, 90),
            new PipItem(R.drawable.pip_frame_3, R.drawable.pip_mask_3, 120, 60),
    };
}
