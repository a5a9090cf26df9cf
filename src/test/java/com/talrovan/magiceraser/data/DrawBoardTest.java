/*
 * Checks the board model end to end: a bundled template with one layer of each material kind is
 * parsed and compared, field by field, with a board built by hand. The same parsed board then
 * serves the clone, equality and JSON round-trip tests. parseTemplate is the shared entry point,
 * and each test parses afresh, so no state passes between tests. The last test feeds the parser
 * broken or partial JSON and checks which layers survive and where the canvas background ends up.
 * Robolectric supplies the Android classes, such as PointF, that the models use.
 */
package com.talrovan.magiceraser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.talrovan.magiceraser.data.models.materials.BrushMaterial;
import com.talrovan.magiceraser.data.models.materials.ColorMaterial;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.GradientMaterial;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.materials.VectorShapeMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.data.models.sources.font.FontSetSource;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.data.models.sources.image.NetworkImageSource;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.services.DrawBoardJsonParser;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The document model: a template parsed into a DrawBoard, clone and equality, JSON round trip, parser errors. */
@RunWith(RobolectricTestRunner.class)
public class DrawBoardTest {
    /**
     * Passed to the parser as the template's location; the test expects the board's base asset URL
     * to be this address without its last segment, while a null source (as in parserErrorPaths)
     * yields the empty string.
     */
    private static final String SOURCE = "https://cdn.example/t/all-kinds/metadata.json";
    private static final String BASE = "https://cdn.example/t/all-kinds/";

    /**
     * Reads the template resource from the test classpath as UTF-8 and parses it with SOURCE;
     * try-with-resources closes the stream even when parsing throws.
     */
    static DrawBoard parseTemplate() throws Exception {
        try (InputStream in = DrawBoardTest.class.getResourceAsStream("/templates/all_kinds.json")) {
            return DrawBoardJsonParser.parseDrawBoard(new String(in.readAllBytes(), StandardCharsets.UTF_8), SOURCE);
        }
    }

