/*
 * Hosts a GLSurfaceView that renders the board through RenderCore when asked, a selection frame
 * placed as a child view, and a brush cursor drawn in dispatchDraw. Touches go to
 * MaterialGestureHandler, which calls back into the package-private methods here to select,
 * transform, zoom, pan and draw. The many drawing fields are state shared with StrokeRenderer, and
 * bitmap-heavy board edits are passed to MECanvasController and a single worker thread. Replacing
 * the board queues the new board onto the GL thread and requests a render, because the surface
 * renders only when dirty. Undo runs through CanvasHistory, which calls restoreBoard.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.OutlineParams;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.utils.graphics.RenderCore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.canvas.CanvasExporter;
import app.canvas.EglRenderThread;

/**
 * The multi-layer editing canvas: a GL surface that draws the DrawBoard, with the snap guides, the
 * vector-shape anchor handles and the selection frame laid over it. Board coordinates have their
 * origin at the board's centre and y pointing up; the board is fitted into the view and can be
 * zoomed and panned.
 */
public class MECanvas extends FrameLayout {

    public interface MaterialCallback {
        void onResult(ImageMaterial material);
    }

    public interface TextEditListener {
        void onEditText(TextMaterial material);
    }

    public interface LockedForegroundListener {
        void onLockedForegroundTapped();
    }

    public interface GestureEndListener {
        void onGestureEnd();
    }

    /** An outside tool (e.g. the reshape panel) that takes over the canvas gestures. */
    public interface GestureDelegate {
        boolean onScroll(float distanceX, float distanceY, MotionEvent event);
        boolean onScale(float scale, float centerX, float centerY, MotionEvent event);
        boolean onRotate(float deltaDegrees, MotionEvent event);
        boolean onMultiTouchPan(float distanceX, float distanceY, MotionEvent event);
        void onMove(MotionEvent event);
        void onPointerDown(MotionEvent event);
    }

    public enum BrushKind { PEN, PENCIL, MARKER, ERASER }

    public enum StampOrder { SEQUENTIAL, RANDOM }

    /** The brush of the drawing mode. */
    public static final class Brush {
        public BrushKind tool = BrushKind.PEN;
        public int color = Color.BLACK;
        public float opacity = 1f;
        public float width = 24f;
        public float minWidth = 1f;
        public boolean pressureEnabled;
    }

    /** A stamp brush tip; rendered square at the stamp size (the last size is kept). */
    public static final class StampTip {
        private final Bitmap bitmap;
        private Bitmap rendered;

        public StampTip(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Bitmap render(float size) {
            // The size is rounded and never below 1: 0.3 gives 1 and 24.6 gives 25.
            int s = Math.max(1, Math.round(size));
            // The tip is square, so comparing the width is enough to know whether the cached
            // bitmap has the requested size.
            if (rendered == null || rendered.getWidth() != s) {
                rendered = Bitmap.createScaledBitmap(bitmap, s, s, true);
            }
            return rendered;
        }
    }

    /** A live overlay that a stroke or a panel edit works on (e.g. a preview layer of the host). */
    public interface OverlayController {
        void beginOverlay();
        void endOverlay();
        void flush();
    }

    public interface CanvasChangeListener {
        void onCanvasChanged();
    }

    final RenderCore renderCore;
    final CanvasView canvasView;
    final CanvasGuideController snapOverlay;
    final ShapeAnchorHandles vectorEditor;
    final CanvasZoomController zoomController = new CanvasZoomController();
    public final CanvasHistory history = new CanvasHistory(this);
    final MECanvasController controller = new MECanvasController(this);
    final StrokeRenderer strokeRenderer = new StrokeRenderer(this);
    /**
     * A single thread runs the queued board edits one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    final PopupWindow popup;
    private final MaterialGestureHandler gestureHandler;
    private final ManageFrameView manageFrame;
    /**
     * While this is set, updateSelectionFrame still positions the frame but keeps it GONE.
     */
    private boolean manageFrameForceHidden;

