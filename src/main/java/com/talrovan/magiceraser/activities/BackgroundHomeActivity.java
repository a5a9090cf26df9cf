/*
 * Takes an image from the launching intent, gets a subject mask for it from a network cut-out job,
 * and then shows the cut-out subject over a blurred base, with scrolling lists of background
 * colors, preset canvas sizes and templates that each open an editor. On a fresh start the image
 * is decoded and sent with CutoutJob while a ProgressSheet shows progress. The returned mask is
 * inverted, written with the original into the cache directory, and turned into a preview for the
 * sheet. When the sheet reports it is laid out, or when a restored or refined mask has been read
 * back from those files, composeCutout builds the preview and fills all five lists. The cached
 * file URIs, the original size and the image id are the state that survives recreation and is
 * handed to the cutout and edit screens; sourceBitmap and maskBitmap must both be set before
 * anything renders.
 */
package com.talrovan.magiceraser.activities;

import background.ScrollRunnable;

import background.ColorAdapter;
import background.PresetAdapter;
import background.TemplateAdapter;

import decorations.EdgeSpacingDecoration;
import decorations.ListSpacingDecoration;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.BackDialog;
import dialogs.RetryDialog;
import dialogs.ProgressSheet;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.services.CutoutJob;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.BlurUtil;
import com.talrovan.magiceraser.utils.MaskRenderer;
import com.talrovan.magiceraser.utils.MaskUtil;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import dialogs.TemplatePreviewSheet;

import background.ColorOption;
import com.talrovan.magiceraser.models.CutoutResult;
import background.PresetSize;
import com.talrovan.magiceraser.models.FrameTemplateGroup;
import background.TemplateGroupCache;
import com.talrovan.magiceraser.models.TemplateSelection;

import templates.TemplateStore;

import n2.GlRenderer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import com.talrovan.magiceraser.models.FrameTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import np.NPFog;

public class BackgroundHomeActivity extends BaseActivity {
    // Fields
    private static final String TAG = "BackgroundHome";
    private ImageView cutoutPreview, thumbnailView;
    private Toolbar toolbar;
    private RecyclerView mainBackgroundList, presetList, socialPresetList, colorList, templateList;
    CardView previewCard;
    private CardView overlayCard;
    private View overlayView;

    /**
     * sourceBitmap is the decoded input, maskBitmap an ALPHA_8 mask whose alpha marks the
     * background, and cutoutBitmap the cropped, masked subject scaled to the preview card;
     * onDestroy recycles all three.
     */
    private Bitmap sourceBitmap, maskBitmap, cutoutBitmap;
    /**
     * Content URIs of the cache files written by saveBitmapToUri. Both must be non-null for the
     * cutout screen to open, and for a restored instance to continue past onCreate.
     */
    private Uri originalUri, maskUri;
    private String imageId;
    /**
     * origWidth and origHeight are the decoded input's size and must match the mask's size,
     * because the raw mask file is read back into a bitmap of exactly these dimensions;
     * screenWidth feeds the list item and thumbnail sizing.
     */
    private int origWidth, origHeight, screenWidth;

    private ColorAdapter mainBackgroundAdapter, colorAdapter;
    private PresetAdapter presetAdapter, socialPresetAdapter;
    private List<ColorOption> backgroundItems, colorItems;
    /**
     * initPresets replaces these with fixed-size lists from Arrays.asList, so adding to them
     * afterwards throws UnsupportedOperationException.
     */
    private List<PresetSize> marketplacePresetItems = new ArrayList<>(), socialPresets = new ArrayList<>();

    /**
     * Created lazily by setupGlView and null until templates first load, which is why onStart and
     * onStop check it for null.
     */
    private GLSurfaceView glView;
    private GlRenderer glRenderer;
    private ProgressSheet progressSheet;
    private TemplateAdapter templateAdapter;
    private MaskRenderer maskRenderer;

    // Enums
    private enum ItemSizing {
        /**
         * Each entry gives the lower and upper column bounds and the preferred, possibly
         * fractional, column count used by computeItemWidth; a count of 3.7 sizes items so that
         * three full items plus 0.7 of a fourth, with their gaps, fill the available width.
         */
        MAIN_BACKGROUND(3f, 6f, 3.7f), COLOR_BACKGROUND(2.5f, 6f, 3.4f), ASPECT_RATIO(2.5f, 6f, 3.2f);

        private final float minColumns, maxColumns, columnCount;

        ItemSizing(float minColumns, float maxColumns, float columnCount) {
            this.minColumns = minColumns;
            this.maxColumns = maxColumns;
            this.columnCount = columnCount;
        }
    }

