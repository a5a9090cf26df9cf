/*
 * Robolectric tests for three editing helpers: collage layouts from LayoutFactory, move snapping
 * in SnapEngine, and the reshape stroke list and warp mesh. Each test builds its objects directly
 * from literal inputs and checks the computed geometry. The expected numbers can therefore be
 * worked out by hand from those inputs.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.layout.AspectRatio;
import app.layout.LayoutFactory;
import app.layout.LayoutOption;
import app.layout.NormalizedRect;
import app.reshape.ReshapeMesh;
import app.reshape.ReshapeStrokes;
import snap.SnapEngine;

/** Collage layouts, move snapping and the reshape stroke list. */
@RunWith(RobolectricTestRunner.class)
public class EditingToolsTest {

    @Test
    public void everyLayoutKeepsItsCellsInsideTheCanvas() {
        // Every ratio is tried with one to nine photos, and each must yield at least one layout
        // whose cells all lie inside the unit square.
        for (AspectRatio ratio : AspectRatio.allRatios()) {
            for (int count = 1; count <= 9; count++) {
                List<LayoutOption> options = LayoutFactory.buildLayouts(count, ratio, AspectRatio.SQUARE);
                assertFalse(ratio.toFloat() + "/" + count, options.isEmpty());
                for (LayoutOption option : options) {
                    // Both sides are raised to at least 2, so a one-photo request also accepts a
                    // template with one or two cells, while larger counts must match exactly.
                    assertEquals(option.name, Math.max(2, count), Math.max(2, option.template.getCount()));
                    assertSame(ratio, option.ratio);
                    for (NormalizedRect c : option.template.getCells()) {
                        assertTrue(option.name, c.x >= 0f && c.y >= 0f && c.width > 0f && c.height > 0f);
                        // The 1.0001 bound allows for float rounding when cells that together fill
                        // a side are added, for example three widths of one third.
                        assertTrue(option.name, c.x + c.width <= 1.0001f && c.y + c.height <= 1.0001f);
                    }
                }
            }
        }
        // A ratio without presets falls back to the generic templates, one cell per photo.
        List<LayoutOption> generic = LayoutFactory.buildLayouts(5, new AspectRatio(7, 3), AspectRatio.SQUARE);
        assertEquals(1, generic.size());
        assertEquals("grid_2x3", generic.get(0).name);
        assertEquals(5, generic.get(0).template.getCells().size());
    }

    @Test
    public void snapMoveSnapsWithinItsThresholdAndNotBeyond() {
        SnapEngine.SnapItem item = new SnapEngine.SnapItem("a", 100, 100, 1, 1, 0, 0, 300);
        List<SnapEngine.SnapItem> none = Collections.emptyList();
        SnapEngine engine = new SnapEngine();

        // 1.5 is close enough to the x = 0 guide to snap, so x becomes 0, y stays at 300 and a
        // single guide is reported.
        SnapEngine.MoveResult near = engine.snapMove(item, new PointF(1.5f, 300), none, 1000, 1000, 1f);
        assertTrue(near.snappedX);
        assertEquals(0f, near.point.x, 0f);
        assertEquals(300f, near.point.y, 0f);
        assertEquals(1, near.guides.size());
        // Sticky while the drag stays within the snap range, released beyond it.
        assertEquals(0f, engine.snapMove(item, new PointF(4f, 300), none, 1000, 1000, 1f).point.x, 0f);
        assertEquals(6f, engine.snapMove(item, new PointF(6f, 300), none, 1000, 1000, 1f).point.x, 0f);

        // A new engine is used because the first one still holds its snap. From a fresh start, 3
        // is too far to snap, even though the held snap above survived at 4 and let go only at 6.
        SnapEngine.MoveResult far = new SnapEngine().snapMove(item, new PointF(3f, 300), none, 1000, 1000, 1f);
        assertFalse(far.snappedX);
        assertEquals(3f, far.point.x, 0f);
        // The canvas edge is a guide too: the item's right edge snaps onto it.
        assertEquals(450f, new SnapEngine().snapMove(item, new PointF(448.5f, 0), none, 1000, 1000, 1f).point.x, 0f);
    }

