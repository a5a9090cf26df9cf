/*
 * Builds an editable square collage from the photo Uris passed in the launching intent. onCreate
 * decodes the photos on a single-use background thread and posts the bitmaps to layOut on the UI
 * thread. layOut makes one material per photo, places them with the first layout for that photo
 * count, and puts them on the canvas. The background panel calls the public methods here to record
 * an undo step, set a colour or image background, and sample colours. The background fields hold
 * whatever was applied last, so the panel can read it back. Save exports the canvas at board size
 * as PNG.
 */
package com.talrovan.magiceraser.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.CollageImageMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.views.CollageBackgroundPanelView;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.generate.SaveBottomSheet;
import app.layout.AspectRatio;
import app.layout.CellPlacement;
import app.layout.CollageLayouter;
import app.layout.CollageProject;
import app.layout.CollageSettings;
import app.layout.LayoutFactory;
import app.layout.LayoutTemplate;
import app.layout.PhotoSlot;

/**
 * The collage editor: the picked photos (extra {@link #EXTRA_PHOTOS}) laid out on a square board with the
 * first layout preset for their count, the background panel that sets the collage's background, and Save.
 */
public class CollageEditorActivity extends AppCompatActivity {
    /**
     * Intent key for an ArrayList of photo Uris; a missing list is treated as empty.
     */
    public static final String EXTRA_PHOTOS = "photos";
    /**
     * Board width and height in pixels. It is also the decode target, the export size and the size
     * the background image is loaded at.
     */
    private static final int BOARD_SIZE = 1080;
    /**
     * Checkpoint name for the undo step recorded before a background change.
     */
    private static final String BACKGROUND_STEP = "BACKGROUND_CHANGE";

    /**
     * Receives the colour that pickColor samples.
     */
    public interface ColorCallback {
        void onColorPicked(int color);
    }

