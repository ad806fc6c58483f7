package com.jallera.snappicsquarephoto.canvastext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A child of the sticker container: it fills the container and draws one item (a text or a
 * sticker) through its data's matrix, in the same screen coordinates the save path uses. A drag
 * that starts on the item selects it (the other items not) and moves that matrix; when the touch
 * lifts, the data goes to the listener. A selected item shows an outline.
 */
public abstract class DecoratedTextView extends View {
    public interface DecorateTouchUpListener {
        void onTouchUp(BaseData data);
    }

    private DecorateTouchUpListener touchUpListener;
    private final RectF bounds = new RectF();
    private final Paint outlinePaint = new Paint();
    private float lastX;
    private float lastY;

    public DecoratedTextView(Context context) {
        super(context);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnDecorateViewTouchUp(DecorateTouchUpListener listener) {
        touchUpListener = listener;
    }

    protected abstract BaseData getData();

    /**
     * Sets rect to the item's area before the matrix is applied.
     */
    protected abstract void getContentBounds(RectF rect);

    protected abstract void drawContent(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(getData().getMatrix());
        drawContent(canvas);
        canvas.restore();
        if (isSelected()) {
            getContentBounds(bounds);
            getData().getMatrix().mapRect(bounds);
            canvas.drawRect(bounds, outlinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch outside the item goes on to the views below.
                getContentBounds(bounds);
                getData().getMatrix().mapRect(bounds);
                if (!bounds.contains(event.getX(), event.getY())) {
                    return false;
                }
                ViewGroup parent = (ViewGroup) getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setSelected(false);
                }
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                getData().getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (touchUpListener != null) {
                    touchUpListener.onTouchUp(getData());
                }
                invalidate();
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
