package com.talrovan.magiceraser.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.cutout.ImageCutoutFlow;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.services.CutoutJob;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.MaskUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The photo editor: opens the photo of extra "data" as the image layer of a board ("edit_tool" and
 * "frame_template_url" are kept for the tools) and hosts the cutout flow of that layer.
 */
public class PhotoEditorActivity extends AppCompatActivity {
    private final List<CutoutJob> pendingJobs = new ArrayList<>();
    private final Deque<DrawBoard> undoStack = new ArrayDeque<>();
    private DrawBoard drawBoard;
    private MaterialBase selectedMaterial;
    private ImageView layerView;
    private ImageView cutoutPreview;
    private View loadingView;
    private Bitmap cutoutSourceBitmap;
    private Bitmap cutoutMaskBitmap;
    private String editTool;
    private String frameTemplateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);
        layerView = findViewById(R.id.iv_layer);
        cutoutPreview = findViewById(R.id.iv_cutout_preview);
        loadingView = findViewById(R.id.v_loading);
        editTool = getIntent().getStringExtra("edit_tool");
        frameTemplateUrl = getIntent().getStringExtra("frame_template_url");
        findViewById(R.id.btn_cutout).setOnClickListener(v -> ImageCutoutFlow.editCutout(this));
        Uri data = getIntent().getParcelableExtra("data");
        if (data == null) {
            finish();
            return;
        }
        try {
            Bitmap photo = ImageUtil.decodeSampled(data, 2048);
            ImageMaterial layer = new ImageMaterial(new BitmapSource(photo));
            drawBoard = new DrawBoard(photo.getWidth(), photo.getHeight());
            drawBoard.addItem(layer);
            selectedMaterial = layer;
            layerView.setImageBitmap(photo);
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        for (CutoutJob job : pendingJobs) job.cancel();
        pendingJobs.clear();
        super.onDestroy();
    }

    public DrawBoard getDrawBoard() {
        return drawBoard;
    }

    public MaterialBase getSelectedMaterial() {
        return selectedMaterial;
    }

    public boolean isActive() {
        return !isFinishing() && !isDestroyed();
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public boolean isLoadingShown() {
        return loadingView.getVisibility() == View.VISIBLE;
    }

    public void addPendingJob(CutoutJob job) {
        pendingJobs.add(job);
        showLoading();
    }

    public void removePendingJob(CutoutJob job) {
        pendingJobs.remove(job);
    }

    public void setCutoutSourceBitmap(Bitmap bitmap) {
        cutoutSourceBitmap = bitmap;
    }

    public void setCutoutMaskBitmap(Bitmap mask) {
        cutoutMaskBitmap = mask;
    }

    /** The server's mask as the editor keeps masks: ARGB, alpha = the foreground. */
    public Bitmap decodeMask(Bitmap serverMask) {
        return serverMask == null ? null : serverMask.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The image with the mask's alpha applied, the mask scaled to the image's size. */
    public Bitmap applyMask(Bitmap image, Bitmap mask) {
        return image == null || mask == null ? null : MaskUtil.applyMask(image, mask);
    }

    public Bitmap loadScaledBitmap(Uri uri, int width, int height) throws IOException {
        return ImageUtil.loadScaledBitmap(uri, width, height);
    }

    /** Writes the bitmap to the cache (JPEG for photos, PNG for masks) and returns its content Uri. */
    public Uri saveBitmapToCache(Bitmap bitmap, String name, boolean isPhoto) throws IOException {
        return ImageUtil.saveToCacheFile(bitmap, name, isPhoto);
    }

    public void saveUndoState() {
        if (drawBoard != null) undoStack.push(drawBoard.clone());
    }

    public void updateMaterialBitmap(Bitmap bitmap, ImageMaterial material, boolean keepGeometry) {
        if (keepGeometry) material.setSourcePreserveGeometry(new BitmapSource(bitmap));
        else material.setSource(new BitmapSource(bitmap));
        if (material == selectedMaterial) layerView.setImageBitmap(bitmap);
    }

    public void showCutoutPreview(Bitmap preview, Runnable onEdit) {
        hideLoading();
        cutoutPreview.setImageBitmap(preview);
        cutoutPreview.setVisibility(View.VISIBLE);
        cutoutPreview.setOnClickListener(v -> onEdit.run());
    }

    public void closeCutoutPreview() {
        cutoutPreview.setVisibility(View.GONE);
        cutoutPreview.setOnClickListener(null);
    }
}
