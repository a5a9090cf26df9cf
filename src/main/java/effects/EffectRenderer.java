package effects;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.utils.graphics.EditRenderer;

/** A per-material effect pass of the canvas renderer (e.g. the drop shadow), drawn before the material itself. */
public interface EffectRenderer {

    /** Draws the effect of {@code material}; {@code texId} is its filtered texture, {@code sourceTexId} its source texture. */
    void draw(EditRenderer renderer, MaterialBase material, int texId, int sourceTexId);

    /**
     * True when this material gets no effect pass from this renderer.
     */
    boolean shouldSkip(EditRenderer renderer, MaterialBase material);
}
