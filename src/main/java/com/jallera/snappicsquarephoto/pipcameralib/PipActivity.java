/*
 * Places one photo into a picture-in-picture frame: a square blurred copy of the photo fills the
 * background, the photo is drawn through the selected frame's alpha mask, and the frame bitmap
 * goes on top. onCreate decodes the photo, builds the background, collects the frames and loads
 * the selected one through selectPip before it creates PipCanvasView, whose constructor reads
 * those bitmaps. Frame changes, image replacement and filter effects update the shared bitmaps and
 * have the view rebuild its matrices or redraw. Saving renders the same layers plus stickers and
 * text to a JPEG, then finishes or opens a save screen, depending on the action.
 */
package com.jallera.snappicsquarephoto.pipcameralib;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kj.photo.editing.lab.p.R;
import com.lyrebirdstudio.hdrlightlib.HdrLightHelper;
import com.lyrebirdstudio.lyrebirdlibrary.EffectCatalog;
import com.lyrebirdstudio.lyrebirdlibrary.EffectFilterAdapter;
import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;
import com.jallera.snappicsquarephoto.canvastext.BaseData;
import com.jallera.snappicsquarephoto.canvastext.DecoratedTextView;
import com.jallera.snappicsquarephoto.canvastext.TextData;
import com.jallera.snappicsquarephoto.canvastext.TextDataProvider;
import com.jallera.snappicsquarephoto.canvastext.TextOverlayManager;
import com.jallera.snappicsquarephoto.collagelib.Utility;
import com.jallera.snappicsquarephoto.common_libs.MyAsyncTask;
import com.jallera.snappicsquarephoto.common_libs.ProVersionChecker;
import com.jallera.snappicsquarephoto.imagesavelib.ImageDecoder;
import com.jallera.snappicsquarephoto.imagesavelib.ImagePicker;
import com.jallera.snappicsquarephoto.imagesavelib.SaveImageActivity;
import com.jallera.snappicsquarephoto.pipserver.OnlinePipView;
import com.jallera.snappicsquarephoto.sticker.StickerData;
import com.jallera.snappicsquarephoto.sticker.StickerManager;
import com.jallera.snappicsquarephoto.sticker.StickerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The TargetApi annotation only tells lint that the newer API calls are intended; onCreate still
 * checks SDK_INT itself before it uses Display.getSize.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class PipActivity extends FragmentActivity {
    protected static final String LOG_TAG = PipActivity.class.getSimpleName();
    /**
     * Default decode limit. onCreate replaces it with the MAX_SIZE extra, which reads as 0 when
     * the extra is absent.
     */
    int maxImageSize = 600;
    int screenWidth;
    int screenHeight;
    ViewFlipper viewFlipper;
    private InterstitialAd interstitialAd;

    private Animation slideInLeftAnim;
    private Animation slideOutLeftAnim;
    private Animation slideInRightAnim;
    private Animation slideOutRightAnim;

    private RecyclerView pipRecycler;
    private RecyclerView.LayoutManager layoutManager;

    private PipAdapter pipAdapter;

    PipCanvasView canvasView;

    /**
     * Decoded foreground photo. Effects never draw into it; filters go into sourceCopy, which is
     * refreshed from this bitmap before each effect so effects do not stack.
     */
    Bitmap sourceBitmap;
    /**
     * Mutable ARGB_8888 copy that receives filter effects. drawLayers shows it instead of
     * sourceBitmap only while it exists and fxTarget is 0 or 2. Setting it to null makes the next
     * effect recreate it from sourceBitmap.
     */
    Bitmap sourceCopy;

    /**
     * Maps the frame mask (effectOverlayBitmap) to view coordinates. updateMatrices rebuilds it,
     * and it is used to draw the mask, to find the pinch centre and to compute overlayBounds.
     */
    Matrix overlayMatrix;
    OnlinePipView onlinePipView;
    /**
     * Index into pipItems. 0 means no frame: the photo is fitted to the screen, and dragging and
     * the blurred background are off. Any other index uses that item's frame and mask. The start
     * value 1 selects the entry just after slot 0.
     */
    int selectedPipIndex = 1;
    /**
     * Folder names of the frames that loadPipItems finds on disk, handed to OnlinePipView when the
     * online library is opened.
     */
    ArrayList<String> pipNames = new ArrayList<String>();

    int effectIntensity;
    EffectFilterAdapter filterAdapter;
    /**
     * Square, blurred background. setBlurredBackground builds it from the photo, and
     * loadBlurredBackground replaces it when the user picks a separate background image.
     * blurredCopy plays the same role for it that sourceCopy plays for the photo.
     */
    Bitmap blurredBitmap;
    Bitmap blurredCopy;
    HdrLightHelper hdrHelper;

    TextOverlayManager textManager;
    StickerManager stickerManager;
    FrameLayout stickerContainer;
    AdView adView;
    AlertDialog alertDialog;
    /**
     * Header and footer heights in pixels, from 92 dp and 140 dp. With a density of 2.0 they are
     * 184 and 280 px. They place the square canvas between the two bars.
     */
    float headerHeight;
    float footerHeight;
    /**
     * ALPHA_8 mask of the current frame. Only its alpha matters, since it decides where the photo
     * shows through; pipBitmap below is the visible frame drawn over everything.
     */
    Bitmap effectOverlayBitmap;
    Bitmap pipBitmap;
    ArrayList<PipItem> pipItems;

    // Matrices of the foreground image, the blurred background and the PIP frame.
    Matrix canvasMatrix;
    /**
     * backgroundMatrix scales the blurred bitmap to canvasSize wide and moves it to the canvas
     * offset.
     */
    Matrix backgroundMatrix;
    /**
     * previewMatrix and overlayMatrix use the same scale (canvasSize over the frame width), so the
     * mask stays aligned with the frame when the item's offsets are applied.
     */
    Matrix previewMatrix;

    ImagePicker imagePicker;
    /**
     * Request code for the save screen. When it returns, a non-pro user may be shown the
     * interstitial.
     */
    private final int saveRequestCode = 357;

    /**
     * Action codes passed to SaveImageTask. saveAction saves and then finishes, instagramAction
     * shares to one fixed app package, and saveScreenAction opens SaveImageActivity. A value of 0
     * matches none of them.
     */
    int saveAction = 4;
    int instagramAction = 5;
    int saveScreenAction = 3;
    /**
     * Request codes for the two image pickers. onActivityResult copies the one that arrived into
     * pendingReplaceRequest for imageLoadCallback.
     */
    private final int replaceBackgroundRequest = 221;
    private final int replaceForegroundRequest = 443;

    final int singleImageCount = 1;

    RelativeLayout rootLayout;


    /**
     * Both arrays are filled lazily from the layout the first time the highlight methods run.
     */
    View[] tabButtons;
    View[] fxButtons;

    FragmentActivity fragmentActivity = this;
    Context activityContext = this;

    /**
     * Which layer shows effects: 0 foreground, 1 background, 2 both. Effects are always applied to
     * both copies; this value only decides, in drawLayers, whether the copy or the original of
     * each layer is drawn.
     */
    int fxTarget = 2;


    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets its custom fonts be applied to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Resets all three fx buttons to the footer background, then marks the one at fxIndex grey. A
     * negative index leaves none marked, and fxIndex must be below 3.
     */
    private void highlightFxButton(int fxIndex) {
        if (fxButtons == null) {
            fxButtons = new View[3];
            fxButtons[0] = findViewById(R.id.button_pip_fx_fg);
            fxButtons[1] = findViewById(R.id.button_pip_fx_bg);
            fxButtons[2] = findViewById(R.id.button_pip_fx_both);
        }

        for (View functionalButton : fxButtons) {
            functionalButton.setBackgroundResource(R.drawable.collage_footer_button);
        }

        if (fxIndex >= 0) {
            fxButtons[fxIndex].setBackgroundResource(R.color.grey_400);
        }
    }

    /**
     * @brief Highlight the tab (PIP / Adjustment) button
     */
    private void highlightTabButton(int index) {
        // Same pattern as highlightFxButton, for the two tab buttons. Index -1, used by page 2,
        // clears both.
        if (tabButtons == null) {
            tabButtons = new View[2];
            tabButtons[0] = findViewById(R.id.button_pip);
            tabButtons[1] = findViewById(R.id.button_pip_adj);
        }

        for (View functionalButton : tabButtons) {
            functionalButton.setBackgroundResource(R.drawable.collage_footer_button);
        }

        if (index >= 0) {
            tabButtons[index].setBackgroundResource(R.color.grey_400);
        }
    }

    /**
     * Switches the view flipper page and highlights its tab button
     */
    void showPage(int index) {
        // Pages are ordered 0, 1, 2. Moving to a higher page slides in from the right and moving
        // to a lower one slides in from the left; page 1 picks its direction from the current
        // page. The tab highlight is set before the early return, so it updates even when the page
        // does not change. Indices other than 0 to 2 do nothing.
        if (viewFlipper != null) {
            int currentIndex = viewFlipper.getDisplayedChild();
            // page_pip
            if (index == 0) {
                highlightTabButton(index);
                if (currentIndex == 0) return;
                viewFlipper.setInAnimation(slideInLeftAnim);
                viewFlipper.setOutAnimation(slideOutRightAnim);
                viewFlipper.setDisplayedChild(0);
            }

            // page_pip_adjustment
            if (index == 1) {
                highlightTabButton(index);
                if (currentIndex == 1) return;
                if (currentIndex == 0) {
                    viewFlipper.setInAnimation(slideInRightAnim);
                    viewFlipper.setOutAnimation(slideOutLeftAnim);
                } else {
                    viewFlipper.setInAnimation(slideInLeftAnim);
                    viewFlipper.setOutAnimation(slideOutRightAnim);
                }
                viewFlipper.setDisplayedChild(1);
            }

            if (index == 2) {
                highlightTabButton(-1);
                if (currentIndex == 2) return;
                viewFlipper.setInAnimation(slideInRightAnim);
                viewFlipper.setOutAnimation(slideOutLeftAnim);
                viewFlipper.setDisplayedChild(2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, so both window calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pip);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        headerHeight = metrics.density * 92;
        footerHeight = metrics.density * 140;

        Bundle extras = getIntent().getExtras();
        // The activity needs extras that carry the image path; MAX_SIZE bounds the decoded size.
        String imagePath = extras.getString("selectedImagePath");
        maxImageSize = extras.getInt("MAX_SIZE");

        sourceBitmap = ImageDecoder.decodeSampled(imagePath, maxImageSize);

        // If the photo cannot be decoded, the activity shows an error and finishes. Nothing below
        // runs, so onDestroy and onRestoreInstanceState must cope with the fields left null.
        if (sourceBitmap == null) {
            Toast toast = Toast.makeText(activityContext, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
        } else {
            // The blurred background has to exist before selectPip and PipCanvasView run, because
            // updateMatrices returns early without it.
            setBlurredBackground(sourceBitmap);
            WindowManager wm = this.getWindowManager();
            // Display.getSize exists only from this API level; older devices use the deprecated
            // width and height getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                android.graphics.Point size = new android.graphics.Point();
                wm.getDefaultDisplay().getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } else {
                Display d = wm.getDefaultDisplay();
                screenWidth = d.getWidth();
                screenHeight = d.getHeight();
            }

            pipRecycler = findViewById(R.id.pip_recyler);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            pipRecycler.setHasFixedSize(true);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            pipRecycler.setLayoutManager(layoutManager);

            pipItems = new ArrayList<PipItem>();

            // The catalog entries are copied into a fresh list, so loadPipItems can insert
            // downloaded frames without touching the static catalog list.
            for (PipItem item : PipItemCatalog.items) {
                pipItems.add(item);
            }

            loadPipItems(pipItems);

            pipAdapter = new PipAdapter(pipItems);
            // Selecting the current index again is ignored unless the adapter marks it as a new
            // selection.
            pipAdapter.setPipSelectListener(new PipAdapter.PipSelectListener() {
                @Override
                public void onPipSelected(int index, boolean isNewSelection) {
                    if ((selectedPipIndex != index) || isNewSelection) {
                        selectPip(index);
                    }
                }
            });
            // selectPip loads pipBitmap and the mask before the canvas view exists. canvasView is
            // still null here, so no matrices are built yet. The PipCanvasView constructor then
            // reads pipBitmap, so creating the view first would dereference a null frame bitmap.
            selectPip(selectedPipIndex);
            pipRecycler.setAdapter(pipAdapter);
            // Marks item 1 in the list to match the initial selectedPipIndex.
            pipAdapter.selectItem(1, false);
            rootLayout = findViewById(R.id.layout_pip_main);

            // The view is added only after the screen size is known, because its constructor sizes
            // itself from screenWidth and screenHeight.
            canvasView = new PipCanvasView(this);
            RelativeLayout.LayoutParams canvasParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            canvasParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            rootLayout.addView(canvasView, canvasParam);

            // Creates the effect copies and the adapter before the filter list below is bound to
            // it.
            setupFilterAdapter();

            // bottom RecyclerView
            RecyclerView recyclerView = findViewById(R.id.pip_filter_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(filterAdapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            viewFlipper = findViewById(R.id.pip_view_flipper);

            // create the animations for ViewFlipper
            slideInLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            slideOutLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slideInRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            slideOutRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

            // Shows the frame page and highlights its tab. If the flipper already shows child 0,
            // only the highlight changes.
            showPage(0);

            // In ProVersion, hide the AdView.
            if (ProVersionChecker.isProVersion(activityContext)) {
                adView = findViewById(R.id.pip_editor_id);
                adView.setVisibility(View.GONE);
            } else {
                adView = findViewById(R.id.pip_editor_id);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                if (activityContext.getResources().getBoolean(R.bool.showInterstitialAds)) {
                    // Create an interstitial and load it for later display when saving.
                    interstitialAd = new InterstitialAd(activityContext);
                    interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_ad_id));
                    AdRequest interAdRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(interAdRequest);
                }
            }

            /**
             * Sticker and Text Overlay system
             */
            stickerContainer = findViewById(R.id.sticker_view_container);
            // Bring the container on top of other layout
            stickerContainer.bringToFront();
            // Every child added here is cast to DecoratedTextView, so only that type may be added
            // to this container.
            stickerContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                // Every new child gets a touch-up listener whose body is empty, so nothing happens
                // on touch-up.
                @Override
                public void onChildViewAdded(View parent, View child) {
                    ((DecoratedTextView) child)
                            .setOnDecorateViewTouchUp(new DecoratedTextView.DecorateTouchUpListener() {
                                @Override
                                public void onTouchUp(BaseData data) {
                                }
                            });
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });

            // Each bringToFront raises a view above its siblings in the same parent, so among
            // siblings the last call wins. The order here runs flipper, footer, header, text
            // container, then sticker grid container.
            viewFlipper.bringToFront();
            findViewById(R.id.pip_footer).bringToFront();
            findViewById(R.id.pip_header).bringToFront();
            findViewById(textContainerId).bringToFront();
            textManager = new TextOverlayManager();

            findViewById(stickerContainerId).bringToFront();
            stickerManager = new StickerManager();


            // But the sticker may be restored with the activity
            if (savedInstanceState != null) {
                if (textManager != null) {
                    // On recreation, the text overlays and the stickers are reattached to the same
                    // container.
                    textManager.reattach(fragmentActivity, stickerContainer, textContainerId);
                }

                if (stickerManager != null) {
                    stickerManager.restore(fragmentActivity, stickerContainer);
                }
            }
        }
    }

    /**
     * Scans the folders below the frame directory. A folder counts only if it holds exactly four
     * files and its conf.json loads as a PipItem. Each item is inserted at index 1, so it sits
     * after catalog slot 0 and ahead of the frames found before it: sorted folders A, B give c0,
     * B, A, c1. pipNames keeps the sorted order.
     */
    void loadPipItems(ArrayList<PipItem> pipItems) {

        File pipDirectory = OnlinePipView.getPipDirectory(activityContext, "");
        if (pipDirectory != null) {
            // Listing happens only when the parent of the frame directory is an existing
            // directory; otherwise the list holds only the catalog.
            if (pipDirectory.getParentFile().isDirectory()) {
                File[] directories = pipDirectory.listFiles();
                if (directories != null && directories.length > 0) {
                    // Add all the sub directories as the file item
                    OnlinePipView.sortPipDirectories(directories);
                    for (int i = 0; i < directories.length; i++) {
                        File[] items = directories[i].listFiles();
                        if (items != null && items.length == 4) {
                            // It may be a valid pip item
                            String pipFilePath = directories[i].getAbsolutePath() + "/conf.json";
                            PipItem pipItem = PipItem.load(pipFilePath, true);
                            if (pipItem != null) {
                                pipItems.add(1, pipItem);
                                pipNames.add(pipItem.folderName);
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // Recycles the bitmaps this activity decoded and nulls the fields, so the null and
        // isRecycled checks in drawLayers skip them if a draw still happens.
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
        }
        blurredBitmap = null;

        if (effectOverlayBitmap != null) {
            effectOverlayBitmap.recycle();
        }
        effectOverlayBitmap = null;

        if (pipBitmap != null) {
            pipBitmap.recycle();
        }
        pipBitmap = null;

        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;

        super.onDestroy();
    }

    /**
     * Single click entry point for the editor buttons; it branches on the view id.
     */
    public void myClickHandler(View target) {
        int id = target.getId();

        if (id == R.id.button_pip_replace) {
            // The third item, cancel, matches neither branch and only closes the list.
            final CharSequence[] items = {getString(R.string.pip_lib_foreground), getString(R.string.pip_lib_background), getString(android.R.string.cancel)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pip_lib_select_image));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // A fresh picker is created before the chooser starts, so the result goes
                        // to imageLoadCallback. onActivityResult records which of the two request
                        // codes came back.
                        initImagePicker();
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), replaceForegroundRequest);
                    }

                    if (item == 1) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        initImagePicker();
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), replaceBackgroundRequest);
                    }

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.button_pip_sticker) {
            // Stickers and text work on page 2, which has no tab of its own, so both tab buttons
            // lose their highlight.
            showPage(2);
            if (stickerManager != null) {
                stickerManager.open(fragmentActivity, stickerContainer, stickerContainerId);
            }

        } else if (id == R.id.button_pip_text) {
            showPage(2);
            if (textManager != null) {
                textManager.open(fragmentActivity, stickerContainer, textContainerId);
            }

        } else if (id == R.id.button_pip_adj) {
            showPage(1);
            // A new adapter is built here. The effect copies are kept, because setupFilterAdapter
            // only creates them when they are null.
            setupFilterAdapter();
        } else if (id == R.id.button_pip) {
            showPage(0);
        } else if (id == R.id.button_pip_fx_fg) {
            // Changing the target does not reapply effects. It only changes which copies
            // drawLayers picks, so a redraw is enough.
            fxTarget = 0;
            highlightFxButton(fxTarget);
            canvasView.invalidate();
        } else if (id == R.id.button_pip_fx_bg) {
            fxTarget = 1;
            highlightFxButton(fxTarget);
            canvasView.invalidate();
        } else if (id == R.id.button_pip_fx_both) {
            fxTarget = 2;
            highlightFxButton(fxTarget);
            canvasView.invalidate();
        } else if (id == R.id.button_save_pip_image) {
            // Saves, then opens the save screen with the written path.
            new SaveImageTask().execute(saveScreenAction);

        } else if (id == R.id.button_cancel_pip_image) {
            showSaveDialog();
        } else if (id == R.id.pip_online_open_lib) {
            // The online frame library needs an active network; without one, a message dialog
            // explains the error.
            if (isNetworkConnected()) {
                if (onlinePipView == null) {
                    onlinePipView = new OnlinePipView(activityContext, pipNames);
                    rootLayout.addView(onlinePipView);
                }

                if (target.getParent() == null) {
                    rootLayout.addView(onlinePipView);
                }

                onlinePipView.setVisibility(View.VISIBLE);
                onlinePipView.setPipOnlineListener(createOnlineListener());
                onlinePipView.open();
            } else {
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.no_network_dialog_title, getString(R.string.pip_lib_connection_error));
                dialog.show(getSupportFragmentManager(), "dialog");
            }
        } else if (id == R.id.button_cancel_collage_image) {
            // Three-way prompt: yes saves and finishes, the neutral button finishes without
            // saving, and cancel only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Would you like to save image ?").setCancelable(true).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // positive button logic
                    new SaveImageTask().execute(saveAction);


                }
            })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // negative button logic
                        }
                    })
                    .setNeutralButton(getString(R.string.collage_lib_save_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * True only if there is an active network and it reports itself connected.
     * getActiveNetworkInfo returns null when no network is active.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private OnlinePipView.OnlinePipListener createOnlineListener() {

        return new OnlinePipView.OnlinePipListener() {

        };
    }

    /**
     * Creates a new picker for each request, with imageLoadCallback attached, so the callback
     * reads the path of the latest pick.
     */
    void initImagePicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(imageLoadCallback);
    }

    /**
     * Runs when the picker has an image and branches on pendingReplaceRequest, which
     * onActivityResult sets. A new foreground replaces sourceBitmap; a new background goes through
     * loadBlurredBackground. Either way the matrices are rebuilt and pendingReplaceRequest returns
     * to -1, so a later callback with no request only triggers a redraw.
     */
    ImagePicker.ImageLoadCallback imageLoadCallback = new ImagePicker.ImageLoadCallback() {
        @Override
        public void onImageLoaded() {

            int sizeToLoad = Utility.maxSizeForDimension(activityContext, 1, 600);

            String imagePath = imagePicker.selectedPath;

            if (pendingReplaceRequest == replaceForegroundRequest) {
                Bitmap freshBitmap = ImageDecoder.decodeSampled(imagePath, sizeToLoad);

                // A failed decode keeps the current photo and clears the pending request.
                if (freshBitmap == null) {
                    pendingReplaceRequest = -1;
                    return;
                } else {

                    if (sourceBitmap != null) {
                        sourceBitmap.recycle();
                    }

                    sourceBitmap = freshBitmap;

                    // The effect copy belongs to the old photo and may differ in size, so it is
                    // dropped. drawLayers falls back to sourceBitmap, and the next effect makes a
                    // new copy.
                    if (sourceCopy != null) {
                        sourceCopy.recycle();
                    }
                    sourceCopy = null;

                    if (canvasView != null) {
                        canvasView.updateMatrices();
                        canvasView.invalidate();
                    }

                    pendingReplaceRequest = -1;
                }
            }

            // A background replacement keeps the photo and the frame; only the blurred layer
            // changes.
            if (pendingReplaceRequest == replaceBackgroundRequest) {
                loadBlurredBackground(imagePath, sizeToLoad);
            }

            if (canvasView != null) {
                canvasView.updateMatrices();
                canvasView.invalidate();
            }
            pendingReplaceRequest = -1;


        }
    };


    public void setBlurredBackground(Bitmap source) {
        // Estimate the blur radius roughly depending on the image size.
        int radius;

        // The radius is 9 times the width over 1000, because sqrt(w*w/1e6) is w/1000. A 600 px
        // wide photo gives round(5.4) = 5; a 200 px one gives 1.8, which is raised to the minimum
        // of 2.
        radius = Math.round(9 * (float) Math.sqrt(source.getWidth() * source.getWidth() / 1000000.0f));
        radius = radius < 2 ? 2 : radius;


        // Scale, crop, then blur the background image.
        // Scale down to 40%
        Bitmap tempBitmap;
        // The centred square is cut from the longer side. An 800x600 photo gives fromX = 400 - 300
        // = 100 and a 600 px square, which cropAndScale shrinks to 240x240 before it is blurred in
        // place.
        if (source.getWidth() > source.getHeight()) {
            tempBitmap = cropAndScale(source, source.getWidth() / 2 - source.getHeight() / 2, 0, source.getHeight(), source.getHeight(), false);
        } else {
            tempBitmap = cropAndScale(source, 0, source.getHeight() / 2 - source.getWidth() / 2, source.getWidth(), source.getWidth(), false);
        }
        EffectFragment.functionToBlur(tempBitmap, radius);
        blurredBitmap = tempBitmap;
    }


    /**
     * Copies the region that starts at (fromX, fromY), scaled by a fixed 0.4, so the output is
     * always 40% of fromWidth by fromHeight, with at least 1 px per side. The translation is
     * scaled too: with fromX 100 the source moves left by 40 px, and the region's left edge lands
     * at x 0. resize only turns bitmap filtering on or off.
     */
    public static Bitmap cropAndScale(Bitmap source, int fromX, int fromY, int fromWidth, int fromHeight, boolean resize) {
        float ratio = 400.0f / 1000.0f;
        Matrix m = new Matrix();
        m.setScale(ratio, ratio);
        m.postTranslate(-fromX * ratio, -fromY * ratio);

        int newWidth = (int) (fromWidth * ratio);
        int newHeight = (int) (fromHeight * ratio);
        if (newWidth <= 0) {
            newWidth = 1;
        }
        if (newHeight <= 0) {
            newHeight = 1;
        }
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setFilterBitmap(resize);

        canvas.drawBitmap(source, m, paint);
        return dest;
    }


    /**
     * Builds a replacement background. The image is decoded at half the requested size, cut to a
     * centred square without scaling, then blurred in place; a square decode skips the crop. The
     * radius is 9 times the width over 400, so a 300 px square gets round(6.75) = 7, with a
     * minimum of 2. blurredCopy is dropped so effects restart from the new background.
     */
    private void loadBlurredBackground(String imagePath, int size) {

        // Load the fresh background image.
        Bitmap tempBitmap = ImageDecoder.decodeSampled(imagePath, size / 2);

        if (tempBitmap != null) {
            if (blurredBitmap != null) {
                blurredBitmap.recycle();
            }
            blurredBitmap = tempBitmap;
            // Crop to a square, then blur the background image.
            if (blurredBitmap.getWidth() > blurredBitmap.getHeight()) {
                tempBitmap = cropBitmap(blurredBitmap, blurredBitmap.getWidth() / 2 - blurredBitmap.getHeight() / 2, 0, blurredBitmap.getHeight(), blurredBitmap.getHeight(), false);
            } else if (blurredBitmap.getWidth() < blurredBitmap.getHeight()) {
                tempBitmap = cropBitmap(blurredBitmap, 0, blurredBitmap.getHeight() / 2 - blurredBitmap.getWidth() / 2, blurredBitmap.getWidth(), blurredBitmap.getWidth(), false);
            } else {
                tempBitmap = null;
            }

            // Recycles the uncropped decode only once a separate cropped bitmap exists.
            if (tempBitmap != null && blurredBitmap != tempBitmap) {
                if (blurredBitmap != null) {
                    blurredBitmap.recycle();
                }
                blurredBitmap = tempBitmap;
            }

            if (blurredCopy != null) {
                blurredCopy.recycle();
            }
            blurredCopy = null;

            int radius;
            radius = Math.round(9 * (float) Math.sqrt(blurredBitmap.getWidth() * blurredBitmap.getWidth() / 160000.0f));
            radius = radius < 2 ? 2 : radius;

            EffectFragment.functionToBlur(blurredBitmap, radius);
        }
    }

    /**
     * Draws the source shifted by (-minX, -minY) into a new bitmap of exactly newWidth by
     * newHeight, so it copies that window without scaling. Bitmap.createBitmap throws for a width
     * or height of 0 or less.
     */
    public static Bitmap cropBitmap(Bitmap source, int minX, int minY, int newWidth, int newHeight, boolean resize) {

        Bitmap bm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setFilterBitmap(resize);
        canvas.drawBitmap(source, -minX, -minY, paint);

        return bm;
    }

    /**
     * -1 means no replacement is pending; otherwise it holds one of the two replace request codes.
     */
    private int pendingReplaceRequest = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the user comes back from the save screen, a non-pro user may be shown the preloaded
        // interstitial.
        if ((requestCode == saveRequestCode)) {
            if (!ProVersionChecker.isProVersion(activityContext)) {
                if (activityContext.getResources().getBoolean(R.bool.showInterstitialAds)) {
                    ImageDecoder.showInterstitial(interstitialAd, PipActivity.this, ImageDecoder.placement, "COLOR_SPLASH_PIP");
                }
            }
        }

        if (resultCode == RESULT_OK) {
            // Creates a picker if none exists, so handleResult always has imageLoadCallback
            // attached.
            if (imagePicker == null) {
                initImagePicker();
            }
            if (requestCode == replaceForegroundRequest) {
                // The pending code is stored before handleResult, because the callback that
                // handleResult triggers reads it.
                pendingReplaceRequest = replaceForegroundRequest;
                imagePicker.handleResult(data);
            }
            if (requestCode == replaceBackgroundRequest) {
                pendingReplaceRequest = replaceBackgroundRequest;
                imagePicker.handleResult(data);
            }
        }
    }

    /**
     * Negative input becomes 0. Index 0 only refits the plain photo and keeps the old frame and
     * mask, which updateMatrices still requires to be non-null. Other indices are capped at the
     * last item (15 with 10 items becomes 9); then the frame and its mask are loaded from a file
     * or from resources, and the matrices are rebuilt.
     */
    private void selectPip(int index) {
        if (index < 0) {
            index = 0;
        }

        if (index == 0) {
            selectedPipIndex = index;

            if (canvasView != null) {
                canvasView.updateMatrices();
                canvasView.invalidate();
            }
        } else {
            // Cap the max
            selectedPipIndex = index > pipItems.size() - 1 ? pipItems.size() - 1 : index;

            // The old frame and mask are recycled before their replacements are decoded.
            if (pipBitmap != null) {
                pipBitmap.recycle();
            }
            if (pipItems.get(selectedPipIndex).fromFile) {
                pipBitmap = BitmapFactory.decodeFile(pipItems.get(selectedPipIndex).getFilePath(activityContext));
            } else {
                pipBitmap = BitmapFactory.decodeResource(getResources(), pipItems.get(selectedPipIndex).resId);
            }

            if (effectOverlayBitmap != null) {
                effectOverlayBitmap.recycle();
            }

            if (pipItems.get(selectedPipIndex).fromFile) {
                effectOverlayBitmap = loadFileMask(pipItems.get(selectedPipIndex).getMaskPath(activityContext));
            } else {
                effectOverlayBitmap = loadResourceMask(pipItems.get(selectedPipIndex).maskResId);
            }

            if (canvasView != null) {
                canvasView.updateMatrices();
                canvasView.invalidate();
            }

            Utility.logFreeMemory(activityContext);
        }

    }

    Bitmap loadResourceMask(int maskResourceId) {
        Bitmap maskBtm = BitmapFactory.decodeResource(getResources(), maskResourceId);
        return toAlphaMask(maskBtm);
    }

    Bitmap loadFileMask(String maskPath) {
        Bitmap maskBtm = BitmapFactory.decodeFile(maskPath);
        return toAlphaMask(maskBtm);
    }

    /**
     * Drawing into an ALPHA_8 bitmap keeps only the alpha channel, which is all the SRC_IN mask
     * paint needs. The input is recycled, so callers must not use it afterwards.
     */
    private Bitmap toAlphaMask(Bitmap sourceBtm) {
        Bitmap outputBtm = Bitmap.createBitmap(sourceBtm.getWidth(), sourceBtm.getHeight(), Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(outputBtm);
        canvas.drawBitmap(sourceBtm, 0, 0, null);
        sourceBtm.recycle();

        return outputBtm;
    }

    /**
     * The title resource id and the message travel in the arguments bundle, so the fragment can be
     * recreated from them.
     */
    public static class MessageDialogFragment extends DialogFragment {
        public static MessageDialogFragment newInstance(int title, String msg) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("title", title);
            bundle.putString("msg", msg);
            dialog.setArguments(bundle);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int title = getArguments().getInt("title");
            String msg = getArguments().getString("msg");
            // Without a message, the generic no-network text is shown.
            if (msg == null) {
                msg = getString(R.string.pip_lib_no_network);
            }

            return new AlertDialog.Builder(getActivity()).setMessage(msg).setTitle(title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            }).create();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            // Commits the add directly and drops the IllegalStateException that a commit throws
            // after the activity state is saved; in that case the dialog is simply not shown.
            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commit();
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Saves the composite and then acts on the action code passed to execute. onPreExecute shows a
     * progress dialog, doInBackground writes the file, and onPostExecute dismisses the dialog and
     * branches on the action.
     */
    private class SaveImageTask extends MyAsyncTask<Object, Object, Object> {
        int action = 0;
        String savedPath = null;
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params) {
            if (params != null) {
                // Without arguments, action stays 0, so onPostExecute matches no action and only
                // requests the media scan.
                action = (Integer) params[0];
            }
            savedPath = canvasView.saveCompositeImage();
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Any exception from cancelling the dialog is swallowed, so the result is still
            // handled.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {
            }

            // A null path means the JPEG was not written, so only the error toast is shown.
            if (savedPath == null) {
                Toast toast = Toast.makeText(activityContext, getString(R.string.save_image_lib_save_error_message), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                return;
            }

            if (action == saveAction) {
                // Save-and-exit: confirms with the folder name, requests a media scan and closes
                // the editor.
                super.onPostExecute(result);

                Toast toast = Toast.makeText(activityContext, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();

                new MediaScanNotifier(getApplicationContext(), new File(savedPath), null);
                finish();
            } else if (action == instagramAction) {
                try {
                    // Shares the file URI with a text caption to one fixed app package. If
                    // starting that activity throws, the user is told the app is missing and gets
                    // the save screen instead.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    share.setPackage("com.instagram.android");
                    startActivity(share);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activityContext, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();

                    openSaveScreen(savedPath);
                }
            } else if (action == saveScreenAction) {
                openSaveScreen(savedPath);
            }
            // Every successful save requests a scan, so the gallery lists the new file.
            new MediaScanNotifier(getApplicationContext(), new File(savedPath), null);
        }

    }

    /**
     * Connects to the media scanner when it is constructed, asks it to scan filePath once
     * connected, and disconnects when that scan completes.
     */
    final class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private String mimeType;
        private String filePath;
        private MediaScannerConnection scanner;

        public MediaScanNotifier(Context context, File file, String mimeType) {
            filePath = file.getAbsolutePath();
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String filePath, Uri mContentUri) {
            scanner.disconnect();
        }

    }

    /**
     * Opens SaveImageActivity for a result, with the image path and the sharing extras; a null
     * path opens nothing. show_inter_ad is true only for non-pro users when the interstitial flag
     * is on.
     */
    void openSaveScreen(String savedPath) {
        Intent data = new Intent(activityContext, SaveImageActivity.class);

        if (savedPath != null) {
            data.putExtra("imagePath", savedPath);
            data.putExtra("urlFacebookLike", getString(R.string.facebook_like_url));
            data.putExtra("proVersionUrl", getString(R.string.pro_package));
            data.putExtra("folder", getString(R.string.app_name));
            data.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");

            data.putExtra("should_show_ads", !ProVersionChecker.isProVersion(activityContext));
            if (ProVersionChecker.isProVersion(activityContext)) {
                data.putExtra("show_inter_ad", false);
            } else {
                if (!activityContext.getResources().getBoolean(R.bool.showInterstitialAds)) {
                    data.putExtra("show_inter_ad", false);
                } else {
                    data.putExtra("show_inter_ad", true);
                }
            }

            startActivityForResult(data, saveRequestCode);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The text overlay state is written into the bundle before the superclass saves the rest.
        if (textManager != null) {
            textManager.save(savedInstanceState, stickerContainer, null);
        }
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Ids of the fragment containers for the sticker grid and the text editor. They are passed to
     * the managers, and onCreate uses them to raise the containers.
     */
    int stickerContainerId = R.id.sticker_grid_fragment_container;
    int textContainerId = R.id.pip_text_view_fragment_container;

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate normally creates these already; the null checks cover an onCreate that returned
        // early after a failed decode.
        super.onRestoreInstanceState(savedInstanceState);

        if (textManager == null) {
            textManager = new TextOverlayManager();
        }

        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }

        if (stickerContainer == null) {
            stickerContainer = findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }

        if (textManager != null) {
            textManager.restore(fragmentActivity, savedInstanceState, stickerContainer, textContainerId, null);
        }
    }

    /**
     * Draws the composition and handles panning and pinching of the photo inside the frame mask.
     * drawLayers serves both the screen and saveCompositeImage, which draws through an extra save
     * matrix.
     */
    class PipCanvasView extends View {
        private final String TAG = PipCanvasView.class.getSimpleName();

        /**
         * Largest side passed to Utility.maxSizeForSave when saving.
         */
        int saveMaxSize = 1280;
        /**
         * Top-left corner of the square canvas area in view coordinates; updateMatrices sets it.
         */
        float offsetX;
        float offsetY;
        /**
         * Smallest scale canvasMatrix may have during a pinch.
         */
        float minScale;
        /**
         * Fit area for the plain photo: the full screen width by the height above the footer.
         */
        float fitWidth;
        float fitHeight;
        /**
         * Side of the square canvas in pixels; it is always the screen width.
         */
        float canvasSize;
        // RectF of the original image, i.e. the bitmap, after clamping.
        RectF bitmapBounds = new RectF();

        private ScaleGestureDetector scaleDetector;
        /**
         * Pointer that drives dragging; -1 when no drag is running.
         */
        private int activePointerId = -1;
        float lastTouchX;
        float lastTouchY;
        /**
         * Mask rectangle in view coordinates, used to start drags and to clamp the photo.
         */
        RectF overlayBounds = new RectF();

        public PipCanvasView(Context context) {
            super(context);

            // minScale starts at 1; updateMatrices replaces it when a frame is selected.
            minScale = 1.0f;
            // SRC_IN keeps the photo only where the layer already holds mask alpha.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvasSize = screenWidth;
            // updateViewSize reads pipBitmap, so selectPip must have run before this constructor.
            updateViewSize();

            updateMatrices();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }

        /**
         * Sets the fit area to the full width by the height minus the footer. The header is added
         * later as an offset, not subtracted here.
         */
        void updateViewSize() {
            // Fit screen + head part and foot part
            float screenScale = Math.min((float) screenWidth / pipBitmap.getWidth(), (float) (screenHeight - footerHeight) / pipBitmap.getHeight());
            fitWidth = screenWidth;
            fitHeight = screenHeight - footerHeight;
        }

        /**
         * Rebuilds all matrices from the screen size and the current bitmaps, and does nothing
         * while the mask, the photo or the background is missing. Example on a 1080x1920 screen
         * with a 184 px header and a 280 px footer: fitHeight is 1640, offsetX is 0, and offsetY =
         * 184 + (1640 - 1080) / 2 = 464, so the square runs from y 464 to 1544.
         */
        public void updateMatrices() {
            if (effectOverlayBitmap == null || sourceBitmap == null || blurredBitmap == null) {
                return;
            }

            updateViewSize();
            offsetX = (int) (((float) screenWidth - fitWidth) / 2.0f);
            offsetY = (int) (headerHeight + ((screenHeight - footerHeight - (float) screenWidth) / 2.0f));

            canvasSize = screenWidth;

            final float overlayWidth = effectOverlayBitmap.getWidth();
            final float overlayHeight = effectOverlayBitmap.getHeight();
            final float bitmapWidth = sourceBitmap.getWidth();
            final float bitmapHeight = sourceBitmap.getHeight();

            // Cover scale of the photo over the mask. A 600x400 photo on a 500x500 mask gives
            // max(0.83, 1.25) = 1.25, which makes it 750x500.
            float bitmapScale = Math.max(overlayWidth / bitmapWidth, overlayHeight / bitmapHeight);

            // No frame: the whole photo is fitted to the area and centred. A 600x400 photo in
            // 1080x1640 gets min(1.8, 4.1) = 1.8, becoming 1080x720, and is moved to (0, 184 +
            // 460) = (0, 644).
            if (selectedPipIndex == 0) {
                float screenScale = Math.min(fitWidth / bitmapWidth, fitHeight / bitmapHeight);

                if (canvasMatrix == null) {
                    canvasMatrix = new Matrix();
                }
                canvasMatrix.reset();
                canvasMatrix.postScale(screenScale, screenScale);
                canvasMatrix.postTranslate((fitWidth - (bitmapWidth * screenScale)) / 2.0f, headerHeight + (fitHeight - (bitmapHeight * screenScale)) / 2.0f);
            } else {
                minScale = bitmapScale;
                if (canvasMatrix == null) {
                    canvasMatrix = new Matrix();
                }
                canvasMatrix.reset();
                canvasMatrix.postScale(bitmapScale, bitmapScale);
            }

            // Centring offset of the covering photo over the mask, in mask pixels. For 750x500 on
            // 500x500 it is (-125, 0).
            float translateX = -(bitmapScale * bitmapWidth - overlayWidth) / 2.0f;
            float translateY = -(bitmapScale * bitmapHeight - overlayHeight) / 2.0f;

            // The frame is stretched to canvasSize wide, so a 1000 px frame on a 1080 px screen
            // gets a scale of 1.08.
            final float screenScale = canvasSize / pipBitmap.getWidth();

            // Use screenScale - PIP bitmap is resized to screen size
            previewMatrix = new Matrix();
            previewMatrix.reset();
            previewMatrix.postScale(screenScale, screenScale);
            previewMatrix.postTranslate(offsetX, offsetY);

            // The blurred square is scaled to the same width; for example, 240 px to 1080 px gives
            // 4.5.
            final float canvasScale = canvasSize / blurredBitmap.getWidth();
            backgroundMatrix = new Matrix();
            backgroundMatrix.reset();
            backgroundMatrix.postScale(canvasScale, canvasScale);
            backgroundMatrix.postTranslate(offsetX, offsetY);

            overlayMatrix = new Matrix();
            overlayMatrix.reset();
            // When a frame is selected, minScale becomes the cover scale in screen terms, which
            // matches the scale canvasMatrix gets on the next lines.
            minScale *= screenScale;
            overlayMatrix.postScale(screenScale, screenScale);
            if (selectedPipIndex != 0) {
                canvasMatrix.postScale(screenScale, screenScale);
            }

            float overlayScale = canvasSize / pipBitmap.getWidth();

            // The item offsets are in frame pixels, so they get the frame's scale. Offset (100,
            // 50) with a scale of 1.08 and offsetY 464 puts the mask at (108, 518), and the photo
            // at x = 108 - 125 * 1.08 = -27.
            float overlayTransX = offsetX + (pipItems.get(selectedPipIndex).offsetX * overlayScale);
            float overlayTransY = offsetY + (pipItems.get(selectedPipIndex).offsetY * overlayScale);

            overlayMatrix.postTranslate(overlayTransX, overlayTransY);
            if (selectedPipIndex != 0) {
                // The photo follows the mask position plus its centring offset, scaled to the
                // screen.
                canvasMatrix.postTranslate(overlayTransX + translateX * screenScale, overlayTransY + translateY * screenScale);
            }

            // Mask bounds after mapping, in view coordinates, for hit tests and for clampToBounds.
            overlayBounds.set(0, 0, effectOverlayBitmap.getWidth(), effectOverlayBitmap.getHeight());
            overlayMatrix.mapRect(overlayBounds);
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawLayers(canvas);
        }

        /**
         * Draw order with a frame: background, then the masked photo in its own layer, then the
         * frame on top. Without a frame, only the photo is drawn. For each layer, the effect copy
         * is used when it exists and fxTarget includes that layer.
         */
        private void drawLayers(Canvas canvas) {

            if (selectedPipIndex != 0) {

                if (blurredBitmap != null && !blurredBitmap.isRecycled()) {

                    // Background: the effect copy is shown only when it exists and fxTarget is 1
                    // or 2.
                    if ((blurredCopy == null || blurredCopy.isRecycled()) || !(fxTarget == 1 || fxTarget == 2)) {
                        canvas.drawBitmap(blurredBitmap, backgroundMatrix, bitmapPaint);
                    } else if (blurredCopy != null && !blurredCopy.isRecycled()) {
                        canvas.drawBitmap(blurredCopy, backgroundMatrix, bitmapPaint);
                    }
                }
                // Draw the mask into a layer, then the foreground clipped to it
                layerRect.set(0, 0, screenWidth, screenHeight);
                if (effectOverlayBitmap != null && !effectOverlayBitmap.isRecycled()) {
                    // The offscreen layer makes SRC_IN use only the mask's alpha. Drawn straight
                    // onto the canvas, the photo would composite against the opaque background and
                    // ignore the mask.
                    int layerId = canvas.saveLayer(layerRect, null, Canvas.MATRIX_SAVE_FLAG
                            | Canvas.CLIP_SAVE_FLAG
                            | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                            | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

                    canvas.drawBitmap(effectOverlayBitmap, overlayMatrix, bitmapPaint);

                    // The photo is drawn into the layer with maskPaint, using its copy when
                    // fxTarget is 0 or 2.
                    if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                        // 0 = foreground, 2 = both
                        if ((sourceCopy == null || sourceCopy.isRecycled()) || !(fxTarget == 0 || fxTarget == 2)) {
                            canvas.drawBitmap(sourceBitmap, canvasMatrix, maskPaint);
                        } else if (sourceCopy != null && !sourceCopy.isRecycled()) {
                            canvas.drawBitmap(sourceCopy, canvasMatrix, maskPaint);
                        }
                    }

                    // Restoring the layer composites the masked photo onto the background.
                    canvas.restoreToCount(layerId);
                }

                // The frame is drawn last, above both other layers.
                if (pipBitmap != null && !pipBitmap.isRecycled()) {
                    canvas.drawBitmap(pipBitmap, previewMatrix, bitmapPaint);
                }
            } else {
                // No frame: only the photo is drawn, with the same copy rule as above and no mask.
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {

                    if ((sourceCopy == null || sourceCopy.isRecycled()) || !(fxTarget == 0 || fxTarget == 2)) {
                        canvas.drawBitmap(sourceBitmap, canvasMatrix, bitmapPaint);
                    } else if (sourceCopy != null && !sourceCopy.isRecycled()) {
                        canvas.drawBitmap(sourceCopy, canvasMatrix, bitmapPaint);
                    }
                }
            }
        }

        /**
         * The scale detector sees every event. Dragging works only when a frame is selected; then
         * the method returns true so later events of the gesture keep arriving. With no frame it
         * returns false.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);

            boolean handled = false;

            final int action = ev.getAction();
            if (selectedPipIndex != 0) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        final float x = ev.getX();
                        final float y = ev.getY();

                        lastTouchX = x;
                        lastTouchY = y;
                        activePointerId = ev.getPointerId(0);

                        // A drag starts only when the first finger lands inside the mask;
                        // otherwise moves are refused.
                        if (x >= overlayBounds.left && x <= overlayBounds.right && y >= overlayBounds.top && y <= overlayBounds.bottom) {
                            touchOutside = false;
                        } else {
                            touchOutside = true;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (touchOutside) {
                            return false;
                        }
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);
                        final float y = ev.getY(pointerIndex);

                        // Moves the photo by the finger's delta, then clamps it so it still covers
                        // the mask.
                        canvasMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                        clampToBounds();

                        lastTouchX = x;
                        lastTouchY = y;

                        invalidate();
                        break;
                    }
                    // UP falls through to CANCEL, so both end the drag.
                    case MotionEvent.ACTION_UP: {
                    }
                    case MotionEvent.ACTION_CANCEL:
                        activePointerId = -1;
                        break;

                    // If the lifted pointer was driving the drag, the other pointer (index 1 if
                    // index 0 lifted, else 0) takes over. The last position is reset to that
                    // pointer so the photo does not jump.
                    case MotionEvent.ACTION_POINTER_UP: {
                        final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        final int pointerId = ev.getPointerId(pointerIndex);
                        if (pointerId == activePointerId) {
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            lastTouchX = ev.getX(newPointerIndex);
                            lastTouchY = ev.getY(newPointerIndex);
                            activePointerId = ev.getPointerId(newPointerIndex);
                        }
                        break;
                    }
                }
                handled = true;
            }

            return handled;
        }

        float[] touchPoint = new float[2];

        /**
         * Centre of the mask in view coordinates, used as the pinch pivot. The returned array is
         * the shared touchPoint field, so the next call overwrites it.
         */
        float[] mapOverlayCenter() {
            touchPoint[0] = effectOverlayBitmap.getWidth() / 2.0f;
            touchPoint[1] = effectOverlayBitmap.getHeight() / 2.0f;

            overlayMatrix.mapPoints(touchPoint);
            return touchPoint;
        }

        RectF layerRect = new RectF();
        boolean touchOutside = true;

        /**
         * Each scale step is clamped to the range 0.1 to 5 and applied around the mask centre. The
         * resulting absolute scale is read from MSCALE_X, which is valid because canvasMatrix only
         * ever scales and translates. Below minScale, an extra factor of minScale / scale brings
         * it back exactly: 1.2 against 1.35 gives 1.125. Then the photo is clamped to the mask.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float[] center = mapOverlayCenter();
                float scale;
                if (detector.isInProgress()) {
                    scale = scaleFactor;

                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    canvasMatrix.postScale(scale, scale, center[0], center[1]);
                    canvasMatrix.getValues(matrixValues);
                    scale = matrixValues[Matrix.MSCALE_X];
                } else {
                    scale = scaleFactor;

                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    canvasMatrix.postScale(scale, scale, center[0], center[1]);
                    canvasMatrix.getValues(matrixValues);
                    scale = matrixValues[Matrix.MSCALE_X];
                }

                if (scale < minScale) {
                    scale = minScale / scale;
                    canvasMatrix.postScale(scale, scale, center[0], center[1]);
                }
                clampToBounds();

                invalidate();
                return true;
            }
        }

        /**
         * Pushes the photo back wherever it leaves a gap inside the mask: a left edge at 10
         * against a mask left of 0 gives deltaX -10. Right and bottom are checked after left and
         * top and win if both apply, which can only happen when the photo is smaller than the
         * mask.
         */
        private void clampToBounds() {
            bitmapBounds.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            canvasMatrix.mapRect(bitmapBounds);

            // Move the image back so that it keeps covering the overlay region
            float deltaX = 0;
            float deltaY = 0;
            if (bitmapBounds.left > overlayBounds.left) {
                deltaX = overlayBounds.left - bitmapBounds.left;
            }
            if (bitmapBounds.top > overlayBounds.top) {
                deltaY = overlayBounds.top - bitmapBounds.top;
            }
            if (bitmapBounds.right < overlayBounds.right) {
                deltaX = overlayBounds.right - bitmapBounds.right;
            }
            if (bitmapBounds.bottom < overlayBounds.bottom) {
                deltaY = overlayBounds.bottom - bitmapBounds.bottom;
            }
            canvasMatrix.postTranslate(deltaX, deltaY);
        }

        /**
         * Field initializers run before the constructor body, so maskPaint exists when the
         * constructor sets its transfer mode.
         */
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        float[] matrixValues = new float[9];

        /**
         * Renders the composition into a new bitmap whose longer side is the size from
         * Utility.maxSizeForSave, and draws stickers and text on top. It writes the bitmap as a
         * quality-90 JPEG under the app folder in external storage and returns the path, or null
         * if writing failed. The save matrix first undoes the on-screen offset and then scales.
         */
        private String saveCompositeImage() {
            Bitmap saveBitmap;
            int maxSize = Utility.maxSizeForSave(activityContext, saveMaxSize);
            Canvas saveCanvas;
            float saveOffsetX;
            float saveOffsetY;
            float scale;

            // Plain photo: the output covers the fitted photo area. With the 1080x720 fit at (0,
            // 644) and a maxSize of 1280, scale = 1280 / 1080 = 1.185, giving 1280x853 taken from
            // offset (0, 644).
            if (selectedPipIndex == 0) {
                final float bitmapWidth = sourceBitmap.getWidth();
                final float bitmapHeight = sourceBitmap.getHeight();
                float screenScale = Math.min(fitWidth / bitmapWidth, fitHeight / bitmapHeight);
                saveOffsetX = (fitWidth - (bitmapWidth * screenScale)) / 2.0f;
                saveOffsetY = headerHeight + (fitHeight - (bitmapHeight * screenScale)) / 2.0f;

                int newBtmWidth = (int) (bitmapWidth * screenScale);
                int newBtmHeight = (int) (bitmapHeight * screenScale);

                scale = (float) maxSize / Math.max(newBtmHeight, newBtmWidth);

                int scaledWidth = (int) (newBtmWidth * scale);
                int scaledHeight = (int) (newBtmHeight * scale);

                // If scaling would give a size of 0 or less, the unscaled size is kept and an
                // error is logged.
                if (scaledWidth <= 0) {
                    Log.e(TAG, "newBtmWidth");
                } else {
                    newBtmWidth = scaledWidth;
                }

                if (scaledHeight <= 0) {
                    Log.e(TAG, "newBtmHeight");
                } else {
                    newBtmHeight = scaledHeight;
                }
                saveBitmap = Bitmap.createBitmap(newBtmWidth, newBtmHeight, Bitmap.Config.ARGB_8888);

            } else {

                // With a frame, the output is the square canvas: 1080 px scaled to maxSize on both
                // sides, offset by the canvas corner.
                saveOffsetX = offsetX;
                saveOffsetY = offsetY;
                int newBtmWidth = (int) canvasSize;
                int newBtmHeight = (int) canvasSize;

                // The bitmap is the final size we need (maxSize x MaxSize)
                scale = (float) maxSize / Math.max(newBtmHeight, newBtmWidth);

                int scaledWidth = (int) (newBtmWidth * scale);
                int scaledHeight = (int) (newBtmHeight * scale);

                if (scaledWidth <= 0) {
                    Log.e(TAG, "newBtmWidth");
                } else {
                    newBtmWidth = scaledWidth;
                }

                if (scaledHeight <= 0) {
                    Log.e(TAG, "newBtmHeight");
                } else {
                    newBtmHeight = scaledHeight;
                }
                saveBitmap = Bitmap.createBitmap(newBtmWidth, newBtmHeight, Bitmap.Config.ARGB_8888);

            }
            saveCanvas = new Canvas(saveBitmap);
            Matrix saveMatrix = new Matrix();
            saveMatrix.reset();
            // Screen coordinates map to the output by moving the saved region's corner to 0,0 and
            // then scaling; the overlays below use the same transform.
            saveMatrix.postTranslate(-saveOffsetX, -saveOffsetY);
            saveMatrix.postScale(scale, scale);
            saveCanvas.setMatrix(saveMatrix);

            drawLayers(saveCanvas);

            // Stickers are drawn with their own matrix followed by the save transform. Text uses
            // its own matrix only when it is not fixed; otherwise it gets only the save transform.
            // textMatrix starts as the identity for each child.
            for (int i = 0; i < stickerContainer.getChildCount(); ++i) {
                Matrix textMatrix = new Matrix();

                View v = stickerContainer.getChildAt(i);
                if (v instanceof StickerView) {
                    final StickerView stickerView = (StickerView) v;

                    StickerData data = stickerView.getStickerData();

                    textMatrix.set(data.getMatrix());
                    textMatrix.postTranslate(-saveOffsetX, -saveOffsetY);
                    textMatrix.postScale(scale, scale);
                    saveCanvas.setMatrix(textMatrix);

                    if (stickerView.stickerBitmap != null && !stickerView.stickerBitmap.isRecycled())
                        saveCanvas.drawBitmap(stickerView.stickerBitmap, data.xPos, data.yPos, stickerView.stickerPaint);

                } else if (v instanceof TextDataProvider) {

                    TextData data = ((TextDataProvider) v).getTextData();

                    if (data.isFixed() == false) {
                        textMatrix.set(data.getMatrix());

                    }
                    textMatrix.postTranslate(-saveOffsetX, -saveOffsetY);
                    textMatrix.postScale(scale, scale);
                    saveCanvas.setMatrix(textMatrix);

                    TextOverlayManager.drawText(saveCanvas, data, screenWidth);
                }
            }

            // The file is named by local time to the second, so two saves within the same second
            // get the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String curTime = sdf.format(new Date());
            String filePath = Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name) + "/" +
                    getString(R.string.app_name) + " " + curTime + ".jpg";
            File file = new File(filePath);
            // Creates the app folder on the first save.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            boolean written = false;
            try {
                OutputStream fOut = new FileOutputStream(file);
                try {
                    // written reflects the result of compress. A missing file leaves it false, and
                    // once the stream is opened it is closed in every case.
                    written = saveBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }

            // Only the file is kept, so the bitmap is recycled before returning.
            saveBitmap.recycle();

            // null when the file could not be written
            return written ? filePath : null;
        }
    }

    /**
     * Creates the mutable effect copies if needed, initialises the shared filters once and builds
     * a filter adapter. Each applied effect first redraws the originals into the copies, so
     * effects replace one another instead of stacking; it then applies the effect to both copies
     * and redraws.
     */
    public void setupFilterAdapter() {

        if (sourceCopy == null) {
            sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (blurredCopy == null) {
            blurredCopy = blurredBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (EffectFragment.sharedFilters == null) {
            EffectFragment.initSharedFilters();
        }

        filterAdapter = new EffectFilterAdapter(
                EffectCatalog.effects,
                new EffectFilterAdapter.OnEffectAppliedListener() {
                    @Override
                    public void onEffectApplied(int effectId) {

                        if (sourceCopy == null) {
                            sourceCopy = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            // The copy has the same size as sourceBitmap, because it is only ever
                            // made from it and is dropped when the photo is replaced.
                            Canvas tmpCanvas = new Canvas(sourceCopy);
                            tmpCanvas.drawBitmap(sourceBitmap, 0, 0, new Paint());
                        }

                        if (blurredCopy == null) {
                            blurredCopy = blurredBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            Canvas tmpCanvas = new Canvas(blurredCopy);
                            if ((blurredBitmap != null) && !blurredBitmap.isRecycled()) {
                                tmpCanvas.drawBitmap(blurredBitmap, 0, 0, new Paint());
                            }
                        }

                        // Effects above 33 are handled by the HDR light helper
                        if (effectId <= 33) {
                            // Ids up to 33 are catalog filters. Higher ids go to the HDR helper
                            // shifted by 34, so id 36 becomes helper effect 2; the helper is
                            // created on first use.
                            EffectFragment.applyFilter(effectId, sourceCopy);
                            EffectFragment.applyFilter(effectId, blurredCopy);
                        } else {
                            if (hdrHelper == null) {
                                hdrHelper = new HdrLightHelper(activityContext);
                            }
                            hdrHelper.applyEffect(sourceCopy, effectId - 34);
                            hdrHelper.applyEffect(blurredCopy, effectId - 34);
                        }
                        canvasView.invalidate();
                    }
                },
                R.color.lib_footer_second_bg,
                R.color.grey_400,
                100,
                false);

        filterAdapter.setOnEffectIntensityListener(new EffectFilterAdapter.OnEffectIntensityListener() {
            @Override
            public void onEffectIntensityChanged(int intensity) {
                effectIntensity = intensity;
            }
        });
    }

    /**
     * A back press is consumed by the first step that applies: hide the online library; let the
     * text manager handle it or close its editor; let the sticker manager handle it; stay put
     * while texts are present; move to page 2; and only then ask to save.
     */
    @Override
    public void onBackPressed() {

        // The managers are created if missing, so the chain below never calls a method on null.
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }

        if (textManager == null) {
            textManager = new TextOverlayManager();
        }

        if (onlinePipView != null && onlinePipView.getVisibility() == View.VISIBLE) {
            onlinePipView.setVisibility(View.GONE);
        } else if (textManager != null && textManager.handleBack(fragmentActivity)) {

        } else if (textManager != null && textManager.dismissEditor(fragmentActivity)) {

        } else if (stickerManager != null && stickerManager.handleBack()) {

        } else if (textManager != null && stickerContainer != null &&
                TextOverlayManager.hasTexts(stickerContainer)) {
            // Back pressed to deselect sticker

        } else if (viewFlipper.getDisplayedChild() != 2) {
            showPage(2);

        } else {
            showSaveDialog();
        }
    }

    /**
     * Yes saves with saveAction, which finishes after saving; the neutral button finishes without
     * saving; cancel only closes the dialog. The dialog is kept in alertDialog.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(getString(R.string.save_image_lib_save_image_message)).setCancelable(true).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // positive button logic
                new SaveImageTask().execute(saveAction);
            }
        })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // negative button logic
                    }
                })
                .setNeutralButton(getString(R.string.save_image_lib_save_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();

    }


    Matrix tmpMatrix = new Matrix();
    Matrix identityMatrix = new Matrix();

    /**
     * Returns a copy of canvasMatrix; concatenating the identity leaves it unchanged. The result
     * is the shared tmpMatrix, so each call overwrites the previous result.
     */
    Matrix computeStickerMatrix() {
        tmpMatrix.reset();
        identityMatrix.reset();
        tmpMatrix.set(canvasMatrix);
        tmpMatrix.postConcat(identityMatrix);

        return tmpMatrix;
    }


}
