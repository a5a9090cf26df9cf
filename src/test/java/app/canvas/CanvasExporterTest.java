/*
 * Renders a 100×100 board into a 50×50 bitmap through CanvasExporter on an EglRenderThread. The
 * board holds a blue background and a red 20×20 photo placed right of the centre. The test then
 * checks one pixel on each side of the result, and that a zero width gives no bitmap.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Export of the board on its own EGL thread, at the asked size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasExporterTest {
    @Test
    public void boardIsExportedAtTheAskedSize() {
        DrawBoard board = new DrawBoard(100, 100);
        ColorMaterial background = new ColorMaterial(Color.BLUE, 100, 100);
        // The background is added after the photo, yet the red pixel below shows it is drawn
        // underneath, so drawing follows layerIndex (-100 below 1) rather than insertion order.
        background.layerIndex = -100;
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ImageMaterial photo = new ImageMaterial(new BitmapSource(red));
        photo.getVisibleParams().width = 20;
        photo.getVisibleParams().height = 20;
        photo.getVisibleParams().x = 30f; // right of the centre
        photo.layerIndex = 1;
        board.addItem(photo);
        board.addItem(background);

        CanvasExporter exporter = new CanvasExporter(new EglRenderThread(null), RuntimeEnvironment.getApplication());
        Bitmap out = exporter.renderBitmap(board, 50, 50);
        assertEquals(50, out.getWidth());
        // At half scale the photo's 20 px become 10 and its offset of 30 becomes 15, so its centre
        // sits at 25 + 15 = 40 and it spans about 35 to 45; pixel 10 falls on the background.
        assertEquals(Color.RED, out.getPixel(40, 25));
        assertEquals(Color.BLUE, out.getPixel(10, 25));
        // A zero dimension returns null instead of a bitmap.
        assertNull(exporter.renderBitmap(board, 0, 50));
    }
}
