/*
 * UI-thread setters store the image layer, flags and callbacks in volatile fields and call
 * notifyChanged, which runs the change listener. On the GL thread, onDrawFrame re-uploads the
 * bitmap when it is marked dirty, asks the subclass's drawPipeline to draw to the screen, and then
 * runs the one-shot result callback and frame-ready action. drawPipeline can use the protected
 * helpers: the reshape warp, the plain textured draw, the magnifier, and the vertex builders. GL
 * ids live only in the current context, so onSurfaceCreated rebuilds the program and resets the
 * texture and target state.
 */
package app.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import app.reshape.ReshapeMesh;

import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.utils.graphics.shader.ShaderLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL renderer of the full-screen photo editors: shows one image layer fitted into the view (its crop
 * region), draws it through the editor's pipeline, magnifies the touched spot into a corner window and
 * renders the result at the image's size when asked. Vertices are (x, y, u, v); on screen v = 0 is at
 * the top, in the offscreen target at the bottom, so read-back rows come out top first.
 */
public abstract class PhotoRenderer implements GLSurfaceView.Renderer {
    /**
     * Passes the clip-space position through and hands the texture coordinate to the fragment
     * stage.
     */
    private static final String VERTEX = "attribute vec2 aPos; attribute vec2 aUV; varying vec2 vUV;"
            + " void main() { vUV = aUV; gl_Position = vec4(aPos, 0.0, 1.0); }";
    /**
     * Samples the bound texture unchanged; every draw in this class uses this one program.
     */
    private static final String FRAGMENT = "precision mediump float; varying vec2 vUV; uniform sampler2D uTex;"
            + " void main() { gl_FragColor = texture2D(uTex, vUV); }";

    protected final Context context;
    /**
     * Used only when clearing the screen; offscreen targets are cleared to transparent.
     */
    protected float clearRed = 0.08f;
    protected float clearGreen = 0.08f;
    protected float clearBlue = 0.08f;

    /**
     * Written on the UI thread and read on the GL thread, hence volatile.
     */
    private volatile ImageMaterial material;
    /**
     * Set by setMaterial and onSurfaceCreated, and cleared by uploadTexture.
     */
    private volatile boolean textureDirty;
    private volatile boolean previewing;
    /**
     * A one-shot request that onDrawFrame clears before it runs the callback.
     */
    private volatile Consumer<Bitmap> resultCallback;
    private Runnable changeListener;
    /**
     * Runs once, on the first frame drawn after it is set that has an uploaded texture.
     */
    private Runnable frameReadyAction;
    /**
     * 0 until a bitmap has been uploaded in the current GL context.
     */
    private int previewTexture;
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    private int program;
    /**
     * Reshape output, reused between frames: {size key, framebuffer, texture}.
     */
    private final int[] warpTarget = new int[3];
    /**
     * Rebuilt only when its grid no longer matches the image.
     */
    private ReshapeMesh mesh;

    private volatile boolean partialActive;
    /**
     * Centre and radii are in 0..1 texture space; the window fields are in pixels, with y measured
     * from the top.
     */
    private float partialX, partialY, partialRadiusX, partialRadiusY;
    private int windowX, windowY, windowSize;

    protected PhotoRenderer(Context context) {
        this.context = context;
    }

    /**
     * A hook that does nothing by default; it runs after the base program has been built on each
     * new surface.
     */
    protected void initShaders(ShaderLoader shaderLoader) {
    }

    protected CropParams getCropParams(ImageMaterial material) {
        return material.getCropParams();
    }

    /** Draws the current image into the target framebuffer (0 = the screen). */
    protected abstract void drawPipeline(int targetFbo, int width, int height, boolean previewQuality);

    /**
     * The bitmap is not uploaded here; the dirty flag makes the next GL frame do it.
     */
    public void setMaterial(ImageMaterial material, float width, float height) {
        this.material = material;
        textureDirty = true;
        notifyChanged();
    }

