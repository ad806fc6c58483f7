package com.jallera.snappicsquarephoto.canvastext;

import android.content.Context;
import android.view.View;

public class DecoratedTextView extends View {
    public interface DecorateTouchUpListener {
        void onTouchUp(BaseData data);
    }

    public DecoratedTextView(Context context) {
        super(context);
    }

    public void setOnDecorateViewTouchUp(DecorateTouchUpListener listener) {
    }
}
