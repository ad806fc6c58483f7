/*
 * Manages the text overlays of a sticker container. open adds an EditorFragment, whose confirm
 * button adds a centred OverlayTextView to the container and removes the editor. save packs every
 * text child's message and matrix into a Bundle, and restore rebuilds the views from them.
 * reattach gives a fragment restored after re-creation the new container, since its container
 * field is not saved. OverlayTextView and drawText share textPaint, so on-screen size, hit bounds
 * and drawing agree.
 */
package com.jallera.snappicsquarephoto.canvastext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.kj.photo.editing.lab.p.R;

import java.util.ArrayList;

/**
 * Opens the text editor (a fragment in the editor container) and keeps the texts of the sticker
 * container across an activity re-creation.
 */
public class TextOverlayManager {
    /**
     * The tag lets findEditor locate an open editor, including one the fragment manager restored.
     */
    private static final String EDITOR_TAG = "pip_text_editor";
    private static final String KEY_TEXTS = "pip_texts";
    private static final String KEY_MATRICES = "pip_text_matrices";

    /**
     * At most one editor is open at a time; a second call while one is open does nothing.
     */
    public void open(FragmentActivity activity, FrameLayout container, int editorContainerId) {
        if (findEditor(activity) == null) {
            EditorFragment editor = new EditorFragment();
            // Held only in a field, so it is lost when the fragment is re-created; reattach sets
            // it again.
            editor.container = container;
            // commitNow makes the fragment findable at once, so an immediate second open sees it.
            activity.getSupportFragmentManager().beginTransaction().add(editorContainerId, editor, EDITOR_TAG).commitNow();
        }
    }

    /**
     * An editor left open is restored by the fragment manager; it gets the new container here.
     */
    public void reattach(FragmentActivity activity, FrameLayout container, int editorContainerId) {
        EditorFragment editor = findEditor(activity);
        if (editor != null) {
            editor.container = container;
        }
    }

    /**
     * Appends the saved texts to the container. It does nothing if either key is missing.
     */
    public void restore(FragmentActivity activity, Bundle state, FrameLayout container, int editorContainerId, Object extra) {
        ArrayList<String> texts = state.getStringArrayList(KEY_TEXTS);
        float[] values = state.getFloatArray(KEY_MATRICES);
        if (texts == null || values == null) {
            return;
        }
        float[] matrixValues = new float[9];
        // Text i's matrix is values[i*9 .. i*9+8]; for example, the second text uses
        // values[9..17].
        for (int i = 0; i < texts.size(); i++) {
            TextData data = new TextData(texts.get(i));
            System.arraycopy(values, i * 9, matrixValues, 0, 9);
            data.getMatrix().setValues(matrixValues);
            container.addView(new OverlayTextView(activity, data));
        }
    }

    /**
     * Writes each text's message and its matrix's nine values.
     */
    public void save(Bundle state, FrameLayout container, Object extra) {
        ArrayList<String> texts = new ArrayList<String>();
        // Sized for every child, stickers included. Only the first texts.size()*9 slots are
        // filled, and restore reads no further.
        float[] values = new float[container.getChildCount() * 9];
        float[] matrixValues = new float[9];
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextDataProvider) {
                TextData data = ((TextDataProvider) child).getTextData();
                data.getMatrix().getValues(matrixValues);
                // The offset is taken before add, so texts are packed with no gaps. With children
                // [sticker, text, text], the texts go to offsets 0 and 9.
                System.arraycopy(matrixValues, 0, values, texts.size() * 9, 9);
                texts.add(data.message);
            }
        }
        state.putStringArrayList(KEY_TEXTS, texts);
        state.putFloatArray(KEY_MATRICES, values);
    }

    /**
     * Returns true when Back closed the editor, false when no editor was open.
     */
    public boolean handleBack(FragmentActivity activity) {
        return dismissEditor(activity);
    }

    /**
     * Closes the editor without adding its text; false when none is open.
     */
    public boolean dismissEditor(FragmentActivity activity) {
        EditorFragment editor = findEditor(activity);
        if (editor == null) {
            return false;
        }
        // Removing the fragment discards any text typed in it.
        activity.getSupportFragmentManager().beginTransaction().remove(editor).commitNow();
        return true;
    }

    /**
     * Deselects the selected text or sticker; false when none is selected.
     */
    public static boolean hasTexts(FrameLayout container) {
        // Deselects only the first selected child it finds.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).isSelected()) {
                container.getChildAt(i).setSelected(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the text with its top left corner at the origin; the size follows the screen width.
     */
    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
        Paint paint = textPaint(screenWidth);
        // A baseline at -ascent puts the top of the glyphs at y = 0, matching the bounds from
        // getContentBounds.
        canvas.drawText(data.message, 0, -paint.ascent(), paint);
    }

    static Paint textPaint(int screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The size is an eighth of the screen width; for example, 1080 px gives 135 px text.
        paint.setTextSize(screenWidth / 8f);
        return paint;
    }

    private static EditorFragment findEditor(FragmentActivity activity) {
        return (EditorFragment) activity.getSupportFragmentManager().findFragmentByTag(EDITOR_TAG);
    }

    /**
     * A container child showing one TextData, sized and drawn through textPaint.
     */
    static class OverlayTextView extends DecoratedTextView implements TextDataProvider {
        private final TextData textData;

        OverlayTextView(Context context, TextData data) {
            super(context);
            textData = data;
        }

        @Override
        public TextData getTextData() {
            return textData;
        }

        @Override
        protected BaseData getData() {
            return textData;
        }

        @Override
        protected void getContentBounds(RectF rect) {
            // Width from measureText and height from descent minus ascent, with the top-left
            // corner at the origin where drawText places the text.
            Paint paint = textPaint(getScreenWidth());
            rect.set(0, 0, paint.measureText(textData.message), paint.descent() - paint.ascent());
        }

        @Override
        protected void drawContent(Canvas canvas) {
            drawText(canvas, textData, getScreenWidth());
        }

        /**
         * Uses the display width, not the view's width, so text size does not depend on the
         * container.
         */
        private int getScreenWidth() {
            return getResources().getDisplayMetrics().widthPixels;
        }
    }

    /**
     * Type a text and confirm: the text is added to the container, centred, and the editor closes.
     */
    public static class EditorFragment extends Fragment {
        /**
         * Set by open or reattach. While it is null, confirming closes the editor without adding
         * text.
         */
        FrameLayout container;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.pip_text_editor, parent, false);
            final EditText input = view.findViewById(R.id.pip_text_input);
            view.findViewById(R.id.pip_text_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = input.getText().toString();
                    // An empty text adds nothing, but the editor still closes.
                    if (message.length() > 0 && container != null) {
                        OverlayTextView textView = new OverlayTextView(getActivity(), new TextData(message));
                        RectF rect = new RectF();
                        // Centres the text in the container. For example, a 1000×800 container and
                        // a 300×100 text give a translation of (350, 350).
                        textView.getContentBounds(rect);
                        textView.getTextData().getMatrix().setTranslate((container.getWidth() - rect.width()) / 2f,
                                (container.getHeight() - rect.height()) / 2f);
                        container.addView(textView);
                    }
                    // Removes this editor whether or not a text was added.
                    getFragmentManager().beginTransaction().remove(EditorFragment.this).commitNow();
                }
            });
            return view;
        }
    }
}
