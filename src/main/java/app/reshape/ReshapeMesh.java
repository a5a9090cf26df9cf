/*
 * Builds a liquify mesh over a texture. A padded grid of base node positions is copied into a warp
 * grid. Strokes are packed into a scratch array and handed to the native bridge, which moves the
 * warp nodes. The grid is then triangulated into a direct buffer of position-plus-UV vertices. A
 * dirty flag links these steps: resetWarp and appendStrokes set it, and getVertexBuffer rebuilds
 * only when it is set. sampleWarp reads the same warp grid with the same alternating triangle
 * split as the mesh, so lookups match the drawn geometry. X values are stored multiplied by scale;
 * Y values are plain unit fractions.
 */
package app.reshape;

import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.utils.graphics.ReshapeNativeBridge;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/** Liquify mesh: a warped grid of texture coordinates, rebuilt as warp-field nodes change. */
public final class ReshapeMesh {
    /**
     * Kept above a tiny positive floor because X values are divided by it.
     */
    private final float scale;
    private final boolean flipY;
    private final int srcWidth, srcHeight;

    /**
     * The node grid has one padding node on every side, e.g. cellsX=4 gives gridCols=7 nodes
     * spanning x=-0.25..1.25 and vertsX=6 quads per row.
     */
    private final int cellsX, cellsY, vertsX, vertsY, gridCols, gridRows, gridSize;
    private final float[] baseX, baseY, warpX, warpY;
    public final int vertexCount;
    private final FloatBuffer vertexBuffer;
    /**
     * Grows only; never shrinks.
     */
    private float[] strokeScratch = new float[0];
    /**
     * Starts true so the first getVertexBuffer call builds the mesh.
     */
    private boolean dirty = true;

    public ReshapeMesh(float scale, int srcWidth, int srcHeight, boolean flipY) {
        this.scale = Math.max(scale, 0.000001f);
        this.flipY = flipY;
        this.srcWidth = Math.max(1, srcWidth);
        this.srcHeight = Math.max(1, srcHeight);

        int[] gridSize = computeGridSize(this.srcWidth, this.srcHeight);
        this.cellsX = gridSize[0];
        this.cellsY = gridSize[1];
        this.vertsX = cellsX + 2;
        this.vertsY = cellsY + 2;
        this.gridCols = cellsX + 3;
        this.gridRows = cellsY + 3;
        this.gridSize = gridCols * gridRows;
        this.baseX = new float[this.gridSize];
        this.baseY = new float[this.gridSize];
        this.warpX = new float[this.gridSize];
        this.warpY = new float[this.gridSize];
        // Six vertices (two triangles) per quad; each vertex later takes four floats.
        this.vertexCount = vertsX * vertsY * 6;

        for (int y = 0; y < gridRows; y++) {
            // Offset by one so the padding row sits outside the unit range, e.g. cellsY=4 gives v
            // from -0.25 at y=0 to 1.25 at y=6.
            float v = (float) (y - 1) / cellsY;
            for (int x = 0; x < gridCols; x++) {
                int index = y * gridCols + x;
                baseX[index] = (float) (x - 1) / cellsX * this.scale;
                baseY[index] = v;
            }
        }
        // Four floats of four bytes each per vertex, in native byte order for GL.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCount * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The warp starts as an exact copy of the base grid, i.e. no distortion.
        resetWarp();
    }

    /** Barycentric blend of three scalars. */
    private static float blend(float a, float b, float c, float wa, float wb, float wc) {
        return a * wa + b * wb + c * wc;
    }

    /** Clamps a fraction to the unit range. */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Reuses a scratch buffer of at least {@code strokes*7} floats. */
    private void ensureScratch(int strokes) {
        int entries = strokes * 7;
        if (strokeScratch.length < entries) strokeScratch = new float[entries];
    }