    // Lifecycle Methods
    @Override
    public void onBackPressed() {
        // Back opens a BackDialog instead of finishing straight away; the toolbar up arrow goes
        // the same route.
        new BackDialog(this).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up views, and bindViews must run before
        // setupToolbar and the overlay calls below use those views.
        setContentView(NPFog.d(2094978029));
        bindViews();
        initPresets();
        setupToolbar();

        // screenWidth is read before any list is built because computeItemWidth and
        // computePreviewSize both depend on it.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // On recreation only the URIs, size and id come back from the bundle, not bitmaps; the
        // bitmaps are reloaded from the cache files. If the state was saved before the cutout
        // finished, the URIs are null and the screen closes.
        if (savedInstanceState != null) {
            originalUri = savedInstanceState.getParcelable("org_image_uri");
            maskUri = savedInstanceState.getParcelable("mask_uri");
            origWidth = savedInstanceState.getInt("org_width", 0);
            origHeight = savedInstanceState.getInt("org_height", 0);
            imageId = savedInstanceState.getString("image_id");

            if (originalUri == null || maskUri == null) {
                finish();
                return;
            }
            showOverlay();
            loadMaskAsync();
        } else {
            // Fresh start: the overlay covers the content while the input is decoded and sent off
            // for cutout.
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setBackgroundColor(getResources().getColor(NPFog.d(2094519248)));
            loadInputImage();
        }

        // The preview click opens the cutout screen only once both URIs exist, as showCutoutSheet
        // checks.
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dọn dẹp adapter
        if (mainBackgroundAdapter != null) {
            mainBackgroundAdapter.release();
            mainBackgroundAdapter = null;
        }
        if (presetAdapter != null) {
            presetAdapter.release();
            presetAdapter = null;
        }
        // Recycle bitmap
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (cutoutBitmap != null) {
            cutoutBitmap.recycle();
            cutoutBitmap = null;
        }
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
        glRenderer = null;
        glView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow logs an analytics event and then shows the same BackDialog as the
        // system back key.
        if (item.getItemId() == android.R.id.home) {
            FirebaseAnalytics.getInstance(this).logEvent("background_home_back_click", null);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these five values are saved; onCreate treats a missing URI as fatal and finishes.
        outState.putParcelable("org_image_uri", originalUri);
        outState.putParcelable("mask_uri", maskUri);
        outState.putInt("org_width", origWidth);
        outState.putInt("org_height", origHeight);
        outState.putString("image_id", imageId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // GLSurfaceView needs onResume and onPause to follow the host so its GL thread starts and
        // stops with it; glView is null until setupGlView has run.
        if (glView != null) glView.onResume();
    }

    @Override
    protected void onStop() {
        if (glView != null) glView.onPause();
        super.onStop();
    }

    // Setup Methods
    private void setupToolbar() {
        setSupportActionBar(toolbar);
        Drawable backArrow = getDrawable(NPFog.d(2094388100));
        // SRC_ATOP keeps the arrow's shape and replaces its color with the tint.
        backArrow.setColorFilter(getResources().getColor(NPFog.d(2094518310)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupGlView() {
        // The maskRenderer guard makes the surface get added once, even though loadTemplates runs
        // on every composeCutout.
        if (maskRenderer != null) return;
        ViewGroup container = findViewById(android.R.id.content);
        if (container == null) return;

        // The GLES 2 surface is 1 by 1 pixel and fully transparent, so it is attached to the
        // content view without being seen; RENDERMODE_WHEN_DIRTY draws only when a render is
        // requested, and MaskRenderer receives both the view and its renderer.
        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        glRenderer = new GlRenderer(this);
        glView.setRenderer(glRenderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setAlpha(0f);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1, 1);
        container.addView(glView, params);
        maskRenderer = new MaskRenderer(this, glView, glRenderer);
    }

    private void initPresets() {
        // Each preset carries an id passed on as res_id, a label, the target pixel size and an
        // aspect ratio given explicitly beside it; 2000 by 1800 is given as 2000f / 1800f, about
        // 1.11.
        marketplacePresetItems = Arrays.asList(new PresetSize("ebay", R.string.ebay, 1600, 1600, 1f), new PresetSize("shoppe", R.string.shopee, 1080, 1080, 1f), new PresetSize("lazada", R.string.lazada, 1080, 1080, 1f), new PresetSize("poshmark", R.string.poshmark, 1080, 1080, 1f), new PresetSize("etsy", R.string.etsy, 2000, 2000, 1f), new PresetSize("shopify", R.string.shopify, 2048, 2048, 1f), new PresetSize("shopify_landscape", R.string.shopify_all_rotate, 2000, 1800, 2000f / 1800f), new PresetSize("shopify_portrait", R.string.shopify_allrotate, 1600, 2000, 1600f / 2000f), new PresetSize("amazon", R.string.amazon, 2000, 2000, 1f), new PresetSize("fb_marketplaces", R.string.fb_marketplaces, 1080, 1080, 1f));
        socialPresets = Arrays.asList(new PresetSize("instagram_story", R.string.template_story, 1080, 1920, 1080f / 1920f), new PresetSize("instagram_post", R.string.template_square_post, 1080, 1080, 1f), new PresetSize("tiktok_post", R.string.tiktok_post, 1080, 1920, 1080f / 1920f), new PresetSize("tiktok_thumb", R.string.tiktok_thumb, 1080, 1440, 1080f / 1440f), new PresetSize("youtube_wall", R.string.youtube_wall, 2560, 1440, 16f / 9f), new PresetSize("youtube_cover", R.string.youtube_cover, 1080, 1920, 9f / 16f), new PresetSize("fb_post", R.string.template_post, 1080, 1920, 1080f / 1920f), new PresetSize("fb_cover", R.string.template_cover, 1080, 1920, 1080f / 1920f), new PresetSize("linkedln_banner", R.string.linkedln_banner, 820, 312, 2.39f), new PresetSize("linkedln_profile", R.string.linkedln_profile, 800, 800, 1f));
    }

    private void setupPresetList(Bitmap cutoutThumb, Bitmap backgroundThumb) {
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        // Preset items use the ASPECT_RATIO sizing, preferring 3.2 columns.
        int itemWidth = computeItemWidthFor(ItemSizing.ASPECT_RATIO);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        presetList.setLayoutManager(layoutManager);

        // Old decorations are removed first because this runs on every composeCutout, and spacing
        // would otherwise stack up on the same list.
        while (presetList.getItemDecorationCount() > 0) {
            presetList.removeItemDecorationAt(0);
        }
        presetList.addItemDecoration(new EdgeSpacingDecoration(spacingPx));

        // Turning off clipping on the list and its parent lets item views draw past their bounds
        // and into the padding.
        presetList.setClipToPadding(false);
        presetList.setClipChildren(false);
        ((ViewGroup) presetList.getParent()).setClipChildren(false);

        // A new adapter replaces the previous one on each call; a tap on a preset opens the editor
        // at that preset's size.
        presetAdapter = new PresetAdapter(this, cutoutThumb, backgroundThumb, itemWidth, marketplacePresetItems);
        presetAdapter.setOnPresetClickListener(this::launchPresetEditor);
        presetList.setAdapter(presetAdapter);
    }

    private void setupListeners() {
        cutoutPreview.setOnClickListener(this::onCutoutClicked);
    }

    private void loadTemplates() {
        // setupGlView runs before loading so the MaskRenderer handed to TemplateAdapter in
        // showTemplates already exists.
        templateList.setLayoutManager(new LinearLayoutManager(this));
        templateList.setNestedScrollingEnabled(false);
        setupGlView();
        TemplateStore.getInstance().load(this, new TemplateStore.TemplateStoreCallback() {
            @Override
            public void onSuccess(List list) {
                showTemplates(list);
            }

            @Override
            public void onError(Exception e) {}
        });
    }

    private void loadInputImage() {
        // The input arrives as the "data" extra; without it the screen closes at once, and a
        // decode failure shows a toast and closes it.
        Uri uri = getIntent().getParcelableExtra("data");
        if (uri != null) {
            // Pro users get a decode cap of 3840 instead of 1920, passed to ImageUtil.decodeAsync
            // as the maximum dimension.
            int maxDimension = ProStatus.isPro() ? 3840 : 1920;
            ImageUtil.decodeAsync(uri, maxDimension, new ImageUtil.DecodeCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    onInputLoaded(bitmap);
                }

                @Override
                public void onError(Exception e) {
                    ToastUtil.show(R.string.msg_operation_error);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    private void onInputLoaded(Bitmap bitmap) {
        // The decoded size becomes the reference size for the raw mask file saved later and read
        // back on restore.
        sourceBitmap = bitmap;
        origWidth = bitmap.getWidth();
        origHeight = bitmap.getHeight();
        requestCutout();
    }

    private void requestCutout() {
        // The progress sheet is shown first because it builds its preview from a downscaled copy
        // of sourceBitmap.
        showProgressSheet();
        String s = ProStatus.isPro() ? "pro" : "free";
        // The tier string and the value 100 go to CutoutJob as given; on success startCutoutTask
        // receives the result, on failure showErrorDialog receives the VolleyError.
        CutoutJob request = new CutoutJob(sourceBitmap, s, 100, this::startCutoutTask, this::showErrorDialog);
        // Volley waits 15000 ms per attempt and retries once; a backoff multiplier of 1.0 keeps
        // the second timeout at 15000 ms as well.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        NetworkQueueManager.getInstance().enqueueWithAuth(this, request);
        FirebaseAnalytics.getInstance(this).logEvent("cutout_request", null);
    }

    private void showProgressSheet() {
        FragmentManager fm = getSupportFragmentManager();
        // A sheet already in the fragment manager under this tag, such as one restored after
        // recreation, is reused instead of a second one being shown.
        Fragment existingFragment = fm.findFragmentByTag("RemoveBackgroundProgress");
        if (existingFragment instanceof ProgressSheet) {
            progressSheet = (ProgressSheet) existingFragment;
        } else if (progressSheet == null || !progressSheet.isAdded() && !progressSheet.isVisible()) {
            Bitmap downscaledBitmap = scaleDownBitmap(sourceBitmap);
            progressSheet = ProgressSheet.newInstance().setPreviewBitmap(downscaledBitmap).setAnchorView(previewCard).setListener(new ProgressSheet.ProgressListener() {
                @Override
                public void onDismissed() {
                    // Dismissing the progress sheet ends the whole screen.
                    finish();
                }

                @Override
                public void onLaidOut() {
                    // On a fresh start, the sheet's layout callback is what triggers the main
                    // preview render through renderWhenLaidOut.
                    renderWhenLaidOut();
                }
            });
            progressSheet.show(fm, "RemoveBackgroundProgress");
        }
    }

    private void onProgressAction(RetryDialog.RetryChoice action) {
        switch (action) {
            // Retry restarts the sheet's progress and sends a new request, but only while the
            // activity is alive; Cancel dismisses the sheet and closes the screen.
            case RETRY:
                if (!isFinishing() && !isDestroyed()) {
                    if (progressSheet != null) {
                        progressSheet.restartProgress();
                    }
                    requestCutout();
                }
                break;
            case CANCEL:
                if (progressSheet != null) {
                    progressSheet.dismiss();
                }
                finish();
                break;
            default:
                break;
        }
    }

    private void startCutoutTask(CutoutResult result) {
        // A result arriving after finish or destroy is dropped.
        if (!isActivityAlive()) {
            return;
        }
        // The server mask is inverted first, so both the saved file and maskBitmap hold background
        // alpha.
        Bitmap alphaMaskBitmap = createAlphaMask(result.getMask());
        imageId = result.getImageId();
        // With two threads, both saves run at once and onUrisReady waits in the queue until one
        // save finishes, then blocks on the other's future; a new pool is created on each call.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Future<Uri> maskUriFuture = executor.submit(() -> saveMaskToUri(alphaMaskBitmap));

        Future<Uri> originalUriFuture = executor.submit(this::saveOriginalToUri);

        executor.execute(() -> onUrisReady(maskUriFuture, originalUriFuture, alphaMaskBitmap, mainHandler));
    }

    private void onUrisReady(Future<Uri> maskUriFuture, Future<Uri> originalUriFuture, Bitmap mask, Handler handler) {
        try {
            // get rethrows a failed save as an ExecutionException, which lands in the catch and
            // reports the failure on the main thread.
            maskUri = maskUriFuture.get();
            originalUri = originalUriFuture.get();
            maskBitmap = mask;
            // The preview is built on this worker thread and is null if either bitmap is missing
            // or recycled.
            Bitmap preview = buildCutoutPreview(sourceBitmap, mask);
            // Sheet updates are posted to the main looper because views may only be touched there.
            handler.post(() -> showCutoutPreview(preview));
        } catch (Exception e) {
            handler.post(this::onCutoutSaveFailed);
        }
    }

    private void showCutoutPreview(Bitmap preview) {
        // The preview goes to the sheet only if it is still attached; otherwise it is dropped.
        if (isActivityAlive()) {
            if (progressSheet != null && progressSheet.isAdded()) {
                progressSheet.showResult(preview);
            }
        }
    }

    private void onCutoutSaveFailed() {
        if (progressSheet != null && progressSheet.isAdded()) {
            progressSheet.showFailure();
        }
    }

    private void showErrorDialog(VolleyError error) {
        // stopProgress halts the sheet before RetryDialog asks whether to retry or cancel.
        if (isFinishing()) {
            return;
        }
        if (progressSheet != null) {
            progressSheet.stopProgress();
        }
        new RetryDialog(this, this::onProgressAction).show();
    }

    // Cutout Handling
    private void loadMaskAsync() {
        // Runs after recreation or after a refined mask comes back; reading happens off the main
        // thread and results are posted back through the handler.
        Executor executor = Executors.newFixedThreadPool(2);
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> loadBitmapsFromUris(handler));
    }

    private void loadBitmapsFromUris(Handler handler) {
        try {
            // The original was saved as JPEG, so it decodes as a normal image file.
            Bitmap original = ImageUtil.loadBitmap(originalUri);
            Bitmap mask = null;
            // The mask file holds the raw ALPHA_8 pixels of the mask
            try (InputStream stream = getContentResolver().openInputStream(maskUri)) {
                // available() is taken as the full file length, and a short read counts as an
                // error.
                int available = stream.available();
                byte[] bytes = new byte[available];
                if (stream.read(bytes) != available) {
                    throw new IOException("Could not read the entire file.");
                }
                // copyPixelsFromBuffer needs as many bytes as the origWidth by origHeight ALPHA_8
                // bitmap holds, for example 2,073,600 for 1920 by 1080; a mismatch throws, is
                // caught just below, and leaves mask null so onMaskReady hides the overlay.
                mask = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ALPHA_8);
                mask.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap loadedMask = mask;
            handler.post(() -> onMaskReady(original, loadedMask));
        } catch (Exception e) {
            // If the original fails to load, the overlay is hidden and the previous preview stays
            // in place.
            handler.post(this::onLoadFailed);
        }
    }

    private void showCutoutSheet() {
        // Request code 3 ties the answer to onActivityResult, which reloads the mask from the
        // returned URIs.
        if (maskUri == null || originalUri == null) {
            return;
        }
        startActivityForResult(new Intent(this, BGCutoutActivity.class).putExtra("mask_uri", maskUri)
                .putExtra("org_image_uri", originalUri).putExtra("imageId", imageId), 3);
    }

    /** The refined cut-out from BGCutoutActivity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data replaces the URIs and id; a cancelled cutout screen
        // leaves the current state untouched.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            maskUri = data.getParcelableExtra("mask_uri");
            originalUri = data.getParcelableExtra("org_image_uri");
            imageId = data.getStringExtra("imageId");
            showOverlay();
            loadMaskAsync();
        }
    }

    // Rendering Methods
    private void onMaskReady(Bitmap sourceBitmap, Bitmap result) {
        if (!isActivityAlive()) {
            return;
        }
        // The parameter shadows the field, hence this.sourceBitmap. Both new bitmaps must be
        // present; the old ones are recycled before being replaced, and a missing one just hides
        // the overlay.
        if (sourceBitmap != null && result != null) {
            if (this.sourceBitmap != null) {
                this.sourceBitmap.recycle();
            }
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
            this.sourceBitmap = sourceBitmap;
            maskBitmap = result;
            renderWhenLaidOut();
        } else {
            hideOverlay();
        }
    }

    private void renderIfReady() {
        if (!isActivityAlive()) {
            return;
        }
        // If the card is still unmeasured after the posted retry, a LayoutReadyListener is
        // registered on the view tree; isAlive is checked because adding a listener to a dead
        // observer throws IllegalStateException.
        int width = previewCard.getWidth();
        int height = previewCard.getHeight();
        if (width > 0 && height > 0) {
            renderPreview();
        } else {
            ViewTreeObserver vto = previewCard.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new LayoutReadyListener(this));
            }
        }
    }

    final boolean isActivityAlive() {
        // Shared guard for callbacks and posted work that can arrive after the user has left.
        return !isFinishing() && !isDestroyed();
    }

    private void onLoadFailed() {
        if (!isActivityAlive()) {
            return;
        }
        hideOverlay();
    }

    private void renderWhenLaidOut() {
        // A zero width or height means the card has not been measured yet, so the render is
        // deferred to a posted renderIfReady.
        int width = previewCard.getWidth();
        int height = previewCard.getHeight();
        if (width > 0 && height > 0) {
            renderPreview();
        } else {
            previewCard.post(this::renderIfReady);
        }
    }

    final void renderPreview() {
        // Returns quietly until both the source and the mask are loaded.
        if (sourceBitmap == null || maskBitmap == null) {
            return;
        }
        composeCutout(sourceBitmap, maskBitmap);
    }

    // UI Update Methods
    private void showTemplates(List templates) {
        // The adapter receives the current cutoutBitmap, which composeCutout sets before calling
        // loadTemplates.
        templateAdapter = new TemplateAdapter(this, templates, cutoutBitmap, TemplateStore.getInstance(), maskRenderer, this::openTemplateEditor, this::showTemplateGroupPreview);
        while (templateList.getItemDecorationCount() > 0) {
            templateList.removeItemDecorationAt(0);
        }
        templateList.setAdapter(templateAdapter);
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        templateList.addItemDecoration(new ListSpacingDecoration(spacingPx));
        // Posted so the scroll step runs after this setup returns, not during it.
        templateList.post(new ScrollRunnable(templateList));
    }

    private void setupColorList(Bitmap cutoutThumb, Bitmap backgroundThumb, int offsetX, int offsetY) {
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        colorItems = buildColorOptions();
        while (colorList.getItemDecorationCount() > 0) {
            colorList.removeItemDecorationAt(0);
        }
        colorList.addItemDecoration(new EdgeSpacingDecoration(spacingPx));
        colorList.setClipToPadding(false);
        int itemWidth = computeItemWidthFor(ItemSizing.COLOR_BACKGROUND);
        colorAdapter = new ColorAdapter(this, cutoutThumb, backgroundThumb, sourceBitmap, itemWidth, offsetX, offsetY, colorItems);
        // In this list a plain tap does nothing; a long press opens the editor with the chosen
        // color, ratio 0 and isOriginal false.
        colorAdapter.setOnItemSelectedListener("COLOR", new ColorAdapter.ColorSelectListener() {
            @Override
            public void onItemClick(int position, ColorOption item) {}

            @Override
            public void onItemLongClick(int position, ColorOption item) {
                launchColorEditor(originalUri, maskUri, origWidth, origHeight, 0f, item.getColor(), null, null, false);
            }
        });
        colorList.setAdapter(colorAdapter);
    }

    private void setupBackgroundList(Bitmap cutoutThumb, Bitmap backgroundThumb, int offsetX, int offsetY) {
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        backgroundItems = buildBackgroundOptions();
        while (mainBackgroundList.getItemDecorationCount() > 0) {
            mainBackgroundList.removeItemDecorationAt(0);
        }
        mainBackgroundList.addItemDecoration(new EdgeSpacingDecoration(spacingPx));
        mainBackgroundList.setClipToPadding(false);
        int itemWidth = computeItemWidthFor(ItemSizing.MAIN_BACKGROUND);
        mainBackgroundAdapter = new ColorAdapter(this, cutoutThumb, backgroundThumb, sourceBitmap, itemWidth, offsetX, offsetY, backgroundItems);
        // A tap opens the editor; isOriginal is true only for the blur entry built in
        // buildBackgroundOptions.
        mainBackgroundAdapter.setOnItemSelectedListener("BACKGROUND", new ColorAdapter.ColorSelectListener() {
            @Override
            public void onItemClick(int position, ColorOption item) {
                launchColorEditor(originalUri, maskUri, origWidth, origHeight, 0f, item.getColor(), null, null, item.isOriginal());
            }

            @Override
            public void onItemLongClick(int position, ColorOption item) {}
        });
        mainBackgroundList.setAdapter(mainBackgroundAdapter);
    }

    private void setupSocialList(Bitmap cutoutThumb, Bitmap backgroundThumb) {
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        // Social presets share the ASPECT_RATIO sizing and the same decoration and clipping setup
        // as the marketplace list.
        int itemWidth = computeItemWidthFor(ItemSizing.ASPECT_RATIO);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        socialPresetList.setLayoutManager(layoutManager);
        while (socialPresetList.getItemDecorationCount() > 0) {
            socialPresetList.removeItemDecorationAt(0);
        }
        socialPresetList.addItemDecoration(new EdgeSpacingDecoration(spacingPx));
        socialPresetList.setClipToPadding(false);
        socialPresetList.setClipChildren(false);
        ((ViewGroup) socialPresetList.getParent()).setClipChildren(false);
        socialPresetAdapter = new PresetAdapter(this, cutoutThumb, backgroundThumb, itemWidth, socialPresets);
        socialPresetAdapter.setOnPresetClickListener(this::launchSocialPresetEditor);
        socialPresetList.setAdapter(socialPresetAdapter);
    }

    private int computeItemWidth(float minColumns, float maxColumns, float columnCount) {
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        // itemWidthPx is the upper bound on item width, and the result never exceeds it.
        int itemWidthPx = getResources().getDimensionPixelSize(R.dimen.preview_card_item_radius);
        int recyclerViewPadding = spacingPx * 2;
        int availableWidth = screenWidth - recyclerViewPadding;
        int spacingBetweenItems = (int) (spacingPx * (columnCount - 1));
        int totalAvailable = availableWidth - spacingBetweenItems;
        // With a 1080 px screen, 24 px spacing and a 300 px cap, ASPECT_RATIO gives availableWidth
        // 1032, gaps (int)(24 * 2.2) = 52, and (int)(980 / 3.2) = 306.
        int dynamicWidth = (int) (totalAvailable / columnCount);
        // Items wider than the cap trigger a recount: in the example (1032 + 24) / 324 = 3.26
        // rounds up to 4, stays within 2.5 to 6, and gives (1032 - 72) / 4 = 240.
        if (dynamicWidth > itemWidthPx) {
            float maxPossibleColumns = (availableWidth + spacingPx) / (float) (spacingPx + itemWidthPx);
            float adjustedColumns = Math.max(minColumns, Math.min(maxColumns, (float) Math.ceil(maxPossibleColumns)));
            dynamicWidth = (int) ((availableWidth - (int) (spacingPx * (adjustedColumns - 1))) / adjustedColumns);
        }
        // The result is clamped to the minimum first and then to the cap, so the cap wins if the
        // minimum is larger.
        int minimumSize = getResources().getDimensionPixelSize(R.dimen.preview_card_radius);
        dynamicWidth = Math.max(dynamicWidth, minimumSize);
        return Math.min(dynamicWidth, itemWidthPx);
    }

    private int computeItemWidthFor(ItemSizing sizing) {
        return computeItemWidth(sizing.minColumns, sizing.maxColumns, sizing.columnCount);
    }

    private void showOverlay() {
        // Making the overlay clickable lets it consume touches so the lists underneath can't be
        // used while loading.
        overlayView.setBackgroundColor(getResources().getColor(NPFog.d(2094518276)));
        overlayView.setVisibility(View.VISIBLE);
        overlayCard.setVisibility(View.VISIBLE);
        overlayView.setClickable(true);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
        overlayCard.setVisibility(View.GONE);
        overlayView.setClickable(false);
    }

    // Image Processing Methods
    private void composeCutout(Bitmap source, Bitmap mask) {
        // A missing or recycled input ends loading without touching the lists.
        if (source == null || source.isRecycled() || mask == null || mask.isRecycled()) {
            hideOverlay();
            return;
        }
        // Drawing into RGB_565 drops any alpha in the source before the mask is applied.
        Bitmap originalPortraitRgb565 = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);
        Canvas rgbCanvas = new Canvas(originalPortraitRgb565);
        rgbCanvas.drawBitmap(source, 0, 0, null);

        // The +1 treats right and bottom as inclusive, so bounds running from 10 to 109 give a
        // width of 100.
        Rect autoCropRect = MaskUtil.getKeptBounds(mask);
        int croppedPortraitWidth = autoCropRect.right - autoCropRect.left + 1;
        int croppedPortraitHeight = autoCropRect.bottom - autoCropRect.top + 1;
        Bitmap croppedPortraitArgb8888 = Bitmap.createBitmap(croppedPortraitWidth, croppedPortraitHeight, Bitmap.Config.ARGB_8888);
        Canvas portraitCanvas = new Canvas(croppedPortraitArgb8888);
        // Drawing at the negated crop origin moves the kept region to 0,0 of the cropped bitmap.
        portraitCanvas.drawBitmap(originalPortraitRgb565, -autoCropRect.left, -autoCropRect.top, null);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT removes destination pixels where the mask is opaque; since the mask's alpha
        // marks the background, only the subject stays.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        portraitCanvas.drawBitmap(mask, -autoCropRect.left, -autoCropRect.top, paint);
        originalPortraitRgb565.recycle();
        // cutoutBitmap fits within the card's longer side; scaleBitmapToFit recycles its input
        // whenever it scales it down.
        cutoutBitmap = scaleBitmapToFit(croppedPortraitArgb8888, Math.max(previewCard.getWidth(), previewCard.getHeight()));
        // List thumbnails use computePreviewSize's width, and the crop offset and size are scaled
        // by the same factor so the subject lines up over the background thumb: a 2000 wide source
        // with a 240 preview width gives 0.12, so a crop left of 500 becomes an offset of 60.
        int previewWidth = computePreviewSize();
        float previewScale = (float) previewWidth / source.getWidth();
        Bitmap previewOriginal = scaleBitmap(source, previewWidth, (int) (source.getHeight() * previewScale));
        int previewOverlayX = Math.round(autoCropRect.left * previewScale);
        int previewOverlayY = Math.round(autoCropRect.top * previewScale);
        int previewCroppedWidth = Math.round(croppedPortraitWidth * previewScale);
        int previewCroppedHeight = Math.round(croppedPortraitHeight * previewScale);
        Bitmap previewCropped = scaleBitmap(cutoutBitmap, previewCroppedWidth, previewCroppedHeight);
        // The background thumb is scaled from a copy, which is recycled at the end.
        Bitmap sourceCopy = copyBitmap(source);
        Bitmap previewBackground = scaleBitmap(sourceCopy, previewOriginal.getWidth(), previewOriginal.getHeight());
        // When scaleBitmapToFit returned its input unchanged, the crop is cutoutBitmap itself and
        // must stay alive.
        if (croppedPortraitArgb8888 != cutoutBitmap) {
            croppedPortraitArgb8888.recycle();
        }
        int targetWidth = previewCard.getWidth();
        int targetHeight = previewCard.getHeight();
        // The blurred base fills the card and is also shown in thumbnailView; the scaled cutout is
        // drawn centered on it.
        Bitmap baseBitmap = BlurUtil.createBlurBitmap(this, targetWidth, targetHeight, 30);
        Bitmap scaledCutout = scaleToPreview(cutoutBitmap, targetWidth, targetHeight);
        Bitmap finalPreview = overlayBitmaps(baseBitmap, scaledCutout);
        cutoutPreview.setImageBitmap(finalPreview);
        thumbnailView.setImageBitmap(baseBitmap);
        // All four lists and the template load are rebuilt on every compose, which is why each
        // setup clears its old decorations first.
        setupBackgroundList(previewCropped, previewBackground, previewOverlayX, previewOverlayY);
        setupColorList(previewCropped, previewBackground, previewOverlayX, previewOverlayY);
        setupPresetList(previewCropped, previewBackground);
        setupSocialList(previewCropped, previewBackground);
        loadTemplates();
        sourceCopy.recycle();
        hideOverlay();
    }

    private Bitmap buildCutoutPreview(Bitmap original, Bitmap mask) {
        if (original == null || original.isRecycled() || mask == null || mask.isRecycled()) {
            Log.e(TAG, "Cannot create cutout preview: bitmap is null or recycled");
            return null;
        }
        int previewMaxSize = 800;
        try {
            // A 4000 by 3000 input gives scale 0.2 and an 800 by 600 preview; the cap of 1.0 keeps
            // a 600 by 400 input at its own size rather than enlarging it.
            float scale = Math.min(1.0f, (float) previewMaxSize / Math.max(original.getWidth(), original.getHeight()));
            int width = Math.round(original.getWidth() * scale);
            int height = Math.round(original.getHeight() * scale);
            Bitmap scaledOriginal = Bitmap.createScaledBitmap(original, width, height, true);
            Bitmap scaledMask = Bitmap.createScaledBitmap(mask, width, height, true);
            Bitmap cutout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cutout);
            canvas.drawBitmap(scaledOriginal, 0, 0, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(scaledMask, 0, 0, paint);
            // createScaledBitmap can hand back its input when the size is unchanged, so only real
            // copies are recycled.
            if (scaledOriginal != original && !scaledOriginal.isRecycled()) {
                scaledOriginal.recycle();
            }
            if (scaledMask != mask && !scaledMask.isRecycled()) {
                scaledMask.recycle();
            }
            return cutout;
        } catch (Exception e) {
            Log.e(TAG, "Error creating cutout preview", e);
            return null;
        }
    }

    /** The server's mask (alpha = the subject) turned into what DST_OUT takes out: alpha = the background. */
    private Bitmap createAlphaMask(Bitmap mask) {
        // Starting fully opaque and erasing with DST_OUT leaves alpha 255 minus the server alpha:
        // a subject pixel at 255 becomes 0, and a background pixel at 0 stays 255.
        Bitmap out = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ALPHA_8);
        out.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        new Canvas(out).drawBitmap(mask, 0, 0, paint);
        return out;
    }

    private Bitmap overlayBitmaps(Bitmap base, Bitmap overlay) {
        // A null input returns the other one unchanged; otherwise the overlay is centered, so a
        // 900 by 450 overlay on a 1000 by 1000 base is drawn at 50, 275.
        if (base == null) {
            return overlay;
        }
        if (overlay == null) {
            return base;
        }
        Bitmap out = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(base, 0, 0, null);

        float x = (base.getWidth() - overlay.getWidth()) / 2f;
        float y = (base.getHeight() - overlay.getHeight()) / 2f;
        canvas.drawBitmap(overlay, x, y, null);
        return out;
    }

    private Bitmap scaleToPreview(Bitmap src, int width, int height) {
        if (src == null) {
            return null;
        }
        int targetWidth, targetHeight;
        float scale = (float) src.getWidth() / src.getHeight();
        // The side that limits the fit gets 90% of the target: a 400 by 800 source (aspect 0.5) in
        // a 1000 by 1000 card takes the else branch, giving 900 high and 450 wide.
        if (scale > (float) width / height) {
            targetWidth = (int) (width * 0.9f);
            targetHeight = (int) (targetWidth / scale);
        } else {
            targetHeight = (int) (height * 0.9f);
            targetWidth = (int) (targetHeight * scale);
        }
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true);
    }

    private Bitmap scaleBitmapToFit(Bitmap src, int cur) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        // The longer side is brought down to cur, never up: 2000 by 1000 with cur 1000 gives scale
        // 0.5 and 1000 by 500, while a smaller source is returned as is.
        float scale = Math.min((float) cur / width, (float) cur / height);
        if (scale >= 1.0f) {
            return src;
        }
        int newWidth = Math.round(width * scale);
        int newHeight = Math.round(height * scale);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        // The source is recycled once a scaled copy exists, so callers must not use it afterwards.
        if (scaledBitmap != src) {
            src.recycle();
        }
        return scaledBitmap;
    }

    private Bitmap scaleDownBitmap(Bitmap src) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        int previewMaxSize = 800;
        // Same 800 px long-side cap as buildCutoutPreview, but the source is left alive for the
        // caller.
        float scale = Math.min(1.0f, (float) previewMaxSize / Math.max(src.getWidth(), src.getHeight()));
        int newWidth = Math.round(src.getWidth() * scale);
        int newHeight = Math.round(src.getHeight() * scale);
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }

    private int computePreviewSize() {
        int spacingPx = getResources().getDimensionPixelSize(R.dimen.item_spacing);
        // Leaves room for five gaps and four thumbnails: a 1080 px screen with 24 px spacing gives
        // (1080 - 120) / 4 = 240.
        int recyclerViewPadding = spacingPx * 5;
        return (screenWidth - recyclerViewPadding) / 4;
    }

    private Bitmap scaleBitmap(Bitmap src, int width, int height) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / src.getWidth(), (float) height / src.getHeight());
        Bitmap scaled = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // Above 1 MiB (1048576 bytes) the result is re-encoded as JPEG at quality 85 and decoded
        // back; a 600 by 600 ARGB_8888 bitmap takes 1,440,000 bytes and goes through this, a 500
        // by 500 one at 1,000,000 does not.
        if (scaled.getByteCount() > 1048576) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
            byte[] bytes = out.toByteArray();
            scaled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return scaled;
    }

    private Bitmap copyBitmap(Bitmap src) {
        return Bitmap.createBitmap(src);
    }

    private Uri saveMaskToUri(Bitmap mask) throws IOException {
        // The mask is written as raw pixels so loadBitmapsFromUris can copy it straight back into
        // an ALPHA_8 bitmap.
        return saveBitmapToUri(mask, "cutout_mask", false);
    }

    private Uri saveOriginalToUri() throws IOException {
        // Reads the sourceBitmap field, so it must be set before startCutoutTask submits this
        // task.
        return saveBitmapToUri(sourceBitmap, "org_image", true);
    }

    // Writes either a JPEG or the raw pixel buffer of the bitmap into the cache directory
    private Uri saveBitmapToUri(Bitmap bitmap, String baseName, boolean useJpeg) throws IOException {
        File outputDir = getCacheDir();
        // Fixed file names mean each save overwrites the previous file of that name in the cache
        // directory.
        File outputFile = new File(outputDir, baseName);
        Uri uri = FileProvider.getUriForFile(AppContext.get(), "com.example.magiceraser.fileprovider", outputFile);
        Objects.requireNonNull(uri);
        if (useJpeg) {
            try (OutputStream fos = new FileOutputStream(outputFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } else {
            // rowBytes times height is the size copyPixelsToBuffer writes, so the file holds only
            // pixels with no header; for a 1920 by 1080 ALPHA_8 mask with unpadded rows that is
            // 2,073,600 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] array = buffer.array();
            try (OutputStream os = new FileOutputStream(outputFile)) {
                os.write(array);
            }
        }
        return uri;
    }

    // Data Methods
    private List buildColorOptions() {
        List<Pair<Integer, Integer>> colors = new ArrayList<>();
        // Six-digit hex strings parse to fully opaque colors; this order is the order the list
        // shows.
        colors.add(new Pair<>(R.string.cream_white, Color.parseColor("#F0F0F0")));
        colors.add(new Pair<>(R.string.light_gray, Color.parseColor("#CCCCCC")));
        colors.add(new Pair<>(R.string.bg31, Color.parseColor("#F5F5DC")));
        colors.add(new Pair<>(R.string.bg25, Color.parseColor("#FFD6E8")));
        colors.add(new Pair<>(R.string.bg24, Color.parseColor("#D0E8FF")));
        colors.add(new Pair<>(R.string.lilac, Color.parseColor("#E5D1FF")));
        colors.add(new Pair<>(R.string.bg14, Color.parseColor("#FFF5CC")));
        colors.add(new Pair<>(R.string.bg28, Color.parseColor("#C6F3E9")));
        colors.add(new Pair<>(R.string.bg18, Color.parseColor("#D6F5D6")));
        colors.add(new Pair<>(R.string.bg20, Color.parseColor("#EED9C4")));
        colors.add(new Pair<>(R.string.bg19, Color.parseColor("#DDE3B6")));
        colors.add(new Pair<>(R.string.bg46, Color.parseColor("#FFD8B1")));
        colors.add(new Pair<>(R.string.bg33, Color.parseColor("#BCE0F1")));
        colors.add(new Pair<>(R.string.bg3, Color.parseColor("#00CFC1")));
        colors.add(new Pair<>(R.string.bg16, Color.parseColor("#FFA07A")));
        colors.add(new Pair<>(R.string.bg23, Color.parseColor("#F7C6E0")));
        colors.add(new Pair<>(R.string.bg26, Color.parseColor("#FFFFCC")));
        colors.add(new Pair<>(R.string.bg39, Color.parseColor("#4A90E2")));

        List<ColorOption> items = new ArrayList<>();
        for (Pair<Integer, Integer> color : colors) {
            items.add(new ColorOption(getString(color.first), color.second.intValue()));
        }
        return items;
    }

    private List buildBackgroundOptions() {
        List<ColorOption> items = new ArrayList<>();
        List<Pair<Integer, Integer>> colors = new ArrayList<>();
        // Transparent and blur both carry color 0; the blur entry is told apart by its string id
        // and flagged as original, which the background list passes on as isOriginal.
        colors.add(new Pair<>(R.string.transparent, 0));
        colors.add(new Pair<>(R.string.white, Color.WHITE));
        colors.add(new Pair<>(R.string.black, Color.BLACK));
        colors.add(new Pair<>(R.string.blur, 0));
        for (Pair<Integer, Integer> color : colors) {
            // The Integer is unboxed for both comparisons, so values are compared, not references.
            if (color.first == R.string.blur && color.second == 0) {
                ColorOption option = new ColorOption(getString(color.first), color.second);
                option.setOriginal(true);
                items.add(option);
            } else {
                items.add(new ColorOption(getString(color.first), color.second.intValue()));
            }
        }
        return items;
    }

    // Navigation Methods
    private void launchColorEditor(Uri org, Uri mask, int w, int h, float oR, int sC, String iUrl, String tUrl, boolean isO) {
        // Color choices open the editor with res_id "original" and a target width and height of 0.
        launchEditor("original", org, mask, w, h, oR, 0, 0, sC, iUrl, tUrl, isO);
    }

    private void launchPresetEditor(PresetSize preset) {
        // Marketplace and social presets open the editor the same way, with the preset's id, ratio
        // and target size and a fixed color resource.
        launchEditor(preset.getId(), originalUri, maskUri, origWidth, origHeight, preset.getRatio(), preset.getTargetWidth(), preset.getTargetHeight(), getResources().getColor(NPFog.d(2094519114)), null, null, false);
    }

    private void launchSocialPresetEditor(PresetSize preset) {
        launchEditor(preset.getId(), originalUri, maskUri, origWidth, origHeight, preset.getRatio(), preset.getTargetWidth(), preset.getTargetHeight(), getResources().getColor(NPFog.d(2094519114)), null, null, false);
    }

    private void launchEditor(String rId, Uri org, Uri mask, int w, int h, float oR, int wd, int hg, int sC, String iUrl, String tUrl, boolean isO) {
        // Every editor launch uses request code 2 and sets all extras, even when they are null or
        // zero.
        Intent intent = new Intent(this, BGEditActivityNew.class);
        intent.putExtra("res_id", rId);
        intent.putExtra("mask_uri", mask);
        intent.putExtra("org_image_uri", org);
        intent.putExtra("org_width", w);
        intent.putExtra("org_height", h);
        intent.putExtra("ratio", oR);
        intent.putExtra("target_width", wd);
        intent.putExtra("target_height", hg);
        intent.putExtra("selected_color", sC);
        intent.putExtra("imageUrl", iUrl);
        intent.putExtra("thumbUrl", tUrl);
        intent.putExtra("isOriginal", isO);
        startActivityForResult(intent, 2);
    }

    private void openTemplateEditor(FrameTemplate entry, Bitmap bmp, String downloadUrl) {
        // A null entry is ignored; otherwise the editor opens with ratio 0, color 0 and the
        // template's download URL.
        if (entry == null) {
            return;
        }
        Intent intent = new Intent(this, BGEditActivityNew.class);
        intent.putExtra("mask_uri", maskUri);
        intent.putExtra("org_image_uri", originalUri);
        intent.putExtra("org_width", origWidth);
        intent.putExtra("org_height", origHeight);
        intent.putExtra("ratio", 0f);
        intent.putExtra("selected_color", 0);
        intent.putExtra("imageUrl", (String) null);
        intent.putExtra("thumbUrl", (String) null);
        intent.putExtra("isOriginal", false);
        intent.putExtra("template_url", downloadUrl);
        // The preview is cached as JPEG on the calling thread; if caching fails the editor still
        // opens, only without template_preview_uri.
        if (bmp != null && !bmp.isRecycled()) {
            try {
                Uri uri = ImageUtil.saveToCache(bmp, Bitmap.CompressFormat.JPEG);
                intent.putExtra("template_preview_uri", uri);
            } catch (IOException e) {
                Log.e(TAG, "Failed to cache preview image", e);
            }
        }
        startActivityForResult(intent, 2);
    }

    private void showTemplateGroupPreview(FrameTemplateGroup g) {
        if (g == null) {
            return;
        }
        // The shared cutout and selection are set before the duplicate check, so they update even
        // when a preview sheet is already open and no new one is shown.
        TemplateGroupCache.getInstance().setCutout(cutoutBitmap);
        TemplateSelection.getInstance().select(g);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("TemplateGroupPreviewBottomSheet") != null) {
            return;
        }
        TemplatePreviewSheet sheet = TemplatePreviewSheet.newInstance(g.getKey());
        // Picking a template inside the sheet goes through the same openTemplateEditor path as the
        // list.
        sheet.setOnTemplateSelectedListener(this::openTemplateEditor);
        sheet.show(fragmentManager, "TemplateGroupPreviewBottomSheet");
    }

    // Click Handlers
    private void onCutoutClicked(View v) {
        showCutoutSheet();
    }

    // Views
    private void bindViews() {
        // Every view the class uses is looked up here once; the list and overlay fields keep these
        // references for the activity's life.
        cutoutPreview = findViewById(NPFog.d(2094781064));
        thumbnailView = findViewById(NPFog.d(2094780917));
        toolbar = findViewById(NPFog.d(2094782095));
        previewCard = findViewById(NPFog.d(2094781176));
        mainBackgroundList = findViewById(NPFog.d(2094782346));
        presetList = findViewById(NPFog.d(2094782358));
        socialPresetList = findViewById(NPFog.d(2094782373));
        colorList = findViewById(NPFog.d(2094782337));
        templateList = findViewById(NPFog.d(2094782397));
        overlayView = findViewById(NPFog.d(2094781853));
        overlayCard = findViewById(NPFog.d(2094781171));
    }
}
