/*
 * Robolectric tests of PipActivity's saving, its save screen and its interstitial ad. Helpers
 * start the editor on a 300x200 JPEG and click save, then wait for the next started activity.
 * count counts pixels close to a colour in the saved JPEG. replace feeds a solid-colour picture
 * back through the replace dialog and the activity-result path. The tests check the saved
 * composite after replacing, the save screen opened with and without the editor's extras, the
 * save-or-close dialog, and when the ad is shown.
 */
package com.jallera.snappicsquarephoto.imagesavelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.jallera.StartTest;
import com.jallera.snappicsquarephoto.pipcameralib.PipActivity;
import com.kj.photo.editing.lab.p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PipSaveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PipActivity start() throws Exception {
        return Robolectric.buildActivity(PipActivity.class,
                StartTest.startIntent(PipActivity.class, StartTest.writeJpeg("pip.jpg", 300, 200), 600)).setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            // Allows up to 1000 rounds of 20 ms, so a wait fails after roughly 20 seconds plus
            // idling time.
            assertTrue(i < 1000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Intent save(PipActivity activity) throws Exception {
        activity.findViewById(R.id.button_save_pip_image).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static int count(Intent saved, int color) {
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getStringExtra("imagePath"));
        int w = bitmap.getWidth();
        // Counts pixels in the w-by-w square at the top left of the saved image.
        int[] pixels = new int[w * w];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, w);
        int n = 0;
        for (int p : pixels) {
            if (((p ^ color) & 0xC0C0C0) == 0) n++; // each channel within 64 of the colour
        }
        return n;
    }

    private void replace(PipActivity activity, int item, int color) throws Exception {
        // The replace button opens a dialog. Item 0 of its list picks the foreground and item 1
        // the background.
        activity.findViewById(R.id.button_pip_replace).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), "picked" + item + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A transparent colour writes text bytes instead of a JPEG, giving a pick that cannot
            // be decoded.
            if (color == Color.TRANSPARENT) out.write("not a picture".getBytes()); // a picked non-picture
            else bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // foreground: a file Uri; background: a content Uri
        Uri uri = item == 0 ? Uri.fromFile(file) : Uri.parse("content://picker/image");
        // The content resolver will hand out this stream when the activity opens the returned Uri.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // Answers the picker intent the dialog started with RESULT_OK and the chosen Uri, as a
        // real picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), PipActivity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replacingForegroundThenBackgroundChangesTheSavedComposite() throws Exception {
        PipActivity activity = start();
        replace(activity, 0, Color.GREEN);
        Intent saved = save(activity);
        // A green foreground covers more than 100000 pixels and no yellow shows yet.
        assertTrue(count(saved, Color.GREEN) > 100000);
        assertEquals(0, count(saved, Color.YELLOW));

        replace(activity, 1, Color.YELLOW);
        saved = save(activity);
        // After the background is replaced, both colours must appear, so the foreground stayed.
        assertTrue(count(saved, Color.YELLOW) > 100000);
        assertTrue(count(saved, Color.GREEN) > 100000);

        // A background that is not a picture leaves the old one drawn.
        replace(activity, 1, Color.TRANSPARENT);
        assertTrue(count(save(activity), Color.YELLOW) > 100000);
    }

    @Test
    public void saveWritesAJpegAndOpensTheSaveScreenWithIt() throws Exception {
        Intent saved = save(start());
        String path = saved.getStringExtra("imagePath");
        assertEquals(SaveImageActivity.class.getName(), saved.getComponent().getClassName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.decodeFile(path, options);
        // Decoding with default options fills outMimeType, which shows the file is really a JPEG.
        assertEquals("image/jpeg", options.outMimeType);

        SaveImageActivity screen = Robolectric.buildActivity(SaveImageActivity.class, saved).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.save_image_view)).getDrawable());
        // Opened with the editor's intent, the save screen shows its banner.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save_image_banner).getVisibility());
        screen.findViewById(R.id.save_image_share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share text is the hashtag string followed by one space.
        assertEquals(app.getString(R.string.hashtag_twitter) + " ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveDialogYesSavesAndNoJustCloses() throws Exception {
        PipActivity activity = start();
        // a file where the folder goes: the save fails, says so and the editor stays
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        assertTrue(folder.createNewFile());
        // First pass: the yes button's save fails on the blocking file, an error toast appears and
        // the editor stays open. The file is then deleted so the second pass can save.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.button_cancel_pip_image).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (i == 0) {
                waitFor(() -> app.getString(R.string.save_image_lib_save_error_message).equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(activity.isFinishing());
                assertTrue(folder.delete());
            }
        }
        waitFor(activity::isFinishing);
        // The success toast is formatted with the directory string.
        assertEquals(app.getString(R.string.save_image_lib_image_saved_message, app.getString(R.string.directory)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, folder.list().length);

        PipActivity other = start();
        other.findViewById(R.id.button_cancel_collage_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void saveScreenOpensWithOnlyAnImagePath() throws Exception {
        SaveImageActivity screen = Robolectric.buildActivity(SaveImageActivity.class,
                new Intent(app, SaveImageActivity.class).putExtra("imagePath", StartTest.writeJpeg("only.jpg", 300, 200))).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.save_image_view)).getDrawable());
        // With only an image path, the banner is hidden and the share intent carries no text.
        assertEquals(View.GONE, screen.findViewById(R.id.save_image_banner).getVisibility());
        screen.findViewById(R.id.save_image_share).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * An interstitial that always reports itself loaded and only records show calls, so a test can
     * see whether the activity tries to display it.
     */
    static class LoadedAd extends InterstitialAd {
        boolean shown;

        LoadedAd() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void show() {
            shown = true;
        }
    }

    private static boolean shownOnReturn(PipActivity activity) throws Exception {
        LoadedAd ad = new LoadedAd();
        // Reflection puts the fake ad into the activity's private field before the result arrives.
        Field field = PipActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        field.set(activity, ad);
        // Request code 357 with RESULT_OK stands for a return to the editor. The fake records
        // whether the activity showed the ad.
        activity.onActivityResult(357, PipActivity.RESULT_OK, null);
        return ad.shown;
    }

    @Test
    public void interstitialShowsOnReturnOnlyForANonProUser() throws Exception {
        assertTrue(shownOnReturn(start()));

        PackageInfo pro = new PackageInfo();
        pro.packageName = app.getString(R.string.pro_package);
        // Installing a package named by pro_package makes the user count as pro, and then no ad is
        // shown.
        shadowOf(app.getPackageManager()).installPackage(pro);
        assertFalse(shownOnReturn(start()));
    }
}
