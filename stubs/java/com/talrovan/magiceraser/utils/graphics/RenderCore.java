package com.talrovan.magiceraser.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.VisibleParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the MECanvas GL core (the real one is not in the sources): it keeps the texture id
 * of each layer and hands out ids for uploaded bitmaps, but draws nothing on screen. An export is drawn
 * with android.graphics.Canvas: the layers in order (colour layers filled, image layers cut to their crop by
 * BitmapHelper.cropBitmap, as the GL renderers do, and the rendered bitmaps of text layers, placed by their position,
 * size, scale, rotation, flips and alpha), without effects.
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

    /** The board drawn into a width x height bitmap (board centre in the middle, y up). */
    public Bitmap exportBitmap(DrawBoard board, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.translate(width / 2f, height / 2f);
        canvas.scale(width / (float) Math.max(1, board.getWidth()), height / (float) Math.max(1, board.getHeight()));
        List<MaterialBase> layers = new ArrayList<>(board.getMaterials());
        layers.sort((a, b) -> Integer.compare(a.layerIndex, b.layerIndex));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        for (MaterialBase m : layers) {
            if (!m.isVisible()) continue;
            VisibleParams v = m.getVisibleParams();
            paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, v.alpha))));
            canvas.save();
            canvas.translate(v.x, -v.y);
            canvas.rotate(-v.rotation);
            canvas.scale(v.scaleX * (v.hFlip ? -1 : 1), v.scaleY * (v.vFlip ? -1 : 1));
            RectF rect = new RectF(-v.width / 2f, -v.height / 2f, v.width / 2f, v.height / 2f);
            if (m instanceof ColorMaterial) {
                paint.setColor(((ColorMaterial) m).color);
                paint.setAlpha(Math.round(paint.getAlpha() * v.alpha));
                canvas.drawRect(rect, paint);
            } else if (m instanceof ImageMaterial && ((ImageMaterial) m).getBitmap() != null) {
                ImageMaterial image = (ImageMaterial) m;
                canvas.drawBitmap(BitmapHelper.cropBitmap(image.getBitmap(), image.getCropParams()), null, rect, paint);
            } else if (m instanceof TextMaterial && ((TextMaterial) m).getRenderedBitmap() != null) {
                canvas.drawBitmap(((TextMaterial) m).getRenderedBitmap(), null, rect, paint);
            }
            canvas.restore();
        }
        return out;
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
