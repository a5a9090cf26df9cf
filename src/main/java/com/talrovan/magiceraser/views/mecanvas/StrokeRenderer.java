/*
 * Draws brush strokes and bitmap stamps into an off-screen ARGB bitmap that backs a locked
 * drawing-layer material on the current draw board, and pushes that bitmap to the GL renderer as a
 * texture. beginStroke finds or creates the layer, continueStroke turns each move into smoothed
 * quadratic segments or spaced stamps, and finishStroke or finishPlainStroke record the stroke,
 * flatten stamp layers, snapshot the pixels as PNG and drop empty layers. All working state lives
 * in fields of the MECanvas passed in: bitmap, canvas, bounds, stroke points, pending-render flags
 * and a generation counter. Texture uploads are queued onto the canvas view's event queue,
 * throttled and coalesced through those flags, and stale non-forced uploads are skipped by
 * generation. rebuildBrushLayer and rasterizeStrokes replay recorded strokes at a new canvas size,
 * and finishDrawingLayer crops the layer and hands it back as an ordinary material.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.BrushMaterial.BrushStroke;
import com.talrovan.magiceraser.data.models.materials.BrushMaterial.BrushStrokeRenderMode;
import com.talrovan.magiceraser.data.models.materials.BrushMaterial.BrushTool;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.params.OutlineParams;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.utils.BackgroundRunner;
import com.talrovan.magiceraser.utils.graphics.RenderCore;
import com.talrovan.magiceraser.views.mecanvas.MECanvas.BrushKind;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps no state of its own apart from the view reference and the shared snapshot executor; every
 * method reads and writes the view's package-private fields directly, so two renderers on one view
 * would share all stroke state.
 */
final class StrokeRenderer {

    /**
     * Static, so it is shared by every instance: PNG encodes of brush snapshots run one at a time,
     * in the order snapshotBrushAsync submits them.
     */
    private static final ExecutorService SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Owner of the brush bitmap, its Canvas, the dirty bounds, the brush settings and the render
     * flags that all methods here work on.
     */
    private final MECanvas view;

    StrokeRenderer(MECanvas view) {
        this.view = view;
    }

    /**
     * Returns the drawing layer sized for the board at the current render scale, or null when the
     * board has no size yet. For example a 4000x3000 board with maxRenderSize 2048 gets scale
     * 0.512 and a 2048x1536 bitmap, while the material keeps the full 4000x3000 as its visible
     * size. A layer whose bitmap already has that pixel size is reused as is, a mismatched one is
     * resized, and a new layer is made only when neither works.
     */
    private BrushMaterial ensureBrushMaterial() {
        int displayW = view.getDrawBoardWidth();
        int displayH = view.getDrawBoardHeight();
        if (displayW <= 0 || displayH <= 0) {
            return null;
        }
        // computeRenderScale also writes view.renderScale and the current layer's scale, so the
        // conversions in scaleToCanvas follow the new value from here on.
        float requestedScale = computeRenderScale(displayW, displayH);
        int requestedW = Math.max(1, Math.round(displayW * requestedScale));
        int requestedH = Math.max(1, Math.round(displayH * requestedScale));
        // The cached layer wins; otherwise the board is searched for a material still flagged as
        // the drawing layer, for instance after view fields were reset.
        BrushMaterial existing = view.drawingMaterial != null ? view.drawingMaterial : findDrawingLayer();
        // Fast path: the bitmap already has the requested pixel size, so only the scale and the
        // logical board size are refreshed and existing pixels are kept.
        if (existing != null
                && view.brushBitmap != null
                && view.brushCanvas != null
                && view.brushCanvasW == requestedW
                && view.brushCanvasH == requestedH) {
            existing.brushRenderScale = requestedScale;
            existing.getVisibleParams().width = displayW;
            existing.getVisibleParams().height = displayH;
            return existing;
        }
        // Size changed: resizeBrushCanvas carries content over only when a snapshot or the old
        // bitmap can match the new size, otherwise the layer starts blank.
        if (existing != null) {
            resizeBrushCanvas(existing, requestedW, requestedH);
            if (view.brushCanvas != null) {
                existing.brushRenderScale = requestedScale;
                existing.getVisibleParams().width = displayW;
                existing.getVisibleParams().height = displayH;
                view.drawingMaterial = existing;
                return existing;
            }
        }
        // Fallback when no layer could be reused: rebuildBrushLayer may adopt a flagged layer, or
        // remove one whose size no longer matches, and only when that leaves no usable canvas is a
        // new layer built below.
        rebuildBrushLayer(true);
        if (view.drawingMaterial != null && view.brushCanvas != null) {
            return view.drawingMaterial;
        }
        // The new layer's bitmap is at scaled pixel size while its visible params use full board
        // units, centred at the board origin with unit scale; brushRenderScale links the two.
        Bitmap bitmap = Bitmap.createBitmap(requestedW, requestedH, Bitmap.Config.ARGB_8888);
        BitmapSource source = new BitmapSource(bitmap);
        BrushMaterial material = new BrushMaterial();
        material.setSourcePreserveGeometry(source);
        material.getVisibleParams().width = displayW;
        material.getVisibleParams().height = displayH;
        material.getVisibleParams().scaleX = 1.0f;
        material.getVisibleParams().scaleY = 1.0f;
        material.getVisibleParams().x = 0.0f;
        material.getVisibleParams().y = 0.0f;
        material.brushCanvasWidth = requestedW;
        material.brushCanvasHeight = requestedH;
        material.brushRenderScale = requestedScale;
        // The index equals the current material count, so the layer sorts after every item whose
        // index is below that count; bumpLayerIndex corrects this later if needed.
        material.layerIndex = view.getCurrentDrawBoard().getMaterials().size();
        // Locked and flagged so user edits skip it and findDrawingLayer can recover it;
        // finishDrawingLayer undoes both.
        material.setLocked(true);
        material.isDrawingLayer = true;
        view.getCurrentDrawBoard().addItem(material);
        view.drawingMaterial = material;
        view.brushBitmap = bitmap;
        view.brushCanvas = new Canvas(view.brushBitmap);
        view.brushCanvasW = requestedW;
        view.brushCanvasH = requestedH;
        // Bounds are cleared because they are in the old bitmap's pixel space and would be wrong
        // for the fresh canvas.
        view.strokeBounds = null;
        view.drawBounds = null;
        view.refreshStamps();
        // The board rebind is queued on the canvas view's event queue so the renderer picks up the
        // newly added material there rather than on the calling thread.
        view.canvasView.queueEvent(this::refreshDrawBoard);
        return material;
    }

    /**
     * Scans the whole list and keeps the last match, so if several materials carry the flag the
     * one listed last is returned; null when none does.
     */
    private BrushMaterial findDrawingLayer() {
        BrushMaterial layer = null;
        for (MaterialBase item : view.getCurrentDrawBoard().getMaterials()) {
            if (item instanceof BrushMaterial && ((BrushMaterial) item).isDrawingLayer) {
                layer = (BrushMaterial) item;
            }
        }
        return layer;
    }

    /**
     * Pencil multiplies onto what is already there, so repeated passes darken; the eraser clears
     * pixels regardless of paint colour; every other tool paints normally over the existing
     * content.
     */
    private PorterDuff.Mode blendModeForTool() {
        return switch (view.brush.tool) {
            case PENCIL -> PorterDuff.Mode.MULTIPLY;
            case ERASER -> PorterDuff.Mode.CLEAR;
            default -> PorterDuff.Mode.SRC_OVER;
        };
    }

    /**
     * Runs at the end of every queued texture upload. It first frees the queue slot, then replays
     * at most one coalesced request with the OR-ed force and flush flags. The pending flags are
     * cleared before dispatch, so requests that arrive while the replay runs start a new coalesced
     * request instead of being lost.
     */
    private void flushPendingRender() {
        view.renderQueued = false;
        if (!view.renderPending) return;
        boolean force = view.pendingForce;
        boolean flush = view.pendingFlush;
        view.renderPending = false;
        view.pendingForce = false;
        view.pendingFlush = false;
        BackgroundRunner.execute(() -> renderPending(force, flush));
    }

    /**
     * Eraser gets opaque black because CLEAR ignores the colour but stamp paints still take their
     * alpha from it. Otherwise alpha is colour alpha times opacity times tool factor, clamped: a
     * fully opaque colour at opacity 0.5 with the pencil factor 0.6 gives 0.3, which rounds to 77
     * (0x4D).
     */
    private int currentStrokeColor() {
        if (view.brush.tool == BrushKind.ERASER) {
            return Color.BLACK;
        }
        float alpha = Color.alpha(view.brush.color) / 255f;
        float out = alpha * view.brush.opacity * getToolAlpha(view.brush.tool);
        int baseAlpha = Math.round(Math.max(0f, Math.min(1f, out)) * 255f);
        return (baseAlpha << 24) | (view.brush.color & 0x00FFFFFF);
    }

    /**
     * Decides between the stamp path and the plain stroke path in every method that branches on
     * brush type.
     */
    private boolean hasStampTips() {
        return !view.stampTips.isEmpty();
    }

    /**
     * Maps the view's live tool kind to the tool stored on recorded strokes; null and any kind not
     * listed become PEN.
     */
    private BrushTool toBrushTool(BrushKind kind) {
        if (kind == null) return BrushTool.PEN;
        return switch (kind) {
            case PENCIL -> BrushTool.PENCIL;
            case MARKER -> BrushTool.MARKER;
            case ERASER -> BrushTool.ERASER;
            default -> BrushTool.PEN;
        };
    }

