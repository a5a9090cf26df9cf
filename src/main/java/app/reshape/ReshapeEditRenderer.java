/*
 * Draws the current photo with liquify strokes applied. Each pass clones the current material into
 * a draft, fills the draft's stroke list, and runs it through the base renderer's material
 * pipeline before drawing the result into the target framebuffer. Strokes come from the shared
 * ReshapeStrokes object, read under its own lock. On full-quality passes while the base renderer
 * reports previewing, the source material's saved strokes are used instead.
 */
package app.reshape;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import app.editor.render.PhotoRenderer;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.graphics.shader.ShaderLoader;

/** Renders the photo warped by the reshape strokes. */
public final class ReshapeEditRenderer extends PhotoRenderer {
    /**
     * Shared with whatever edits the strokes; buildDraftMaterial reads it only inside a
     * synchronized block on this object.
     */
    private final ReshapeStrokes strokeState;

    public ReshapeEditRenderer(Context context, ReshapeStrokes strokeState) {
        super(context);
        this.strokeState = strokeState;
    }

    /**
     * No shaders are loaded here; drawing goes through the base class helpers applyMaterial,
     * drawPassthrough and drawPartialMask.
     */
    @Override
    protected void initShaders(ShaderLoader shaderLoader) {
    }

    @Override
    protected CropParams getCropParams(ImageMaterial material) {
        return null;
    }

    /** Clones the material with its strokes taken from the source material or from the stroke state. */
    private ImageMaterial buildDraftMaterial(ImageMaterial source, boolean previewQuality) {
        ImageMaterial draft = source.clone();
        // The suffix keeps the draft's id apart from the source's, e.g. "img1" becomes
        // "img1::reshape-draft".
        draft.setId(source.getId() + "::reshape-draft");
        ReshapeParams params = draft.getReshapeParams();
        if (params == null) {
            params = new ReshapeParams();
            draft.setReshapeParams(params);
        }
        // Both lists are emptied so the draft holds only the strokes copied below; preview strokes
        // always stay empty.
        params.previewStrokes.clear();
        params.strokes.clear();
        // A full-quality pass while previewing takes the source material's own saved strokes;
        // every other pass takes the live edit state.
        if (!previewQuality && isPreviewing()) {
            ReshapeParams source2 = source.getReshapeParams();
            if (source2 != null) {
                for (ReshapeStroke stroke : source2.strokes) {
                    if (stroke != null) params.strokes.add(stroke.clone());
                }
            }
        } else {
            synchronized (strokeState) {
                for (ReshapeStroke stroke : strokeState.strokes) {
                    if (stroke != null) params.strokes.add(stroke.clone());
                }
                // Pending strokes go after the committed ones, so the draft applies committed
                // strokes first, then in-progress ones.
                for (ReshapeStroke stroke : strokeState.pendingStrokes) {
                    if (stroke != null) params.strokes.add(stroke.clone());
                }
            }
        }
        // Enabled only when at least one non-null stroke was copied, so an empty edit leaves the
        // reshape off.
        params.enabled = !params.strokes.isEmpty();
        return draft;
    }

    @Override
    protected void drawPipeline(int targetFbo, int width, int height, boolean previewQuality) {
        ImageMaterial material = getCurrentMaterial();
        int previewTexture = getPreviewTexture();
        // With nothing to draw, the target is only cleared: the screen (fbo 0) gets the opaque
        // clear colour, offscreen targets get transparent black.
        if (material == null || previewTexture == 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFbo);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClearColor(
                    targetFbo == 0 ? clearRed : 0f, targetFbo == 0 ? clearGreen : 0f,
                    targetFbo == 0 ? clearBlue : 0f, targetFbo == 0 ? 1f : 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return;
        }
        ImageMaterial draft = buildDraftMaterial(material, previewQuality);
        int currentTexture = draft != null ? applyMaterial(draft, previewTexture) : previewTexture;
        // The screen uses the viewport vertices, while offscreen targets get a full-screen quad.
        drawPassthrough(currentTexture, targetFbo, width, height,
                targetFbo == 0 ? getViewportVertices() : getFullScreenVertices());
        // The partial-edit mask is drawn only on full-quality passes.
        if (!previewQuality) drawPartialMask(currentTexture, targetFbo, width, height);
    }

    /** Forwards to the base renderer's change notification. */
    public void refresh() { notifyChanged(); }

    /** Forwards a partial edit to the base renderer. */
    public void applyStroke(boolean complete, float centerX, float centerY, int previousX, int previousY,
            int radius, float strength, float feather, float alpha) {
        setPartialEdit(complete, centerX, centerY, previousX, previousY, radius, strength, feather, alpha);
    }
}
