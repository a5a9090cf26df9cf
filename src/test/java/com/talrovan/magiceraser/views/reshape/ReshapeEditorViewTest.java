/*
 * Robolectric tests for ReshapeEditorView. A blank 400x400 photo carries saved reshape strokes, or
 * none. Drags on the GL surface and button clicks drive the editor. A shared listener keeps the
 * last applied params and counts denials. Both tests depend on whether the photo already had
 * reshape params enabled. With saved strokes, apply hands on saved plus new strokes. With none,
 * new edits are denied, and confirming close also reports a denial.
 */
package com.talrovan.magiceraser.views.reshape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.data.models.params.ReshapeMode;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ReshapeStroke;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The full-screen reshape editor: push strokes by dragging on the photo, undo/redo, apply and close. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReshapeEditorViewTest {
    private ReshapeEditorView editor;
    /**
     * Null until onReshapeParams is called.
     */
    private ReshapeParams applied;
    private int denied;

    /**
     * Shared by both tests, so applied and denied always refer to this test instance's fields.
     */
    private final ReshapeEditorView.ReshapeListener listener = new ReshapeEditorView.ReshapeListener() {
        @Override
        public void onReshapeParams(ReshapeParams params) {
            applied = params;
        }

        @Override
        public void onDenied() {
            denied++;
        }
    };

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new ReshapeEditorView(activity);
        activity.setContentView(editor);
        editor.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Explicit measure and layout give the GL surface its size for drag().
        editor.layout(0, 0, 1000, 2000);
    }

    private static ImageMaterial photo(ReshapeStroke... saved) {
        ImageMaterial material = new ImageMaterial(new BitmapSource(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        ReshapeParams params = new ReshapeParams();
        for (ReshapeStroke s : saved) params.strokes.add(s);
        // A photo with no saved strokes is marked not enabled. The second test uses this to stand
        // for an unedited photo.
        params.enabled = saved.length > 0;
        material.setReshapeParams(params);
        return material;
    }

    /** Drags across the middle of the photo. */
    private void drag() {
        // Each event carries down time t with event times 16 ms apart. The four moves step 60 px
        // right each, and the up ends 240 px right of the centre.
        View gl = editor.findViewById(R.id.gl_surface);
        float cx = gl.getWidth() / 2f, cy = gl.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        for (int i = 1; i <= 4; i++) {
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, cx + i * 60, cy, 0));
        }
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx + 240, cy, 0));
    }

    @Test
    public void dragPushesAndApplyHandsOnSavedAndNewStrokes() {
        // A saved SWELL stroke, so the photo counts as already edited.
        ReshapeStroke saved = new ReshapeStroke(0.2f, 0.2f, 0f, 0f, 0.1f, 0.5f, ReshapeMode.SWELL);
        editor.loadMaterial(photo(saved), 400f, 400f, listener);
        View undo = editor.findViewById(R.id.undo_button);
        // Undo starts disabled: strokes loaded with the photo are not undo steps.
        assertFalse(undo.isEnabled());

        drag();
        assertTrue(undo.isEnabled());
        editor.findViewById(R.id.fetch_image_container).performClick();
        // The count is 1 saved stroke plus 1 push per ACTION_MOVE, 1 + 4 = 5. The up adds none.
        assertEquals(5, applied.strokes.size()); // the saved swell and four pushes
        assertTrue(applied.enabled);
        // Index 0 holds the saved swell, so index 1 is the first push from the drag.
        ReshapeStroke push = applied.strokes.get(1);
        assertEquals(ReshapeMode.PUSH, push.mode);
        assertTrue(push.deltaX > 0f && push.deltaY == 0f); // along the drag, to the right

        // One undo takes the count from 5 back to 1, so the whole drag is a single undo step. The
        // saved stroke is never removed.
        undo.performClick();
        editor.findViewById(R.id.fetch_image_container).performClick();
        assertEquals(1, applied.strokes.size());
        editor.findViewById(R.id.redo_button).performClick();
        editor.findViewById(R.id.fetch_image_container).performClick();
        assertEquals(5, applied.strokes.size());
        // No denial here because the loaded photo already had reshape params enabled.
        assertEquals(0, denied);
    }

    @Test
    public void newEditsOnAnUneditedPhotoAreDeniedAndCloseAsksFirst() {
        editor.loadMaterial(photo(), 400f, 400f, listener);
        drag();
        editor.findViewById(R.id.fetch_image_container).performClick();
        assertNull(applied);
        // On an unedited photo, apply reports a denial and never calls onReshapeParams.
        assertEquals(1, denied);

        editor.findViewById(R.id.mask_button).performClick(); // clears the strokes (one undo step)
        editor.findViewById(R.id.save_container).performClick();
        // The android.app AlertDialog shadow is used here, unlike the appcompat dialog in the
        // partial-edit test.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, denied);
    }
}
