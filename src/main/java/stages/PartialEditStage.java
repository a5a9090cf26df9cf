package stages;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;

import rendering.RenderContext;

/** The pipeline stage that applies a material's control-point (local) adjustments to its texture. */
public interface PartialEditStage {

    /** The texture holding {@code srcTex} with the adjustments applied (or {@code srcTex} when there are none). */
    int renderPartialEdit(RenderContext ctx, MaterialBase material, int srcTex);

    /**
     * Asked with the same context and material as renderPartialEdit would get.
     */
    boolean isPassThrough(RenderContext ctx, MaterialBase material);
}