    public void setPreviewing(boolean previewing) {
        // Only stored and reported by this class; the change listener runs so a redraw can follow.
        this.previewing = previewing;
        notifyChanged();
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    public void setFrameReadyAction(Runnable action) {
        frameReadyAction = action;
    }

    /** The next frame also renders the result at the image's size and hands it to the callback (GL thread). */
    public void setResultCallback(Consumer<Bitmap> callback) {
        resultCallback = callback;
        notifyChanged();
    }

    public void notifyChanged() {
        if (changeListener != null) changeListener.run();
    }

    /** The magnifier: the image around (centerX, centerY) (0..1), radius (radiusX, radiusY), shown in a square window. */
    protected void setPartialEdit(boolean active, float centerX, float centerY, int x, int y, int size,
                                  float radiusX, float radiusY, float feather) {
        partialX = centerX;
        partialY = centerY;
        windowX = x;
        windowY = y;
        windowSize = size;
        partialRadiusX = radiusX;
        partialRadiusY = radiusY;
        // A window size of zero or less turns the magnifier off whatever active says.
        partialActive = active && size > 0;
        notifyChanged();
    }

    public ImageMaterial getCurrentMaterial() {
        return material;
    }

    public int getPreviewTexture() {
        return previewTexture;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context, so old ids are invalid: resetting the texture and
        // the warp key forces both to be rebuilt, and the dirty flag forces a re-upload.
        program = buildProgram(VERTEX, FRAGMENT);
        previewTexture = 0;
        warpTarget[0] = 0;
        textureDirty = true;
        initShaders(new ShaderLoader());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Uploads first, so drawPipeline sees the texture and image size of the current material.
        if (textureDirty) uploadTexture();
        drawPipeline(0, viewWidth, viewHeight, true);
        // The volatile is read once; clearing it before the call keeps the request one-shot even
        // if the callback sets a new one.
        Consumer<Bitmap> callback = resultCallback;
        // Without an uploaded texture the request waits for a later frame.
        if (callback != null && previewTexture != 0) {
            resultCallback = null;
            callback.accept(renderResult());
        }
        // Runs after the screen draw and any result render of the same frame.
        if (frameReadyAction != null && previewTexture != 0) {
            Runnable action = frameReadyAction;
            frameReadyAction = null;
            action.run();
        }
    }

    /** The layer's reshape strokes warp the texture (through the liquify mesh); other layers pass through. */
    protected int applyMaterial(ImageMaterial material, int texture) {
        ReshapeParams params = material.getReshapeParams();
        // Returns the input texture when there are no params, reshaping is off or there are no
        // strokes.
        if (params == null || !params.enabled || params.strokes.isEmpty()) return texture;
        ensureTarget(warpTarget, imageWidth, imageHeight);
        // Image aspect, for example 4000x3000 gives about 1.333; Math.max stops a zero height from
        // dividing by zero.
        float aspect = imageWidth / (float) Math.max(1, imageHeight);
        // The mesh is reused while its grid still matches this aspect and size.
        if (mesh == null || !mesh.matchesGrid(aspect, imageWidth, imageHeight)) {
            mesh = new ReshapeMesh(aspect, imageWidth, imageHeight, false);
        }
        mesh.setStrokes(params.strokes);
        // Draws the warped image at full image size into warpTarget, then returns its texture; the
        // warp framebuffer is left bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, warpTarget[1]);
        GLES20.glViewport(0, 0, imageWidth, imageHeight);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        draw(texture, mesh.getVertexBuffer(), GLES20.GL_TRIANGLES, mesh.vertexCount);
        return warpTarget[2];
    }

    protected void drawPassthrough(int texture, int targetFbo, int width, int height, FloatBuffer vertices) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFbo);
        GLES20.glViewport(0, 0, width, height);
        boolean screen = targetFbo == 0;
        // The screen gets the opaque background colour; offscreen targets are cleared transparent
        // so the result keeps its alpha.
        GLES20.glClearColor(screen ? clearRed : 0f, screen ? clearGreen : 0f, screen ? clearBlue : 0f, screen ? 1f : 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        draw(texture, vertices, GLES20.GL_TRIANGLE_STRIP, 4);
    }

    /** Draws the magnified spot into its window on the screen. */
    protected void drawPartialMask(int texture, int targetFbo, int width, int height) {
        // Skipped for offscreen targets, so rendered results never contain the magnifier.
        if (!partialActive || targetFbo != 0) return;
        // GL viewports start at the bottom, so y flips: height 2000, windowY 100 and size 400 give
        // a viewport starting at y 1500.
        GLES20.glViewport(windowX, height - windowY - windowSize, windowSize, windowSize);
        // Stretches the spot centre ± radius over the whole window; centre 0.5 with radius 0.1
        // samples 0.4..0.6.
        draw(texture, quad(-1f, -1f, 1f, 1f, partialX - partialRadiusX, partialY - partialRadiusY,
                partialX + partialRadiusX, partialY + partialRadiusY, true), GLES20.GL_TRIANGLE_STRIP, 4);
        // Restores the full viewport for any later draws.
        GLES20.glViewport(0, 0, width, height);
    }

