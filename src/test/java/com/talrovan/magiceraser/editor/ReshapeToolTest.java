/*
 * Drives the layer editor's reshape panel end to end under Robolectric. openReshape starts the
 * editor from a saved solid-green photo, selects its first layer and clicks the reshape button,
 * and drag then sends a horizontal swipe to the canvas. Each test reads the selected
 * ImageMaterial's reshape strokes after the drag and after one of the panel's header buttons, so
 * the calls must run in that order: open, drag, then header click.
 */
package com.talrovan.magiceraser.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.views.BGEditPanelHeaderView;
import com.talrovan.magiceraser.views.mecanvas.MECanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The layer editor's reshape panel: a drag on the selected image pushes it; Done keeps it, Restore undoes it. */
@RunWith(RobolectricTestRunner.class)
public class ReshapeToolTest {

    private BGEditActivityNew openReshape() throws Exception {
        // The photo only has to give one opaque image layer to select; 200 by 200 solid green is
        // enough.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Intent intent = new Intent(AppContext.get(), BGEditActivityNew.class)
                .putExtra("data", StandInTestBase.save(photo, "reshape.png"));
        BGEditActivityNew act = Robolectric.buildActivity(BGEditActivityNew.class, intent).setup().visible().get();
        // Selection is set directly rather than by a tap because the reshape button acts on the
        // selected material; index 0 is the board's first layer, the loaded photo.
        act.getCanvas().setSelectedMaterial(act.getCanvas().getCurrentDrawBoard().getMaterials().get(0));
        act.findViewById(R.id.btn_reshape).performClick();
        return act;
    }

    private static void drag(MECanvas canvas) {
        // The swipe starts at the canvas centre so it lands on the photo.
        float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 20 ms apart, each 12 px further right, end at x + 60 at t + 100; the up event
        // at t + 120 repeats x + 60, so the release adds no extra travel.
        for (int i = 1; i <= 5; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * 12, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + 60, y, 0));
        // Runs work that the touch handling posted to the main looper, so the strokes are recorded
        // before they are read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dragPushesTheImageAndDoneKeepsIt() throws Exception {
        BGEditActivityNew act = openReshape();
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();
        assertEquals(View.VISIBLE, act.findViewById(R.id.reshape_panel).getVisibility());

        drag(act.getCanvas());
        // The swipe must have produced at least one stroke, and the first one must be in push
        // mode.
        assertFalse(layer.getReshapeParams().strokes.isEmpty());
        assertEquals(ReshapeMode.PUSH, layer.getReshapeParams().strokes.get(0).mode);

        ((BGEditPanelHeaderView) act.findViewById(R.id.headerView)).getDoneView().performClick();
        // Done's work may be posted, so the looper is drained before checking that the panel
        // closed.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, act.findViewById(R.id.reshape_panel).getVisibility());
        // Closing with Done leaves the strokes on the layer.
        assertFalse(layer.getReshapeParams().strokes.isEmpty());
    }

    @Test
    public void restoreGoesBackToTheImageAsTheSessionFoundIt() throws Exception {
        BGEditActivityNew act = openReshape();
        ImageMaterial layer = (ImageMaterial) act.getSelectedMaterial();

        drag(act.getCanvas());
        ((BGEditPanelHeaderView) act.findViewById(R.id.headerView)).getRestoreView().performClick();

        // Restore clears every stroke of the session, and the canvas then reports no changes left
        // to keep.
        assertTrue(layer.getReshapeParams().strokes.isEmpty());
        assertFalse(act.getCanvas().hasReshapeChanges());
    }
}