    /**
     * Posted 200 ms after a stroke ends; switches back to on-demand rendering only if no new
     * stroke has started in the meantime, so a quick follow-up stroke keeps continuous rendering.
     */
    private void resetRenderModeIfIdle() {
        if (!view.strokeActive) view.canvasView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Alpha factors for recorded strokes; they must stay equal to getToolAlpha or strokes replayed
     * by rasterizeStrokes will differ in strength from what was drawn live.
     */
    private float getBrushToolAlpha(BrushTool tool) {
        if (tool == null) return 1.0f;
        return switch (tool) {
            case PENCIL -> 0.60f;
            case MARKER -> 0.35f;
            default -> 1.0f;
        };
    }

    /**
     * Posted 50 ms after a stamp stroke ends; pushes one more forced, flushed upload, but only
     * when no new stroke has started in between.
     */
    private void forceRenderAndFlush() {
        if (!view.strokeActive) {
            requestRender(true, true);
            view.canvasView.requestRender();
        }
    }

    private float getToolAlpha(BrushKind tool) {
        if (tool == null) return 1.0f;
        return switch (tool) {
            case PENCIL -> 0.60f;
            case MARKER -> 0.35f;
            default -> 1.0f;
        };
    }

    /**
     * Same check as resetRenderModeIfIdle, posted by finishStroke.
     */
    private void resetRenderModeIfIdleLater() {
        if (!view.strokeActive) view.canvasView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Width factors for recorded strokes; they must stay equal to getToolWidthScale so replayed
     * widths match the live ones.
     */
    private float getBrushToolWidthScale(BrushTool tool) {
        if (tool == null) return 1.0f;
        return switch (tool) {
            case PENCIL -> 0.7f;
            case MARKER -> 1.6f;
            default -> 1.0f;
        };
    }

    /**
     * Queued onto the canvas view's event queue; rebinds the current board in the render core and
     * asks for a frame.
     */
    private void refreshDrawBoard() {
        view.renderCore.setDrawBoard(view.getCurrentDrawBoard());
        view.canvasView.requestRender();
    }

    /**
     * Width factors for the live brush: the pencil draws at 70% and the marker at 160% of the set
     * width.
     */
    private float getToolWidthScale(BrushKind tool) {
        if (tool == null) return 1.0f;
        return switch (tool) {
            case PENCIL -> 0.7f;
            case MARKER -> 1.6f;
            default -> 1.0f;
        };
    }

    /**
     * Queued by finishDrawingLayer after the layer has been committed, so the render core sees the
     * material's final, cropped source.
     */
    private void refreshDrawBoardDeferred() {
        view.renderCore.setDrawBoard(view.getCurrentDrawBoard());
        view.canvasView.requestRender();
    }

    /**
     * Adds the square of the given radius around a point; a null input starts a new rect,
     * otherwise the passed rect is grown in place and returned, so callers must reassign the
     * result.
     */
    private RectF expandDirtyRect(RectF dirtyBounds, float x, float y, float radius) {
        RectF rect = new RectF(x - radius, y - radius, x + radius, y + radius);
        if (dirtyBounds == null) return rect;
        dirtyBounds.union(rect);
        return dirtyBounds;
    }

    /**
     * Entry point for flushPendingRender's background replay.
     */
    private void renderPending(boolean force, boolean flush) {
        requestRender(force, flush);
    }

    /**
     * Caps the longest board side at maxRenderSize and never upscales: 3000x2000 with a maximum of
     * 1500 gives 0.5, a 1000x800 board gives 1. The 0.01 floor keeps later divisions by
     * renderScale finite. Side effect: the value is stored on the view and on the current layer.
     */
    private float computeRenderScale(int displayW, int displayH) {
        float size = Math.max(displayW, displayH);
        float scale = size > 0f ? Math.min(1f, view.maxRenderSize / size) : 1f;
        view.renderScale = Math.max(0.01f, scale);
        if (view.drawingMaterial != null) {
            view.drawingMaterial.brushRenderScale = view.renderScale;
        }
        return view.renderScale;
    }

    /**
     * Asks for one frame and schedules the next attempt; with the count going down, scheduleRender
     * stops when it reaches zero.
     */
    private void scheduleRenderRetry(int remaining) {
        view.canvasView.requestRender();
        scheduleRender(remaining - 1);
    }

    /**
     * Runs on the snapshot executor with a private copy of the bitmap, which it recycles once
     * encoded. Any failure during encoding is swallowed, so the layer simply keeps its previous
     * snapshot. The bytes are applied through BackgroundRunner, where applyBrushImageData checks
     * that the layer is still live.
     */
    private void storeBrushSnapshot(Bitmap bitmap, BrushMaterial material, boolean isStampLayer) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] data = out.toByteArray();
            bitmap.recycle();
            BackgroundRunner.execute(() -> applyBrushImageData(material, data, isStampLayer));
        } catch (Exception _e) {
        }
    }

    /**
     * Drops the data if the layer was finished or replaced while encoding. Stamp strokes are never
     * replayed from recorded points, so for a stamp layer the snapshot becomes the source of truth
     * and the dirty flag is cleared.
     */
    private void applyBrushImageData(BrushMaterial material, byte[] data, boolean isStampLayer) {
        if (view.drawingMaterial != material) return;
        material.brushImageData = data;
        if (isStampLayer) material.strokesRenderDirty = false;
    }

    /**
     * Upload callback: binds the texture id returned by the upload to the material, unless the
     * drawing layer has changed since the upload was queued.
     */
    private void notifyTextureUpdated(BrushMaterial material, RenderCore renderCore, int texId) {
        if (view.drawingMaterial != material) return;
        renderCore.setTexture(material.getId(), texId);
    }

    /**
     * Runs from the canvas view's event queue. Every exit path calls flushPendingRender, because
     * requestRender sets renderQueued before queueing this and keeps coalescing later requests
     * until it is cleared; skipping that call would stop all further uploads.
     */
    private void forceTextureUpdate(boolean force, int gen, BrushMaterial material, Bitmap bitmap, RenderCore renderCore, CanvasView canvasView) {
        // Non-forced uploads from an older stroke generation are dropped
        if (!force && gen != view.generation) {
            flushPendingRender();
            return;
        }
        // The layer may have been finished or the bitmap recycled between queueing and running;
        // uploading then would target the wrong material or read a dead bitmap.
        if (view.drawingMaterial != material || bitmap.isRecycled()) {
            flushPendingRender();
            return;
        }
        if (force) Log.d("MECanvas", "apply force update at " + System.currentTimeMillis()
            + " uptime=" + SystemClock.uptimeMillis() + " gen=" + gen);
        // Uploads into the texture currently held by the material; the callback receives the id
        // actually used, which notifyTextureUpdated stores.
        int currentId = renderCore.textureIdOf(material);
        renderCore.uploadBitmap(currentId, bitmap, texId -> notifyTextureUpdated(material, renderCore, texId));
        if (force) Log.d("MECanvas", "done force update at " + System.currentTimeMillis()
            + " uptime=" + SystemClock.uptimeMillis() + " gen=" + gen);
        flushPendingRender();
        canvasView.requestRender();
    }

    /**
     * Round caps and joins let consecutive quadratic segments meet without gaps; widths under half
     * a pixel are raised to 0.5 so thin strokes still leave a mark.
     */
    private Paint createStrokePaint(int baseColor, float width, MotionEvent event, boolean isOutline) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(0.5f, width));
        int alpha = Color.alpha(baseColor);
        paint.setColor((alpha << 24) | (baseColor & 0x00FFFFFF));
        // Outlines are drawn normally under the core. A translucent non-eraser stroke without
        // stamp tips uses SRC, which replaces covered pixels, so where segment ends overlap the
        // alpha stays at the brush alpha instead of building up (0.5 over 0.5 would give 0.75
        // under SRC_OVER). Opaque strokes, erasers and stamp brushes use the tool's own blend
        // mode.
        PorterDuff.Mode mode = isOutline
                ? PorterDuff.Mode.SRC_OVER
                : (view.brush.tool != BrushKind.ERASER
                && view.brush.opacity < 0.999f
                && !hasStampTips()
                ? PorterDuff.Mode.SRC
                : blendModeForTool());
        paint.setXfermode(new PorterDuffXfermode(mode));
        return paint;
    }

    /**
     * With tint on, SRC_IN keeps the stamp's alpha shape but replaces its colour with the stroke
     * colour, including that colour's alpha. Without tint the stamp keeps its own colours and only
     * the stroke alpha is applied.
     */
    private Paint createStampPaint(int strokeColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(blendModeForTool()));
        if (view.usesTint) {
            paint.setColorFilter(new PorterDuffColorFilter(strokeColor, PorterDuff.Mode.SRC_IN));
        } else {
            paint.setColorFilter(null);
            paint.setAlpha(Color.alpha(strokeColor));
        }
        return paint;
    }

    /**
     * A transparent bitmap with no glyph: width is twice the padding, height is the line height
     * plus padding, so whitespace takes a stamp slot but leaves no pixels. With padding 4, ascent
     * -30 and descent 8 it is 8x46.
     */
    private Bitmap createSpaceBitmap(Paint paint, float padding) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = metrics.descent - metrics.ascent;
        int w = Math.max(1, Math.round(padding * 2f));
        int h = Math.max(1, Math.round(height + padding * 2f));
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Out-of-range reads never throw: no pressures or a negative index give 1, and an index past
     * the end reuses the last stored value.
     */
    private float getPressureAt(BrushStroke stroke, int index) {
        if (stroke.pressures == null || stroke.pressures.isEmpty()) return 1.0f;
        if (index < 0) return 1.0f;
        if (index >= stroke.pressures.size()) return stroke.pressures.get(stroke.pressures.size() - 1);
        return stroke.pressures.get(index);
    }

    /**
     * Quadratic Bézier coordinate: t = 0 gives p0, t = 1 gives p2, and t = 0.5 gives (p0 + 2·p1 +
     * p2) / 4.
     */
    private float quadraticBezier(float p0, float p1, float p2, float t) {
        float inv = 1.0f - t;
        return inv * inv * p0 + 2f * inv * t * p1 + t * t * p2;
    }

    /**
     * Rebuilds the live canvas at a new pixel size. Content carries over from the PNG snapshot
     * when one exists and strokes are not marked dirty, scaled to fit; otherwise from the
     * material's current bitmap, but only when that already has the exact size. In every other
     * case the canvas starts blank and rebuildBrushLayer may replay strokes into it.
     */
    private void resizeBrushCanvas(BrushMaterial material, int width, int height) {
        if (width <= 0 || height <= 0) return;
        Bitmap old = material.getBitmap();
        byte[] brushImageData = material.brushImageData;
        if (brushImageData != null && !material.strokesRenderDirty) {
            Bitmap snapshot = null;
            try {
                snapshot = BitmapFactory.decodeByteArray(brushImageData, 0, brushImageData.length);
            } catch (Exception _e) {
                snapshot = null;
            }
            // A decoded snapshot is scaled to the target size, so whenever decoding succeeds the
            // size check below passes and its pixels are copied.
            if (snapshot != null) {
                old = snapshot.getWidth() == width && snapshot.getHeight() == height
                        ? snapshot
                        : Bitmap.createScaledBitmap(snapshot, width, height, true);
            }
        }
        // Always a fresh mutable ARGB_8888 bitmap, because a Canvas can only draw into a mutable
        // bitmap and the old one may be immutable or still in use by the material.
        Bitmap bitmap;
        if (old == null || old.getWidth() != width || old.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = old.getConfig() == Bitmap.Config.ARGB_8888 && old.isMutable()
                    ? old.copy(Bitmap.Config.ARGB_8888, true)
                    : old.copy(Bitmap.Config.ARGB_8888, true);
        }
        view.brushBitmap = bitmap;
        view.brushCanvas = new Canvas(view.brushBitmap);
        view.brushCanvasW = width;
        view.brushCanvasH = height;
        material.brushCanvasWidth = width;
        material.brushCanvasHeight = height;
        // Takes view.renderScale as already set by the caller's computeRenderScale call; calling
        // this method before that would store a stale scale.
        material.brushRenderScale = view.renderScale;
        material.setSourcePreserveGeometry(new BitmapSource(view.brushBitmap));
    }

    /**
     * Used when nothing can be uploaded, so a coalesced request is dropped rather than kept
     * waiting for an upload that will not run.
     */
    private void clearPendingFlags() {
        view.renderQueued = false;
        view.renderPending = false;
        view.pendingForce = false;
        view.pendingFlush = false;
    }

    /**
     * Only stylus and stylus-eraser pointers report real pressure; fingers, mice and a null event
     * count as full pressure. An out-of-range action index falls back to pointer 0, and the
     * reading is clamped to 0..1.
     */
    private float getPressure(MotionEvent event) {
        if (event == null) return 1.0f;
        int pointerIndex = event.getActionIndex();
        if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) pointerIndex = 0;
        int tool = event.getToolType(pointerIndex);
        if (tool != MotionEvent.TOOL_TYPE_STYLUS && tool != MotionEvent.TOOL_TYPE_ERASER) return 1.0f;
        return Math.max(0.0f, Math.min(1.0f, event.getPressure(pointerIndex)));
    }

    /**
     * Same alpha formula as currentStrokeColor, but from the values stored on a recorded stroke,
     * so a replay gets the colour that was in effect when the stroke was drawn.
     */
    private int getStrokeArgbColor(BrushStroke stroke) {
        float alpha = Color.alpha(stroke.color) / 255f;
        float out = alpha * stroke.opacity * getBrushToolAlpha(stroke.tool);
        int a = Math.round(Math.max(0f, Math.min(1f, out)) * 255f);
        return (a << 24) | (stroke.color & 0x00FFFFFF);
    }

    /**
     * Pressure scales the tool-adjusted width between 35% and 100%, minWidth sets a floor, and the
     * result is converted to canvas pixels with a 0.5 px minimum. Width 20, marker (1.6) and
     * pressure 0.5 give 32 · 0.675 = 21.6 board units, which is 10.8 px at render scale 0.5.
     */
    private float getStrokeWidthAt(BrushStroke stroke, float pressure) {
        float p = Math.max(0f, Math.min(1f, pressure));
        float width = stroke.width * getBrushToolWidthScale(stroke.tool) * (0.35f + 0.65f * p);
        return Math.max(0.5f, Math.max(Math.max(0f, stroke.minWidth), width) * view.renderScale);
    }

    /**
     * Converts board units to brush bitmap pixels.
     */
    private float scaleToCanvas(float size) {
        return size * view.renderScale;
    }

    /**
     * Lifts the drawing layer above the highest index on the board so new strokes appear on top. A
     * layer at 2 with a maximum of 5 moves to 6; a layer already holding the maximum is left
     * alone.
     */
    private void bumpLayerIndex() {
        if (view.drawingMaterial == null) return;
        int maxIndex = 0;
        for (MaterialBase item : view.getCurrentDrawBoard().getMaterials()) {
            maxIndex = Math.max(maxIndex, item.layerIndex);
        }
        if (view.drawingMaterial.layerIndex < maxIndex) view.drawingMaterial.layerIndex = maxIndex + 1;
    }

    /**
     * Maps a view point into brush bitmap pixels: board coordinates are centred with y pointing
     * up, the bitmap has its origin at the top-left with y pointing down. On a 1000x800 board with
     * a 500x400 canvas, board point (100, 200) becomes (600, 200) and then (300, 100).
     */
    private PointF toDrawBoardPoint(PointF point) {
        PointF local = view.localToBoard(point.x, point.y);
        float boardW = view.getDrawBoardWidth();
        float boardH = view.getDrawBoardHeight();
        float scaleX = boardW > 0f ? (float) view.brushCanvasW / boardW : 1f;
        float scaleY = boardH > 0f ? (float) view.brushCanvasH / boardH : 1f;
        float brushLocalX = local.x + boardW * 0.5f;
        float brushLocalY = boardH * 0.5f - local.y;
        return new PointF(brushLocalX * scaleX, brushLocalY * scaleY);
    }

    /**
     * Inverse of toDrawBoardPoint, used for the cursor callbacks; the zero checks keep the
     * division finite while the canvas size is still 0.
     */
    private PointF toCanvasPoint(PointF point) {
        float boardW = view.getDrawBoardWidth();
        float boardH = view.getDrawBoardHeight();
        float scaleX = boardW > 0f ? (float) view.brushCanvasW / boardW : 1f;
        float scaleY = boardH > 0f ? (float) view.brushCanvasH / boardH : 1f;
        if (scaleX == 0f) scaleX = 1f;
        if (scaleY == 0f) scaleY = 1f;
        float localX = point.x / scaleX - boardW * 0.5f;
        float localY = boardH * 0.5f - point.y / scaleY;
        return view.boardToLocal(localX, localY);
    }

    /**
     * Outline styling: blur adds a blur mask, smooth turns on dithering, and type selects a dash
     * pattern, with any other value giving a solid line. For radius 10 and scale 0.5, type 1 gives
     * 5 on / 35 off (short dots), type 2 gives 36 on / 44 off, and type 4 gives 49.6 on / 30.4
     * off. minSpan of at least 1 keeps every interval positive.
     */
    private void applyBrushStyle(Paint paint, float radius, float blur, float smooth, int type, float scale) {
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (smooth > 0f) paint.setDither(true);
        if (blur > 0f) {
            paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(null);
        }
        float minSpan = Math.max(scale, 1f);
        float baseWidth = Math.max(radius, minSpan);
        if (type == 1) {
            float dash = Math.max(baseWidth * 4f, minSpan * 8f);
            float gap = Math.max(baseWidth * 0.5f, minSpan);
            float phase = Math.max(dash - gap, minSpan);
            // The array is on, off: the short gap value is the drawn part and phase is the space
            // after it.
            paint.setPathEffect(new DashPathEffect(new float[] { gap, phase }, 0f));
        } else if (type == 2 || type == 4) {
            float segment = Math.max(baseWidth * 8f, minSpan * 14f);
            float factor = type == 4 ? 0.62f : 0.45f;
            float on = segment * factor;
            float off = Math.max(segment - on, minSpan);
            paint.setPathEffect(new DashPathEffect(new float[] { on, off }, 0f));
        } else {
            paint.setPathEffect(null);
        }
    }

    /**
     * scaleToCanvas followed by the division by renderScale gives back the board-unit width, so
     * the radius is half the brush width in board units times the view's zoom. Width 20 at zoom 2
     * gives 20. Non-finite results and values under 1 become 1.
     */
    private float getCursorRadius(MotionEvent event) {
        float brushWidth = getBaseStrokeWidth(event);
        float canvasWidth = scaleToCanvas(brushWidth);
        float renderRadius = 0.5f * canvasWidth / Math.max(0.01f, view.renderScale);
        float worldRadius = renderRadius * view.getCanvasScale();
        return Float.isFinite(worldRadius) ? Math.max(1f, worldRadius) : 1f;
    }

    /**
     * Live width in board units. Without pressure, or with no event such as the final dot in
     * finishStroke, the full tool-scaled width is used and minWidth is not applied; with pressure
     * it ranges from 35% to 100% and is floored by minWidth.
     */
    private float getBaseStrokeWidth(MotionEvent event) {
        float baseWidth = view.brush.width * getToolWidthScale(view.brush.tool);
        if (!view.brush.pressureEnabled || event == null) return baseWidth;
        float pressure = getPressure(event);
        float width = baseWidth * (0.35f + 0.65f * pressure);
        return Math.max(view.brush.minWidth, width);
    }

    /**
     * Exponential smoothing where view.smoothing weights the new point: with smoothing 0.3, a
     * previous (0, 0) and a new (10, 0), the result is (3, 0). The first point after a reset seeds
     * the filter unchanged. A copy is returned because view.smoothed is updated in place on the
     * next call.
     */
    private PointF smoothPoint(PointF point) {
        if (!view.smoothingEnabled) return point;
        if (view.smoothed == null) {
            view.smoothed = new PointF(point.x, point.y);
        } else {
            view.smoothed.set(
                    view.smoothed.x * (1f - view.smoothing) + point.x * view.smoothing,
                    view.smoothed.y * (1f - view.smoothing) + point.y * view.smoothing);
        }
        return new PointF(view.smoothed.x, view.smoothed.y);
    }

    /**
     * Replays a single point as filled circles: the outline first so the core sits on top of it.
     * Returns the larger of the two radii so callers can grow the bounds. The paints are copies,
     * so switching to FILL does not change basePaint for later segments.
     */
    private float drawStrokeDot(Canvas canvas, BrushStroke stroke, BrushMaterial.PointF point, float pressure, Paint basePaint) {
        if (canvas == null || point == null) return 0f;
        float width = getStrokeWidthAt(stroke, pressure);
        Paint core = new Paint(basePaint);
        core.setStrokeWidth(width);
        core.setStyle(Paint.Style.FILL);
        float outlineRadius = 0f;
        if (stroke.outlineEnabled && stroke.outlineSize > 0f && stroke.tool != BrushTool.ERASER) {
            float outlineSize = stroke.outlineSize * view.renderScale;
            float outlineWidth = width + outlineSize * 2f;
            Paint outline = new Paint(basePaint);
            outline.setColor(stroke.outlineColor);
            outline.setStrokeWidth(outlineWidth);
            outline.setStyle(Paint.Style.FILL);
            float radius = outlineWidth * 0.5f;
            outlineRadius = radius;
            applyBrushStyle(outline, radius, stroke.outlineBlur * view.renderScale,
                    stroke.outlineSmooth * view.renderScale, stroke.outlineType, view.renderScale);
            canvas.drawCircle(point.x, point.y, radius, outline);
        }
        float radius = width * 0.5f;
        canvas.drawCircle(point.x, point.y, radius, core);
        return Math.max(radius, outlineRadius);
    }

    /**
     * Draws a start or end image, sized by stampSize in board units and rotated by an angle in
     * radians, centred on the point. While stamp layers are active it goes to the top layer, which
     * buildStampComposite draws above every tip layer. The centre is recorded as a stroke point
     * like any other dab.
     */
    void stampBitmap(PointF center, float rotation, Bitmap bitmap, MotionEvent event) {
        if (bitmap == null || view.brushCanvas == null || view.stampSize <= 0f) return;
        float size = scaleToCanvas(view.stampSize);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(size)),
                Math.max(1, Math.round(size)), true);
        float cx = center.x;
        float cy = center.y;
        float half = size * 0.5f;
        Paint paint = createStampPaint(currentStrokeColor());
        Canvas canvas = view.stampLayers && view.topCanvas != null ? view.topCanvas : view.brushCanvas;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate((float) Math.toDegrees(rotation));
        canvas.drawBitmap(scaled, -half, -half, paint);
        canvas.restore();
        markDirty(new RectF(cx - half, cy - half, cx + half, cy + half));
        recordPoint(new PointF(cx, cy), event);
    }

    /**
     * Ends any running stroke, trims the layer to its drawn area when visible, and commits it.
     * Cropping comes before the commit so the committed material already carries the trimmed
     * bitmap and geometry. Afterwards the material is unflagged and unlocked, becoming an ordinary
     * item, and all live canvas references are cleared, so the next stroke makes a fresh layer.
     */
    void finishDrawingLayer(boolean visible) {
        if (view.strokeActive) finishStroke();
        BrushMaterial material = view.drawingMaterial;
        if (material == null) return;
        if (visible) cropBrushBounds(material);
        view.commitMaterial(material);
        if (view.renderCore != null && view.canvasView != null) view.canvasView.queueEvent(this::refreshDrawBoardDeferred);
        material.isDrawingLayer = false;
        material.setLocked(false);
        view.drawingMaterial = null;
        view.brushBitmap = null;
        view.brushCanvas = null;
        view.brushCanvasW = 0;
        view.brushCanvasH = 0;
        view.strokeBounds = null;
        view.drawBounds = null;
        view.smoothed = null;
    }

    /**
     * Stores a PNG of the current layer in the background. A plain stroke with an outline
     * invalidates the snapshot instead and marks the strokes dirty, so a later resize replays the
     * recorded strokes rather than scaling pixels. Otherwise the bounds and canvas size are saved
     * and an immutable copy of the bitmap is encoded, leaving the live bitmap free for further
     * drawing.
     */
    void snapshotBrushAsync() {
        BrushMaterial material = view.drawingMaterial;
        if (material == null || view.brushBitmap == null) return;
        BrushStroke lastStroke = material.strokes.isEmpty() ? null : material.strokes.get(material.strokes.size() - 1);
        boolean isStampMode = lastStroke != null && lastStroke.renderMode == BrushStrokeRenderMode.STAMP;
        boolean hasStrokeOutline = lastStroke != null && lastStroke.outlineEnabled && lastStroke.outlineSize > 0f;
        if (!isStampMode && hasStrokeOutline) {
            material.brushImageData = null;
            material.strokesRenderDirty = true;
            return;
        }
        material.brushCanvasWidth = view.brushCanvasW;
        material.brushCanvasHeight = view.brushCanvasH;
        if (view.drawBounds != null) {
            material.brushDrawBounds = new RectF(view.drawBounds);
        } else if (view.strokeBounds != null) {
            material.brushDrawBounds = new RectF(view.strokeBounds);
        }
        Bitmap.Config config = view.brushBitmap.getConfig() != null
                ? view.brushBitmap.getConfig()
                : Bitmap.Config.ARGB_8888;
        Bitmap copy = view.brushBitmap.copy(config, false);
        if (copy == null) return;
        boolean isStampLayer = isStampMode;
        SNAPSHOT_EXECUTOR.execute(() -> storeBrushSnapshot(copy, material, isStampLayer));
    }

    /**
     * Flattens base, tip layers and top layer into the live canvas, then drops all layer state.
     * The canvas is cleared first because the composite already contains the base copy of the
     * earlier content. If no composite can be built, the canvas keeps what it had.
     */
    void compositeStampLayers() {
        if (!view.stampLayers || view.brushCanvas == null) return;
        Bitmap composite = buildStampComposite();
        if (composite != null) {
            view.brushCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            view.brushCanvas.drawBitmap(composite, 0f, 0f, null);
        }
        view.stampLayers = false;
        view.activeTips.clear();
        view.layerBitmaps.clear();
        view.layerCanvases.clear();
        view.baseBitmap = null;
        view.topBitmap = null;
        view.topCanvas = null;
        view.compositeBitmap = null;
    }

    /**
     * Stores the buffered points and pressures, plus every brush setting in effect, as a
     * BrushStroke on the layer. With no layer or no points the buffers are cleared and false is
     * returned. Plain strokes and any outlined stroke are marked dirty so resizes replay them; a
     * stamp stroke without outline relies on its snapshot instead.
     */
    boolean commitPendingStroke() {
        if (view.drawingMaterial == null || view.strokePoints.isEmpty()) {
            view.strokePoints.clear();
            view.strokePressures.clear();
            return false;
        }
        BrushStroke stroke = new BrushStroke();
        // Copies, because the view's buffers are cleared below and reused by the next stroke.
        stroke.points = new ArrayList<>(view.strokePoints);
        stroke.pressures = new ArrayList<>(view.strokePressures);
        stroke.renderMode = view.renderMode;
        stroke.tool = toBrushTool(view.brush.tool);
        stroke.width = view.brush.width;
        stroke.minWidth = view.brush.minWidth;
        stroke.opacity = view.brush.opacity;
        stroke.color = view.brush.color;
        stroke.spacing = view.spacing;
        stroke.jitter = view.jitter;
        stroke.spreadMin = view.spreadMin;
        stroke.spreadMax = view.spreadMax;
        stroke.randomScaleEnabled = view.randomScaleEnabled;
        stroke.randomScaleMin = view.randomScaleMin;
        stroke.randomScaleMax = view.randomScaleMax;
        stroke.dashLength = view.dashLength;
        stroke.followsStroke = view.followsStroke;
        stroke.forceUpright = view.forceUpright;
        stroke.randomRotation = view.randomRotation;
        stroke.usesTint = view.usesTint;
        OutlineParams outline = view.outline;
        stroke.outlineEnabled = outline.enabled;
        stroke.outlineSize = outline.size;
        stroke.outlineBlur = outline.blur;
        stroke.outlineSmooth = outline.smooth;
        stroke.outlineColor = outline.color;
        stroke.outlineType = outline.type;
        view.drawingMaterial.addStroke(stroke);
        boolean hasOutline = view.outline.enabled && view.outline.size > 0f;
        view.drawingMaterial.strokesRenderDirty = view.renderMode != BrushStrokeRenderMode.STAMP || hasOutline;
        view.strokePoints.clear();
        view.strokePressures.clear();
        return true;
    }

    /**
     * A stroke with no positive-area bounds ends through finishPlainStroke, which neither draws a
     * final dot nor records the points; any other stroke goes through finishStroke.
     */
    void endStrokeOrCancel() {
        if (!view.strokeActive) return;
        if (view.strokeBounds == null || view.strokeBounds.width() <= 0f || view.strokeBounds.height() <= 0f) {
            finishPlainStroke();
        } else {
            finishStroke();
        }
    }

    /**
     * Resets stroke tracking and re-adopts the flagged layer at the current board size. When the
     * pixel size differs and discardOnResize is set, the layer is removed with all its content.
     * Otherwise its canvas is resized and, if it has only plain strokes marked dirty, they are
     * replayed. Draw bounds are restored from the layer so cropping still works afterwards.
     */
    void rebuildBrushLayer(boolean discardOnResize) {
        view.lastPoint = null;
        view.prevPoint = null;
        view.strokeActive = false;
        int displayW = view.getDrawBoardWidth();
        int displayH = view.getDrawBoardHeight();
        if (displayW <= 0 || displayH <= 0) return;
        float requestedScale = computeRenderScale(displayW, displayH);
        int requestedW = Math.max(1, Math.round(displayW * requestedScale));
        int requestedH = Math.max(1, Math.round(displayH * requestedScale));
        BrushMaterial existing = findDrawingLayer();
        if (existing == null) return;
        // A layer whose canvas no longer matches the board size is dropped when requested
        if ((view.brushCanvasW != requestedW || view.brushCanvasH != requestedH) && discardOnResize) {
            view.getCurrentDrawBoard().removeMaterial(existing);
            view.drawingMaterial = null;
            view.brushBitmap = null;
            view.brushCanvas = null;
            view.brushCanvasW = 0;
            view.brushCanvasH = 0;
            view.drawBounds = null;
            return;
        }
        // Geometry is written before resizeBrushCanvas, and computeRenderScale above has already
        // set view.renderScale, which resizeBrushCanvas stores on the layer.
        view.drawingMaterial = existing;
        existing.getVisibleParams().width = displayW;
        existing.getVisibleParams().height = displayH;
        existing.brushCanvasWidth = requestedW;
        existing.brushCanvasHeight = requestedH;
        existing.brushRenderScale = requestedScale;
        resizeBrushCanvas(existing, requestedW, requestedH);
        boolean hasStampStroke = false;
        for (BrushStroke stroke : existing.strokes) {
            if (stroke.renderMode == BrushStrokeRenderMode.STAMP) {
                hasStampStroke = true;
                break;
            }
        }
        // Stamp strokes are not replayed; only layers made of plain strokes are re-rasterized
        if (!hasStampStroke && existing.strokesRenderDirty && !existing.strokes.isEmpty()) {
            rasterizeStrokes(existing);
            existing.strokesRenderDirty = false;
        }
        if (existing.brushDrawBounds != null && existing.brushDrawBounds.width() > 0f) {
            view.drawBounds = new RectF(existing.brushDrawBounds);
        } else {
            view.drawBounds = null;
        }
    }

    /**
     * Handles one move. The point is mapped to bitmap pixels and smoothed, and the cursor callback
     * receives it mapped back. Each step draws a quadratic from the previous midpoint, through the
     * last sample as control point, to the midpoint between the last and new samples; chaining
     * midpoints keeps the tangent continuous between segments. Stamp brushes place images along
     * that curve, plain brushes stroke it directly.
     */
    void continueStroke(PointF point, MotionEvent event) {
        if (!view.strokeActive || view.brushCanvas == null) return;
        PointF local = smoothPoint(toDrawBoardPoint(point));
        PointF cursor = toCanvasPoint(local);
        view.onStrokeMove(cursor.x, cursor.y, getCursorRadius(event));
        if (hasStampTips()) {
            // After rebuildBrushLayer the last points are null; the first move then places one
            // stamp and starts tracking from there.
            if (view.lastPoint == null || view.prevPoint == null) {
                drawDot(local, event);
                view.lastPoint = local;
                requestRender(false, false);
                view.canvasView.requestRender();
                return;
            }
            // The pending start image waits for the first move, so it can be rotated along the
            // direction the stroke actually heads.
            view.strokeAngle = (float) Math.atan2(local.y - view.lastPoint.y, local.x - view.lastPoint.x);
            if (view.stampPending && view.stampPoint != null) {
                stampBitmap(view.stampPoint, view.strokeAngle, view.stampImage, event);
                view.stampPending = false;
            }
            PointF midpoint = new PointF((view.lastPoint.x + local.x) * 0.5f, (view.lastPoint.y + local.y) * 0.5f);
            drawCurveSegment(view.prevPoint, view.lastPoint, midpoint, event);
            view.prevPoint = midpoint;
            view.lastPoint = local;
            requestRender(false, false);
            view.canvasView.requestRender();
            return;
        }
        // Without previous samples the first point only seeds tracking and draws nothing.
        if (view.lastPoint == null || view.prevPoint == null) {
            view.lastPoint = local;
            view.prevPoint = local;
            return;
        }
        PointF midpoint = new PointF((view.lastPoint.x + local.x) * 0.5f, (view.lastPoint.y + local.y) * 0.5f);
        float width = scaleToCanvas(getBaseStrokeWidth(event));
        int strokeColor = currentStrokeColor();
        Paint basePaint = createStrokePaint(strokeColor, width, event, false);
        Path path = new Path();
        path.moveTo(view.prevPoint.x, view.prevPoint.y);
        path.quadTo(view.lastPoint.x, view.lastPoint.y, midpoint.x, midpoint.y);
        // Dash gap equals dash length. The phase carries across segments and advances by the
        // straight distance from the previous midpoint to the new one, so the pattern continues
        // instead of restarting each segment; example: dash 5, period 10, phase 3, chord 12 gives
        // (3 + 12) % 10 = 5.
        if (view.dashLength > 0f) {
            float dashLen = scaleToCanvas(view.dashLength);
            float gap = dashLen;
            basePaint.setPathEffect(new DashPathEffect(new float[] { dashLen, gap }, view.dashPhase));
            float segmentLength = (float) Math.sqrt(
                    (midpoint.x - view.prevPoint.x) * (midpoint.x - view.prevPoint.x)
                            + (midpoint.y - view.prevPoint.y) * (midpoint.y - view.prevPoint.y));
            float period = dashLen + gap;
            if (period > 0f) view.dashPhase = (view.dashPhase + segmentLength) % period;
        } else {
            basePaint.setPathEffect(null);
        }
        // The outline is drawn first and wider by twice the outline size, so the core covers its
        // middle and only a rim stays visible; the eraser never gets an outline.
        if (view.outline.enabled && view.outline.size > 0f && view.brush.tool != BrushKind.ERASER) {
            float outlineSize = scaleToCanvas(view.outline.size);
            Paint outlinePaint = createStrokePaint(view.outline.color, width + outlineSize * 2f, event, true);
            applyBrushStyle(outlinePaint, outlinePaint.getStrokeWidth() * 0.5f,
                    scaleToCanvas(view.outline.blur), scaleToCanvas(view.outline.smooth),
                    view.outline.type, view.renderScale);
            view.brushCanvas.drawPath(path, outlinePaint);
        }
        view.brushCanvas.drawPath(path, basePaint);
        recordPoint(local, event);
        // Dirty area is the box of the segment's start and end, grown by the full stroke width, or
        // by width plus outline size and blur when an outline is on.
        RectF dirty = new RectF(
                Math.min(view.prevPoint.x, midpoint.x),
                Math.min(view.prevPoint.y, midpoint.y),
                Math.max(view.prevPoint.x, midpoint.x),
                Math.max(view.prevPoint.y, midpoint.y));
        float expand = width;
        if (view.outline.enabled && view.outline.size > 0f) {
            expand = Math.max(expand, width + scaleToCanvas(view.outline.size) + scaleToCanvas(view.outline.blur));
        }
        dirty.inset(-expand, -expand);
        markDirty(dirty);
        view.lastPoint = local;
        view.prevPoint = midpoint;
        requestRender(false, false);
        view.canvasView.requestRender();
    }

    /**
     * Pushes the current pixels to the GL texture. Non-forced calls within 8 ms of the last upload
     * are dropped, not deferred. While an upload is in flight, calls are merged into one pending
     * request that flushPendingRender replays. With stamp layers active the composite is uploaded
     * instead of the raw canvas, and flush also points the material's source at that bitmap.
     */
    void requestRender(boolean force, boolean flush) {
        if (view.drawingMaterial == null || view.brushBitmap == null) {
            clearPendingFlags();
            return;
        }
        long now = System.currentTimeMillis();
        // Non-forced updates are throttled to one every 8 ms
        if (!force && now - view.lastRenderTime < 8) return;
        if (view.renderQueued) {
            view.renderPending = true;
            view.pendingForce = view.pendingForce || force;
            view.pendingFlush = view.pendingFlush || flush;
            return;
        }
        BrushMaterial material = view.drawingMaterial;
        // The generation is captured now; finishStroke increments it, so a non-forced upload
        // queued during a stroke is skipped if that stroke has ended by the time it runs.
        int renderGeneration = view.generation;
        view.lastRenderTime = now;
        Bitmap rendered = view.stampLayers ? buildStampComposite() : view.brushBitmap;
        Bitmap compositeBitmap = rendered == null ? view.brushBitmap : rendered;
        if (compositeBitmap == null || compositeBitmap.isRecycled()) {
            clearPendingFlags();
            return;
        }
        if (flush) material.setSourcePreserveGeometry(new BitmapSource(compositeBitmap));
        CanvasView canvas = view.canvasView;
        RenderCore core = view.renderCore;
        if (canvas == null || core == null) {
            clearPendingFlags();
            return;
        }
        // Set before queueing; only forceTextureUpdate, through flushPendingRender, clears it
        // again.
        view.renderQueued = true;
        if (force) Log.d("MECanvas", "queue force update at " + System.currentTimeMillis() + " uptime=" + SystemClock.uptimeMillis() + " gen=" + renderGeneration);
        canvas.queueEvent(() -> forceTextureUpdate(force, renderGeneration, material, compositeBitmap, core, canvas));
        canvas.requestRender();
    }

    /**
     * Builds one stamp bitmap per character of the text. Newlines are skipped and other whitespace
     * becomes an empty spacer of padding width. Each glyph is drawn with its baseline at padding
     * minus the ascent, which is negative, so the tallest ascender starts padding pixels from the
     * top. With endStamp a final blank of space width times endSpaceScale is added. Null or blank
     * text gives an empty list.
     */
    List createTextStampBitmaps(String text, Typeface typeface, float textSizeCanvas, float padding,
                                int color, boolean endStamp, float endSpaceScale) {
        List bitmaps = new ArrayList();
        if (text == null || text.trim().isEmpty()) {
            return bitmaps;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSizeCanvas);
        paint.setColor(color);
        char[] chars = text.toCharArray();
        for (char ch : chars) {
            if (ch == '\n') continue;
            String ch2 = String.valueOf(ch);
            if (ch2.trim().isEmpty()) {
                bitmaps.add(createSpaceBitmap(paint, padding));
                continue;
            }
            float textWidth = paint.measureText(ch2);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            int w = Math.max(1, Math.round(textWidth + padding * 2f));
            int h = Math.max(1, Math.round(textHeight + padding * 2f));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(ch2, padding, padding - metrics.ascent, paint);
            bitmaps.add(bitmap);
        }
        if (endStamp) {
            float spaceWidth = paint.measureText(" ");
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            int w = Math.max(1, Math.round(spaceWidth * Math.max(0f, endSpaceScale) + padding * 2f));
            int h = Math.max(1, Math.round(textHeight + padding * 2f));
            bitmaps.add(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
        return bitmaps;
    }

    /**
     * In stamp mode every tip is rendered for each dab, optionally reversed, and stampAt pairs
     * them index by index with the tip layers. Otherwise one tip is picked: at random, or
     * round-robin through stampIndex, so three tips give 0, 1, 2, 0 and so on. An empty tip list
     * gives an empty result.
     */
    List getStampBitmaps(float targetSize) {
        List result = new ArrayList();
        if (view.stampMode && !view.stampTips.isEmpty()) {
            for (MECanvas.StampTip tip : (List<MECanvas.StampTip>) view.stampTips) {
                Bitmap bitmap = tip.render(targetSize);
                if (bitmap != null) result.add(bitmap);
            }
            if (view.reverseStamps) Collections.reverse(result);
            return result;
        }
        if (view.stampTips.isEmpty()) return result;
        if (view.stampOrder == MECanvas.StampOrder.RANDOM) {
            int index = (int) (Math.random() * view.stampTips.size());
            Bitmap bitmap = ((MECanvas.StampTip) view.stampTips.get(index)).render(targetSize);
            if (bitmap != null) result.add(bitmap);
            return result;
        }
        MECanvas.StampTip tip = (MECanvas.StampTip) view.stampTips.get(view.stampIndex % view.stampTips.size());
        view.stampIndex = (view.stampIndex + 1) % view.stampTips.size();
        Bitmap bitmap = tip.render(targetSize);
        if (bitmap != null) result.add(bitmap);
        return result;
    }

    /**
     * Always clears previous layer state first. Layers are built only in stamp mode with at least
     * two tips and a live bitmap: an immutable copy of the current content as base, one
     * transparent layer per tip and a top layer for start and end images. stampLayers is switched
     * on only when layer and tip counts agree.
     */
    void setupStampLayers() {
        view.stampLayers = false;
        view.activeTips.clear();
        view.layerBitmaps.clear();
        view.layerCanvases.clear();
        view.baseBitmap = null;
        view.topBitmap = null;
        view.topCanvas = null;
        if (!view.stampMode || view.stampTips.size() <= 1 || view.brushBitmap == null) return;
        int w = view.brushBitmap.getWidth();
        int h = view.brushBitmap.getHeight();
        if (w <= 0 || h <= 0) return;
        Bitmap.Config config = view.brushBitmap.getConfig() != null
                ? view.brushBitmap.getConfig()
                : Bitmap.Config.ARGB_8888;
        view.baseBitmap = view.brushBitmap.copy(config, false);
        List tips = new ArrayList(view.stampTips);
        if (view.reverseStamps) Collections.reverse(tips);
        view.activeTips.addAll(tips);
        // One layer per stamp tip, composited in reverse order over the base
        for (int i = 0; i < tips.size(); i++) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.layerBitmaps.add(bitmap);
            view.layerCanvases.add(new Canvas(bitmap));
        }
        view.topBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.topCanvas = new Canvas(view.topBitmap);
        view.stampLayers = view.layerCanvases.size() == view.activeTips.size();
    }

    /**
     * Redraws all recorded strokes into a new blank bitmap of the layer's stored canvas size, and
     * adopts the layer's render scale into view.renderScale so widths convert at the scale the
     * points were recorded in. Stamp strokes come back as plain filled circles at their dab
     * centres, not as images. Bounds are collected from all drawn shapes and stored on the layer.
     */
    void rasterizeStrokes(BrushMaterial material) {
        if (material == null) return;
        int canvasW = Math.max(1, Math.round(material.brushCanvasWidth));
        int height = Math.max(1, Math.round(material.brushCanvasHeight));
        // Both sizes are at least 1 after the rounding above, so this returns for any side of
        // exactly one pixel.
        if (canvasW <= 1 || height <= 1) return;
        view.brushBitmap = Bitmap.createBitmap(canvasW, height, Bitmap.Config.ARGB_8888);
        view.brushCanvas = new Canvas(view.brushBitmap);
        view.brushCanvasW = canvasW;
        view.brushCanvasH = height;
        view.renderScale = Math.max(0.01f, material.brushRenderScale);
        RectF bounds = null;
        for (BrushStroke stroke : material.strokes) {
            if (stroke.points.isEmpty()) continue;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            boolean stamp = stroke.renderMode == BrushStrokeRenderMode.STAMP;
            paint.setStyle(stamp ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(getStrokeArgbColor(stroke));
            if (stroke.tool == BrushTool.ERASER) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else if (stroke.tool == BrushTool.PENCIL) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            } else {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
            // Stamp strokes use full pressure for a uniform circle size.
            if (stamp) {
                float w = getStrokeWidthAt(stroke, 1f);
                paint.setStrokeWidth(w);
                float r = w * 0.5f;
                for (BrushMaterial.PointF point : stroke.points) {
                    view.brushCanvas.drawCircle(point.x, point.y, r, paint);
                    bounds = expandDirtyRect(bounds, point.x, point.y, r);
                }
                continue;
            }
            // A single-point stroke is a tap and is redrawn as one dot.
            if (stroke.points.size() == 1) {
                float pressure = getPressureAt(stroke, 0);
                BrushMaterial.PointF point = stroke.points.get(0);
                float radius = drawStrokeDot(view.brushCanvas, stroke, point, pressure, paint);
                bounds = expandDirtyRect(bounds, point.x, point.y, radius);
                continue;
            }
            // The first point gets a dot so the stroke start is covered before the first midpoint
            // segment, matching the live path, where a stroke's start is stroked from its first
            // point.
            BrushMaterial.PointF first = stroke.points.get(0);
            float firstRadius = drawStrokeDot(view.brushCanvas, stroke, first, getPressureAt(stroke, 0), paint);
            bounds = expandDirtyRect(bounds, first.x, first.y, firstRadius);
            BrushMaterial.PointF prevPoint = stroke.points.get(0);
            float prevPressure = getPressureAt(stroke, 0);
            BrushMaterial.PointF prevMid = prevPoint;
            for (int i = 1; i < stroke.points.size(); i++) {
                BrushMaterial.PointF currentPoint = stroke.points.get(i);
                float currentPressure = getPressureAt(stroke, i);
                // Each segment uses the average of its two endpoint pressures, so width changes
                // gradually between samples.
                float pressure = (prevPressure + currentPressure) * 0.5f;
                float width = getStrokeWidthAt(stroke, pressure);
                paint.setStrokeWidth(width);
                // The dash phase starts at 0 in every segment here.
                if (stroke.dashLength > 0f) {
                    float dashLen = stroke.dashLength * view.renderScale;
                    float gap = dashLen;
                    paint.setPathEffect(new DashPathEffect(new float[] { dashLen, gap }, 0f));
                } else {
                    paint.setPathEffect(null);
                }
                float midX = (prevPoint.x + currentPoint.x) * 0.5f;
                float midY = (prevPoint.y + currentPoint.y) * 0.5f;
                Path path = new Path();
                path.moveTo(prevMid.x, prevMid.y);
                path.quadTo(prevPoint.x, prevPoint.y, midX, midY);
                float outlineRadius = 0f;
                if (stroke.outlineEnabled && stroke.outlineSize > 0f && stroke.tool != BrushTool.ERASER) {
                    float outlineSize = stroke.outlineSize * view.renderScale;
                    float outlineWidth = width + outlineSize * 2f;
                    Paint outline = new Paint(paint);
                    outline.setColor(stroke.outlineColor);
                    outline.setStrokeWidth(outlineWidth);
                    outlineRadius = outlineWidth * 0.5f;
                    applyBrushStyle(outline, outlineRadius, stroke.outlineBlur * view.renderScale,
                            stroke.outlineSmooth * view.renderScale, stroke.outlineType, view.renderScale);
                    view.brushCanvas.drawPath(path, outline);
                }
                view.brushCanvas.drawPath(path, paint);
                float segmentRadius = Math.max(width * 0.5f, outlineRadius);
                // Bounds grow at each segment's end point by the wider of core and outline
                // half-widths.
                bounds = expandDirtyRect(bounds, currentPoint.x, currentPoint.y, segmentRadius);
                prevMid = new BrushMaterial.PointF(midX, midY);
                prevPoint = currentPoint;
                prevPressure = currentPressure;
            }
        }
        material.setSourcePreserveGeometry(new BitmapSource(view.brushBitmap));
        if (bounds != null) material.brushDrawBounds = new RectF(bounds);
    }

    /**
     * Points and pressures are appended together so their indices stay aligned; getPressureAt
     * relies on this. Pressure is 1 unless pressure input is enabled and an event exists.
     */
    void recordPoint(PointF point, MotionEvent event) {
        view.strokePoints.add(new BrushMaterial.PointF(point.x, point.y));
        float pressure = 1.0f;
        if (view.brush.pressureEnabled && event != null) pressure = getPressure(event);
        view.strokePressures.add(pressure);
    }

    /**
     * strokeBounds covers only the current stroke and is reset when a stroke begins; drawBounds
     * grows over the layer's whole life and drives cropping and snapshots. The input is copied the
     * first time, so later unions never change the caller's rect.
     */
    void markDirty(RectF bounds) {
        if (bounds == null) return;
        if (view.strokeBounds == null) view.strokeBounds = new RectF(bounds);
        else view.strokeBounds.union(bounds);
        if (view.drawBounds == null) view.drawBounds = new RectF(bounds);
        else view.drawBounds.union(bounds);
    }

    /**
     * Requests one frame per animation frame for the given number of frames; finishStroke uses 3
     * so late uploads still reach the screen. Zero or negative does nothing.
     */
    void scheduleRender(int attempts) {
        if (attempts <= 0) return;
        view.canvasView.postOnAnimation(() -> scheduleRenderRetry(attempts));
    }

    void setColor(int c) {
        view.brush.color = c;
    }

    /**
     * Starts a stroke. Rendering switches to continuous while drawing. A running overlay is
     * finished before the layer is fetched, and drawing is cancelled if no canvas is available.
     * Stamp brushes snapshot the existing content before drawing; plain brushes rebind the
     * material to the live bitmap. Stroke tracking is then reset, and setupStampLayers runs last
     * because it copies the current bitmap as its base.
     */
    void beginStroke(PointF point, MotionEvent event) {
        if (!view.canDraw()) return;
        view.canvasView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        if (view.overlayController != null) view.finishOverlay();
        ImageMaterial material = ensureBrushMaterial();
        if (material == null || view.brushCanvas == null) {
            view.overlayActive = false;
            return;
        }
        if (hasStampTips()) snapshotBrushAsync();
        else if (view.brushBitmap != null) material.setSourcePreserveGeometry(new BitmapSource(view.brushBitmap));
        view.overlayActive = false;
        if (view.overlayController != null) {
            view.overlayController.beginOverlay();
            view.overlayActive = true;
        }
        bumpLayerIndex();
        view.strokeActive = true;
        view.smoothed = null;
        PointF local = toDrawBoardPoint(point);
        local = smoothPoint(local);
        view.lastPoint = local;
        view.prevPoint = local;
        view.distance = 0f;
        view.stampIndex = 0;
        view.strokePoints.clear();
        view.strokePressures.clear();
        view.renderMode = hasStampTips() ? BrushStrokeRenderMode.STAMP : BrushStrokeRenderMode.STROKE;
        view.strokeBounds = null;
        view.dashPhase = 0f;
        view.stampPending = false;
        view.stampPoint = null;
        view.strokeAngle = 0f;
        // Plain strokes record their first point here; stamp strokes record a point at each dab in
        // stampAt instead.
        if (!hasStampTips()) recordPoint(local, event);
        // The start image is only remembered here; continueStroke or finishStroke draws it once a
        // direction is known.
        if (hasStampTips() && view.stampImage != null) {
            view.stampPending = true;
            view.stampPoint = new PointF(local.x, local.y);
        }
        setupStampLayers();
        requestRender(false, false);
        view.canvasView.requestRender();
        PointF cursor = toCanvasPoint(local);
        view.onStrokeStart(cursor.x, cursor.y, getCursorRadius(event));
    }

    /**
     * Null means no dashes; negative lengths are clamped to 0.
     */
    void setDashLength(Float length) {
        view.dashLength = Math.max(0f, length != null ? length : 0f);
    }

    void setMinWidth(float minWidth) {
        view.brush.minWidth = Math.max(0f, minWidth);
    }

    /**
     * Kept in 0..1 because the colour formulas multiply alpha by it.
     */
    void setOpacity(float opacity) {
        view.brush.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    /**
     * Stores the given object itself, so switching outline off for multi-tip brushes also changes
     * the caller's params. Null is ignored and the previous outline stays.
     */
    void setOutline(OutlineParams params) {
        if (params == null) return;
        view.outline = params;
        if (view.stampTips.size() > 1) view.outline.enabled = false;
    }

    /**
     * Offset by a random distance between the spread limits in canvas pixels, with a random sign:
     * spread 10..20 at scale 0.5 gives 5..10 px. With followsStroke the direction is perpendicular
     * to the stroke angle, otherwise any direction. A maximum of zero or less gives no offset.
     */
    PointF randomScatterOffset(float angle) {
        float minSize = scaleToCanvas(view.spreadMin);
        float maxSize = scaleToCanvas(view.spreadMax);
        if (maxSize <= 0f) return new PointF(0f, 0f);
        float min = Math.min(minSize, maxSize);
        float max = Math.max(minSize, maxSize);
        float sign = Math.random() < 0.5 ? -1f : 1f;
        float amount = (float) (min + Math.random() * (max - min)) * sign;
        float dir = view.followsStroke ? angle + (float) (Math.PI * 0.5) : (float) (Math.random() * Math.PI * 2);
        return new PointF((float) Math.cos(dir) * amount, (float) Math.sin(dir) * amount);
    }

    void setStampSize(float size) {
        view.stampSize = Math.max(0f, size);
    }

    /**
     * Ends a stroke that drew nothing worth keeping: no final dot, no end stamp and no recorded
     * stroke. The generation still increments, so in-flight non-forced uploads are skipped. Stamp
     * layers are flattened, the overlay ends, and the layer is removed if it is empty.
     */
    void finishPlainStroke() {
        if (!view.strokeActive) return;
        view.strokeActive = false;
        view.onStrokeFinished();
        view.generation++;
        view.lastPoint = null;
        view.prevPoint = null;
        view.smoothed = null;
        view.strokePoints.clear();
        view.strokePressures.clear();
        view.strokeBounds = null;
        view.dashPhase = 0f;
        view.stampPending = false;
        view.stampPoint = null;
        view.strokeAngle = 0f;
        view.distance = 0f;
        if (view.stampLayers) compositeStampLayers();
        if (view.overlayActive && view.overlayController != null) view.overlayController.endOverlay();
        view.overlayActive = false;
        removeEmptyMaterial();
        view.canvasView.requestRender();
        view.postDelayed(this::resetRenderModeIfIdle, 200);
    }

    /**
     * Images for the start and end of each stroke; null leaves that end without an image.
     */
    void setStampBitmaps(Bitmap start, Bitmap end) {
        view.stampImage = start;
        view.stampEndImage = end;
    }

    /**
     * Draws base, then tip layers from last to first, so the first tip's layer ends up on top,
     * then the top layer. The same bitmap is reused while the size stays the same, so the returned
     * bitmap is overwritten by the next call. Returns null when stamp layers are off or the base
     * is missing.
     */
    Bitmap buildStampComposite() {
        if (!view.stampLayers || view.baseBitmap == null) return null;
        int width = view.baseBitmap.getWidth();
        int height = view.baseBitmap.getHeight();
        if (width <= 0 || height <= 0) return null;
        if (view.compositeBitmap == null || view.compositeBitmap.getWidth() != width || view.compositeBitmap.getHeight() != height) {
            view.compositeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(view.compositeBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(view.baseBitmap, 0f, 0f, null);
        for (int i = view.layerBitmaps.size() - 1; i >= 0; i--) {
            Bitmap layer = (Bitmap) view.layerBitmaps.get(i);
            if (layer != null) canvas.drawBitmap(layer, 0f, 0f, null);
        }
        if (view.topBitmap != null) canvas.drawBitmap(view.topBitmap, 0f, 0f, null);
        return view.compositeBitmap;
    }

    void setStampMode(boolean enabled, boolean reverseOrder) {
        view.stampMode = enabled;
        view.reverseStamps = reverseOrder;
    }

    /**
     * Replaces all stamp tips, dropping null or empty bitmaps. Spacing changes only when given.
     * Spread and random-scale pairs are reordered so min never exceeds max, with floors of 0 and
     * 0.01: spread 8, 3 becomes 3..8. forceUpright turns random rotation off. The stamp index
     * restarts at 0.
     */
    void configureBrush(List tips, MECanvas.StampOrder order, Float spacing, float sizeScale, float jitter,
                        float spreadMin, float spreadMax, boolean randomScale, float scaleMin, float scaleMax,
                        boolean followsStroke, boolean forceUpright, boolean randomRotation, boolean usesTint) {
        view.stampTips.clear();
        if (tips != null) {
            for (Bitmap bitmap : (List<Bitmap>) tips) {
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    view.stampTips.add(new MECanvas.StampTip(bitmap));
                }
            }
        }
        view.stampOrder = order != null ? order : MECanvas.StampOrder.SEQUENTIAL;
        view.stampIndex = 0;
        if (spacing != null) view.spacing = Math.max(0f, spacing);
        view.spreadMin = Math.max(0f, Math.min(spreadMin, spreadMax));
        view.spreadMax = Math.max(0f, Math.max(spreadMin, spreadMax));
        view.stampSizeScale = Math.max(0.1f, sizeScale);
        view.jitter = Math.max(0f, jitter);
        view.followsStroke = followsStroke;
        view.forceUpright = forceUpright;
        view.randomRotation = !forceUpright && randomRotation;
        view.usesTint = usesTint;
        view.randomScaleEnabled = randomScale;
        view.randomScaleMin = Math.max(0.01f, Math.min(scaleMin, scaleMax));
        view.randomScaleMax = Math.max(0.01f, Math.max(scaleMin, scaleMax));
        view.refreshStamps();
    }

    /**
     * Trims the layer to its drawn area and updates its geometry to match. A finished layer, or
     * one with no live bitmap, is cut from its PNG snapshot; otherwise from the live bitmap.
     * Example: canvas 1000x800 at scale 0.5 (board 2000x1600), crop 100,100 to 300,200: centre
     * 200,150 gives x = 400 - 1000 = -600, y = 800 - 300 = 500, and a visible size of 400x200
     * board units.
     */
    void cropBrushBounds(BrushMaterial layer) {
        if (layer == null) return;
        RectF dirty = layer.brushDrawBounds != null ? new RectF(layer.brushDrawBounds) : null;
        if (dirty == null || dirty.width() <= 1f || dirty.height() <= 1f) return;
        float canvasW = layer.brushCanvasWidth;
        float canvasH = layer.brushCanvasHeight;
        if (canvasW <= 1f || canvasH <= 1f) return;
        Bitmap source = null;
        if (layer.brushImageData != null && (view.drawingMaterial != layer || view.brushBitmap == null)) {
            try {
                source = BitmapFactory.decodeByteArray(layer.brushImageData, 0, layer.brushImageData.length);
            } catch (Exception _e) {
                source = null;
            }
        }
        if (source == null) source = view.brushBitmap != null ? view.brushBitmap : layer.getBitmap();
        if (source == null) return;
        // The source may have a different size from the canvas the bounds were measured in, so
        // these ratios map bounds to source pixels.
        float sx = source.getWidth() / canvasW;
        float sy = source.getHeight() / canvasH;
        int sourceW = source.getWidth();
        int sourceH = source.getHeight();
        // Floor and ceil round outwards so edge pixels that are partly covered are kept, and the
        // results are then clamped to the source.
        int left = Math.max(0, (int) Math.floor(dirty.left * sx));
        int top = Math.max(0, (int) Math.floor(dirty.top * sy));
        int right = Math.min(sourceW, (int) Math.ceil(dirty.right * sx));
        int bottom = Math.min(sourceH, (int) Math.ceil(dirty.bottom * sy));
        int cropW = right - left;
        int cropH = bottom - top;
        if (cropW <= 1 || cropH <= 1 || left >= sourceW || top >= sourceH) return;
        if (left + cropW > sourceW) cropW = sourceW - left;
        if (top + cropH > sourceH) cropH = sourceH - top;
        if (cropW <= 1 || cropH <= 1) return;
        Bitmap cropped = Bitmap.createBitmap(source, left, top, cropW, cropH);
        // A mutable copy, because the crop may share pixels with the source and the new canvas
        // must be able to draw into it.
        Bitmap trimmed = cropped.getConfig() != null
                ? cropped.copy(cropped.getConfig(), true)
                : cropped.copy(Bitmap.Config.ARGB_8888, true);
        if (trimmed == null) return;
        float scaleBefore = Math.max(0.01f, layer.brushRenderScale);
        view.brushBitmap = trimmed;
        view.brushCanvas = new Canvas(view.brushBitmap);
        view.brushCanvasW = trimmed.getWidth();
        view.brushCanvasH = trimmed.getHeight();
        layer.setSourcePreserveGeometry(new BitmapSource(trimmed));
        // The crop rect is mapped back to canvas units, so brushCanvasWidth and Height hold the
        // trimmed size in the original scale.
        RectF cropRect = new RectF(left / sx, top / sy, left / sx + cropW / sx, top / sy + cropH / sy);
        layer.brushCanvasWidth = cropRect.width();
        layer.brushCanvasHeight = cropRect.height();
        layer.brushDrawBounds = new RectF(0f, 0f, cropRect.width(), cropRect.height());
        float logicalW = canvasW / scaleBefore;
        float logicalH = canvasH / scaleBefore;
        // Offset of the cropped area's centre from the board centre, in board units
        float translateX = cropRect.centerX() / scaleBefore - logicalW * 0.5f;
        float translateY = logicalH * 0.5f - cropRect.centerY() / scaleBefore;
        layer.getVisibleParams().width = Math.max(1, Math.round(cropRect.width() / scaleBefore));
        layer.getVisibleParams().height = Math.max(1, Math.round(cropRect.height() / scaleBefore));
        layer.getVisibleParams().x = translateX;
        layer.getVisibleParams().y = translateY;
        // The snapshot is re-encoded from the trimmed bitmap so later resizes and crops start from
        // the cut content; an encoding failure leaves the previous bytes in place.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            trimmed.compress(Bitmap.CompressFormat.PNG, 100, out);
            layer.brushImageData = out.toByteArray();
            layer.strokesRenderDirty = false;
        } catch (Exception _e) {
        }
    }

    /**
     * Null falls back to PEN; the view is told about every change.
     */
    void setTool(BrushKind tool) {
        view.brush.tool = tool != null ? tool : BrushKind.PEN;
        view.onToolChanged(view.brush.tool);
    }

    void setPressureEnabled(boolean enabled) {
        view.brush.pressureEnabled = enabled;
    }

    /**
     * Widths below 1 board unit are raised to 1.
     */
    void setWidth(float width) {
        view.brush.width = Math.max(1f, width);
    }

    /**
     * Removes the layer only when it holds no strokes, no snapshot and no positive-area bounds,
     * meaning nothing was drawn into it. Then all live canvas references are cleared so the next
     * stroke creates a fresh layer.
     */
    void removeEmptyMaterial() {
        if (view.drawingMaterial == null) return;
        if (!view.drawingMaterial.strokes.isEmpty()) return;
        if (view.drawingMaterial.brushImageData != null) return;
        if (view.strokeBounds != null && view.strokeBounds.width() > 0f && view.strokeBounds.height() > 0f) return;
        if (view.drawBounds != null && view.drawBounds.width() > 0f && view.drawBounds.height() > 0f) return;
        view.getCurrentDrawBoard().removeMaterial(view.drawingMaterial);
        view.drawingMaterial = null;
        view.brushBitmap = null;
        view.brushCanvas = null;
        view.brushCanvasW = 0;
        view.brushCanvasH = 0;
        view.strokeBounds = null;
        view.drawBounds = null;
    }

    /**
     * Marks a single point: stamp brushes place one unrotated stamp; plain brushes draw a filled
     * circle at the point's width, with a wider outline circle underneath when enabled.
     * finishStroke calls this with no event, so a tap is drawn at full width.
     */
    void drawDot(PointF local, MotionEvent event) {
        if (view.brushCanvas == null) return;
        if (hasStampTips()) {
            stampAt(local, 0f, event);
            return;
        }
        float width = scaleToCanvas(getBaseStrokeWidth(event));
        float radius = Math.max(0.5f, width * 0.5f);
        RectF bounds = new RectF(local.x - radius, local.y - radius, local.x + radius, local.y + radius);
        Paint paint = createStrokePaint(currentStrokeColor(), width, event, false);
        paint.setStyle(Paint.Style.FILL);
        if (view.outline.enabled && view.outline.size > 0f && view.brush.tool != BrushKind.ERASER) {
            float outlineSize = scaleToCanvas(view.outline.size);
            float outlineRadius = radius + outlineSize;
            RectF outlineRect = new RectF(local.x - outlineRadius, local.y - outlineRadius,
                    local.x + outlineRadius, local.y + outlineRadius);
            Paint outline = createStrokePaint(view.outline.color, outlineRadius * 2f, event, true);
            outline.setStyle(Paint.Style.FILL);
            applyBrushStyle(outline, outlineRadius, scaleToCanvas(view.outline.blur),
                    scaleToCanvas(view.outline.smooth), view.outline.type, view.renderScale);
            view.brushCanvas.drawOval(outlineRect, outline);
        }
        view.brushCanvas.drawOval(bounds, paint);
        markDirty(bounds);
        recordPoint(local, event);
    }

    /**
     * Splits the quadratic into straight chords and passes each to interpolateSegment. The count
     * is the straight p0-p2 length divided by the spacing, but at least 6: length 100 with spacing
     * 10 gives 10 chords. A segment shorter than 0.001 px only adds its length to the carried
     * distance.
     */
    void drawCurveSegment(PointF p0, PointF p1, PointF p2, MotionEvent event) {
        if (p0 == null || p1 == null || p2 == null) return;
        float dx = p2.x - p0.x;
        float dy = p2.y - p0.y;
        float baseLength = (float) Math.sqrt(dx * dx + dy * dy);
        if (baseLength <= 0.001f) {
            view.distance += baseLength;
            return;
        }
        // Default spacing is half the brush width in canvas pixels, at least 1; a positive stamp
        // spacing setting replaces it.
        float spacing = Math.max(1f, scaleToCanvas(getBaseStrokeWidth(event)) * 0.5f);
        if (view.spacing > 0f) spacing = scaleToCanvas(view.spacing);
        int samples = Math.max(6, (int) (baseLength / Math.max(1f, spacing)));
        PointF previous = new PointF(p0.x, p0.y);
        for (int i = 1; i <= samples; i++) {
            float t = (float) i / samples;
            float sx = quadraticBezier(p0.x, p1.x, p2.x, t);
            float sy = quadraticBezier(p0.y, p1.y, p2.y, t);
            PointF current = new PointF(sx, sy);
            interpolateSegment(previous, current, event);
            previous = current;
        }
    }

    /**
     * Places one dab. Size is the brush width times the stamp size scale, times a random factor
     * when enabled. The position gets uniform jitter in x and y plus the scatter offset. With
     * forceUpright, an angle pointing left (cos < 0) is turned by π so the image is never upside
     * down. Random rotation then adds a full random turn.
     */
    void stampAt(PointF point, float rotation, MotionEvent event) {
        if (view.brushCanvas == null) return;
        float scaleMultiplier = view.stampSizeScale;
        if (view.randomScaleEnabled && view.randomScaleMax > view.randomScaleMin) {
            scaleMultiplier *= view.randomScaleMin + (float) Math.random() * (view.randomScaleMax - view.randomScaleMin);
        }
        float size = Math.max(1f, scaleToCanvas(getBaseStrokeWidth(event)) * scaleMultiplier);
        List bitmaps = getStampBitmaps(size);
        if (bitmaps.isEmpty()) return;
        PointF offset = randomScatterOffset(rotation);
        float jitter = scaleToCanvas(view.jitter);
        float jx = jitter > 0f ? (float) (Math.random() * 2.0 - 1.0) * jitter : 0f;
        float jy = jitter > 0f ? (float) (Math.random() * 2.0 - 1.0) * jitter : 0f;
        float baseRotation = view.followsStroke ? rotation : 0f;
        if (view.forceUpright) {
            baseRotation = view.followsStroke
                    ? (Math.cos(baseRotation) < 0.0 ? (float) (baseRotation + Math.PI) : baseRotation)
                    : 0f;
        }
        if (view.randomRotation) baseRotation += (float) (Math.random() * Math.PI * 2);
        float cx = point.x + jx + offset.x;
        float cy = point.y + jy + offset.y;
        float half = size * 0.5f;
        // The dab is recorded at its final, scattered centre, so a replay puts circles where the
        // stamps actually landed.
        markDirty(new RectF(cx - half, cy - half, cx + half, cy + half));
        recordPoint(new PointF(cx, cy), event);
        Paint paint = createStampPaint(currentStrokeColor());
        // With tip layers, the i-th rendered tip goes into the i-th layer; extra bitmaps or layers
        // without a partner are skipped.
        if (view.stampLayers && !view.layerCanvases.isEmpty()) {
            int count = Math.min(view.layerCanvases.size(), bitmaps.size());
            for (int i = 0; i < count; i++) {
                Bitmap bitmap = (Bitmap) bitmaps.get(i);
                Canvas layerCanvas = (Canvas) view.layerCanvases.get(i);
                if (bitmap == null || layerCanvas == null) continue;
                // Rendered tips may differ from the dab size, for example when round-robin
                // rendering produced another size, so they are rescaled to a square of the exact
                // size.
                if (bitmap.getWidth() != (int) size || bitmap.getHeight() != (int) size) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(size)),
                            Math.max(1, Math.round(size)), true);
                }
                layerCanvas.save();
                layerCanvas.translate(cx, cy);
                if (baseRotation != 0f) layerCanvas.rotate((float) Math.toDegrees(baseRotation));
                if (view.usesTint) {
                    layerCanvas.drawBitmap(bitmap, -half, -half, paint);
                } else {
                    Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    alphaPaint.setAlpha(Color.alpha(currentStrokeColor()));
                    alphaPaint.setXfermode(new PorterDuffXfermode(blendModeForTool()));
                    layerCanvas.drawBitmap(bitmap, -half, -half, alphaPaint);
                }
                layerCanvas.restore();
            }
            return;
        }
        // Without layers, every returned tip is drawn straight onto the canvas at the same centre
        // and rotation.
        for (Object item : bitmaps) {
            Bitmap bitmap = (Bitmap) item;
            if (bitmap == null) continue;
            if (bitmap.getWidth() != (int) size || bitmap.getHeight() != (int) size) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(size)),
                        Math.max(1, Math.round(size)), true);
            }
            view.brushCanvas.save();
            view.brushCanvas.translate(cx, cy);
            if (baseRotation != 0f) view.brushCanvas.rotate((float) Math.toDegrees(baseRotation));
            if (view.usesTint) {
                view.brushCanvas.drawBitmap(bitmap, -half, -half, paint);
            } else {
                Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                alphaPaint.setAlpha(Color.alpha(currentStrokeColor()));
                alphaPaint.setXfermode(new PorterDuffXfermode(blendModeForTool()));
                view.brushCanvas.drawBitmap(bitmap, -half, -half, alphaPaint);
            }
            view.brushCanvas.restore();
        }
    }

    /**
     * Ends a stroke that drew something. The generation goes up first, so later uploads must be
     * forced to get past forceTextureUpdate's generation check; both branches below use forced,
     * flushed uploads. A stroke with no drawn bounds gets a dot at its last point. Stamp brushes
     * draw any pending start image and the end image, then flatten their layers before uploading
     * and snapshotting.
     */
    void finishStroke() {
        if (!view.strokeActive) return;
        view.strokeActive = false;
        view.onStrokeFinished();
        view.generation++;
        if (view.strokeBounds == null && view.lastPoint != null) drawDot(view.lastPoint, null);
        if (hasStampTips()) {
            if (view.stampPending && view.stampPoint != null) {
                stampBitmap(view.stampPoint, view.strokeAngle, view.stampImage, null);
                view.stampPending = false;
            }
            if (view.lastPoint != null) {
                stampBitmap(view.lastPoint, view.strokeAngle, view.stampEndImage, null);
                Log.d("MECanvas", "end stamp rendered at " + System.currentTimeMillis()
                    + " uptime=" + SystemClock.uptimeMillis());
            }
        }
        if (hasStampTips()) {
            compositeStampLayers();
            requestRender(true, true);
            // The snapshot copies the flattened canvas, so it has to come after
            // compositeStampLayers.
            snapshotBrushAsync();
            view.canvasView.requestRender();
            scheduleRender(3);
            Log.d("MECanvas", "endBrushStroke queued force update at " + System.currentTimeMillis()
                + " uptime=" + SystemClock.uptimeMillis());
            view.postDelayed(this::forceRenderAndFlush, 50);
        }
        // Recording the stroke happens after the final dot and stamps, so those points are
        // included in it.
        boolean changed = commitPendingStroke();
        if (view.drawingMaterial != null) {
            Log.d("MECanvas", "endStroke: brushId=" + view.drawingMaterial.getId()
                    + " strokes=" + view.drawingMaterial.strokes.size());
        }
        view.lastPoint = null;
        view.prevPoint = null;
        view.smoothed = null;
        // Plain strokes upload and snapshot only after recordPoint has added the final points, so
        // the snapshot matches the recorded stroke.
        if (!hasStampTips()) {
            requestRender(true, true);
            snapshotBrushAsync();
        }
        // The overlay ends here only when no stroke was recorded.
        if (!changed && view.overlayActive && view.overlayController != null) {
            view.overlayController.endOverlay();
        }
        view.overlayActive = false;
        removeEmptyMaterial();
        view.canvasView.requestRender();
        view.postDelayed(this::resetRenderModeIfIdleLater, 200);
    }

    /**
     * Places dabs at even spacing along a straight chord, carrying the leftover distance in
     * view.distance between calls so spacing stays even across chords. Example: spacing 10,
     * leftover 4 and a chord of 25 give a total of 29 and 2 dabs, at 6 and 16 along the chord,
     * leaving 9 for the next one.
     */
    void interpolateSegment(PointF p0, PointF p1, MotionEvent event) {
        if (p0 == null || p1 == null) return;
        float dx = p1.x - p0.x;
        float dy = p1.y - p0.y;
        float segmentLength = (float) Math.sqrt(dx * dx + dy * dy);
        if (segmentLength <= 0.001f) {
            view.distance += segmentLength;
            return;
        }
        float spacing = Math.max(1f, scaleToCanvas(getBaseStrokeWidth(event)) * 0.5f);
        if (view.spacing > 0f) spacing = scaleToCanvas(view.spacing);
        float totalDistance = view.distance + segmentLength;
        // A total under one spacing places nothing; the length is only added to the leftover.
        int steps = (int) (totalDistance / spacing);
        if (steps <= 0) {
            view.distance = totalDistance;
            return;
        }
        float angle = (float) Math.atan2(dy, dx);
        float nextDistance = spacing - view.distance;
        for (int i = 0; i < steps; i++) {
            // Capped at 1 so a dab never lands past the chord's end point.
            float ratio = Math.min(1f, nextDistance / segmentLength);
            float x = p0.x + dx * ratio;
            float y = p0.y + dy * ratio;
            stampAt(new PointF(x, y), angle, event);
            nextDistance += spacing;
        }
        view.distance = totalDistance % spacing;
    }
}
