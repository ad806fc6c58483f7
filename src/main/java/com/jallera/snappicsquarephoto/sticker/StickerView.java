package com.jallera.snappicsquarephoto.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.jallera.snappicsquarephoto.canvastext.DecoratedTextView;

public class StickerView extends DecoratedTextView {
    public Bitmap stickerBitmap;
    public Paint stickerPaint = new Paint();
    private final StickerData stickerData = new StickerData();

    public StickerView(Context context) {
        super(context);
    }

    public StickerData getStickerData() {
        return stickerData;
    }
}