    @Test
    public void reshapeStrokesAddMatchAndTake() {
        ReshapeStrokes state = new ReshapeStrokes();
        assertTrue(state.isEmpty());
        // The centre is the midpoint of the two points, (0.6 + 0.4) / 2 = 0.5, and deltaX is the
        // first x minus the second, 0.6 − 0.4 = 0.2.
        ReshapeStroke push = ReshapeStrokes.createMoveStroke(new PointF(0.6f, 0.5f), new PointF(0.4f, 0.5f), 0.1f, 1f);
        assertEquals(0.5f, push.centerX, 1e-6f);
        assertEquals(0.2f, push.deltaX, 1e-6f);
        state.pendingStrokes.add(push);
        state.pendingStrokes.add(ReshapeStrokes.createSwellStroke(new PointF(0.2f, 0.2f), 0.1f, 1f, 1f));
        // A twirl with 0 as its third argument gives null, so only the move and swell strokes are
        // queued.
        assertNull(ReshapeStrokes.createTwirlStroke(new PointF(0.2f, 0.2f), 0.1f, 0f, 1f));
        state.commitPending();
        assertTrue(state.pendingStrokes.isEmpty());
        assertEquals(2, state.strokes.size());
        // commitPending empties the pending list and stores new stroke objects rather than the
        // queued instances.
        assertNotSame(push, state.strokes.get(0));

        List<ReshapeStroke> saved = state.copyStrokes();
        // The first lookup fails on mode, because no twirl is stored. The second fails on
        // distance, because 0.3 is 0.1 from the swell at 0.2, beyond the 0.01 tolerance.
        assertNull(state.takeMatchingStroke(ReshapeMode.TWIRL, 0.2f, 0.2f, 0.01f));
        assertNull(state.takeMatchingStroke(ReshapeMode.SWELL, 0.3f, 0.2f, 0.01f));
        // 0.205 is 0.005 from the swell, inside the tolerance, so that stroke is removed from the
        // list and returned.
        ReshapeStroke taken = state.takeMatchingStroke(ReshapeMode.SWELL, 0.205f, 0.2f, 0.01f);
        assertEquals(ReshapeMode.SWELL, taken.mode);
        assertEquals(1, state.strokes.size());

        // Restoring the copy made before the take brings back both strokes, equal to the saved
        // list.
        state.restoreStrokes(saved);
        assertEquals(saved, state.strokes);
        assertEquals(50f, ReshapeStrokes.pixelsToBrushSize(ReshapeStrokes.brushSizeToPixels(50f)), 1e-3f);
    }

    @Test
    public void reshapeMeshMovesPointsInsideAStrokeOnly() {
        ReshapeMesh mesh = new ReshapeMesh(1.5f, 300, 200, false);
        float[] out = new float[4];
        // With no strokes the warp is the identity, so a sample returns its own coordinates; each
        // sample writes an x,y pair at the given offset.
        mesh.sampleWarp(0.5f, 0.5f, out, 0);
        assertEquals(0.5f, out[0], 1e-4f);
        assertEquals(0.5f, out[1], 1e-4f);

        mesh.setStrokes(Arrays.asList(new ReshapeStroke(0.5f, 0.5f, 0.1f, 0f, 0.2f, 0.19f, ReshapeMode.PUSH)));
        mesh.sampleWarp(0.5f, 0.5f, out, 0);
        mesh.sampleWarp(0.05f, 0.9f, out, 2);
        // The push stroke at the centre shifts the centre sample by its deltaX of 0.1 to 0.6,
        // while the far corner sample written at offset 2 stays where it was.
        assertEquals(0.6f, out[0], 0.01f);
        assertEquals(0.5f, out[1], 0.01f);
        assertEquals(0.05f, out[2], 1e-4f);
        assertEquals(0.9f, out[3], 1e-4f);
        assertTrue(mesh.matchesGrid(1.5f, 300, 200));
        assertFalse(mesh.matchesGrid(1f, 300, 200));

        // setStrokes replaces the earlier list, so with only a RESTORE stroke left the centre
        // samples at 0.5 again.
        mesh.setStrokes(Arrays.asList(new ReshapeStroke(0.6f, 0.5f, 0f, 0f, 0.3f, 1f, ReshapeMode.RESTORE)));
        mesh.sampleWarp(0.5f, 0.5f, out, 0);
        assertEquals(0.5f, out[0], 0.01f);
    }
}