    /** Interpolates the warp field at a texture coordinate, writing its scale-corrected source position. */
    static void interpolateWarp(float scale, int cellsX, int cellsY, int gridCols, int padding,
                                float[] warpX, float[] warpY, float texX, float texY, float[] out, int outOffset) {
        float x = clamp01(texX) * cellsX;
        float y = clamp01(texY) * cellsY;
        // Capping at the last cell lets the edge texX=1 use cell cellsX-1 with localX=1 instead of
        // stepping into the padding, e.g. cellsX=4 gives cellX=3.
        int cellX = Math.min(cellsX - 1, (int) Math.floor(x));
        int cellY = Math.min(cellsY - 1, (int) Math.floor(y));
        float localX = x - cellX, localY = y - cellY;
        // padding skips the border ring of nodes to reach the real cell's top-left node.
        int topLeft = (cellY + padding) * gridCols + cellX + padding;
        int topRight = topLeft + 1;
        int bottomLeft = topLeft + gridCols;
        int bottomRight = bottomLeft + 1;
        float sampledX, sampledY;
        // Even cells split along the top-right to bottom-left diagonal and odd cells along
        // top-left to bottom-right, as buildMesh does; adding padding 1 to both indices keeps the
        // parity the same.
        if (((cellX + cellY) & 1) == 0) {
            if (localX + localY <= 1f) {
                float a = 1f - localX - localY;
                sampledX = blend(warpX[topLeft], warpX[topRight], warpX[bottomLeft], a, localX, localY);
                sampledY = blend(warpY[topLeft], warpY[topRight], warpY[bottomLeft], a, localX, localY);
            } else {
                // Weights of the lower-right triangle sum to 1, e.g. localX=localY=0.75 gives 0.5,
                // 0.25 and 0.25.
                float a = localX + localY - 1f;
                float b = 1f - localX, c = 1f - localY;
                sampledX = blend(warpX[bottomRight], warpX[bottomLeft], warpX[topRight], a, b, c);
                sampledY = blend(warpY[bottomRight], warpY[bottomLeft], warpY[topRight], a, b, c);
            }
        } else {
            // In odd cells the diagonal is localY=localX; points on or below it lie in the left
            // triangle.
            if (localY >= localX) {
                float a = 1f - localY, b = localY - localX;
                sampledX = blend(warpX[topLeft], warpX[bottomLeft], warpX[bottomRight], a, b, localX);
                sampledY = blend(warpY[topLeft], warpY[bottomLeft], warpY[bottomRight], a, b, localX);
            } else {
                float a = 1f - localX, c = localX - localY;
                sampledX = blend(warpX[topLeft], warpX[bottomRight], warpX[topRight], a, localY, c);
                sampledY = blend(warpY[topLeft], warpY[bottomRight], warpY[topRight], a, localY, c);
            }
        }
        // Only X is divided by scale, since only X nodes were stored scaled.
        out[outOffset] = sampledX / Math.max(scale, 0.000001f);
        out[outOffset + 1] = sampledY;
    }

    /** Emits one mesh vertex: its warped position plus UV. */
    private void emitVertex(int index) {
        // The UV comes from the unwarped node, clamped so padding nodes sample the texture edge.
        float u = clamp01(baseX[index] / scale), v = clamp01(baseY[index]);
        if (flipY) v = 1f - v;
        float px = warpX[index] / scale;
        // Y is mapped to clip space as 2y-1, or as 1-2y when flipped, e.g. y=0.25 gives -0.5 or
        // 0.5.
        float py = warpY[index] * 2f;
        py = flipY ? 1f - py : py - 1f;
        vertexBuffer.put(px * 2f - 1f);
        vertexBuffer.put(py);
        vertexBuffer.put(u);
        vertexBuffer.put(v);
    }

    private void buildMesh() {
        ((Buffer) vertexBuffer).position(0);
        for (int y = 0; y < vertsY; y++) {
            for (int x = 0; x < vertsX; x++) {
                int topLeft = y * gridCols + x;
                int topRight = topLeft + 1, bottomLeft = topLeft + gridCols, bottomRight = bottomLeft + 1;
                // The parity alternates the diagonal between neighbouring quads, matching
                // interpolateWarp.
                if (((x + y) & 1) == 0) {
                    emitVertex(topLeft); emitVertex(bottomLeft); emitVertex(topRight);
                    emitVertex(topRight); emitVertex(bottomLeft); emitVertex(bottomRight);
                } else {
                    emitVertex(topLeft); emitVertex(bottomLeft); emitVertex(bottomRight);
                    emitVertex(topLeft); emitVertex(bottomRight); emitVertex(topRight);
                }
            }
        }
        ((Buffer) vertexBuffer).position(0);
    }

