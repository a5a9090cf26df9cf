/*
 * Selection frame overlay for a canvas item: a dashed rectangle, four edge handles and one manage
 * button, inflated from ManageFrameBinding. Visibility depends on several flags, so each setter
 * stores its flag and then recomputes button and handle visibility together. The manage button
 * sits in one of four corners: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. Unless the
 * position is fixed, placeManageButton moves it to a corner that fits inside the canvas, and
 * clicks go to the registered ManageClickCallback.
 */
package com.talrovan.magiceraser.views.mecanvas;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.utils.DensityUtils;

import com.talrovan.magiceraser.databinding.ManageFrameBinding;

public class ManageFrameView extends FrameLayout {

    /**
     * Resolved once when the class loads, through AppContext, so the application context must be
     * available by then. It serves as the button size until the button has been measured.
     */
    private static final int defaultManageButtonSize = AppContext.get().getResources().getDimensionPixelSize(R.dimen.me_canvas_default_delete_height);
    private static final int handleSizePx = DensityUtils.dpToPx(26.0f);
    private static final int handleOffsetPx = DensityUtils.dpToPx(20.0f);
    private static final float frameMinHeightPx = DensityUtils.dpToPx(80.0f);
    private int dashRectMarginPx;
    private final ManageFrameBinding binding;
    private float frameHeight;
    private ManageClickCallback callback;
    private boolean manageEnabled = false;
    private boolean frameVisible = true;
    private boolean functionButtonsVisible = true;
    private boolean functionButtonsEnabled = true;
    private boolean topHandleVisible = true;
    private boolean leftHandleVisible = true;
    private boolean bottomHandleVisible = true;
    private boolean rightHandleVisible = true;
    private boolean fixedManagePosition = false;
    private int manageButtonPosition = 1;

    public interface ManageClickCallback {
        void onManageClick(View view);
    }

    public ManageFrameView(Context context) {
        this(context, null);
    }

