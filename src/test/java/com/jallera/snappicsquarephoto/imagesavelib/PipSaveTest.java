package com.jallera.snappicsquarephoto.imagesavelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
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
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PipSaveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));

    private PipActivity start() throws Exception {
        return Robolectric.buildActivity(PipActivity.class,
                StartTest.startIntent(PipActivity.class, StartTest.writeJpeg("pip.jpg", 300, 200), 600)).setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Clicks save and returns the intent that opened the save screen. */
    private static Intent save(PipActivity activity) throws Exception {
        activity.findViewById(R.id.button_save_pip_image).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static int count(Intent saved, int r, int g, int b) {
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getStringExtra("imagePath"));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : pixels) {
            if (Math.abs(Color.red(p) - r) < 40 && Math.abs(Color.green(p) - g) < 40 && Math.abs(Color.blue(p) - b) < 40) n++;
        }
        return n;
    }

    /** Picks "replace", the given dialog item, then hands back a solid-colour JPEG as the picked file. */
    private void replace(PipActivity activity, int item, int color) throws Exception {
        activity.findViewById(R.id.button_pip_replace).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), "picked" + item + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replacingForegroundThenBackgroundChangesTheSavedComposite() throws Exception {
        PipActivity activity = start();
        replace(activity, 0, Color.GREEN);
        Intent saved = save(activity);
        assertTrue(count(saved, 0, 255, 0) > 100000);
        assertEquals(0, count(saved, 255, 255, 0));

        replace(activity, 1, Color.YELLOW);
        saved = save(activity);
        assertTrue(count(saved, 255, 255, 0) > 100000);
        assertTrue(count(saved, 0, 255, 0) > 100000);
    }

    @Test
    public void saveWritesAJpegAndOpensTheSaveScreenWithIt() throws Exception {
        Intent saved = save(start());
        String path = saved.getStringExtra("imagePath");
        assertEquals(SaveImageActivity.class.getName(), saved.getComponent().getClassName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/jpeg", options.outMimeType);

        SaveImageActivity screen = Robolectric.buildActivity(SaveImageActivity.class, saved).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.save_image_view)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.save_image_banner).getVisibility());
        screen.findViewById(R.id.save_image_share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.hashtag_twitter) + " ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveDialogYesSavesAndNoJustCloses() throws Exception {
        PipActivity activity = start();
        activity.findViewById(R.id.button_cancel_pip_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(String.format(app.getString(R.string.save_image_lib_image_saved_message),
                app.getString(R.string.directory)), ShadowToast.getTextOfLatestToast());
        assertEquals(1, folder.list().length);

        PipActivity other = start();
        other.findViewById(R.id.button_cancel_collage_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
        assertEquals(1, folder.list().length);
    }

    @Test
    public void saveScreenOpensWithOnlyAnImagePath() throws Exception {
        SaveImageActivity screen = Robolectric.buildActivity(SaveImageActivity.class,
                new Intent(app, SaveImageActivity.class).putExtra("imagePath", StartTest.writeJpeg("only.jpg", 300, 200))).setup().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.save_image_view)).getDrawable());
        assertEquals(View.GONE, screen.findViewById(R.id.save_image_banner).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.save_image_like).getVisibility());
        screen.findViewById(R.id.save_image_share).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    static class TestAd extends InterstitialAd {
        final boolean loaded;
        boolean shown;

        TestAd(boolean loaded) {
            super(RuntimeEnvironment.getApplication());
            this.loaded = loaded;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            shown = true;
        }
    }

    /** Puts the ad in the editor and comes back from the save screen; true when the ad was shown. */
    private static boolean shownOnReturn(PipActivity activity, TestAd ad) throws Exception {
        Field field = PipActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        field.set(activity, ad);
        activity.onActivityResult(357, Activity.RESULT_OK, null);
        return ad.shown;
    }

    @Test
    public void interstitialShowsOnlyWhenLoadedAndOnlyForANonProUser() throws Exception {
        assertTrue(shownOnReturn(start(), new TestAd(true)));
        assertFalse(shownOnReturn(start(), new TestAd(false)));

        PackageInfo pro = new PackageInfo();
        pro.packageName = app.getString(R.string.pro_package);
        shadowOf(app.getPackageManager()).installPackage(pro);
        assertFalse(shownOnReturn(start(), new TestAd(true)));
    }
}
