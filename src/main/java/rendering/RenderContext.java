package rendering;

import com.talrovan.magiceraser.data.models.materials.MaterialBase;

import render.ImageState;

/** What a pipeline stage may use of the renderer it runs in: the program to restore, and each material's render state. */
public interface RenderContext {

    BaseShader getBaseShader();

    StateCache getStateCache();

    /** The renderer's own program, made current again after a stage has drawn with its own. */
    final class BaseShader {
        /**
         * GL program object name, 0 until the renderer assigns one, as for any unset int field.
         */
        public int program;
    }

    interface StateCache {
        ImageState get(MaterialBase material);
    }
}
