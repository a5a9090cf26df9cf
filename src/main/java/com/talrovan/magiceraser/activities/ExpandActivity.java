/*
 * Lets the user frame a photo in an ExpandCanvas, send it for expansion, and choose among the
 * returned results to save. The input Uri is decoded in the background to the app's maximum image
 * dimension and set on the canvas once the canvas can report its size. Generate sends the canvas's
 * image and mask bitmaps and asks for two results. The response fills a thumbnail row and selects
 * the first result. The chosen field holds the screen's mode: while it is null, framing is shown
 * and back leaves the screen; otherwise the result and Save are shown and back returns to framing.
 */
package com.talrovan.magiceraser.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.ExpandResponse;
import com.talrovan.magiceraser.models.ImagePair;
import com.talrovan.magiceraser.services.ExpandRequest;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.utils.ExportSizeUtil;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.talrovan.magiceraser.views.expandCanvas.ExpandCanvas;

import app.generate.SaveBottomSheet;
import model.AspectRatio;

/**
 * The AI-expand screen: the photo from extra "data" is framed in the ExpandCanvas, Generate sends the
 * framed image and its mask as an ExpandRequest, the results are shown and the chosen one is saved.
 */
public class ExpandActivity extends AppCompatActivity {
    /**
     * Number of results requested per Generate.
     */
    private static final int NUM_IMAGES = 2;

    private ExpandCanvas expandCanvas;
    private ImageView resultView;
    private LinearLayout resultsLayout;
    private TextView generateButton;
    private TextView saveButton;
    private View progressBar;
    /**
     * The result now shown; null means the screen is in framing mode.
     */
    private Bitmap chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand);
        expandCanvas = findViewById(R.id.expand_canvas);
        resultView = findViewById(R.id.iv_expand_result);
        resultsLayout = findViewById(R.id.ll_expand_results);
        generateButton = findViewById(R.id.tv_expand_generate);
        saveButton = findViewById(R.id.tv_expand_save);
        progressBar = findViewById(R.id.pb_expand);
        findViewById(R.id.iv_expand_back).setOnClickListener(v -> onBackClick());
        generateButton.setOnClickListener(v -> generate());
        saveButton.setOnClickListener(v -> save());
        addRatioButtons();

        // Without a Uri the screen shows an error and closes at once.
        Uri uri = getIntent().getParcelableExtra("data");
        if (uri == null) {
            ToastUtil.showErrorToast(R.string.error_load_image);
            finish();
            return;
        }
        ImageUtil.decodeAsync(uri, ExportSizeUtil.getMaxImageDimension(this), new ImageUtil.DecodeCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // Posting runs setImage from the view's message queue, which gives layout a chance
                // to set the canvas's width and height before they are read.
                expandCanvas.post(() -> expandCanvas.setImage(bitmap, expandCanvas.getWidth(), expandCanvas.getHeight()));
            }

            @Override
            public void onError(Exception e) {
                ToastUtil.showErrorToast(R.string.error_load_image);
                finish();
            }
        });
    }

    private void addRatioButtons() {
        LinearLayout ratios = findViewById(R.id.ll_expand_ratios);
        // The names are indexed by ordinal, so the array needs one entry per AspectRatio value, in
        // enum order.
        String[] names = getResources().getStringArray(R.array.expand_ratio_names);
        for (AspectRatio ratio : AspectRatio.values()) {
            TextView button = new TextView(this);
            button.setText(names[ratio.ordinal()]);
            button.setPadding(24, 24, 24, 24);
            button.setOnClickListener(v -> {
                // Ignored until the photo has loaded. A ratio change first drops any shown results
                // and returns to framing.
                if (expandCanvas.bitmap == null) return;
                showFraming();
                expandCanvas.setRatio(ratio);
            });
            ratios.addView(button);
        }
    }

    private void generate() {
        // Nothing is sent before the photo has loaded.
        if (expandCanvas.bitmap == null) return;
        // Generate stays disabled until the success or error callback enables it again, so
        // requests cannot overlap.
        generateButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        ExpandRequest request = new ExpandRequest(expandCanvas.getImageBitmap(), expandCanvas.getMaskBitmap(), NUM_IMAGES,
                response -> onExpanded((ExpandResponse) response), this::onExpandError);
        // A 15-second timeout with one retry; the multiplier of 1 keeps the retry's timeout at 15
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        NetworkQueueManager.getInstance().enqueueWithAuth(this, request);
    }

    private void onExpanded(ExpandResponse response) {
        progressBar.setVisibility(View.GONE);
        generateButton.setEnabled(true);
        // Old thumbnails are removed, so each response replaces the previous row.
        resultsLayout.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.expand_result_thumb_size);
        for (ImagePair pair : response.getImages()) {
            ImageView thumb = new ImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setImageBitmap(pair.getComposed());
            // Each thumbnail selects its own composed image when tapped.
            thumb.setOnClickListener(v -> choose(pair.getComposed()));
            resultsLayout.addView(thumb);
        }
        // An empty result list leaves the screen in framing mode with no thumbnails.
        if (!response.getImages().isEmpty()) {
            choose(response.getImages().get(0).getComposed());
        }
    }

    private void onExpandError(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        generateButton.setEnabled(true);
        ToastUtil.showErrorToast(R.string.expand_error);
    }

    private void choose(Bitmap result) {
        // Setting chosen switches to result mode; Save and back now act on this bitmap.
        chosen = result;
        resultView.setImageBitmap(result);
        resultView.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
    }

    private void showFraming() {
        // Clearing chosen is what makes back finish the screen and Save do nothing.
        chosen = null;
        resultView.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        resultsLayout.removeAllViews();
    }

    private void onBackClick() {
        if (chosen != null) {
            showFraming();
        } else {
            finish();
        }
    }

    private void save() {
        // Save is hidden in framing mode; this check also stops a click that arrives while chosen
        // is null.
        if (chosen == null) return;
        SaveBottomSheet.saveAndShow(this, chosen, Bitmap.CompressFormat.JPEG, R.string.expand_save_failed);
    }
}