    private MECanvas collageView;
    private CollageBackgroundPanelView backgroundPanel;
    /**
     * One material per photo that decoded, kept in slot order. colorAt reads materials and cells
     * by the same index.
     */
    private final List<ImageMaterial> materials = new ArrayList<>();
    /**
     * Cell rectangles in board pixels from the top left, filled by layOut. The list is empty until
     * the photos have loaded, so colorAt falls back to the background colour before then.
     */
    private List<CellPlacement> cells = new ArrayList<>();
    /**
     * Last solid colour applied; it is 0 for none and while an image background is in use.
     */
    private int backgroundColor;
    private String backgroundUrl;
    private String backgroundName;
    private String backgroundGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage_editor);
        collageView = findViewById(R.id.collage_view);
        backgroundPanel = findViewById(R.id.background_panel);
        findViewById(R.id.btn_background).setOnClickListener(v -> openBackgroundPanel());
        // The export is always BOARD_SIZE square, whatever size the canvas has on screen.
        findViewById(R.id.btn_save).setOnClickListener(v -> SaveBottomSheet.saveAndShow(this,
                collageView.exportBitmap(BOARD_SIZE, BOARD_SIZE), Bitmap.CompressFormat.PNG, R.string.collage_save_failed));
        List<Uri> uris = getIntent().getParcelableArrayListExtra(EXTRA_PHOTOS);
        // Decoding runs off the UI thread. shutdown lets the one queued task finish and then ends
        // the thread, so each onCreate uses its own executor.
        ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> loadPhotos(uris == null ? new ArrayList<>() : uris));
        loader.shutdown();
    }

    private void loadPhotos(List<Uri> uris) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                // Each photo is decoded subsampled toward a BOARD_SIZE target, which keeps large
                // sources from being decoded at full size.
                bitmaps.add(ImageUtil.decodeSampled(uri, BOARD_SIZE));
            } catch (Exception e) {
                // A photo that cannot be read is left out of the collage.
            }
        }
        // Materials and views must be changed on the UI thread, so the layout step is posted back
        // there.
        runOnUiThread(() -> layOut(bitmaps));
    }

    private void layOut(List<Bitmap> bitmaps) {
        List<PhotoSlot> slots = new ArrayList<>();
        for (int i = 0; i < bitmaps.size(); i++) {
            BitmapSource source = new BitmapSource(bitmaps.get(i));
            // Index i ties slot i, material i and layer i to the same photo.
            slots.add(new PhotoSlot(i, source));
            CollageImageMaterial material = new CollageImageMaterial();
            material.setSource(source);
            material.layerIndex = i;
            materials.add(material);
        }
        // Takes the first preset that LayoutFactory returns for this photo count, with square
        // board and square ratio arguments.
        LayoutTemplate layout = LayoutFactory.buildLayouts(slots.size(), AspectRatio.SQUARE, AspectRatio.SQUARE)
                .get(0).template;
        CollageProject project = new CollageProject(new CollageSettings(), layout, slots);
        CollageLayouter layouter = new CollageLayouter();
        // The cells are kept in the field for colorAt as well as being applied below.
        cells = layouter.computeCells(project, BOARD_SIZE, BOARD_SIZE, false, false);
        layouter.applyLayout(cells, materials, BOARD_SIZE, BOARD_SIZE, 0f, project.getSettings().getBorder(), false);
        // A new board is built and set on the canvas, so it replaces whatever the canvas showed
        // before.
        DrawBoard board = new DrawBoard(BOARD_SIZE, BOARD_SIZE);
        for (ImageMaterial material : materials) {
            board.addItem(material);
        }
        collageView.setDrawBoard(board);
    }

    private void openBackgroundPanel() {
        backgroundPanel.setVisibility(View.VISIBLE);
        // Binding hands the panel this activity, whose public methods it calls while open.
        backgroundPanel.bindActivity(this);
    }

    public void closeBackgroundPanel() {
        backgroundPanel.setVisibility(View.GONE);
    }

    public MECanvas getCollageView() {
        return collageView;
    }

    public ViewGroup getPanelHost(View panel) {
        // The cast assumes the panel's parent is a ViewGroup.
        return (ViewGroup) panel.getParent();
    }

    /** One undo step holding the collage as it is before the background changes. */
    public void prepareBackgroundChange() {
        // The checkpoint is closed straight away, so it captures the state as it is now; the
        // panel's change is made after it.
        collageView.history.beginCheckpoint(BACKGROUND_STEP);
        collageView.history.endCheckpoint(BACKGROUND_STEP);
    }

    /** A solid background; 0 is none (transparent). */
    public void applyBackgroundColor(int color) {
        // Clearing the image fields marks the background as colour only, so the getters report no
        // image.
        backgroundColor = color;
        backgroundUrl = null;
        backgroundName = null;
        backgroundGroupName = null;
        collageView.setBackgroundColor(color, BOARD_SIZE, BOARD_SIZE);
    }

    /** A catalogue (http) or gallery (content://) image, cropped to the board, as the background; then onDone. */
    public void applyBackgroundImage(String url, String name, String groupName, Runnable onDone) {
        // Glide loads and centre-crops off the main thread and delivers to the target on the main
        // thread. override with one size asks for a square BOARD_SIZE bitmap.
        Glide.with(this).asBitmap().load(url).override(BOARD_SIZE).centerCrop().into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                // The fields change only when the image arrives, so a failed load leaves the
                // previous background and its fields as they were.
                backgroundColor = 0;
                backgroundUrl = url;
                backgroundName = name;
                backgroundGroupName = groupName;
                collageView.setBackgroundImage(bitmap, BOARD_SIZE, BOARD_SIZE, url, null, groupName, true);
                onDone.run();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // onDone runs on failure too, so the caller is released whether or not the image
                // arrived.
                onDone.run();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    public void refreshPreview() {
        collageView.redraw();
    }

    /** The next tap on the collage reports the colour under the finger. */
    @SuppressLint("ClickableViewAccessibility")
    public void pickColor(ColorCallback callback) {
        collageView.setOnTouchListener((v, event) -> {
            // Down and move events are consumed, so the canvas does not react during the pick;
            // only the lift reports a colour.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            // The listener removes itself, so a pick lasts for a single tap.
            collageView.setOnTouchListener(null);
            callback.onColorPicked(colorAt(collageView.screenToBoard(event.getX(), event.getY())));
            return true;
        });
    }

    /** Board points have their origin at the centre and y up; cells are in board pixels from the top left. */
    private int colorAt(PointF point) {
        // Converts centred, y-up board points to top-left pixels. With BOARD_SIZE 1080, board
        // point (100, 200) becomes (640, 340).
        float x = point.x + BOARD_SIZE / 2f;
        float y = BOARD_SIZE / 2f - point.y;
        // Cells are walked from last to first, so the later layer wins where cells overlap.
        for (int i = cells.size() - 1; i >= 0; i--) {
            RectF bounds = cells.get(i).getBounds();
            Bitmap bitmap = materials.get(i).getBitmap();
            if (!bounds.contains(x, y) || bitmap == null) continue;
            CropParams crop = materials.get(i).getCropParams();
            // The crop maps the position inside the cell to a normalised bitmap coordinate. With
            // crop x 0.25, width 0.5 and a point halfway across the cell, u = 0.25 + 0.5 * 0.5 =
            // 0.5.
            float u = crop.x + (x - bounds.left) / bounds.width() * crop.width;
            float v = crop.y + (y - bounds.top) / bounds.height() * crop.height;
            // Clamping to width - 1 and height - 1 keeps a u or v of exactly 1 inside the bitmap.
            return bitmap.getPixel(Math.min(bitmap.getWidth() - 1, (int) (u * bitmap.getWidth())),
                    Math.min(bitmap.getHeight() - 1, (int) (v * bitmap.getHeight())));
        }
        // A point outside every cell reports the solid background colour, which is 0 while an
        // image background is set.
        return backgroundColor;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    public String getBackgroundGroupName() {
        return backgroundGroupName;
    }

    /** A collage has no original background of its own to go back to. */
    public boolean isOriginalBackground() {
        return false;
    }

    public int getBackgroundColorValue() {
        return backgroundColor;
    }
}
