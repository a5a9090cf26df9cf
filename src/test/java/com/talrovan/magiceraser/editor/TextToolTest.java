/*
 * Tests the text tool of the layer editor on a blank canvas, or on a photo or template where a
 * test needs one. typeText adds a text through the keyboard panel and returns the new selected
 * TextMaterial. Most tests then open one panel of the text bar (format, reflection, shadow palette
 * or fonts) and read the text's params. tap and drag send synthetic touches to the canvas and
 * drain the main looper, so selection and moves have settled before the asserts. inkedPoint and
 * toScreen convert between the text's bitmap, the board (origin at the centre, y up) and the
 * screen, so the eyedropper and Save tests can hit drawn pixels.
 */
package com.talrovan.magiceraser.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.sources.font.FontSetSource;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.utils.PresetColors;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The layer editor's text tool: add texts from the keyboard (drawn, so a tap selects them), format them, give
 * them a reflection and a shadow colour, or a font of the stand-in server's font catalogue; the bar's undo and Save.
 */
public class TextToolTest extends StandInTestBase {

    /**
     * Starts the editor with no photo, so the board holds only its background layer.
     */
    private BGEditActivityNew blankEditor() {
        Intent intent = new Intent(AppContext.get(), BGEditActivityNew.class).putExtra("start_blank_canvas", true);
        return Robolectric.buildActivity(BGEditActivityNew.class, intent).setup().get();
    }

    /**
     * Relies on confirm leaving the new text selected; when the input is empty, callers ignore the
     * returned value.
     */
    private static TextMaterial typeText(BGEditActivityNew act, String text) {
        act.findViewById(R.id.btn_add_text).performClick();
        ShadowLooper.idleMainLooper(); // the keyboard panel is laid out
        ((EditText) act.findViewById(R.id.edInputText)).setText(text);
        act.findViewById(R.id.btnBgTextInputConfirm).performClick();
        // Drains the looper so confirm's panel switch and selection have happened before the
        // selected material is read.
        ShadowLooper.idleMainLooper();
        return (TextMaterial) act.getSelectedMaterial();
    }

