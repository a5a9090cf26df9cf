package com.talrovan.magiceraser.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the MECanvas GL core (the real one is not in the sources): it keeps the texture id
 * of each layer and hands out ids for uploaded bitmaps, but draws nothing.
 */
public class RenderCore implements GLSurfaceView.Renderer {
    private final Map<String, Integer> textures = new HashMap<>();
    private final Map<Integer, Bitmap> uploads = new HashMap<>();
    private int nextTexture = 1;
    private DrawBoard board;

    public RenderCore(Context context) {
    }

    /** The board drawn from now on; its layers' bitmaps get textures. */
    public void setDrawBoard(DrawBoard board) {
        this.board = board;
        for (MaterialBase m : board.getMaterials()) {
            if (m instanceof ImageMaterial) addMaterial((ImageMaterial) m);
        }
    }

    /** Uploads a layer's bitmap into its texture. */
    public void addMaterial(ImageMaterial material) {
        Bitmap bitmap = material.getBitmap();
        if (bitmap != null) uploadBitmap(textureIdOf(material), bitmap, id -> setTexture(material.getId(), id));
    }

    public DrawBoard getDrawBoard() {
        return board;
    }

    public void setTexture(String materialId, int texture) {
        textures.put(materialId, texture);
    }

    public int textureIdOf(MaterialBase material) {
        Integer id = textures.get(material.getId());
        return id == null ? 0 : id;
    }

    /** Stores the bitmap under the given texture id (a new id when 0) and reports the id. */
    public void uploadBitmap(int texture, Bitmap bitmap, IntConsumer callback) {
        int id = texture != 0 ? texture : nextTexture++;
        uploads.put(id, bitmap);
        callback.accept(id);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