    /** The crop region of the image fitted into the view. */
    protected FloatBuffer getViewportVertices() {
        CropParams crop = material != null ? getCropParams(material) : null;
        // Without a crop the whole texture, 0..1, is used.
        float u0 = crop != null ? crop.x : 0f, v0 = crop != null ? crop.y : 0f;
        float u1 = crop != null ? crop.x + crop.width : 1f, v1 = crop != null ? crop.y + crop.height : 1f;
        float regionW = imageWidth * (u1 - u0), regionH = imageHeight * (v1 - v0);
        // Fit scale: a 4000x3000 region in a 1080x1920 view gives min(0.27, 0.64) = 0.27.
        float scale = Math.min(viewWidth / Math.max(1f, regionW), viewHeight / Math.max(1f, regionH));
        // Converts to clip-space half-extents: 4000·0.27/1080 = 1.0 wide and 3000·0.27/1920 ≈ 0.42
        // high, so the picture is letterboxed top and bottom.
        float x = regionW * scale / Math.max(1, viewWidth), y = regionH * scale / Math.max(1, viewHeight);
        return quad(-x, -y, x, y, u0, v0, u1, v1, true);
    }

    protected FloatBuffer getFullScreenVertices() {
        // Not flipped, for drawing into offscreen targets where v = 0 is the bottom row.
        return quad(-1f, -1f, 1f, 1f, 0f, 0f, 1f, 1f, false);
    }

    private static FloatBuffer quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
                                    boolean topDown) {
        // topDown swaps which v goes to the top edge, so screen quads show the image upright.
        float top = topDown ? v0 : v1, bottom = topDown ? v1 : v0;
        // Vertex order is bottom-left, bottom-right, top-left, top-right, which forms one quad as
        // a 4-vertex triangle strip.
        float[] data = {x0, y0, u0, bottom, x1, y0, u1, bottom, x0, y1, u0, top, x1, y1, u1, top};
        // glVertexAttribPointer with client memory needs a direct, native-order buffer; each float
        // takes 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    private void draw(int texture, FloatBuffer vertices, int mode, int count) {
        GLES20.glUseProgram(program);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int uv = GLES20.glGetAttribLocation(program, "aUV");
        vertices.position(0);
        // The stride is 16 bytes, one (x, y, u, v) vertex; moving the position to 2 makes the UV
        // pointer start at u.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, vertices);
        vertices.position(2);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, vertices);
        // Rewinds the buffer so the next use starts at the first vertex.
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glDrawArrays(mode, 0, count);
    }

    private void uploadTexture() {
        // Cleared first, so a missing or recycled bitmap is not retried until the flag is set
        // again.
        textureDirty = false;
        ImageMaterial current = material;
        Bitmap bitmap = current != null ? current.getBitmap() : null;
        if (bitmap == null || bitmap.isRecycled()) return;
        // The same texture id is refilled on later uploads.
        if (previewTexture == 0) previewTexture = newTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The image size comes from the uploaded bitmap and drives the crop fit, the warp and the
        // result size.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    private Bitmap renderResult() {
        // A fresh target for each result, deleted right after read-back.
        int[] target = new int[3];
        ensureTarget(target, imageWidth, imageHeight);
        drawPipeline(target[1], imageWidth, imageHeight, false);
        // 4 bytes per RGBA pixel: a 4000x3000 image needs 48,000,000 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(imageWidth * imageHeight * 4).order(ByteOrder.nativeOrder());
        // Reads from whatever framebuffer is bound, so drawPipeline must finish with target[1]
        // bound.
        GLES20.glReadPixels(0, 0, imageWidth, imageHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, target, 1);
        GLES20.glDeleteTextures(1, target, 2);
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // The RGBA byte order matches the memory layout of ARGB_8888, so the bytes copy over
        // directly.
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** target = {width-height key, framebuffer, texture}: (re)made when the size changes. */
    private void ensureTarget(int[] target, int width, int height) {
        // Packs the size into one int: 4000x3000 gives 4000·65536 + 3000 = 262,147,000.
        int key = width * 65536 + height;
        // The existing framebuffer is kept while the size is unchanged.
        if (target[0] == key && target[1] != 0) return;
        if (target[1] != 0) {
            GLES20.glDeleteFramebuffers(1, target, 1);
            GLES20.glDeleteTextures(1, target, 2);
        }
        // newTexture leaves the new texture bound, so the next call allocates its storage; null
        // data leaves it uninitialised.
        target[2] = newTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, target, 1);
        // The new framebuffer stays bound when this returns.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[1]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, target[2], 0);
        target[0] = key;
    }

    private static int newTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // Linear filtering without mipmaps and clamped edges, which GLES 2.0 needs for textures
        // whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }

    /** Compiles and links a program from GLSL sources (the editors' own small programs). */
    public static int buildProgram(String vertex, String fragment) {
        // The caller owns the returned id; the shaders are attached and the program linked before
        // it is returned.
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, compile(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(id, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(id);
        return id;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