    @Test
    public void templateParsesIntoExpectedBoard() throws Exception {
        DrawBoard board = parseTemplate();
        assertEquals("all-kinds", board.getRemoteTemplateId());
        assertEquals(BASE, board.getBaseAssetUrl());

        // Hand-built expectation in layer order 0 to 6; it must be added in the same order as the
        // template's layers, because the loop below compares layers by position.
        DrawBoard expected = new DrawBoard(1080, 1350);
        expected.addItem(layer(new ColorMaterial(0xFF336699, 1080, 1350), 0));

        // Layer 1 sets every optional group the template uses (lock, transform, network source,
        // URLs, crop, shadow, reflection, a reshape stroke and a partial-edit point), so a field
        // the parser drops or misreads makes this layer unequal.
        ImageMaterial image = layer(new ImageMaterial(), 1);
        image.setLocked(true);
        VisibleParams vp = image.getVisibleParams();
        vp.x = 10; vp.y = -20; vp.scaleX = 0.5f; vp.scaleY = 0.5f; vp.rotation = 15;
        NetworkImageSource photo = new NetworkImageSource();
        photo.setUrl(BASE + "img/photo.jpg");
        image.setSourcePreserveGeometry(photo);
        image.setImageUrl(BASE + "img/photo.jpg");
        image.setPreviewUrl(BASE + "img/photo_s.jpg");
        image.setThumbUrl(BASE + "img/photo_s.jpg");
        image.setForeground(true);
        image.setCropParams(new CropParams(0.1f, 0.2f, 0.5f, 0.5f));
        image.getShadowParams().enabled = true;
        image.getShadowParams().xOffset = 3;
        image.getShadowParams().yOffset = 4;
        image.getShadowParams().color = 0xFFFFFFFF; // -1 in the template is white, not transparent
        image.getShadowParams().opacity = 40;
        image.getReflectionParams().enabled = true;
        image.getReflectionParams().opacity = 30;
        image.getReflectionParams().distance = 5;
        image.getReshapeParams().append(new ReshapeStroke(0.5f, 0.4f, 0.1f, 0f, 0.2f, 0.3f, ReshapeMode.TWIRL));
        ControlPoint point = new ControlPoint();
        point.posX = 0.3f; point.posY = 0.6f;
        point.setIntensityFor(ControlPoint.Param.BRIGHTNESS, 0.5f);
        image.getPartialEditPoints().add(point);
        expected.addItem(image);

        TextMaterial text = layer(new TextMaterial(), 2);
        text.getVisibleParams().width = 300;
        text.getVisibleParams().height = 80;
        text.getVisibleParams().outlineThickness = 6;
        text.getVisibleParams().outlineColor = 0xFF000000;
        TextParams tp = text.getTextParams();
        tp.text = "Hello";
        tp.fontName = "Lobster";
        tp.fontSetName = "lobster";
        tp.fontStyle = "bold";
        tp.underline = true;
        tp.fontSize = 40f;
        tp.gravity = 0;
        tp.fillType = 2;
        tp.textColor = 0xFFFF0000;
        tp.gradientColors = new int[]{0xFFFF0000, 0xFF0000FF};
        // The font source must agree with the fontSetName, fontName and fontStyle set in the
        // params above.
        text.setFontSource(new FontSetSource("lobster", "Lobster", "bold"));
        text.getShadowParams().blur = 0f;
        text.getReflectionParams().enabled = true;
        text.getReflectionParams().gradient = 70;
        text.setTextBoxWidth(300);
        expected.addItem(text);

        // Arrow with heads at both ends; anchors and the dash pattern are lists, so they compare
        // element by element.
        VectorShapeMaterial arrow = layer(new VectorShapeMaterial(), 3);
        arrow.shapeKind = VectorShapeMaterial.ShapeKind.ARROW;
        arrow.arrowHeadMode = VectorShapeMaterial.ArrowHeadMode.BOTH;
        arrow.strokeColor = 0xFF00FF00;
        arrow.strokeWidth = 4;
        arrow.anchors = Arrays.asList(new PointF(0, 0), new PointF(100, 50));
        arrow.dashPattern = Arrays.asList(8f, 4f);
        expected.addItem(arrow);

        // The parsed gradient layer must match all five constructor values, including the full
        // canvas size.
        expected.addItem(layer(new GradientMaterial(0xFFFFFFFF, 0xFF000000, 90, 1080, 1350), 4));
        ColorMaterial tint = layer(new ColorMaterial(0x80FFFF00, 1080, 1350), 5);
        // Layer 5 is hidden, so the parser must read visibility as well.
        tint.setVisible(false);
        expected.addItem(tint);

        // The brush canvas of 540 x 675 is half of 1080 x 1350, in line with the render scale of
        // 0.5; the single marker stroke has two points and one pressure per point.
        BrushMaterial brush = layer(new BrushMaterial(), 6);
        brush.setSourcePreserveGeometry(new BitmapSource());
        brush.brushCanvasWidth = 540;
        brush.brushCanvasHeight = 675;
        brush.brushRenderScale = 0.5f;
        brush.brushDrawBounds.set(1, 2, 30, 40);
        BrushMaterial.BrushStroke stroke = new BrushMaterial.BrushStroke();
        stroke.points.add(new BrushMaterial.PointF(1, 2));
        stroke.points.add(new BrushMaterial.PointF(30, 40));
        stroke.pressures.addAll(Arrays.asList(0.5f, 1f));
        stroke.tool = BrushMaterial.BrushTool.MARKER;
        stroke.width = 12;
        stroke.color = 0xFF0000FF;
        brush.addStroke(stroke);
        expected.addItem(brush);

        // The parser gives each layer its own id, so the expected id is copied over before
        // comparing; comparing layer by layer names the failing layer (for example "layer 3")
        // before the whole-board assertion.
        List<MaterialBase> parsed = board.getMaterials();
        assertEquals(expected.getMaterials().size(), parsed.size());
        for (int i = 0; i < parsed.size(); i++) {
            expected.getMaterials().get(i).setId(parsed.get(i).getId());
            assertEquals("layer " + i, expected.getMaterials().get(i), parsed.get(i));
        }
        assertEquals(expected, board);
    }

    /**
     * Sets the layer index and a full-canvas 1080 x 1350 size on any material, then hands back the
     * same object typed as passed, so a call can wrap a constructor inline.
     */
    private static <T extends MaterialBase> T layer(T material, int layerIndex) {
        material.layerIndex = layerIndex;
        material.getVisibleParams().width = 1080;
        material.getVisibleParams().height = 1350;
        return material;
    }