    @Test
    public void typedTextBecomesATextLayerAndOpensTheTextBar() {
        BGEditActivityNew act = blankEditor();
        DrawBoard board = act.getCanvas().getCurrentDrawBoard();

        TextMaterial text = typeText(act, "Hello");

        assertEquals("Hello", text.getTextParams().text);
        assertTrue(board.getMaterials().contains(text));
        // Confirming swaps the keyboard panel for the text bar.
        assertEquals(View.VISIBLE, act.findViewById(R.id.text_panel).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.text_input_panel).getVisibility());
    }

    @Test
    public void emptyInputRemovesTheNewText() {
        BGEditActivityNew act = blankEditor();
        DrawBoard board = act.getCanvas().getCurrentDrawBoard();
        int layers = board.getMaterials().size();

        typeText(act, "");

        // After an empty confirm the layer count is back to what it was before the keyboard
        // opened.
        assertEquals(layers, board.getMaterials().size());
    }

    @Test
    public void formatPanelKeepsBoldWhenUnderlineIsAdded() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");

        act.findViewById(R.id.btnFormat).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.formatPanel).getVisibility());
        act.findViewById(R.id.boldLayout).performClick();
        act.findViewById(R.id.underlineLayout).performClick();

        // Underline is a separate flag, so adding it leaves fontStyle at bold.
        assertEquals("bold", text.getTextParams().fontStyle);
        assertTrue(text.getTextParams().underline);
        // iconFormat is the bar's marker that formatting is in use on this text.
        assertEquals(View.VISIBLE, act.findViewById(R.id.iconFormat).getVisibility());
    }

    @Test
    public void reflectionToggleTurnsItOnWithDefaults() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");

        act.findViewById(R.id.btnReflection).performClick();
        View panel = act.findViewById(R.id.reflectionPanel);
        ((CompoundButton) panel.findViewById(R.id.sw_header_toggle)).setChecked(true);

        assertTrue(text.getReflectionParams().enabled);
        // Turning on the header toggle alone gives gradient 100 and opacity 50.
        assertEquals(100f, text.getReflectionParams().gradient, 0f);
        assertEquals(50f, text.getReflectionParams().opacity, 0f);
        assertEquals(View.VISIBLE, act.findViewById(R.id.iconReflection).getVisibility());
    }

    @Test
    public void twoTextsAreDrawnAndEachIsSelectedByATapOnIt() {
        BGEditActivityNew act = blankEditor();
        TextMaterial first = typeText(act, "Hello");
        closeTextBar(act);
        TextMaterial second = typeText(act, "World");
        // The visible width equals the rendered bitmap's width, so hit tests use the drawn size,
        // which must be non-zero.
        assertEquals(second.getRenderedBitmap().getWidth(), second.getVisibleParams().width);
        assertTrue(second.getVisibleParams().width > 0 && second.getVisibleParams().height > 0);

        MECanvas canvas = act.getCanvas();
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        // Both texts are placed at the centre with the selected second one on top; moving it down
        // uncovers the first at the centre.
        drag(canvas, cx, cy, cx, cy + 60); // the second text goes down
        tap(canvas, cx, cy);
        assertSame(first, act.getSelectedMaterial());
        tap(canvas, cx, cy + 60);
        assertSame(second, act.getSelectedMaterial());
    }

    @Test
    public void aTextOnThePolaroidTemplateIsSelectedByATapOnIt() throws Exception {
        BGEditActivityNew act = TemplateOpenTest.polaroidFromHome();
        TextMaterial text = typeText(act, "Hello"); // over the template's photo slot
        // toCanvasPoint maps board coordinates to canvas pixels; board point 0,400 lies 400 units
        // above the centre, and 0,0 is where the new text was placed.
        PointF photo = act.getCanvas().toCanvasPoint(0, 400), middle = act.getCanvas().toCanvasPoint(0, 0);
        tap(act.getCanvas(), photo.x, photo.y); // selects the photo
        // The photo was selected first, so this tap must move the selection off the photo and onto
        // the text above it.
        tap(act.getCanvas(), middle.x, middle.y);
        assertSame(text, act.getSelectedMaterial());
    }

    @Test
    public void aOneLetterTextTappedInItsMiddleStaysOnceTheTextBarIsUp() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "T");
        PointF middle = act.getCanvas().toCanvasPoint(0, 0);
        tap(act.getCanvas(), middle.x, middle.y); // lets the selected text go
        // The second tap on the same spot must select the text again without removing it from the
        // board.
        tap(act.getCanvas(), middle.x, middle.y);
        assertTrue(act.getCanvas().getCurrentDrawBoard().getMaterials().contains(text));
        assertSame(text, act.getSelectedMaterial());
    }

    @Test
    public void boldAppliesAfterRobotoIsPickedInTheFontPanel() throws Exception {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");
        pickFont(act, 0); // Roboto
        ShadowLooper.idleMainLooper();
        // Picking this catalogue entry sets the style to regular before bold is tried.
        assertEquals("regular", text.getTextParams().fontStyle);

        act.findViewById(R.id.btnFormat).performClick();
        act.findViewById(R.id.boldLayout).performClick();

        assertEquals("bold", text.getTextParams().fontStyle);
    }

    @Test
    public void theBarsUndoPutsADraggedLayerBack() {
        BGEditActivityNew act = blankEditor();
        typeText(act, "Hi");
        MECanvas canvas = act.getCanvas();
        drag(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f, canvas.getWidth() / 2f, canvas.getHeight() / 2f + 60);
        // Board y points up, so a downward drag gives a negative y; for 60 screen px to exceed 100
        // board units, the screen scale must be below 0.6.
        assertTrue(onlyText(act).getVisibleParams().y < -100);

        act.findViewById(R.id.btn_undo).performClick();

        // Undo returns the text to its starting board y of 0 and leaves the text bar, showing the
        // main panel again.
        assertEquals(0f, onlyText(act).getVisibleParams().y, 0f);
        assertEquals(View.VISIBLE, act.findViewById(R.id.main_panel).getVisibility());
    }

    @Test
    public void aShadowPaletteColourBecomesTheTextsShadowColour() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");

        RecyclerView palette = openShadowPalette(act);
        // Position 0 is the picker, 1 the eyedropper, 2 "no colour" and 3 the first preset, so
        // position 4 is preset index 1.
        item(palette, 4).performClick(); // picker, eyedropper, "no colour", then the presets

        assertEquals((int) PresetColors.getColors().get(1), text.getShadowParams().color);
    }

    @Test
    public void theEyedropperGivesTheColourOfTheTextUnderTheFinger() {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");
        RecyclerView palette = openShadowPalette(act);
        // Gives the shadow a preset colour before the eyedropper is used.
        item(palette, 4).performClick();

        // The eyedropper row may have scrolled out of view, and item returns null for an unbound
        // row, so the list goes back to the start.
        palette.scrollToPosition(0);
        item(palette, 1).performClick(); // the eyedropper
        PointF onInk = toScreen(act.getCanvas(), inkedPoint(text));
        // Only an up event is sent; the eyedropper samples where the finger lifts.
        act.getCanvas().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, onInk.x, onInk.y, 0));

        // The typed text is drawn in black, so sampling its ink must give black.
        assertEquals(Color.BLACK, text.getShadowParams().color);
    }

    @Test
    public void saveWritesThePhotoAndTheTextToTheGallery() throws Exception {
        Bitmap blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        Intent intent = new Intent(AppContext.get(), BGEditActivityNew.class).putExtra("data", save(blue, "photo.png"));
        BGEditActivityNew act = Robolectric.buildActivity(BGEditActivityNew.class, intent).setup().get();
        TextMaterial text = typeText(act, "Hi");

        Bitmap image = saveToGallery(act);
        // The saved image keeps the photo's 400 px width, so a board unit is one output pixel
        // here.
        assertEquals(400, image.getWidth());
        assertEquals(Color.BLUE, image.getPixel(5, 5));
        PointF ink = inkedPoint(text);
        // The 400 by 300 photo's centre is pixel 200,150; board x is added to 200 and board y,
        // which points up, is subtracted from 150.
        assertEquals(Color.BLACK, image.getPixel((int) (200 + ink.x), (int) (150 - ink.y)));
    }

    /** Opens the font panel and picks its entry at position, once the catalogue has loaded. */
    private static void pickFont(BGEditActivityNew act, int position) throws Exception {
        act.findViewById(R.id.btnFont).performClick();
        RecyclerView fonts = act.findViewById(R.id.fontList);
        // The list fills asynchronously, so this waits until the adapter holds both catalogue
        // entries and the wanted row is bound.
        await(() -> fonts.getAdapter().getItemCount() == 2 && item(fonts, position) != null);
        item(fonts, position).performClick();
    }

    private static void closeTextBar(BGEditActivityNew act) {
        act.findViewById(R.id.text_panel).findViewById(R.id.tv_header_done).performClick();
    }

    /** The board's one text, above its background layer. */
    private static TextMaterial onlyText(BGEditActivityNew act) {
        // Index 0 is the background layer, so the first added text sits at index 1.
        return (TextMaterial) act.getCanvas().getCurrentDrawBoard().getMaterials().get(1);
    }

    private static RecyclerView openShadowPalette(BGEditActivityNew act) {
        act.findViewById(R.id.btnShadow).performClick();
        ShadowLooper.idleMainLooper();
        return act.findViewById(R.id.shadowPanel).findViewById(R.id.recyclerView);
    }

    private static View item(RecyclerView list, int position) {
        // Lets the RecyclerView lay out before looking up a holder; null means the position is not
        // bound to a view.
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A board point (origin at the centre, y up) inside a solid patch of the text's ink. */
    private static PointF inkedPoint(TextMaterial text) {
        Bitmap b = text.getRenderedBitmap();
        // Bounds of 3 to size minus 3 keep every probe x + d and y + d, with d from -3 to 3,
        // inside the bitmap.
        for (int y = 3; y < b.getHeight() - 3; y++) {
            for (int x = 3; x < b.getWidth() - 3; x++) {
                boolean solid = true;
                for (int d = -3; d <= 3 && solid; d++) {
                    // Requires a 7-pixel cross of fully opaque pixels centred on x,y, so the point
                    // is in solid ink and not on an antialiased edge.
                    solid = Color.alpha(b.getPixel(x + d, y)) == 255 && Color.alpha(b.getPixel(x, y + d)) == 255;
                }
                if (solid) {
                    // The bitmap is centred on the text's position, + 0.5 takes the pixel centre,
                    // and y is flipped. Example: a 100 by 40 bitmap at board 0,0 and pixel 10,5
                    // give x = 10.5 - 50 = -39.5 and y = 20 - 5 - 0.5 = 14.5.
                    return new PointF(text.getVisibleParams().x + x + 0.5f - b.getWidth() / 2f,
                            text.getVisibleParams().y + b.getHeight() / 2f - y - 0.5f);
                }
            }
        }
        // Fails the test when no pixel has a solid 7-pixel cross of ink.
        throw new AssertionError("no ink");
    }

    private static PointF toScreen(MECanvas canvas, PointF board) {
        // The board is fitted to the canvas's shorter side and centred. Example: a 480 by 800
        // canvas and a 1080-wide board give scale 0.444, so board 90,90 maps to 240 + 40, 400 -
        // 40, which is 280,360.
        float scale = Math.min(canvas.getWidth(), canvas.getHeight()) / (float) canvas.getDrawBoardWidth();
        return new PointF(canvas.getWidth() / 2f + board.x * scale, canvas.getHeight() / 2f - board.y * scale);
    }

    private static void drag(MECanvas canvas, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // A midpoint move comes before the end point, so the canvas sees motion in two steps.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
        // Advances 400 ms of main looper time, so delayed work from the gesture runs before the
        // caller asserts.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private static void tap(MECanvas canvas, float x, float y) {
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aCatalogueFontFromTheFontPanelIsAppliedToTheText() throws Exception {
        BGEditActivityNew act = blankEditor();
        TextMaterial text = typeText(act, "Hi");
        pickFont(act, 1); // Serif Regular
        // The chosen font loads asynchronously; the asserts run only once the text's source has
        // become a FontSetSource.
        await(() -> text.getFontSource() instanceof FontSetSource);

        assertEquals("Serif", text.getTextParams().fontSetName);
        assertNotNull(text.getFontSource().getTypeface());
    }
}
