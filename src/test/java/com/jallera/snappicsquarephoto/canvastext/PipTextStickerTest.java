/*
 * Robolectric tests of PipActivity's sticker grid, text editor and back-button handling. Each test
 * starts the activity on a 300x200 JPEG through an ActivityController, so it can be re-created
 * mid-edit. drag sends a down, move, move, up sequence to the root layout. save clicks the save
 * button and polls for the started activity, then decodes the JPEG named in its imagePath extra.
 * assertSavedAt checks that the centre of the green or yellow pixels in that JPEG maps back to the
 * screen point where the item was dropped.
 */
package com.jallera.snappicsquarephoto.canvastext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.jallera.StartTest;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PipTextStickerTest {

    @Test
    public void stickerAddedAndDraggedIsSavedWhereTheScreenShowsIt() throws Exception {
        ActivityController<PipActivity> controller = start();
        // Opens the grid before the re-creation, so the grid has to be restored into the new
        // activity.
        controller.get().findViewById(R.id.button_pip_sticker).performClick();
        // The open grid outlives a re-creation and adds to the new container.
        PipActivity activity = controller.recreate().get();
        ViewGroup gridContainer = (ViewGroup) activity.findViewById(R.id.sticker_grid_fragment_container);
        ((ViewGroup) gridContainer.getChildAt(0)).getChildAt(0).performClick();
        idle();
        ViewGroup stickers = (ViewGroup) activity.findViewById(R.id.sticker_view_container);
        // Picking a sticker closes the grid and leaves one view in the sticker container.
        assertEquals(0, gridContainer.getChildCount());
        assertEquals(1, stickers.getChildCount());

        // The drop point is 60 px right of and 40 px below the centre, where the new sticker
        // starts.
        float x = stickers.getWidth() / 2f + 60;
        float y = stickers.getHeight() / 2f + 40;
        drag(activity, stickers.getWidth() / 2f, stickers.getHeight() / 2f, x, y);
        // The sticker must land within 3 screen pixels of the drop point, scaled into JPEG pixels.
        assertSavedAt(activity, save(activity), false, x, y, 3);
    }

    @Test
    public void textTypedAndConfirmedSurvivesRecreationAndIsSaved() throws Exception {
        ActivityController<PipActivity> controller = start();
        controller.get().findViewById(R.id.button_pip_text).performClick();
        // The open editor outlives a re-creation and adds to the new container.
        PipActivity activity = controller.recreate().get();
        ((EditText) activity.findViewById(R.id.pip_text_input)).setText("HI");
        activity.findViewById(R.id.pip_text_ok).performClick();
        idle();
        // Confirming with OK removes the editor from the layout.
        assertNull(activity.findViewById(R.id.pip_text_input));
        ViewGroup texts = (ViewGroup) activity.findViewById(R.id.sticker_view_container);
        float x = texts.getWidth() / 2f - 50;
        float y = texts.getHeight() / 2f + 30;
        drag(activity, texts.getWidth() / 2f, texts.getHeight() / 2f, x, y);

        // The second re-creation checks that a confirmed, moved text survives and keeps its
        // message.
        activity = controller.recreate().get();
        idle();
        texts = (ViewGroup) activity.findViewById(R.id.sticker_view_container);
        assertEquals(1, texts.getChildCount());
        assertEquals("HI", ((TextDataProvider) texts.getChildAt(0)).getTextData().message);
        // The text is matched by its yellow pixels, with a 10-pixel tolerance.
        assertSavedAt(activity, save(activity), true, x, y, 10);
    }

    @Test
    public void backClosesGridThenEditorThenShowsToolsThenAsksToSave() throws Exception {
        PipActivity activity = start().get();
        ViewGroup gridContainer = (ViewGroup) activity.findViewById(R.id.sticker_grid_fragment_container);
        activity.findViewById(R.id.button_pip_sticker).performClick();
        assertEquals(1, gridContainer.getChildCount());
        // The first back closes an open grid and does nothing else.
        activity.onBackPressed();
        assertEquals(0, gridContainer.getChildCount());

        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.pip_text_input)).setText("NO");
        // Back in the editor discards the typed text, so no text view is added.
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.pip_text_input));
        ViewGroup texts = (ViewGroup) activity.findViewById(R.id.sticker_view_container);
        assertEquals(0, texts.getChildCount());

        // A dragged text is selected; back only deselects it.
        activity.findViewById(R.id.button_pip_text).performClick();
        ((EditText) activity.findViewById(R.id.pip_text_input)).setText("HI");
        activity.findViewById(R.id.pip_text_ok).performClick();
        idle();
        drag(activity, texts.getWidth() / 2f, texts.getHeight() / 2f, texts.getWidth() / 2f + 20, texts.getHeight() / 2f);
        // Dragging a text view leaves it selected.
        assertTrue(texts.getChildAt(0).isSelected());
        // Switches the flipper page, so the next check shows that back does not change pages while
        // a text is selected.
        activity.findViewById(R.id.button_pip).performClick();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.pip_view_flipper);
        int page = flipper.getDisplayedChild();
        activity.onBackPressed();
        assertFalse(texts.getChildAt(0).isSelected());
        assertEquals(page, flipper.getDisplayedChild());
        assertNull(ShadowDialog.getLatestDialog());

        // With nothing selected, back moves the flipper to child 2 and still shows no dialog.
        activity.onBackPressed();
        assertEquals(2, flipper.getDisplayedChild());
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        // Only the back after that opens the save dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static ActivityController<PipActivity> start() throws Exception {
        // Returning the controller, not the activity, lets tests call recreate.
        return Robolectric.buildActivity(PipActivity.class,
                StartTest.startIntent(PipActivity.class, StartTest.writeJpeg("photo.jpg", 300, 200), 600)).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(PipActivity activity, float x0, float y0, float x1, float y1) {
        View root = activity.findViewById(R.id.layout_pip_main);
        long t = SystemClock.uptimeMillis();
        // Dispatching to the root layout sends the events through normal view routing, so
        // whichever child is under the finger receives them.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The moves come 10 ms apart, to the midpoint and then to the end point, and the up
        // follows at the end point.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private static Bitmap save(PipActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button_save_pip_image).performClick();
        Intent started = null;
        // Polls up to 300 times 50 ms, about 15 seconds, for the save to start the next screen.
        for (int i = 0; i < 300 && started == null; i++) {
            idle();
            Thread.sleep(50);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        return BitmapFactory.decodeFile(started.getStringExtra("imagePath"));
    }

    /**
     * The centre of the green (sticker) or yellow (text) pixels of the JPEG lies at the screen
     * point (x, y), mapped as the canvas maps it: the square canvas sits between header and footer.
     */
    private static void assertSavedAt(PipActivity activity, Bitmap jpeg, boolean yellow, float x, float y, float tolerance) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        float density = activity.getResources().getDisplayMetrics().density;
        // For example, density 1 on a 480x800 screen gives 92 + (800 - 140 - 480) / 2 = 182. The
        // cast truncates the sum to whole pixels.
        float offsetY = (int) (density * 92 + (size.y - density * 140 - size.x) / 2f);
        // Screen-to-JPEG factor. For example, a 1080 px wide JPEG on a 480 px wide screen gives
        // 2.25.
        float scale = (float) jpeg.getWidth() / size.x;

        int w = jpeg.getWidth();
        int[] pixels = new int[w * jpeg.getHeight()];
        jpeg.getPixels(pixels, 0, w, 0, 0, w, jpeg.getHeight());
        double sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]), g = Color.green(pixels[i]), b = Color.blue(pixels[i]);
            // Yellow means red and green above 180 with blue below 100. Green means green above
            // 140 with red and blue below 90.
            if (yellow ? r > 180 && g > 180 && b < 100 : g > 140 && r < 90 && b < 90) {
                // Pixel index i in row-major order gives column i % w and row i / w.
                sumX += i % w;
                sumY += i / w;
                count++;
            }
        }
        // More than 500 matches are required so the centroid is not driven by a few stray JPEG
        // pixels.
        assertTrue("too few pixels: " + count, count > 500);
        // Both the expected point and the tolerance are converted into JPEG pixels with the same
        // scale.
        assertEquals(x * scale, sumX / count, tolerance * scale);
        assertEquals((y - offsetY) * scale, sumY / count, tolerance * scale);
    }
}
