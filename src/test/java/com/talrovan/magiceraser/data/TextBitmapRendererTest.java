/*
 * Rasterizes text and vector shapes through TextBitmapRenderer in Robolectric's native graphics
 * mode, so the bitmaps hold real drawn pixels that the tests can measure. The text test compares
 * the inked bounds, found by inked, across variants of one short string. The shape test checks the
 * bitmap size against the shape's padded bounds and samples single pixels.
 */
package com.talrovan.magiceraser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import app.text.render.TextBitmapRenderer;

/** Text and shapes rasterized with real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBitmapRendererTest {

    /**
     * Renders in FINAL mode with the sans-serif system font and the application context; every
     * other argument stays fixed, so only the params vary between calls.
     */
    private static Bitmap render(TextParams params) {
        Context context = RuntimeEnvironment.getApplication();
        return TextBitmapRenderer.createTextBitmap(params, null, new SystemFontSource("sans-serif"), context,
                0f, false, TextBitmapRenderer.RenderMode.FINAL, false);
    }

    /** Bounds of the pixels with any alpha. */
    private static Rect inked(Bitmap b) {
        // Starts inverted (left at the width, right at -1) so the first inked pixel sets the edges
        // through union; a bitmap with no ink keeps this inverted rect.
        Rect r = new Rect(b.getWidth(), b.getHeight(), -1, -1);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) r.union(x, y);
            }
        }
        return r;
    }

    /**
     * 20 px red text, the base for each variant below.
     */
    private static TextParams text(String s) {
        TextParams p = new TextParams();
        p.text = s;
        p.fontSize = 20f;
        p.textColor = 0xFFFF0000;
        return p;
    }

    @Test
    public void inkedBoundsGrowWithTextAndItsOutline() {
        Rect shortText = inked(render(text("Hi")));
        Rect longText = inked(render(text("Hi there")));
        assertTrue(shortText.width() > 10 && shortText.height() > 10);
        // "Hi there" has four times the letters of "Hi", so requiring more than twice the width
        // leaves room for font spacing.
        assertTrue(longText.width() > shortText.width() * 2);

        TextParams ring = text("Hi");
        ring.backgroundShape = 3;          // ring outline around the text
        ring.backgroundColor = 0xFF0000FF;
        // With a 10 px top padding, the ring must reach past the plain text's ink in both width
        // and height.
        ring.backgroundPaddingTop = 10f;
        Bitmap ringed = render(ring);
        Rect outlined = inked(ringed);
        assertTrue(outlined.width() > shortText.width() && outlined.height() > shortText.height());

        // A gradient fill without stop positions spreads the colours evenly instead of failing.
        TextParams gradient = text("Hi there");
        gradient.fillType = 2;
        gradient.gradientColors = new int[]{0xFFFF0000, 0xFF0000FF};
        gradient.gradientPositions = new float[0];
        // Two colours with an empty positions array must still render, wider than the short text.
        assertTrue(inked(render(gradient)).width() > shortText.width());
    }

    @Test
    public void shapeIsRasterizedInsideItsBounds() {
        // A 10 px green line from (100, 100) to (300, 200); the bitmap covers only its padded
        // bounding rect, not the canvas from the origin.
        VectorShapeMaterial line = new VectorShapeMaterial();
        line.strokeWidth = 10f;
        line.strokeColor = 0xFF00FF00;
        line.anchors = Arrays.asList(new PointF(100, 100), new PointF(300, 200));
        Bitmap b = TextBitmapRenderer.renderShapeMaterial(line);
        assertNotNull(b);
        // Width and height are the padded bounds rounded to whole pixels.
        RectF bounds = line.boundingRect(line.resolveRenderPadding());
        assertEquals(Math.round(bounds.width()), b.getWidth());
        assertEquals(Math.round(bounds.height()), b.getHeight());
        // The line runs through the middle, from the bottom-left to the top-right (y is flipped).
        assertEquals(0xFF00FF00, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        // Six pixels in from the bottom-left corner lies on the line's start; points 2 and 3 px in
        // from the top-left and bottom-right corners are off the line and stay transparent.
        assertTrue(Color.alpha(b.getPixel(6, b.getHeight() - 6)) > 0);
        assertEquals(0, Color.alpha(b.getPixel(2, 2)));
        assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 3, b.getHeight() - 3)));

        // A single anchor leaves nothing to draw, so the renderer returns null.
        line.anchors = Arrays.asList(new PointF(5, 5));
        assertEquals(null, TextBitmapRenderer.renderShapeMaterial(line));
    }
}
