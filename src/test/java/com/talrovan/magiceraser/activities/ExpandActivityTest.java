/*
 * Drives the expand screen in Robolectric with a 200x100 photo whose left half is red and right
 * half blue. Each test first waits until the canvas has loaded the bitmap and laid out its image
 * view, and then resets the frame corners. The first test widens the frame to both canvas edges
 * and checks the generated result's size, where the photo lands and how the new border is filled,
 * then saves it. The second checks that generating twice on one frame gives the same picture. The
 * third makes the expand call fail and checks the message and the controls.
 */
package com.talrovan.magiceraser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.standin.Endpoint;
import com.talrovan.magiceraser.views.expandCanvas.ExpandCanvas;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The expand screen against the stand-in server: a 200x100 photo, left half red, right half blue. */
public class ExpandActivityTest extends StandInTestBase {
    private ExpandActivity expand;
    private ExpandCanvas canvas;

    @Before
    public void openPhoto() throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The two colours split at x 100, so a sampled colour shows which half of the photo a
        // result pixel came from.
        c.drawColor(Color.RED);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        c.drawRect(100, 0, 200, 100, p);
        // The photo is written through the inherited save helper and its result goes in as the
        // "data" extra; setup() runs the activity through to resumed.
        expand = Robolectric.buildActivity(ExpandActivity.class, new Intent().putExtra("data", save(b, "expand.png")))
                .setup().get();
        canvas = expand.findViewById(R.id.expand_canvas);
        // The bitmap arrives asynchronously and the image view has no width before layout, so
        // initCorners runs only once both are in place.
        await(() -> canvas.bitmap != null && canvas.imageView.getWidth() > 0);
        canvas.initCorners();
    }

    @Test
    public void widenedFrameIsFilledAroundTheOriginalAndSaved() throws Exception {
        // Each side corner is dragged horizontally at the frame's vertical middle: the left one to
        // x 0 and the right one to the full canvas width.
        float midY = (canvas.topLeft.y + canvas.bottomRight.y) / 2;
        drag(canvas.topLeft.x, midY, 0, midY);
        drag(canvas.bottomRight.x, midY, canvas.getWidth(), midY);
        float frameW = canvas.bottomRight.x - canvas.topLeft.x;
        float frameH = canvas.bottomRight.y - canvas.topLeft.y;
        // The photo is 2:1, so an aspect above 2.1 shows that the drags really widened the frame.
        assertTrue(frameW / frameH > 2.1f);

        expand.findViewById(R.id.tv_expand_generate).performClick();
        ImageView resultView = expand.findViewById(R.id.iv_expand_result);
        await(() -> resultView.getVisibility() == View.VISIBLE);

        Bitmap result = ((BitmapDrawable) resultView.getDrawable()).getBitmap();
        // The result is 1920 wide and its height follows the frame's aspect; a 1000x400 frame, for
        // example, gives 1920 / 2.5 = 768 rows.
        assertEquals(1920, result.getWidth());
        assertEquals(Math.round(1920 / (frameW / frameH)), result.getHeight());
        // rate converts canvas pixels to result pixels. The image view sits centred in the canvas,
        // so its left edge is half the canvas width minus half its own width, taken relative to
        // the frame's left and then scaled.
        float rate = 1920 / frameW;
        float photoLeft = (canvas.getWidth() / 2f - canvas.imageView.getWidth() / 2f - canvas.topLeft.x) * rate;
        float photoW = canvas.imageView.getWidth() * rate;
        int midRow = result.getHeight() / 2;
        // Samples at a quarter and at three quarters of the photo's width must fall in the red and
        // blue halves, so the photo is neither shifted nor flipped.
        assertEquals(Color.RED, result.getPixel(Math.round(photoLeft + photoW * 0.25f), midRow));
        assertEquals(Color.BLUE, result.getPixel(Math.round(photoLeft + photoW * 0.75f), midRow));
        // the new area at both sides is filled from the photo's edges, not left grey
        assertTrue(Color.red(result.getPixel(5, midRow)) > 150);
        assertTrue(Color.blue(result.getPixel(1914, midRow)) > 150);
        assertEquals(2, ((LinearLayout) expand.findViewById(R.id.ll_expand_results)).getChildCount());

        // saveToGallery runs the save button's click and returns the stored image, whose height
        // must match the generated result.
        Bitmap image = saveToGallery(expand, () -> expand.findViewById(R.id.tv_expand_save).performClick());
        assertNotNull(image);
        assertEquals(result.getHeight(), image.getHeight());
    }

    @Test
    public void secondGenerateOnTheSameFramePlacesThePhotoAlike() throws Exception {
        ImageView resultView = expand.findViewById(R.id.iv_expand_result);
        View generate = expand.findViewById(R.id.tv_expand_generate);
        generate.performClick();
        await(() -> resultView.getVisibility() == View.VISIBLE);
        Bitmap first = ((BitmapDrawable) resultView.getDrawable()).getBitmap();
        generate.performClick(); // the results row is shown now
        // The wait ends when the drawable holds a different Bitmap object; sameAs then compares
        // pixels, so the same frame must give an identical placement.
        await(() -> ((BitmapDrawable) resultView.getDrawable()).getBitmap() != first);
        assertTrue(first.sameAs(((BitmapDrawable) resultView.getDrawable()).getBitmap()));
    }

    @Test
    public void serverErrorShowsMessageAndReenablesGenerate() throws Exception {
        // The /expand_v1 handler now answers with HTTP 500, so the generate request fails.
        server.register("/expand_v1", call -> Endpoint.Reply.error(500, "down"));
        View generate = expand.findViewById(R.id.tv_expand_generate);
        generate.performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(expand.getString(R.string.expand_error), ShadowToast.getTextOfLatestToast());
        // After the failure the generate button must be clickable again and no result must be
        // shown.
        assertTrue(generate.isEnabled());
        assertEquals(View.GONE, expand.findViewById(R.id.iv_expand_result).getVisibility());
    }

    /**
     * Sends down, one move and up, 10 ms apart, straight to the canvas's onTouchEvent in canvas
     * coordinates, without dispatch through the window.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        canvas.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        canvas.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        canvas.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
