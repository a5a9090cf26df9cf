package com.talrovan.magiceraser.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.RelativeLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.views.mecanvas.ManageFrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selection frame's manage button: a click reaches the callback; it moves to a corner inside the canvas. */
@RunWith(RobolectricTestRunner.class)
public class ManageFrameViewTest {

    @Test
    public void manageClickReachesCallbackAndButtonMovesInsideCanvas() {
        ManageFrameView frame = new ManageFrameView(RuntimeEnvironment.getApplication());
        View button = frame.findViewById(R.id.manage_button);
        // A one-slot array, because the lambda can only write through an effectively final
        // reference.
        View[] clicked = new View[1];
        frame.setCallback(v -> clicked[0] = v);

        // The button starts hidden and shows only after setManageEnabled(true).
        assertEquals(View.INVISIBLE, button.getVisibility());
        frame.setManageEnabled(true);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertSame(button, clicked[0]);

        // The frame needs a laid-out 200 x 100 size. Placed at x 900, its right edge reaches 1100,
        // past the 1000 px canvas.
        frame.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 200, 100);
        frame.setX(900); // the top-right corner would stick out of a 1000 px canvas
        frame.placeManageButton(1000, 1000);
        // moved to the top-left corner (the rules come back resolved to left/right)
        int[] rules = ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        // The right-align rule must be cleared, not just joined by a left one.
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
    }
}