    MaterialBase selectedMaterial;
    DrawBoard boardSnapshot;
    DrawBoard pendingBoardSnapshot;
    boolean delegateGestures;
    /**
     * Set by setSelectionLocked; while it is true, canDraw reports false.
     */
    boolean inputBlocked;
    boolean foregroundLocked;
    TextEditListener textEditListener;
    LockedForegroundListener lockedForegroundListener;
    GestureEndListener gestureEndListener;
    private GestureDelegate gestureDelegate;
    public OverlayController overlayController;
    private CanvasChangeListener canvasChangeListener;

    // ---- drawing mode: brush, stamps and the state of the stroke being drawn (kept by StrokeRenderer) ----
    boolean drawingMode;
    final Brush brush = new Brush();
    OutlineParams outline = new OutlineParams();
    DrawBoard strokeSnapshot;
    BrushMaterial drawingMaterial;
    Bitmap brushBitmap;
    Canvas brushCanvas;
    int brushCanvasW;
    int brushCanvasH;
    RectF strokeBounds;
    RectF drawBounds;
    float renderScale = 1f;
    float maxRenderSize = 2048f;
    long lastRenderTime;
    boolean renderQueued;
    boolean renderPending;
    boolean pendingForce;
    boolean pendingFlush;
    int generation;
    boolean strokeActive;
    PointF lastPoint;
    PointF prevPoint;
    PointF smoothed;
    PointF stampPoint;
    boolean smoothingEnabled = true;
    float smoothing = 0.5f;
    float distance;
    float dashPhase;
    float strokeAngle;
    int stampIndex;
    final List<BrushMaterial.PointF> strokePoints = new ArrayList<>();
    final List<Float> strokePressures = new ArrayList<>();
    BrushMaterial.BrushStrokeRenderMode renderMode = BrushMaterial.BrushStrokeRenderMode.STROKE;
    boolean stampPending;
    Bitmap stampImage;
    Bitmap stampEndImage;
    float stampSize;
    float stampSizeScale = 1f;
    final List<StampTip> stampTips = new ArrayList<>();
    boolean stampMode;
    boolean reverseStamps;
    boolean stampLayers;
    StampOrder stampOrder = StampOrder.SEQUENTIAL;
    final List<StampTip> activeTips = new ArrayList<>();
    final List<Bitmap> layerBitmaps = new ArrayList<>();
    final List<Canvas> layerCanvases = new ArrayList<>();
    Bitmap baseBitmap;
    Bitmap topBitmap;
    Bitmap compositeBitmap;
    Canvas topCanvas;
    float spacing;
    float jitter;
    float spreadMin;
    float spreadMax;
    boolean randomScaleEnabled;
    float randomScaleMin = 1f;
    float randomScaleMax = 1f;
    float dashLength;
    boolean followsStroke = true;
    boolean forceUpright;
    boolean randomRotation;
    boolean usesTint = true;
    boolean overlayActive;
    /**
     * Configured in the constructor as a 2 px white outline for the brush cursor.
     */
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean cursorVisible;
    private float cursorX;
    private float cursorY;
    private float cursorRadius;

    /**
     * Stays null until setDrawBoard runs; the width and height getters report 0 in that case.
     */
    private DrawBoard drawBoard;
    private MaterialBase backgroundMaterial;
    /**
     * The pan is in board units and is added to board coordinates before scaling, so a positive
     * panX moves the board to the right on screen.
     */
    private float panX;
    private float panY;

    public MECanvas(Context context) {
        this(context, null);
    }