    @Test
    public void cloneIsDeepAndEqualUntilChanged() throws Exception {
        DrawBoard board = parseTemplate();
        // The clone must be equal and have the same hash code, yet hold its own material objects.
        DrawBoard copy = board.clone();
        assertEquals(board, copy);
        assertEquals(board.hashCode(), copy.hashCode());
        assertNotSame(board.getMaterials().get(1), copy.getMaterials().get(1));

        ((ImageMaterial) copy.getMaterials().get(1)).getCropParams().x = 0.3f;
        // Changing the copy's crop makes the boards unequal while the board's crop stays at 0.1,
        // so crop params are copied rather than shared.
        assertNotEquals(board, copy);
        assertEquals(0.1f, ((ImageMaterial) board.getMaterials().get(1)).getCropParams().x, 0f);

        // A fresh clone for each check, so an earlier change cannot make a later assertNotEquals
        // pass by accident.
        copy = board.clone();
        ((VectorShapeMaterial) copy.getMaterials().get(3)).anchors.get(1).x = 7;
        ((TextMaterial) copy.getMaterials().get(2)).getTextParams().gradientColors[0] = 0;
        // Anchor points and the gradient colour array are copied too: editing them changes only
        // the copy's layers, and the board's text keeps red as its first stop.
        assertNotEquals(board.getMaterials().get(3), copy.getMaterials().get(3));
        assertNotEquals(board.getMaterials().get(2), copy.getMaterials().get(2));
        assertEquals(0xFFFF0000, ((TextMaterial) board.getMaterials().get(2)).getTextParams().gradientColors[0]);

        // Same content under another id is another layer: removing one leaves the other.
        copy = board.clone();
        MaterialBase twin = copy.getMaterials().get(0).clone();
        twin.setId("other");
        // removeMaterial returns false for the equal-content layer with id "other" and true for
        // the board's own first layer, which leaves 6 of the 7 layers.
        assertFalse(copy.removeMaterial(twin));
        assertTrue(copy.removeMaterial(copy.getMaterials().get(0)));
        assertEquals(6, copy.getMaterials().size());
    }

    @Test
    public void jsonRoundTripKeepsEveryLayerAndResolvesRelativeUrls() throws Exception {
        DrawBoard board = parseTemplate();
        // Writes the parsed board with toJsonTemplate and reads it back with fromJson; the result
        // must equal the board, and layer 2 must still come back as a TextMaterial, not merely as
        // equal data.
        DrawBoard read = DrawBoard.fromJson(board.toJsonTemplate());
        assertEquals(board, read);
        assertTrue(read.getMaterials().get(2) instanceof TextMaterial);

        // A second board with relative image and font paths plus a base URL: after the round trip,
        // each path is the base joined with it, for the image source, the image URL and the legacy
        // font URL.
        DrawBoard relative = new DrawBoard(10, 10);
        relative.setBaseAssetUrl(BASE);
        NetworkImageSource source = new NetworkImageSource();
        source.setUrl("img/a.png");
        relative.addItem(new ImageMaterial(source));
        TextMaterial text = new TextMaterial();
        FontSetSource font = new FontSetSource("lobster", "Lobster", "regular");
        font.setLegacyFontUrl("fonts/lobster.ttf");
        text.setFontSource(font);
        relative.addItem(text);
        DrawBoard resolved = DrawBoard.fromJson(relative.toJsonTemplate());
        ImageMaterial image = (ImageMaterial) resolved.getMaterials().get(0);
        assertEquals(BASE + "img/a.png", ((NetworkImageSource) image.getSource()).getUrl());
        assertEquals(BASE + "img/a.png", image.getImageUrl());
        assertEquals(BASE + "fonts/lobster.ttf",
                ((FontSetSource) ((TextMaterial) resolved.getMaterials().get(1)).getFontSource()).getLegacyFontUrl());
    }

    @Test
    public void parserErrorPaths() throws Exception {
        try {
            // Truncated JSON must throw JSONException; the AssertionError below is not a
            // JSONException, so it escapes the catch and fails the test if parsing returns
            // normally.
            DrawBoardJsonParser.parseDrawBoard("{\"canvas\": ", SOURCE);
            throw new AssertionError("malformed JSON must throw");
        } catch (JSONException expected) {
        }
        // A canvas object with no layers is not recognised as board JSON.
        assertFalse(DrawBoardJsonParser.isDrawBoardJson("{\"canvas\": {}}"));

        // An unknown kind and a layer missing its material body are skipped; the rest still loads.
        DrawBoard board = DrawBoardJsonParser.parseDrawBoard("{\"canvas\": {\"width\": 100, \"height\": 50,"
                + " \"background\": {\"type\": \"color\", \"color\": \"#FF00FF00\"}}, \"layers\": ["
                + "{\"type\": \"sticker3d\", \"material\": {}},"
                + "{\"type\": \"image\", \"material\": {\"text\": {\"text\": \"x\"}}},"
                + "{\"material\": {\"color\": {\"color\": \"#FF0000FF\"}}}]}", null);
        // Of the three layers, the unknown type and the image carrying only a text body are
        // dropped; the third has no type but a colour body and loads as a ColorMaterial, and the
        // canvas background adds one more, giving 2.
        assertEquals(2, board.getMaterials().size());
        assertEquals(0xFF0000FF, ((ColorMaterial) board.getMaterials().get(0)).color);
        // No background layer: the canvas background is laid under everything.
        ColorMaterial legacy = (ColorMaterial) board.getMaterials().get(1);
        assertEquals(0xFF00FF00, legacy.color);
        // Layer index -1000 keeps the background below the template's layers.
        assertEquals(-1000, legacy.layerIndex);
        // With a null source there is no base URL, and the board reports the empty string rather
        // than null.
        assertEquals("", board.getBaseAssetUrl());
    }
}
