/*
 * Supplies a sticker bitmap to the decorated-view base class: its data, its bounds and how to draw
 * it. The constructor sets xPos and yPos to minus half the bitmap's size, so a 200 by 100 bitmap
 * spans -100 to 100 across and -50 to 50 down around the origin.
 */
package com.jallera.snappicsquarephoto.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jallera.snappicsquarephoto.canvastext.BaseData;
import com.jallera.snappicsquarephoto.canvastext.DecoratedTextView;

/**
 * A sticker bitmap drawn at xPos, yPos through its data's matrix. The bitmap is centred on the
 * matrix origin.
 */
public class StickerView extends DecoratedTextView {
    public Bitmap stickerBitmap;
    public Paint stickerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The same object is returned by getStickerData and getData, so changes made through either
     * are seen by the base class.
     */
    private final StickerData stickerData = new StickerData();

    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        stickerBitmap = bitmap;
        stickerData.xPos = -bitmap.getWidth() / 2f;
        stickerData.yPos = -bitmap.getHeight() / 2f;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    @Override
    protected BaseData getData() {
        return stickerData;
    }

    @Override
    protected void getContentBounds(RectF rect) {
        // Bounds use the same untransformed coordinates that drawContent draws at.
        rect.set(stickerData.xPos, stickerData.yPos, stickerData.xPos + stickerBitmap.getWidth(), stickerData.yPos + stickerBitmap.getHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(stickerBitmap, stickerData.xPos, stickerData.yPos, stickerPaint);
    }
}