    public ManageFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.binding = ManageFrameBinding.inflate(LayoutInflater.from(context), this, true);
        initViews();
    }

    private void initViews() {
        manageButtonPosition = 1; // top-right by default
        // The dash rectangle inset is the difference between two dimension resources. It is
        // applied equally on all four sides and kept for getDashRectMarginPx.
        int margin = getResources().getDimensionPixelSize(R.dimen.me_canvas_dash_rect) - getResources().getDimensionPixelSize(R.dimen.me_canvas_dash_rect_margin);
        dashRectMarginPx = margin;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.dashRect.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        binding.dashRect.setLayoutParams(params);
        binding.manageButton.setOnClickListener(v -> onManageButtonClick(v));
        // Set to GONE and then recomputed at once; since manage is off by default, the button ends
        // up INVISIBLE.
        binding.manageButton.setVisibility(View.GONE);
        updateManageButtonVisibility();
        updateHandleVisibility();
    }

    /**
     * Places the button in a given corner of this view, in the parent's coordinates, and checks
     * that it lies within 0..canvasWidth and 0..canvasHeight. For example, with the frame at x
     * 900, width 200, a 60 px button and canvas width 1000, the right corners span 1040–1100 and
     * fail, while the left corners span 900–960 and pass.
     */
    private boolean isManageButtonInside(int position, int canvasWidth, int canvasHeight) {
        int buttonWidth = getManageButtonWidth();
        int buttonHeight = getManageButtonHeight();
        float relX = getX() + ((position == 0 || position == 3) ? 0.0f : getWidth() - buttonWidth);
        float relY = getY() + ((position == 0 || position == 1) ? 0.0f : getHeight() - buttonHeight);
        return relX >= 0.0f && relY >= 0.0f && relX + ((float) buttonWidth) <= ((float) canvasWidth) && relY + ((float) buttonHeight) <= ((float) canvasHeight);
    }

    private void onManageButtonClick(View view) {
        if (callback != null) {
            callback.onManageClick(view);
        }
    }

    private void updateManageButtonVisibility() {
        // GONE when function buttons are disabled. Otherwise it is visible only if the buttons are
        // visible, manage is on and the frame is shown, and INVISIBLE in every other case, which
        // keeps its layout space.
        int visibility = View.GONE;
        if (functionButtonsEnabled) {
            visibility = (functionButtonsVisible && manageEnabled && frameVisible) ? View.VISIBLE : View.INVISIBLE;
        }
        binding.manageButton.setVisibility(visibility);
    }

    private int getManageButtonHeight() {
        // Measured size is 0 before the first measure pass, so the dimension default is used then.
        int actual = binding.manageButton.getMeasuredHeight();
        return actual > 0 ? actual : defaultManageButtonSize;
    }

    private int getManageButtonWidth() {
        int actual = binding.manageButton.getMeasuredWidth();
        return actual > 0 ? actual : defaultManageButtonSize;
    }

    private void layoutManageButton() {
        // The cast requires the button's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) binding.manageButton.getLayoutParams();
        boolean atRight = manageButtonPosition == 1 || manageButtonPosition == 2;
        boolean atTop = manageButtonPosition == 0 || manageButtonPosition == 1;
        boolean atBottom = manageButtonPosition == 2 || manageButtonPosition == 3;
        boolean atLeft = manageButtonPosition == 0 || manageButtonPosition == 3;
        // RelativeLayout verbs: 20 is ALIGN_PARENT_START, 21 ALIGN_PARENT_END, 10 ALIGN_PARENT_TOP
        // and 12 ALIGN_PARENT_BOTTOM. -1 is RelativeLayout.TRUE and 0 clears the rule, so a
        // previous corner's rules never stay set.
        params.addRule(20, atLeft ? -1 : 0);
        params.addRule(21, atRight ? -1 : 0);
        params.addRule(10, atTop ? -1 : 0);
        params.addRule(12, atBottom ? -1 : 0);
        binding.manageButton.setLayoutParams(params);
    }

    private void updateHandleVisibility() {
        // Each handle needs both its own flag and the frame flag; hidden handles are INVISIBLE,
        // not GONE.
        binding.topHandle.setVisibility(topHandleVisible && frameVisible ? View.VISIBLE : View.INVISIBLE);
        binding.leftHandle.setVisibility(leftHandleVisible && frameVisible ? View.VISIBLE : View.INVISIBLE);
        binding.bottomHandle.setVisibility(bottomHandleVisible && frameVisible ? View.VISIBLE : View.INVISIBLE);
        binding.rightHandle.setVisibility(rightHandleVisible && frameVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Moves the manage button to the first corner (current one first) where it fits inside the canvas. */
    public void placeManageButton(int canvasWidth, int canvasHeight) {
        // Nothing moves while the position is fixed or the button is not visible. It also waits
        // until this view and the canvas have non-zero size.
        if (fixedManagePosition || binding.manageButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (canvasWidth > 0 && canvasHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            boolean[] tried = new boolean[4];
            // The current corner is tried first, then top-right, top-left, bottom-right and
            // bottom-left, and the tried array skips the repeat of the current one. If no corner
            // fits, the position stays unchanged.
            int[] order = {manageButtonPosition, 1, 0, 2, 3};
            for (int pos : order) {
                if (pos >= 0 && pos <= 3 && !tried[pos]) {
                    tried[pos] = true;
                    if (isManageButtonInside(pos, canvasWidth, canvasHeight)) {
                        if (pos != manageButtonPosition) {
                            setManageButtonPosition(pos);
                        }
                        return;
                    }
                }
            }
        }
    }

    public void setHandleVisibility(boolean top, boolean left, boolean bottom, boolean right) {
        topHandleVisible = top;
        leftHandleVisible = left;
        bottomHandleVisible = bottom;
        rightHandleVisible = right;
        updateHandleVisibility();
    }

    public View getBottomHandle() {
        return binding.bottomHandle;
    }

    public int getDashRectMarginPx() {
        return dashRectMarginPx;
    }

    public float getFrameHeight() {
        return frameHeight;
    }

    public View getLeftHandle() {
        return binding.leftHandle;
    }

    public View getRightHandle() {
        return binding.rightHandle;
    }

    public View getTopHandle() {
        return binding.topHandle;
    }

    public void setCallback(ManageClickCallback cb) {
        this.callback = cb;
    }

    public void setFixedManagePosition(boolean fixed) {
        fixedManagePosition = fixed;
    }

    public void setFramePadding(int paddingPx) {
        // Replaces the dimension-based inset from initViews, so getDashRectMarginPx reports this
        // value afterwards.
        dashRectMarginPx = paddingPx;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.dashRect.getLayoutParams();
        params.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
        binding.dashRect.setLayoutParams(params);
    }

    public void setFrameVisible(boolean visible) {
        frameVisible = visible;
        // Hiding the frame also hides the manage button and every handle, through the recomputes
        // below.
        binding.dashRect.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        updateManageButtonVisibility();
        updateHandleVisibility();
    }

    public void setFunctionButtonsEnabled(boolean enabled) {
        functionButtonsEnabled = enabled;
        updateManageButtonVisibility();
    }

    public void setFunctionButtonsVisible(boolean visible) {
        functionButtonsVisible = visible;
        updateManageButtonVisibility();
    }

    public void setManageButtonPosition(int position) {
        // Positions outside 0–3 are ignored and the current corner is kept.
        if (position >= 0 && position <= 3) {
            manageButtonPosition = position;
            layoutManageButton();
        }
    }

    public void setManageEnabled(boolean enabled) {
        manageEnabled = enabled;
        updateManageButtonVisibility();
    }
}