    public MECanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderCore = new RenderCore(context);
        canvasView = new CanvasView(context, renderCore);
        // The GL surface is added first, so the children added later, such as the selection frame,
        // lie above it.
        addView(canvasView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popup = new PopupWindow(context);
        snapOverlay = new CanvasGuideController(this);
        snapOverlay.createViews(context);
        vectorEditor = new ShapeAnchorHandles(this);
        vectorEditor.initView(context);
        manageFrame = new ManageFrameView(context);
        manageFrame.setVisibility(View.GONE);
        // The frame's manage button deletes the selected layer.
        manageFrame.setCallback(v -> deleteSelectedMaterial());
        addView(manageFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        gestureHandler = new MaterialGestureHandler(this);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(2f);
        cursorPaint.setColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHandler.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSelectionFrame(); // the board is fitted anew, so the frame moves with it
    }

    // ---- board ----

    public void setDrawBoard(DrawBoard board) {
        drawBoard = board;
        selectedMaterial = null;
        findBackgroundMaterial();
        onSelectionCleared();
        // The renderer's board is set on the GL thread through queueEvent, so the renderer is only
        // touched from its own thread.
        canvasView.queueEvent(() -> renderCore.setDrawBoard(board));
        canvasView.requestRender();
    }

    public DrawBoard getCurrentDrawBoard() {
        return drawBoard;
    }

    public MaterialBase getSelectedMaterial() {
        return selectedMaterial;
    }

    public void setSelectedMaterial(MaterialBase material) {
        selectedMaterial = material;
        notifySelectionChanged();
        canvasView.requestRender();
    }

    public MaterialBase getBackgroundMaterial() {
        return backgroundMaterial;
    }

    void setBackgroundMaterialInternal(MaterialBase material) {
        backgroundMaterial = material;
    }

    /** The board's background: its bottom layer when that lies below the content (index < 0, where backgrounds go). */
    private void findBackgroundMaterial() {
        backgroundMaterial = null;
        // getMinLayerIndex starts from 0, so it is negative only when some layer has a negative
        // index. Otherwise the board is treated as having no background.
        if (getMinLayerIndex() < 0) backgroundMaterial = controller.getBackgroundOrBottomMaterial();
    }

    public int getDrawBoardWidth() {
        return drawBoard == null ? 0 : drawBoard.getWidth();
    }

    public int getDrawBoardHeight() {
        return drawBoard == null ? 0 : drawBoard.getHeight();
    }

    MaterialBase findMaterialById(List<MaterialBase> materials, String id) {
        for (MaterialBase m : materials) {
            // The first layer with a matching id wins; null is returned when none matches.
            if (id.equals(m.getId())) return m;
        }
        return null;
    }

    GestureDelegate getGestureDelegate() {
        return gestureDelegate;
    }

    void dismissPopup() {
        popup.dismiss();
    }

    /** The manage button of the selection frame deletes the selected layer (one undo step). */
    private void deleteSelectedMaterial() {
        if (selectedMaterial == null || drawBoard == null) return;
        // The board is saved before the removal, so undo brings the layer back. While a history
        // checkpoint is open, the push adds nothing and the deletion becomes part of that
        // checkpoint's step.
        history.push(drawBoard.clone());
        drawBoard.removeMaterial(selectedMaterial);
        selectedMaterial = null;
        onSelectionCleared();
        canvasView.requestRender();
    }

    // ---- selection ----

    void notifySelectionChanged() {
        // Binds the anchor handles to the new selection, which may be null.
        vectorEditor.bindMaterial(selectedMaterial);
        updateSelectionFrame();
    }

    void onSelectionCleared() {
        vectorEditor.bindMaterial(null);
        snapOverlay.clearGuides();
        updateSelectionFrame();
    }

    void refreshMaterial(MaterialBase material) {
        if (material instanceof VectorShapeMaterial) vectorEditor.bindMaterial(material);
        updateSelectionFrame();
    }

    void onMaterialTransformed() {
        updateSelectionFrame();
    }

    /** Lays the selection frame over the selected layer (its size, centre and rotation on screen). */
    void updateSelectionFrame() {
        if (selectedMaterial == null || drawBoard == null) {
            manageFrame.setVisibility(View.GONE);
            return;
        }
        VisibleParams v = selectedMaterial.getVisibleParams();
        float scale = getCanvasScale();
        int pad = manageFrame.getDashRectMarginPx();
        // Scales are taken as absolute values because flips make them negative. For example, width
        // 200, scaleX -1.5, canvas scale 0.5 and pad 12 give round(150) + 24 = 174 px.
        int w = Math.round(v.width * Math.abs(v.scaleX) * scale) + pad * 2;
        int h = Math.round(v.height * Math.abs(v.scaleY) * scale) + pad * 2;
        LayoutParams lp = (LayoutParams) manageFrame.getLayoutParams();
        // The layout params are reassigned only when the size changes, so moving or rotating the
        // frame alone does not request a new layout.
        if (lp.width != w || lp.height != h) {
            lp.width = w;
            lp.height = h;
            manageFrame.setLayoutParams(lp);
        }
        PointF center = toCanvasPoint(v.x, v.y);
        // The pivot is the frame's centre, so the rotation turns the frame in place around the
        // layer's centre.
        manageFrame.setPivotX(w / 2f);
        manageFrame.setPivotY(h / 2f);
        manageFrame.setX(center.x - w / 2f);
        manageFrame.setY(center.y - h / 2f);
        // The board's y axis points up and the view's points down, so the angle is negated for the
        // view.
        manageFrame.setRotation(-v.rotation);
        // A locked layer still gets a frame, but its manage button is disabled.
        manageFrame.setManageEnabled(!selectedMaterial.isLocked());
        manageFrame.setVisibility(manageFrameForceHidden ? View.GONE : View.VISIBLE);
        manageFrame.placeManageButton(getWidth(), getHeight());
    }

    // ---- vector shapes ----

    boolean hitTestVectorShape(float x, float y, VectorShapeMaterial material) {
        return vectorEditor.hitTest(x, y, material);
    }

    void beginVectorTransform(MaterialBase material) {
        vectorEditor.beginEdit(material);
    }

    void endVectorTransform(VectorShapeMaterial material) {
        vectorEditor.commitEdit(material);
    }

    void setVectorAnchorsSuppressed(boolean suppressed) {
        vectorEditor.setSuspended(suppressed);
    }

    // ---- drawing: the gestures reach StrokeRenderer through these ----

    boolean isDrawingMode() {
        return drawingMode;
    }

    boolean canDraw() {
        return drawingMode && drawBoard != null && !inputBlocked;
    }

    /** A stroke is one undo step; the board before it is kept until it ends. */
    void startStroke(PointF point, MotionEvent event) {
        // Cloned before any point is drawn. With no board the snapshot is null, and pushStrokeStep
        // then does nothing.
        strokeSnapshot = drawBoard == null ? null : drawBoard.clone();
        strokeRenderer.beginStroke(point, event);
    }

    void continueStroke(PointF point, MotionEvent event) {
        strokeRenderer.continueStroke(point, event);
    }

    void finishStroke() {
        strokeRenderer.finishStroke();
        pushStrokeStep();
    }

    void cancelStroke() {
        strokeRenderer.endStrokeOrCancel();
        pushStrokeStep();
    }

    private void pushStrokeStep() {
        // While the renderer still marks the stroke as active, the snapshot is kept, so a later
        // finish or cancel can still push it.
        if (strokeSnapshot == null || strokeActive) return;
        // A stroke that left the board equal to its snapshot adds no undo step and sends no change
        // notice.
        if (!strokeSnapshot.equals(drawBoard)) {
            history.push(strokeSnapshot);
            notifyCanvasChanged();
        }
        // Cleared after the check, so the same snapshot is never pushed twice.
        strokeSnapshot = null;
    }

    void onStrokeStart(float x, float y, float radius) {
        cursorVisible = true;
        // Shows the cursor first, then places it and invalidates through onStrokeMove.
        onStrokeMove(x, y, radius);
    }

    void onStrokeMove(float x, float y, float radius) {
        cursorX = x;
        cursorY = y;
        cursorRadius = radius;
        // The invalidation reruns dispatchDraw, which draws the cursor circle over the child
        // views.
        invalidate();
    }

    void onStrokeFinished() {
        cursorVisible = false;
        invalidate();
    }

    /** Nothing on the canvas depends on the tool between strokes. */
    void onToolChanged(BrushKind tool) {
    }

    /** After the stamp tips or the layer change: the tip sequence starts over; several tips draw no outline. */
    void refreshStamps() {
        stampIndex = 0;
        // The outline is switched off whenever more than one tip is set, and this method never
        // switches it back on.
        if (stampTips.size() > 1) outline.enabled = false;
    }

    /** The drawing layer has become a normal layer of the board. */
    void commitMaterial(BrushMaterial material) {
        notifyCanvasChanged();
    }

    void finishOverlay() {
        overlayController.flush();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the cursor lies on top of the GL surface and the selection
        // frame.
        if (cursorVisible) canvas.drawCircle(cursorX, cursorY, cursorRadius, cursorPaint);
    }

    /** Turns the drawing mode on, or off (the drawn layer is then cropped and kept as a normal layer). */
    public void setDrawingMode(boolean enabled) {
        // Setting the same mode again does nothing, so the drawing layer is not finished twice.
        if (drawingMode == enabled) return;
        // The layer is finished while drawingMode is still true, before the flag changes.
        if (!enabled) strokeRenderer.finishDrawingLayer(true);
        drawingMode = enabled;
        // Entering drawing mode clears the selection, which also hides the frame and unbinds the
        // anchors.
        if (enabled) setSelectedMaterial(null);
    }

    public void setBrushTool(BrushKind tool) {
        strokeRenderer.setTool(tool);
    }

    public void setBrushColor(int color) {
        strokeRenderer.setColor(color);
    }

    public void setBrushWidth(float width) {
        strokeRenderer.setWidth(width);
    }

    public void setBrushOpacity(float opacity) {
        strokeRenderer.setOpacity(opacity);
    }

    public void setBrushOutline(OutlineParams params) {
        strokeRenderer.setOutline(params);
    }

    public void setBrushDashLength(Float length) {
        strokeRenderer.setDashLength(length);
    }

    public void setPressureEnabled(boolean enabled) {
        strokeRenderer.setPressureEnabled(enabled);
    }

    /** A stamp brush: its tips (bitmaps), their order, spacing, scatter, scale and rotation rules. */
    public void setStampBrush(List<Bitmap> tips, StampOrder order, Float spacing, float sizeScale, float jitter,
                              float spreadMin, float spreadMax, boolean randomScale, float scaleMin, float scaleMax,
                              boolean followsStroke, boolean forceUpright, boolean randomRotation, boolean usesTint) {
        strokeRenderer.configureBrush(tips, order, spacing, sizeScale, jitter, spreadMin, spreadMax, randomScale,
                scaleMin, scaleMax, followsStroke, forceUpright, randomRotation, usesTint);
    }

    // ---- undo ----

    public boolean canUndo() {
        return history.getLastEntry() != null;
    }

    /** Goes back one step; false when there is none. */
    public boolean undo() {
        // Returns false when CanvasHistory has no entry left.
        return history.undo() != null;
    }

    /** Puts an earlier board back (undo); in drawing mode the drawing layer is found again and redrawn. */
    void restoreBoard(DrawBoard board) {
        drawBoard = board;
        selectedMaterial = null;
        findBackgroundMaterial();
        // The drawing layer's bitmap, canvas and bounds belong to the board being replaced, so
        // they are dropped. In drawing mode the renderer then rebuilds them from the restored
        // board.
        drawingMaterial = null;
        brushBitmap = null;
        brushCanvas = null;
        brushCanvasW = 0;
        brushCanvasH = 0;
        strokeBounds = null;
        drawBounds = null;
        if (drawingMode) strokeRenderer.rebuildBrushLayer(false);
        onSelectionCleared();
        // The lambda captures the restored board, so the GL thread gets this board even if
        // drawBoard changes before the event runs.
        canvasView.queueEvent(() -> renderCore.setDrawBoard(board));
        canvasView.requestRender();
        notifyCanvasChanged();
    }

    // ---- export ----

    private EglRenderThread exportThread;
    private CanvasExporter exporter;

    /** The board as drawn, in a width x height bitmap (made on the exporter's own GL thread); null when it fails. */
    public Bitmap exportBitmap(int width, int height) {
        // Created on the first export and reused for later exports; onDetachedFromWindow releases
        // it.
        if (exporter == null) {
            exportThread = new EglRenderThread(null);
            exporter = new CanvasExporter(exportThread, getContext());
        }
        return exporter.renderBitmap(drawBoard, width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (exportThread != null) exportThread.release();
        // Cleared, so an export after the view is attached again builds a new thread and exporter.
        exporter = null;
        super.onDetachedFromWindow();
    }

    // ---- board edits run by MECanvasController on the worker thread ----

    public void setCanvasChangeListener(CanvasChangeListener listener) {
        canvasChangeListener = listener;
    }

    void notifyCanvasChanged() {
        canvasView.requestRender();
        if (canvasChangeListener != null) canvasChangeListener.onCanvasChanged();
    }

    void onStickerChanged(ImageMaterial material) {
        notifySelectionChanged();
    }

    void setSelectedItemInternal(MaterialBase material) {
        selectedMaterial = material;
    }

    MaterialBase getBackgroundMaterialInternal() {
        return backgroundMaterial;
    }

    int getMinLayerIndex() {
        int min = 0;
        // min starts at 0, so the result is never above 0. Layers 0, 2 and -1 give -1; layers that
        // are all 0 or above give 0.
        for (MaterialBase m : drawBoard.getMaterials()) min = Math.min(min, m.layerIndex);
        return min;
    }

    void runOnWorkerThread(Runnable task) {
        worker.execute(task);
    }

    public void replaceMaterialBitmap(Bitmap bitmap, MaterialBase material, boolean preserveCrop, MaterialCallback callback) {
        controller.startReplaceMaterialBitmap(bitmap, material, preserveCrop, callback);
    }

    public void replaceWithUrl(Bitmap bitmap, String imageUrl, ImageMaterial material) {
        controller.startReplaceWithUrl(bitmap, imageUrl, material);
    }

    public void setBackgroundColor(int color, int width, int height) {
        controller.startSetBackgroundColor(color, width, height);
    }

    public void setBackgroundImage(Bitmap bitmap, int width, int height, String imageUrl, String thumbUrl,
                                   String groupName, boolean resetCrop) {
        controller.startSetBackgroundImage(bitmap, width, height, imageUrl, thumbUrl, groupName, resetCrop);
    }

    public void addImage(Bitmap bitmap, float x, float y, float scaleX, float scaleY) {
        controller.startAddImageAt(bitmap, x, y, scaleX, scaleY);
    }

    public void addSticker(Bitmap bitmap, String imageUrl) {
        controller.startAddNetworkSticker(bitmap, imageUrl);
    }

    public void applyExpand(Bitmap bitmap, MaterialBase material, RectF originalBounds, float expandSize,
                            MaterialCallback callback) {
        controller.startApplyExpand(bitmap, material, originalBounds, expandSize, callback);
    }

    public ImageMaterial getForegroundImageMaterial() {
        return controller.getForegroundImageMaterial();
    }

    // ---- coordinates, zoom and pan ----

    /** View pixels per board unit: the board fitted into the view, times the zoom. */
    float getCanvasScale() {
        int bw = getDrawBoardWidth();
        int bh = getDrawBoardHeight();
        // A 1080x1920 view with a 2000x1000 board gives min(0.54, 1.92) = 0.54; at zoom 2 the
        // scale is 1.08. If any size is 0, the fit is 1.
        float fit = bw > 0 && bh > 0 && getWidth() > 0 && getHeight() > 0
                ? Math.min(getWidth() / (float) bw, getHeight() / (float) bh) : 1f;
        return fit * zoomController.getZoom();
    }

    float getBoardCenterX() {
        return getWidth() / 2f;
    }

    float getBoardCenterY() {
        return getHeight() / 2f;
    }

    float getBoardPanX() {
        return panX;
    }

    float getBoardPanY() {
        return panY;
    }

    public PointF screenToBoard(float x, float y) {
        float s = getCanvasScale();
        // This is the inverse of toCanvasPoint, with y flipped. With scale 0.54, the view centre
        // at (540, 960) and no pan, a tap at (594, 906) maps to board (100, 100).
        return new PointF((x - getBoardCenterX()) / s - panX, (getBoardCenterY() - y) / s - panY);
    }

    public PointF toCanvasPoint(float x, float y) {
        float s = getCanvasScale();
        return new PointF(getBoardCenterX() + (x + panX) * s, getBoardCenterY() - (y + panY) * s);
    }

    PointF localToBoard(float x, float y) {
        return screenToBoard(x, y);
    }

    PointF boardToLocal(float x, float y) {
        return toCanvasPoint(x, y);
    }

    PointF imageToView(float x, float y) {
        return toCanvasPoint(x, y);
    }

    PointF viewToImage(float x, float y) {
        return screenToBoard(x, y);
    }

    /**
     * The pinch centre is not used here; zoomTo receives the focus point on each step.
     */
    void beginZoom(float x, float y) {
        zoomController.begin();
    }

    /** Zooms to the given factor, keeping the board point under (x, y) in place. */
    void zoomTo(float zoom, float x, float y) {
        // The board point under (x, y) is measured before and after the zoom, and the pan takes up
        // the difference. At pan 0, zooming from 1 to 2 with the finger 100 board units right of
        // centre gives before 100 and after 50, so panX becomes -50, which brings that point back
        // under the finger.
        PointF before = screenToBoard(x, y);
        zoomController.setZoom(zoom);
        PointF after = screenToBoard(x, y);
        panX += after.x - before.x;
        panY += after.y - before.y;
        updateSelectionFrame();
        canvasView.requestRender();
    }

    void endZoom() {
        zoomController.end();
        // At the minimum zoom the board is recentred; otherwise endPan only clamps the pan.
        if (zoomController.getZoom() <= 1f) {
            panX = 0f;
            panY = 0f;
        }
        endPan();
    }

    /** Moves the board by a distance in view pixels. */
    void panBy(float dx, float dy) {
        float s = getCanvasScale();
        panX += dx / s;
        // Subtracted because screen y grows downward while board y grows upward.
        panY -= dy / s;
        updateSelectionFrame();
        canvasView.requestRender();
    }

    /** Keeps the board's centre inside the board after a pan. */
    void endPan() {
        // The pan is limited to half the board size in each direction. For a 2000-unit-wide board,
        // panX stays within [-1000, 1000].
        float maxX = getDrawBoardWidth() / 2f;
        float maxY = getDrawBoardHeight() / 2f;
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
        updateSelectionFrame();
        canvasView.requestRender();
    }

    // ---- called by the editor's panels (editor branch) ----

    public final DrawBoardManager drawBoardManager = new DrawBoardManager();

    public void redraw() {
        canvasView.requestRender();
    }

    /** Puts a whole board back on the canvas. */
    public final class DrawBoardManager {
        public void setCurrentDrawBoard(DrawBoard board) {
            // Goes through setDrawBoard, so the selection is cleared and the renderer is given the
            // new board.
            setDrawBoard(board);
        }
    }

    // ---- the reshape tool's session on the selected image (editor branch; the panel is BGEditImageReshapePanelView) ----

    public enum InteractionMode {SELECT, RESHAPE}

    public interface ReshapeMaterialListener {
        void onChanged(ImageMaterial material);
    }

    public interface ReshapeResultCallback {
        void onResult(boolean keepResult);
    }

    private final ReshapeSession reshape = new ReshapeSession(this);
    private ReshapeMaterialListener reshapeMaterialListener;
    private Runnable reshapeAnchorResetListener;

    public void setInteractionMode(InteractionMode mode) {
        // In RESHAPE mode the reshape session becomes the gesture delegate; any other mode removes
        // the delegate.
        delegateGestures = mode == InteractionMode.RESHAPE;
        gestureDelegate = delegateGestures ? reshape : null;
    }

    public void setSelectionLocked(boolean locked) {
        inputBlocked = locked;
    }

    public void setManageButtonForceHidden(boolean hidden) {
        manageFrameForceHidden = hidden;
        // When the frame is shown again, updateSelectionFrame runs at once and hides it again if
        // nothing is selected.
        manageFrame.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (!hidden) updateSelectionFrame();
    }

    public void setOnReshapeMaterialChangedListener(ReshapeMaterialListener listener) {
        reshapeMaterialListener = listener;
    }

    public void setOnReshapeAnchorControlsResetListener(Runnable listener) {
        reshapeAnchorResetListener = listener;
    }

    void onReshapeMaterialChanged(ImageMaterial material) {
        canvasView.requestRender();
        if (reshapeMaterialListener != null) reshapeMaterialListener.onChanged(material);
    }

    void onReshapeAnchorReset() {
        if (reshapeAnchorResetListener != null) reshapeAnchorResetListener.run();
    }

    public void setReshapeMaterial(ImageMaterial material) {
        reshape.begin(material);
    }

    public void reloadReshapeMaterial() {
        // Does nothing until setReshapeMaterial has started a session with a material.
        if (reshape.material != null) onReshapeMaterialChanged(reshape.material);
    }

    public void setReshapeSettings(float brushSize, float pushStrength, float restoreStrength, float anchorStrength,
                                   ReshapeMode mode, PointF anchor, float swellAmount, float twirlAmount) {
        // Plain field writes; unlike the anchor, swell and twirl setters, this does not call
        // updateAnchor.
        reshape.brushSize = brushSize;
        reshape.pushStrength = pushStrength;
        reshape.restoreStrength = restoreStrength;
        reshape.anchorStrength = anchorStrength;
        reshape.mode = mode;
        reshape.anchor = anchor;
        reshape.swellAmount = swellAmount;
        reshape.twirlAmount = twirlAmount;
    }

    public void setReshapeBrushSize(float size) {
        reshape.brushSize = size;
    }

    public void setReshapePushStrength(float strength) {
        reshape.pushStrength = strength;
    }

    public void setReshapeRestoreStrength(float strength) {
        reshape.restoreStrength = strength;
    }

    public void setReshapeAnchorStrength(float strength) {
        reshape.anchorStrength = strength;
        reshape.updateAnchor();
    }

    public void setReshapeSwellAmount(float amount) {
        reshape.swellAmount = amount;
        reshape.updateAnchor();
    }

    public void setReshapeTwirlAmount(float amount) {
        reshape.twirlAmount = amount;
        reshape.updateAnchor();
    }

    public PointF getReshapeActiveUnitPoint() {
        return reshape.anchor;
    }

    public boolean hasReshapeChanges() {
        return reshape.hasChanges();
    }

    /**
     * Intentionally does nothing; endReshapeAnchorAdjust only requests a render.
     */
    public void beginReshapeAnchorAdjust() {
    }

    public void endReshapeAnchorAdjust() {
        canvasView.requestRender();
    }

    public void commitReshapeAnchor(boolean notify) {
        reshape.commitAnchor();
        // The reset listener is called only when the caller asks for it.
        if (notify) onReshapeAnchorReset();
    }

    public void resetReshapeAnchor() {
        reshape.resetAnchor();
    }

    public void refreshReshapeAnchor() {
        canvasView.requestRender();
    }

    /** Commits the pending anchor stroke and reports (posted) whether the session changed the image. */
    public void finalizeReshape(ReshapeResultCallback callback) {
        // The pending anchor stroke is committed first, so hasChanges takes it into account.
        reshape.commitAnchor();
        boolean keep = reshape.hasChanges();
        // The result is posted to the view's message queue, so the callback runs after this method
        // has returned.
        post(() -> callback.onResult(keep));
    }

    public void endReshapeSession() {
        // Ends the session and redraws the board without its reshape handles.
        reshape.end();
        canvasView.requestRender();
    }
}