    /** Picks the finest cell size (from 8 px up) that keeps the grid at most 16384 cells. */
    private static int[] computeGridSize(int width, int height) {
        // Grows the cell size until the grid fits, e.g. 4000x3000 stops at 28 px with
        // 142x107=15194 cells, because 27 px gives 148x111=16428.
        for (int cellSize = 8; ; cellSize++) {
            int x = Math.max(1, width / cellSize), y = Math.max(1, height / cellSize);
            if (x * y <= 16384) return new int[]{x, y};
        }
    }

    /** Applies every stroke in the list on top of the current warp. */
    public void setStrokes(List<ReshapeStroke> strokes) {
        if (strokes == null || strokes.isEmpty()) return;
        appendStrokes(strokes, 0);
    }

    /** Applies the strokes from {@code fromStroke} onward on top of the current warp. */
    public void appendStrokes(List<ReshapeStroke> strokes, int fromStroke) {
        if (strokes == null || strokes.isEmpty() || fromStroke >= strokes.size()) return;
        // A negative start is treated as 0.
        int startStroke = Math.max(0, fromStroke);
        // Sized for every candidate stroke; skipped nulls only leave slots unused.
        ensureScratch(strokes.size() - startStroke);
        int count = 0;
        for (int i = startStroke; i < strokes.size(); i++) {
            ReshapeStroke stroke = strokes.get(i);
            // count++ is the slot index, so packed strokes stay contiguous and count is the number
            // actually packed.
            if (stroke != null) ReshapeNativeBridge.packStroke(strokeScratch, count++, stroke);
        }
        // If every stroke was null, the warp is untouched and the mesh is not marked dirty.
        if (count == 0) return;
        ReshapeNativeBridge.applyLiquify(
                scale,
                cellsX,
                cellsY,
                baseX,
                baseY,
                warpX,
                warpY,
                strokeScratch,
                count);
        dirty = true;
    }

    /** Writes the warped source texture coordinate at ({@code texX}, {@code texY}) into {@code out}. */
    public void sampleWarp(float texX, float texY, float[] out, int outOffset) {
        // The padding of 1 matches the one-node border built in the constructor.
        interpolateWarp(
                scale,
                cellsX,
                cellsY,
                gridCols,
                1,
                warpX,
                warpY,
                texX,
                texY,
                out,
                outOffset);
    }

    /** Returns whether this mesh matches the requested scale and source size. */
    public boolean matchesGrid(float scale, int srcWidth, int srcHeight) {
        // Uses the same clamp as the constructor, with a 0.0001 tolerance for float noise.
        if (Math.abs(this.scale - Math.max(scale, 0.000001f)) > 0.0001f) return false;
        int[] gridSize = computeGridSize(Math.max(1, srcWidth), Math.max(1, srcHeight));
        // Sizes are compared by their resulting cell counts, so different sizes that map to the
        // same grid still match.
        return cellsX == gridSize[0] && cellsY == gridSize[1];
    }

    /** Clears the warp back to the identity grid. */
    public void resetWarp() {
        // Copies base into warp, discarding every applied stroke.
        System.arraycopy(baseX, 0, warpX, 0, gridSize);
        System.arraycopy(baseY, 0, warpY, 0, gridSize);
        dirty = true;
    }

    /** Returns the mesh vertices, rebuilding them first if the warp changed. */
    public FloatBuffer getVertexBuffer() {
        // Rebuilds only after the warp changed, so repeated calls reuse the same vertices.
        if (dirty) {
            buildMesh();
            dirty = false;
        }
        ((Buffer) vertexBuffer).position(0);
        return vertexBuffer;
    }
}
