package com.talrovan.magiceraser.views.mecanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.data.models.sources.image.NetworkImageSource;
import com.talrovan.magiceraser.utils.graphics.RenderCore;

import java.util.List;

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

    final RenderCore renderCore;
    final CanvasView canvasView;
    final CanvasGuideController snapOverlay;
    final ShapeAnchorHandles vectorEditor;
    final CanvasZoomController zoomController = new CanvasZoomController();
    final CanvasHistory history = new CanvasHistory();
    final PopupWindow popup;
    private final MaterialGestureHandler gestureHandler;
    private final ManageFrameView manageFrame;

    MaterialBase selectedMaterial;
    DrawBoard boardSnapshot;
    DrawBoard pendingBoardSnapshot;
    boolean delegateGestures;
    boolean inputBlocked;
    boolean foregroundLocked;
    TextEditListener textEditListener;
    LockedForegroundListener lockedForegroundListener;
    GestureEndListener gestureEndListener;
    private GestureDelegate gestureDelegate;

    private DrawBoard drawBoard;
    private MaterialBase backgroundMaterial;
    private float panX;
    private float panY;

    public MECanvas(Context context) {
        this(context, null);
    }

    public MECanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderCore = new RenderCore(context);
        canvasView = new CanvasView(context, renderCore);
        addView(canvasView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popup = new PopupWindow(context);
        snapOverlay = new CanvasGuideController(this);
        snapOverlay.createViews(context);
        vectorEditor = new ShapeAnchorHandles(this);
        vectorEditor.initView(context);
        manageFrame = new ManageFrameView(context);
        manageFrame.setVisibility(View.GONE);
        manageFrame.setCallback(v -> deleteSelectedMaterial());
        addView(manageFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        gestureHandler = new MaterialGestureHandler(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHandler.onTouchEvent(event);
    }

    // ---- board ----

    public void setDrawBoard(DrawBoard board) {
        drawBoard = board;
        selectedMaterial = null;
        onSelectionCleared();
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

    public int getDrawBoardWidth() {
        return drawBoard == null ? 0 : drawBoard.getWidth();
    }

    public int getDrawBoardHeight() {
        return drawBoard == null ? 0 : drawBoard.getHeight();
    }

    MaterialBase findMaterialById(List<MaterialBase> materials, String id) {
        for (MaterialBase m : materials) {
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
        history.push(drawBoard.clone());
        drawBoard.removeMaterial(selectedMaterial);
        selectedMaterial = null;
        onSelectionCleared();
        canvasView.requestRender();
    }

    // ---- selection ----

    void notifySelectionChanged() {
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
        int w = Math.round(v.width * Math.abs(v.scaleX) * scale) + pad * 2;
        int h = Math.round(v.height * Math.abs(v.scaleY) * scale) + pad * 2;
        LayoutParams lp = (LayoutParams) manageFrame.getLayoutParams();
        if (lp.width != w || lp.height != h) {
            lp.width = w;
            lp.height = h;
            manageFrame.setLayoutParams(lp);
        }
        PointF center = toCanvasPoint(v.x, v.y);
        manageFrame.setPivotX(w / 2f);
        manageFrame.setPivotY(h / 2f);
        manageFrame.setX(center.x - w / 2f);
        manageFrame.setY(center.y - h / 2f);
        manageFrame.setRotation(-v.rotation);
        manageFrame.setManageEnabled(!selectedMaterial.isLocked());
        manageFrame.setVisibility(View.VISIBLE);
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

    // ---- drawing (StrokeRenderer is not wired into this canvas yet: drawing mode is never on) ----

    boolean isDrawingMode() {
        return false;
    }

    void startStroke(PointF point, MotionEvent event) {
    }

    void continueStroke(PointF point, MotionEvent event) {
    }

    void finishStroke() {
    }

    void cancelStroke() {
    }

    // ---- coordinates, zoom and pan ----

    /** View pixels per board unit: the board fitted into the view, times the zoom. */
    float getCanvasScale() {
        int bw = getDrawBoardWidth();
        int bh = getDrawBoardHeight();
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

    PointF screenToBoard(float x, float y) {
        float s = getCanvasScale();
        return new PointF((x - getBoardCenterX()) / s - panX, (getBoardCenterY() - y) / s - panY);
    }

    PointF toCanvasPoint(float x, float y) {
        float s = getCanvasScale();
        return new PointF(getBoardCenterX() + (x + panX) * s, getBoardCenterY() - (y + panY) * s);
    }

    PointF imageToView(float x, float y) {
        return toCanvasPoint(x, y);
    }

    PointF viewToImage(float x, float y) {
        return screenToBoard(x, y);
    }

    void beginZoom(float x, float y) {
        zoomController.begin();
    }

    /** Zooms to the given factor, keeping the board point under (x, y) in place. */
    void zoomTo(float zoom, float x, float y) {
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
        panY -= dy / s;
        updateSelectionFrame();
        canvasView.requestRender();
    }

    /** Keeps the board's centre inside the board after a pan. */
    void endPan() {
        float maxX = getDrawBoardWidth() / 2f;
        float maxY = getDrawBoardHeight() / 2f;
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
        updateSelectionFrame();
        canvasView.requestRender();
    }

    // ---- called by the editor's text panels (editor branch) ----

    public final OverlayController overlayController = new OverlayController();
    public final DrawBoardManager drawBoardManager = new DrawBoardManager();

    public void redraw() {
        canvasView.requestRender();
    }

    /** Settles a stroke still in progress before a panel changes the layer. */
    public final class OverlayController {
        public void flush() {
            if (isDrawingMode()) finishStroke();
        }
    }

    /** Puts a whole board back on the canvas. */
    public final class DrawBoardManager {
        public void setCurrentDrawBoard(DrawBoard board) {
            setDrawBoard(board);
        }
    }

    // ---- called by the editor's cut-out and replace tools (editor branch) ----

    /** The layer that holds the subject (a template's primary foreground image), or null. */
    public MaterialBase getForegroundMaterial() {
        if (drawBoard == null) return null;
        for (MaterialBase m : drawBoard.getMaterials()) {
            if (m.isForeground()) return m;
        }
        return null;
    }

    /** Puts new art, fetched from the URL, into a sticker layer (one undo step); the layer keeps its place and scale. */
    public void replaceStickerBitmap(Bitmap bitmap, String url, ImageMaterial material) {
        history.push(drawBoard.clone());
        material.setSource(new NetworkImageSource(getContext(), url, bitmap));
        material.setImageUrl(url);
        setSelectedMaterial(material);
    }
}
