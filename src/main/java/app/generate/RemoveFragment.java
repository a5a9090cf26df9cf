/*
 * Runs an object-removal editor for one image. It decodes the image passed in the arguments into a
 * RemoveCanvas, lets the user mark areas with brush, lasso, detect or deselect tools, and sends
 * the image and marks to server requests queued through NetworkQueueManager. An upload gives the
 * canvas an image id, and inpaint and segment requests need that id. pendingRequest records which
 * follow-up runs once an upload finishes, and a 400 reply to either follow-up starts a fresh
 * upload. startProgress and stopProgress bracket the user-visible requests, and separate flows run
 * a first-launch tutorial and a looping detect tip, both driven by overlay clicks and one delayed
 * runnable.
 */
package app.generate;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import dialogs.ProPromptDialog;
import dialogs.RetryDialog;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.RemoveActivity;
import com.talrovan.magiceraser.models.InpaintResult;
import com.talrovan.magiceraser.models.SegmentResult;
import com.talrovan.magiceraser.models.TaskId;
import com.talrovan.magiceraser.services.AppState;
import com.talrovan.magiceraser.services.InpaintRequest;
import com.talrovan.magiceraser.services.NetworkQueueManager;
import com.talrovan.magiceraser.services.SegmentTask;
import com.talrovan.magiceraser.services.UploadTask;
import com.talrovan.magiceraser.utils.AppPreferences;
import com.talrovan.magiceraser.utils.ExportSizeUtil;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.PrefsHelper;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.talrovan.magiceraser.views.RemoveCanvas;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * Holds view references bound in bindViews, the state of the upload, inpaint and segment chain,
 * and flags for the tip overlays. The view fields stay null until onViewCreated binds them.
 */
public class RemoveFragment extends Fragment {
    /**
     * The editor view; it holds the image bitmap, mask, image id and undo history that the
     * requests and buttons read and write.
     */
    private RemoveCanvas canvas;

    private ConstraintLayout tipLayout;
    private ConstraintLayout stepTwoLayout;
    private ConstraintLayout stepOneLayout;
    private ConstraintLayout stepThreeLayout;
    private ConstraintLayout stepFourLayout;
    private ConstraintLayout controlsLayout;

    private LinearLayout brushButton;
    private LinearLayout stepTwoPanel;
    private LinearLayout lassoButton;
    private LinearLayout detectButton;
    private LinearLayout deselectButton;
    private LinearLayout brushOptionsPanel;
    private LinearLayout bottomPanel;

    private ImageView brushIcon;
    private ImageView lassoIcon;
    private ImageView detectIcon;
    private ImageView deselectIcon;
    private ImageView hintIconA;
    private ImageView hintIconB;

    private TextView brushLabel;
    private TextView lassoLabel;
    private TextView detectLabel;
    private TextView deselectLabel;

    private TextView undoLabel;
    private TextView detectHint;
    private TextView lassoHint;
    private TextView statusText;
    private TextView brushSizeLabel;

    private FrameLayout brushTab;
    private FrameLayout lassoTab;
    private FrameLayout detectTab;
    private FrameLayout deselectTab;
    private FrameLayout spareFrame;
    private FrameLayout spareTabTwo;
    private FrameLayout spareTabOne;

    private ImageButton backwardButton;
    private ImageButton forwardButton;
    private ImageButton compareButton;

    /**
     * Covers the screen during the tutorial and tips. Its click listener is swapped between
     * onTipDismiss, dismissWaitHint, the wait hint's own handler and null as the hints move on.
     */
    private View overlayView;
    private View nextStepView;
    /**
     * Looked up in the hosting activity's layout rather than this fragment's, so it can be null;
     * setOverlayVisible checks for that.
     */
    private View activityOverlay;
    /**
     * Also comes from the activity and is null-checked at each use; startProgress disables and
     * dims it and stopProgress restores it.
     */
    private TextView nextButtonView;

    private SeekBar brushSeekBar;
    private SwitchMaterial proSwitch;

    private LottieAnimationView tipAnimation;
    private LottieAnimationView introAnimation;
    private LottieAnimationView waitAnimation;

    private SpinKitView progressSpinner;
    private RemovePurchaseBottomSheet purchaseSheet;
    /**
     * Together with delayedAction, holds at most one pending runnable: scheduleAction replaces it
     * and cancelDelayedAction removes it.
     */
    private Handler delayHandler;
    private Runnable delayedAction;
    /**
     * Pulses the canvas alpha while a request runs. It is built near the end of onViewCreated, and
     * startProgress and stopProgress call it without a null check.
     */
    private ObjectAnimator pulseAnimator;
    /**
     * Each task field holds the in-flight request of its kind. It is cancelled before a new one of
     * the same kind is queued, and its result or error callback sets it back to null.
     */
    private UploadTask uploadTask;
    private InpaintRequest inpaintTask;
    private SegmentTask segmentTask;
    /**
     * UPLOAD while the first background upload runs with nothing waiting on it. INPAINT or SEGMENT
     * when a user action waits for an upload or is running. NONE when idle.
     */
    private RequestKind pendingRequest;
    /**
     * Regions from the last detect gesture, kept so onUploadResult can send them after a
     * re-upload.
     */
    private List detectedRegions;
    private Uri imageUri;

    /**
     * Tutorial page counter: 0 while the first page shows, 1 on the second, 2 on the third. The
     * next tap at 2 closes the tutorial and resets it to 0.
     */
    private int toolStep;
    /**
     * Set to true when an inpaint is sent with the pro switch on; onInpaintResult reads it
     * together with the subscription status.
     */
    boolean keepScreenOn;

    /**
     * True while the detect tip overlay is up. The delayed dispatch runnables check it, so their
     * replay loop stops once hideTip clears it.
     */
    private boolean overlayActive = false;
    /**
     * Turns true after the first pass of the tip animation, so the next pass routes overlay clicks
     * to onTipDismiss.
     */
    private boolean hintShown = false;
    /**
     * Plays the same role for the wait animation, routing overlay clicks to dismissWaitHint.
     */
    private boolean hintActive = false;
    /**
     * True between startProgress and stopProgress; onNextClick ignores taps while it is set.
     */
    private boolean processing;
    /**
     * Refreshed by onSubscriptionChanged. When true, checking the switch opens the purchase sheet,
     * and startInpaintRequest asks for high quality.
     */
    private boolean proOverride;

    /**
     * Stores the Uri under "image_uri"; onViewCreated reads it back and closes the activity when
     * it is absent.
     */
    public static RemoveFragment newInstance(Uri uri) {
        RemoveFragment fragment = new RemoveFragment();
        Bundle args = new Bundle();
        args.putParcelable("image_uri", uri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until bindViews has set canvas.
     */
    public Bitmap getImageBitmap() {
        return canvas != null ? canvas.getImageBitmap() : null;
    }

    /**
     * Needs a bound view, since proSwitch is null before onViewCreated. A change of state fires
     * onProToggled; ProPromptDialog uses this as its callback.
     */
    public void setProChecked(boolean checked) {
        proSwitch.setChecked(checked);
    }

    /**
     * Reports no edits while canvas is unbound, so callers can ask before the view exists.
     */
    public boolean hasUnsavedEdits() {
        if (canvas == null) {
            return false;
        }
        return canvas.hasEdits();
    }

    public boolean isProcessing() {
        return processing;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views that bindViews looks up by id must exist in this inflated layout.
        return inflater.inflate(2131493022, container, false);
    }

    @Override
    public void onDestroyView() {
        // Hides the activity overlay and cancels all three requests so their callbacks do not
        // reach a destroyed view. It then drops the waiting follow-up, removes the delayed
        // runnable and clears the tip flags.
        super.onDestroyView();
        setOverlayVisible(false);
        cancelPendingRequests();
        pendingRequest = RequestKind.NONE;
        cancelDelayedAction();
        overlayActive = false;
        hintShown = false;
        hintActive = false;
        if (introAnimation != null && introAnimation.isAnimating()) {
            introAnimation.cancelAnimation();
        }
        if (tipAnimation != null && tipAnimation.isAnimating()) {
            tipAnimation.cancelAnimation();
            tipAnimation.clearAnimation();
        }
        if (waitAnimation != null && waitAnimation.isAnimating()) {
            waitAnimation.cancelAnimation();
            waitAnimation.clearAnimation();
        }
        // cancel leaves the canvas alpha wherever the pulse had reached, unlike end in
        // stopProgress, which jumps to the final keyframe value of 1.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 leads to saveResult on a grant. A denial, or an empty result array from
        // an interrupted request, shows an error toast instead.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.saveResult();
            } else {
                ToastUtil.showErrorToast(2131886835);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_view", null);
        this.bindViews(view);

        // Undo, redo, deselect and compare start at 0.4 alpha until the canvas has history or a
        // mask.
        backwardButton.setAlpha(0.4f);
        forwardButton.setAlpha(0.4f);
        deselectButton.setAlpha(0.4f);
        this.compareButton.setAlpha(0.4f);

        // Restores the last tool before the image loads. canvas must already be bound, because
        // setEditMode calls canvas.setMode.
        this.setEditMode(this.loadSavedMode());
        imageUri = getArguments() != null ? (Uri) getArguments().getParcelable("image_uri") : null;
        // Without a Uri there is nothing to edit: an error toast shows, the activity closes, and
        // no listeners are attached.
        if (imageUri == null) {
            ToastUtil.showErrorToast(2131886420);
            this.finishActivity();
            return;
        }

        // The decode size limit follows the pro status at this moment; a later subscription change
        // does not decode again.
        boolean isPro = ProStatus.isPro();
        int maxSize = ExportSizeUtil.getExportSize(isPro);
        ImageUtil.decodeAsync(imageUri, maxSize, new ImageUtil.DecodeCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The decode finishes asynchronously. If the view is gone by then, no one owns the
                // bitmap, so it is recycled here.
                if (!isViewReady() || canvas == null) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    return;
                }

                canvas.setImageBitmap(bitmap);
                canvas.requestLayout();
                canvas.invalidate();
                // Starts uploading at once so the canvas has an image id by the time the user taps
                // remove or detect. UPLOAD means nothing waits on it yet.
                pendingRequest = RequestKind.UPLOAD;
                startUploadRequest();
                canvas.setOnDrawListener(new RemoveCanvas.DrawListener() {
                    @Override
                    public void onDrawn() {

                        // After each stroke, the undo label and deselect alpha follow whether
                        // history is at its base state. Hidden controls are revealed, because the
                        // tutorial leaves them GONE, and undo, redo and compare alpha are
                        // refreshed.
                        if (canvas.isAtBaseState()) {
                            undoLabel.setVisibility(View.INVISIBLE);
                            deselectButton.setAlpha(0.4f);
                        } else {
                            undoLabel.setVisibility(View.VISIBLE);
                            deselectButton.setAlpha(1f);
                        }

                        if (controlsLayout.getVisibility() != View.VISIBLE) {
                            controlsLayout.setVisibility(View.VISIBLE);
                        }

                        updateUndoRedoState();
                    }
                });
                canvas.setOnDetectListener(new RemoveCanvas.DetectListener() {
                    @Override
                    public void onDetected(List regions) {
                        // A null or empty region list is ignored, so no progress starts and no
                        // request is made.
                        if (regions != null && !regions.isEmpty()) {
                            detectedRegions = regions;

                            startProgress();
                            if (controlsLayout.getVisibility() != View.VISIBLE) {
                                controlsLayout.setVisibility(View.VISIBLE);
                            }

                            // Uses the same three routes as onRemoveClick. While the upload is
                            // still running, only the follow-up is retargeted. Without an image
                            // id, it uploads again and segments afterwards. Otherwise it segments
                            // now. detectedRegions is set first because the first two routes read
                            // it in onUploadResult.
                            if (pendingRequest == RequestKind.UPLOAD) {
                                pendingRequest = RequestKind.SEGMENT;
                            } else if (canvas.getImageId() == null) {
                                pendingRequest = RequestKind.SEGMENT;
                                startUploadRequest();
                            } else {
                                pendingRequest = RequestKind.SEGMENT;
                                startDetectRequest(regions);
                            }
                        }
                    }
                });

                // One-shot listener: it removes itself on the first layout pass, then pushes the
                // seek bar's current value into the canvas once the canvas has been laid out.
                canvas.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        canvas.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        canvas.setBrushSize(brushSeekBar.getProgress());
                        canvas.setBrushSizeInt(brushSeekBar.getProgress());
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                // After teardown the error is dropped; otherwise the screen closes as it does for
                // a missing Uri.
                if (!isViewReady()) {
                    return;
                }

                ToastUtil.showErrorToast(2131886420);
                finishActivity();
            }
        });

        this.backwardButton.setOnClickListener(this::onBackwardClick);
        // setOnClickListener makes a view clickable, so taps on these frames are consumed there
        // even though the handlers do nothing.
        this.spareTabOne.setOnClickListener(RemoveFragment::onEmptyClick);
        this.forwardButton.setOnClickListener(this::onForwardClick);
        this.spareTabTwo.setOnClickListener(RemoveFragment::onSpareClick);
        this.compareButton.setOnTouchListener(this::onCompareTouch);
        this.spareFrame.setOnClickListener(RemoveFragment::onSpareTwoClick);
        this.undoLabel.setOnClickListener(this::onRemoveClick);
        // ColorStateList picks the first state that matches, so the first color applies when
        // checked and the second otherwise.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        };
        int[] colors = new int[]{
                ContextCompat.getColor(this.requireContext(), 2131035083),
                ContextCompat.getColor(this.requireContext(), 2131035116)
        };
        proSwitch.setTrackTintList(new ColorStateList(states, colors));
        // Every status change runs onSubscriptionChanged, which decides from ProStatus rather than
        // from the passed string.
        AppState.getInstance().subscriptionStatus.observe(this.getViewLifecycleOwner(), value -> onSubscriptionChanged((String) value));
        proSwitch.setOnCheckedChangeListener(this::onProToggled);
        brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

                // Shows progress as a percent, for example 35 becomes "35%". The same value
                // reaches the canvas through both setters, and the preview is redrawn at the
                // radius the canvas computes from it.
                brushSizeLabel.setText(String.format("%d%%", progress));
                canvas.setBrushSize(progress);
                canvas.setBrushSizeInt(progress);
                float r = canvas.getBrushRadius();
                canvas.refreshBrushPreview(r);

            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Tells the canvas a drag of the slider is under way; onStopTrackingTouch clears
                // it.
                canvas.setSizeAdjusting(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                canvas.setSizeAdjusting(false);
            }
        });
        brushButton.setOnClickListener(this::onBrushClick);
        lassoButton.setOnClickListener(this::onLassoClick);
        detectButton.setOnClickListener(this::onDetectClick);
        this.deselectButton.setOnClickListener(this::onDeselectClick);
        if (nextButtonView != null) {
            nextButtonView.setOnClickListener(this::onNextClick);
        }

        // Alpha goes 1 to 0.4 at the halfway point and back to 1. With a 1000 ms duration that is
        // 0.4 at 500 ms, repeating until cancelled or ended.
        PropertyValuesHolder pulse = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.5f, 0.4f),
                Keyframe.ofFloat(1f, 1f)
        );
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(canvas, pulse);
        pulseAnimator.setDuration(1000);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The tutorial shows on first open only; the flag is cleared right after it starts so it
        // does not come back.
        if (AppPreferences.getInstance().isFirstStartRemoveObject()) {
            startTutorial();
            AppPreferences.getInstance().setFirstStartRemoveObject(false);

        }

    }


    /**
     * Binds every view field by id. overlay and next come from the activity rather than this view;
     * the other lookups must match ids in the inflated layout.
     */
    private void bindViews(@NonNull View view) {
        canvas = view.findViewById(R.id.remove_canvas);
        controlsLayout = view.findViewById(R.id.constraint_layout_bottom_controls);
        backwardButton = view.findViewById(R.id.ib_backward);
        forwardButton = view.findViewById(R.id.ib_forward);
        spareTabOne = view.findViewById(R.id.frame_tab_spare_1);
        spareTabTwo = view.findViewById(R.id.frame_tab_spare_2);
        spareFrame = view.findViewById(R.id.frame_spare);
        compareButton = view.findViewById(R.id.ib_compare);
        undoLabel = view.findViewById(R.id.tv_remove);
        proSwitch = view.findViewById(R.id.sw_pro);
        detectHint = view.findViewById(R.id.tv_hint_detect);
        lassoHint = view.findViewById(R.id.tv_hint_lasso);
        brushSeekBar = view.findViewById(R.id.sb_brush_size);
        brushSizeLabel = view.findViewById(R.id.tv_brush_size_label);
        brushOptionsPanel = view.findViewById(R.id.ll_brush_options_panel);
        brushButton = view.findViewById(R.id.btn_brush);
        stepTwoPanel = view.findViewById(R.id.ll_step_two);
        lassoButton = view.findViewById(R.id.btn_lasso);
        detectButton = view.findViewById(R.id.btn_detect);
        deselectButton = view.findViewById(R.id.btn_deselect);
        brushIcon = view.findViewById(R.id.iv_brush);
        lassoIcon = view.findViewById(R.id.iv_lasso);
        detectIcon = view.findViewById(R.id.iv_detect);
        deselectIcon = view.findViewById(R.id.iv_deselect);
        brushLabel = view.findViewById(R.id.tv_brush);
        lassoLabel = view.findViewById(R.id.tv_lasso);
        detectLabel = view.findViewById(R.id.tv_detect);
        deselectLabel = view.findViewById(R.id.tv_deselect);
        overlayView = view.findViewById(R.id.v_tip_outside);
        activityOverlay = requireActivity().findViewById(R.id.v_overlay_activity);
        progressSpinner = view.findViewById(R.id.progress_spinner);
        introAnimation = view.findViewById(R.id.lav_tool);
        stepOneLayout = view.findViewById(R.id.constraint_layout_tip_1);
        stepTwoLayout = view.findViewById(R.id.constraint_layout_tip_2);
        stepThreeLayout = view.findViewById(R.id.constraint_layout_tip_3);
        stepFourLayout = view.findViewById(R.id.constraint_layout_tip_4);
        nextStepView = view.findViewById(R.id.v_tip_next);
        brushTab = view.findViewById(R.id.frame_brush);
        lassoTab = view.findViewById(R.id.frame_lasso);
        detectTab = view.findViewById(R.id.frame_detect);
        deselectTab = view.findViewById(R.id.frame_deselect);
        tipLayout = view.findViewById(R.id.constraint_layout_tip_container);
        hintIconB = view.findViewById(R.id.iv_hint_b);
        hintIconA = view.findViewById(R.id.iv_hint_a);
        tipAnimation = view.findViewById(R.id.lav_tip);
        waitAnimation = view.findViewById(R.id.lav_wait);
        statusText = view.findViewById(R.id.tv_state);
        bottomPanel = view.findViewById(R.id.ll_bottom_view);
        nextButtonView = requireActivity().findViewById(R.id.tv_next);
    }


    /**
     * Undoes only when history allows, then refreshes the same indicators as onDrawn. Deselect
     * goes opaque and the undo label shows when history is not at its base state.
     */
    private void onBackwardClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_backward_click", null);
        if (canvas.canUndo()) {
            canvas.undo();
            this.updateUndoRedoState();
            if (canvas.isAtBaseState()) {
                deselectButton.setAlpha(0.4f);
                undoLabel.setVisibility(View.INVISIBLE);
            } else {
                deselectButton.setAlpha(1);
                undoLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void onEmptyClick(View view) {
    }

    private void onForwardClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_forward_click", null);
        if (canvas.canRedo()) {
            canvas.redo();
            this.updateUndoRedoState();
            if (canvas.isAtBaseState()) {
                deselectButton.setAlpha(0.4f);
                undoLabel.setVisibility(View.INVISIBLE);
            } else {
                deselectButton.setAlpha(1);
                undoLabel.setVisibility(View.VISIBLE);
            }
        }
    }


    private static void onSpareClick(View view) {
    }

    /**
     * Compare is held, not toggled: down shows the before state and up restores the edit.
     * Returning false lets the button keep its own touch handling, and the event is logged for
     * each touch event delivered.
     */
    private boolean onCompareTouch(View v, MotionEvent event) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_before_after_click", null);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            canvas.setCompareMode(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            canvas.setCompareMode(false);
        }
        return false;
    }

    private static void onSpareTwoClick(View view) {
    }

    /**
     * Starts inpainting the marked mask. startProgress runs before pendingRequest is set, so it
     * sees the previous value. The routing then retargets a running upload, uploads first when
     * there is no image id, or inpaints at once.
     */
    private void onRemoveClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_remove_click", null);
        this.startProgress();
        if (pendingRequest == RequestKind.UPLOAD) {
            pendingRequest = RequestKind.INPAINT;
        } else if (canvas.getImageId() == null) {
            pendingRequest = RequestKind.INPAINT;
            startUploadRequest();
        } else {
            pendingRequest = RequestKind.INPAINT;
            startInpaintRequest();
        }
    }

    /**
     * Pro users get proOverride cleared, the switch checked and any open purchase sheet dismissed.
     * Other users take proOverride from the rating prompt preference.
     */
    private void onSubscriptionChanged(String subscriptionStatus) {
        if (ProStatus.isPro()) {
            proOverride = false;
            proSwitch.setChecked(true);
            if (purchaseSheet != null && purchaseSheet.isVisible()) {
                purchaseSheet.dismiss();
            }


        } else {
            proOverride = AppPreferences.getInstance().shouldShowRatingPrompt();
        }
    }

    /**
     * Example: a non-pro user with enable_try_pro off checks the switch. setChecked(false)
     * re-enters here with isChecked false and sets the off text, then the purchase sheet opens.
     * With enable_try_pro on and no override, the switch stays on and ProPromptDialog may reset it
     * through setProChecked.
     */
    private void onProToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (ProStatus.isPro()) {
                proSwitch.setText(this.getString(2131886682));
            } else if (proOverride || !PrefsHelper.getBoolean(this.requireContext(), "enable_try_pro", false)) {
                proSwitch.setChecked(false);
                this.showProPurchaseSheet();
            } else {
                proSwitch.setText(this.getString(2131886682));
                new ProPromptDialog(this.requireActivity(), RemoveFragment.this::setProChecked).show();
            }

        } else {
            proSwitch.setText(this.getString(2131886334));
        }
    }

    private void onBrushClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_brush_click", null);
        this.setEditMode(RemoveCanvas.Tool.BRUSH);
    }

    private void onLassoClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_lasso_click", null);
        this.setEditMode(RemoveCanvas.Tool.LASSO);
    }

    /**
     * The detect tip runs once, the first time the detect tool is picked.
     */
    private void onDetectClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_detect_click", null);
        this.setEditMode(RemoveCanvas.Tool.DETECT);
        if (AppPreferences.getInstance().isFirstStartRemoveObjectDetect()) {
            startTipAnimation();
            AppPreferences.getInstance().setFirstStartRemoveObjectDetect(false);
        }
    }

    /**
     * Deselect needs existing marks; at the base state the tap does nothing.
     */
    private void onDeselectClick(View view) {
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_deselect_click", null);
        if (!canvas.isAtBaseState()) {
            deselectButton.setAlpha(1f);
            this.setEditMode(RemoveCanvas.Tool.DESELECT);
        }
    }

    /**
     * Ignored while a request is processing; otherwise the current image is written to cache and
     * NextStepCallback carries on from there.
     */
    private void onNextClick(View view) {
        if (processing) return;
        FirebaseAnalytics.getInstance(requireContext()).logEvent("remove_next_click", null);
        ImageUtil.saveJpegToCacheAsync(this.canvas.getImageBitmap(), new NextStepCallback(this));
    }

    private void onSegmentResult(SegmentResult segmentResult) {
        // Clearing the field first means cancelPendingRequests will not cancel a request that has
        // already finished.
        segmentTask = null;
        if (isViewReady() && canvas != null) {
            pendingRequest = RequestKind.NONE;
            // The returned mask is merged onto the existing one rather than replacing it.
            this.applyMaskBitmap(segmentResult.getMask());
            this.stopProgress();
        } else {
            pendingRequest = RequestKind.NONE;
        }
    }

    private void onDetectError(List regions, VolleyError callback) {
        segmentTask = null;

        // A 400 reply starts a fresh upload with pendingRequest still SEGMENT, so onUploadResult
        // resends detectedRegions once the new id arrives, and progress keeps running. Other
        // failures stop progress and offer a dialog that retries the same regions.
        NetworkResponse errorResponse = callback.networkResponse;
        if (errorResponse != null && errorResponse.statusCode == 400) {
            this.startUploadRequest();
        } else {
            this.stopProgress();

            Activity activity = this.getSafeActivity();
            if (activity != null) {
                RetryDialog dialog = new RetryDialog(activity, choice -> onDetectRetry(regions,choice));
                dialog.show();
            }
        }


    }

    private void onDetectRetry(List regions, RetryDialog.RetryChoice choice) {
        // Only RETRY acts; any other choice leaves progress stopped and pendingRequest unchanged.
        switch (choice) {
            case RETRY:
                this.startProgress();
                this.startDetectRequest(regions);
                break;
            default:
                break;
        }
    }

    private void onInpaintResult(InpaintResult inpaintResult) {
        inpaintTask = null;
        if (isViewReady() && canvas != null) {
            pendingRequest = RequestKind.NONE;
            String imageId = inpaintResult.getImageId();
            Bitmap bitmap = inpaintResult.getBitmap();
            // The canvas takes the new image id together with the result bitmap, so later requests
            // refer to the inpainted image.
            canvas.applyResult(imageId, bitmap);
            undoLabel.setVisibility(View.INVISIBLE);
            this.updateUndoRedoState();
            this.stopProgress();
            deselectButton.setAlpha(0.4f);
            // hasActiveSubscription treats any status other than the two "no" values as active.
            boolean hasActiveSubscription = this.hasActiveSubscription();

            // Pro-quality result without a subscription: block screenshots
            if (keepScreenOn && !hasActiveSubscription) {
                Activity activity = this.getSafeActivity();
                if (activity != null) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }

            }
        } else {
            pendingRequest = RequestKind.NONE;
        }
    }

    private void onInpaintError(VolleyError callback) {
        inpaintTask = null;

        // Same 400 handling as onDetectError, with INPAINT still pending so onUploadResult resumes
        // the inpaint after the new upload.
        NetworkResponse errorResponse = callback.networkResponse;
        if (errorResponse != null && errorResponse.statusCode == 400) {
            this.startUploadRequest();
        } else {
            this.stopProgress();
            Activity activity = this.getSafeActivity();
            if (activity != null) {
                RetryDialog dialog = new RetryDialog(activity, choice -> onInpaintRetry(choice));
                dialog.show();
            }
        }
    }

    private void onInpaintRetry(RetryDialog.RetryChoice choice) {
        // Only RETRY restarts; pendingRequest is still INPAINT here, so startProgress also shows
        // the spinner.
        switch (choice) {
            case RETRY:
                this.startProgress();
                this.startInpaintRequest();
                break;
            default:
                break;
        }
    }

    private void onUploadResult(TaskId taskId) {
        this.uploadTask = null;
        if (this.isViewReady() && this.canvas != null) {
            // Stores the new id, then runs whichever request was waiting on it. The initial UPLOAD
            // resolves to NONE.
            String imageId = taskId.getId();
            this.canvas.setImageId(imageId);

            if (pendingRequest == RequestKind.INPAINT) {
                this.startInpaintRequest();
            } else if (pendingRequest == RequestKind.SEGMENT) {
                this.startDetectRequest(detectedRegions);
            } else {
                pendingRequest = RequestKind.NONE;
            }
        } else {
            pendingRequest = RequestKind.NONE;
        }
    }

    private void onUploadError(VolleyError callback) {
        this.uploadTask = null;

        // Errors surface only when a user action waits on the upload. A failed initial upload just
        // clears pendingRequest, and the next remove or detect finds no image id and uploads
        // again. An SSL handshake failure shows a toast instead of a retry dialog.
        if (pendingRequest == RequestKind.INPAINT || pendingRequest == RequestKind.SEGMENT) {
            Throwable cause = callback.getCause();
            if (cause instanceof SSLHandshakeException) {
                ToastUtil.showToast(2131886830);
            } else {
                Activity activity = getSafeActivity();
                if (activity != null) {
                    RetryDialog dialog = new RetryDialog(activity, choice -> onUploadRetry(choice));
                    dialog.show();
                }
            }
            this.stopProgress();
        } else {
            pendingRequest = RequestKind.NONE;
        }
    }

    private void onUploadRetry(RetryDialog.RetryChoice choice) {
        // pendingRequest still holds the waiting action, so a successful re-upload continues it in
        // onUploadResult.
        switch (choice) {
            case RETRY:
                this.startProgress();
                this.startUploadRequest();
                break;
            default:
                break;
        }

    }


    /**
     * Ends the tip phase: the tip animation and its icon are hidden, and the wait animation phase
     * starts on the same overlay.
     */
    private void onTipDismiss(View view) {
        this.cancelDelayedAction();
        if (tipAnimation != null) {
            tipAnimation.setVisibility(View.INVISIBLE);
            tipAnimation.clearAnimation();
        }
        hintIconB.setVisibility(View.INVISIBLE);
        hintShown = false;
        this.startWaitHint();
    }


    /**
     * Hiding the view on a load failure makes the dispatch visibility check fail, so the replay
     * loop stops.
     */
    private void onHintError(Throwable throwable) {
        tipAnimation.setVisibility(View.GONE);
    }

    private void onWaitError(Throwable throwable) {
        waitAnimation.setVisibility(View.GONE);
    }


    /**
     * Values of pendingRequest; see that field.
     */
    private enum RequestKind {
        NONE,
        UPLOAD,
        INPAINT,
        SEGMENT
    }


    /**
     * Cancels each in-flight request and nulls its field, so later callbacks and cancels find
     * nothing.
     */
    private void cancelPendingRequests() {
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }
        if (inpaintTask != null) {
            inpaintTask.cancel();
            inpaintTask = null;
        }
        if (segmentTask != null) {
            segmentTask.cancel();
            segmentTask = null;
        }
    }


    private void trackEvent(String event) {
        // Skips logging when detached instead of throwing the way requireContext would.
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }


    private void advanceTutorialStep() {
        // Example: at 0 the first page hides and the second shows, then toolStep becomes 1. At 1
        // the third page shows and it becomes 2. At 2 the default branch resets everything and
        // returns before incrementing.
        switch (toolStep) {
            case 0:
                stepOneLayout.setVisibility(View.INVISIBLE);
                stepTwoPanel.setVisibility(View.INVISIBLE);
                this.resetElevation(stepOneLayout, stepTwoPanel);
                canvas.showSelection();
                brushButton.setVisibility(View.VISIBLE);
                stepTwoLayout.setVisibility(View.VISIBLE);
                introAnimation.setVisibility(View.VISIBLE);
                this.showViews(canvas, stepTwoLayout, introAnimation, nextStepView);
                break;
            case 1:
                stepTwoLayout.setVisibility(View.GONE);
                introAnimation.setVisibility(View.INVISIBLE);
                canvas.hideSelection();
                this.resetElevation(canvas, stepTwoLayout, introAnimation);
                stepFourLayout.setVisibility(View.VISIBLE);
                stepThreeLayout.setVisibility(View.VISIBLE);
                this.showViews(controlsLayout, overlayView, stepFourLayout, stepThreeLayout, nextStepView);
                break;
            default:
                this.resetTutorial();
                return;
        }
        toolStep++;
    }

    /**
     * A tap after the wait hint has shown closes the whole tip overlay.
     */
    private void dismissWaitHint(View view) {
        this.cancelDelayedAction();
        if (waitAnimation != null) {
            waitAnimation.clearAnimation();
        }
        hintIconA.setVisibility(View.INVISIBLE);
        hintActive = false;
        hideTip();
    }

    /**
     * Starts or replays the wait animation. Overlay taps close the tip only once hintActive is
     * set, that is, after the first pass has ended.
     */
    private void startWaitHint() {
        this.cancelDelayedAction();
        statusText.setText(2131886312);
        if (hintActive) {
            overlayView.setOnClickListener(this::dismissWaitHint);
        } else {
            overlayView.setOnClickListener(null);
        }
        if (waitAnimation != null) {
            waitAnimation.setVisibility(View.VISIBLE);
            waitAnimation.setIgnoreDisabledSystemAnimations(true);
            waitAnimation.setFailureListener(this::onWaitError);
            hintIconA.setVisibility(View.INVISIBLE);

            // Inside this listener, this::onOverlayClick and this::dispatch refer to the
            // listener's own methods.
            waitAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The icon fades in from 0 to 1 over 200 ms on the first pass only, and
                    // overlay taps are enabled at the same time.
                    if (hintIconA.getVisibility() != View.VISIBLE) {
                        hintIconA.setVisibility(View.VISIBLE);
                        hintIconA.setAlpha(0f);
                        hintIconA.animate().alpha(1f).setDuration(200).start();
                        if (!hintActive) {
                            hintActive = true;
                            overlayView.setOnClickListener(this::onOverlayClick);
                        }
                    }

                    // Replays 1.5 s after each pass while the overlay, tip layout and wait
                    // animation are all still visible.
                    scheduleAction(this::dispatch, 1500L);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }


                private void onOverlayClick(View view) {
                    cancelDelayedAction();
                    waitAnimation.cancelAnimation();
                    hintIconA.setVisibility(View.INVISIBLE);
                    hintActive = false;
                    hideTip();
                }

                private void dispatch() {
                    if (overlayActive && tipLayout.getVisibility() == View.VISIBLE && waitAnimation.getVisibility() == View.VISIBLE) {
                        startWaitHint();
                    }
                }
            });
            waitAnimation.playAnimation();
        }
    }


    /**
     * Undo, redo and compare are each set to full or 0.4 alpha on their own condition; compare
     * needs a mask to exist.
     */
    private void updateUndoRedoState() {
        if (canvas.canUndo()) {
            backwardButton.setVisibility(View.VISIBLE);
            backwardButton.setAlpha(1f);
        } else {
            backwardButton.setAlpha(0.4f);
        }
        if (canvas.canRedo()) {
            forwardButton.setAlpha(1f);
        } else {
            forwardButton.setAlpha(0.4f);
        }
        if (canvas.hasMask()) {
            this.compareButton.setAlpha(1f);
        } else {
            this.compareButton.setAlpha(0.4f);
        }
    }


    private void startTutorial() {
        // Dims the screen with the overlay, hides the bottom controls and shows page one with the
        // next view on top. Each tap on the next view advances through advanceTutorialStep.
        toolStep = 0;
        this.setOverlayVisible(true);
        overlayView.setBackgroundColor(ContextCompat.getColor(this.requireContext(), 2131035082));
        controlsLayout.setVisibility(View.GONE);
        overlayView.setClickable(true);
        brushButton.setVisibility(View.INVISIBLE);
        stepTwoPanel.setVisibility(View.VISIBLE);
        this.resetElevation(canvas);
        this.showViews(overlayView, stepTwoPanel, stepOneLayout, nextStepView);
        nextStepView.setOnClickListener(this::onNextStepClick);
    }


    private void resetTutorial() {
        // Returns every tutorial view to its resting state and makes the next view non-clickable
        // so stray taps no longer advance.
        this.setOverlayVisible(false);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        overlayView.setClickable(false);
        stepOneLayout.setVisibility(View.INVISIBLE);
        stepTwoLayout.setVisibility(View.INVISIBLE);
        stepThreeLayout.setVisibility(View.INVISIBLE);
        stepFourLayout.setVisibility(View.INVISIBLE);
        introAnimation.setVisibility(View.INVISIBLE);
        stepTwoPanel.setVisibility(View.INVISIBLE);
        canvas.hideSelection();
        controlsLayout.bringToFront();
        controlsLayout.setVisibility(View.GONE);

        this.toolStep = 0;
        this.resetElevation(nextStepView, overlayView, canvas);
        nextStepView.setClickable(false);

    }


    private void onNextStepClick(View view) {
        this.advanceTutorialStep();
    }

    private void startTipAnimation() {
        // Shows the dimmed overlay, bottom panel and tip layout in front, then plays the tip
        // animation. Each pass re-enters this method after a delay until the overlay is dismissed.
        this.cancelDelayedAction();
        this.setOverlayVisible(true);
        overlayView.setBackgroundColor(ContextCompat.getColor(this.requireContext(), 2131035082));
        controlsLayout.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);
        overlayView.setClickable(true);
        overlayView.bringToFront();
        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanel.bringToFront();

        // On the first call hintShown is false, so taps do nothing until one pass has finished.
        if (hintShown) {
            overlayView.setOnClickListener(this::onTipDismiss);
        } else {
            overlayView.setOnClickListener(null);
        }
        tipLayout.setVisibility(View.VISIBLE);
        tipLayout.bringToFront();
        overlayActive = true;
        if (tipAnimation != null) {
            tipAnimation.setVisibility(View.VISIBLE);
            tipAnimation.setIgnoreDisabledSystemAnimations(true);
            tipAnimation.setFailureListener(this::onHintError);
            hintIconB.setVisibility(View.INVISIBLE);

            tipAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (hintIconB.getVisibility() != View.VISIBLE) {
                        hintIconB.setVisibility(View.VISIBLE);
                        hintIconB.setAlpha(0f);
                        hintIconB.animate().alpha(1f).setDuration(200).start();
                        if (!hintShown) {
                            hintShown = true;
                        }
                    }

                    // Replays 1 s after each pass while the overlay, tip layout and tip animation
                    // remain visible.
                    scheduleAction(this::dispatch, 1000L);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }


                private void dispatch() {
                    if (overlayActive && tipLayout.getVisibility() == View.VISIBLE && tipAnimation.getVisibility() == View.VISIBLE) {
                        startTipAnimation();
                    }
                }
            });
            tipAnimation.playAnimation();
        }
    }


    private void hideTip() {
        // Clears the flags first, so any replay that still fires finds overlayActive false. It
        // then hides the overlay, panel, tip layout, both animations and both icons.
        this.cancelDelayedAction();
        overlayActive = false;
        hintShown = false;
        hintActive = false;
        this.setOverlayVisible(false);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        overlayView.setClickable(false);
        overlayView.setOnClickListener(null);
        this.resetElevation(overlayView);
        overlayView.setVisibility(View.GONE);
        statusText.setText(2131886313);
        tipLayout.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        this.resetElevation(bottomPanel);
        if (tipAnimation != null && tipAnimation.isAnimating()) {
            tipAnimation.pauseAnimation();
            tipAnimation.clearAnimation();
            tipAnimation.setVisibility(View.INVISIBLE);
        }
        if (waitAnimation != null && waitAnimation.isAnimating()) {
            waitAnimation.pauseAnimation();
            waitAnimation.clearAnimation();
            waitAnimation.setVisibility(View.INVISIBLE);
        }
        hintIconB.setVisibility(View.INVISIBLE);
        hintIconA.setVisibility(View.INVISIBLE);

    }

    private void showProPurchaseSheet() {
        // A new sheet each time; the field keeps the latest so onSubscriptionChanged can dismiss
        // it.
        purchaseSheet = new RemovePurchaseBottomSheet();
        purchaseSheet.show(this.getParentFragmentManager(), "RemovePurchaseBottomSheet");
    }


    private void stopProgress() {
        // end jumps to the last keyframe, so the canvas alpha ends at 1 instead of mid-pulse.
        if (pulseAnimator.isRunning()) {
            pulseAnimator.end();
        }
        overlayView.setClickable(false);
        progressSpinner.setVisibility(View.GONE);

        processing = false;
        TextView nextText = nextButtonView;
        if (nextText != null) {
            nextText.setEnabled(true);
            nextText.setAlpha(1f);
        }
    }


    private void scheduleAction(Runnable action, long delayMillis) {
        // Cancels any earlier runnable first, so only one delayed action exists; the tip and wait
        // loops therefore never run together.
        this.cancelDelayedAction();
        delayHandler = new Handler(Looper.getMainLooper());
        delayedAction = action;
        delayHandler.postDelayed(action, delayMillis);
    }


    private RemoveCanvas.Tool loadSavedMode() {
        // The tool is stored by ordinal. Example: -1, an index past the end, or the DESELECT index
        // all fall back to BRUSH. Reordering RemoveCanvas.Tool changes what saved values mean.
        int savedIndex = AppPreferences.getInstance().getLastRemoveTool();
        RemoveCanvas.Tool[] modes = RemoveCanvas.Tool.values();
        if (savedIndex >= 0 && savedIndex < modes.length) {
            RemoveCanvas.Tool mode = modes[savedIndex];
            if (mode == RemoveCanvas.Tool.BRUSH || mode == RemoveCanvas.Tool.LASSO || mode == RemoveCanvas.Tool.DETECT) {
                return mode;
            } else {
                return RemoveCanvas.Tool.BRUSH;
            }
        }
        return RemoveCanvas.Tool.BRUSH;
    }

    private void startDetectRequest(List regions) {
        // Without a view the follow-up is dropped, so later callbacks do nothing.
        if (!this.isViewReady() || canvas == null) {
            pendingRequest = RequestKind.NONE;
            return;
        }
        if (segmentTask != null) {
            segmentTask.cancel();
        }

        Bitmap imageBitmap = canvas.getImageBitmap();
        Log.d("RemoveActivity", regions.toString());
        segmentTask = new SegmentTask(canvas.getImageId(), imageBitmap, regions,this::onSegmentResult, error -> this.onDetectError(regions, error));
        // Volley's policy here gives 15 s for the first try and one retry whose timeout grows by
        // the multiplier: 15000 + 15000 × 1.0 = 30000 ms.
        segmentTask.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        NetworkQueueManager.getInstance().enqueueWithAuth(this.requireActivity(), segmentTask);
        this.trackEvent("detect_request");
    }


    private void startInpaintRequest() {
        if (!this.isViewReady() || canvas == null) {
            pendingRequest = RequestKind.NONE;
            return;
        }
        if (inpaintTask != null) {
            inpaintTask.cancel();
        }

        // Records a pro request so onInpaintResult can check the subscription.
        if (proSwitch.isChecked()) {
            this.keepScreenOn = true;
        }

        Bitmap imageBitmap = canvas.getImageBitmap();
        Bitmap maskBitmap = canvas.getMaskBitmap();
        // High quality is requested when the switch is on or proOverride is set.
        boolean highQuality = proSwitch.isChecked() || proOverride;
        inpaintTask = new InpaintRequest(canvas.getImageId(), imageBitmap, maskBitmap, highQuality, this::onInpaintResult, this::onInpaintError);
        inpaintTask.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        NetworkQueueManager.getInstance().enqueueWithAuth(this.requireActivity(), inpaintTask);
        this.trackEvent("inpaint_request");
    }


    private void startUploadRequest() {
        if (!this.isViewReady() || canvas == null) {
            pendingRequest = RequestKind.NONE;
            return;
        }
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        Bitmap imageBitmap = canvas.getImageBitmap();
        // Sends the whole current bitmap, so re-uploads after an inpaint carry the edited image.
        uploadTask = new UploadTask(imageBitmap, 960, 95, this::onUploadResult, this::onUploadError);
        uploadTask.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        NetworkQueueManager.getInstance().enqueueWithAuth(this.requireActivity(), uploadTask);
        this.trackEvent("upload_request");
    }


    /**
     * Clears any raised Z translation on each view.
     */
    private void resetElevation(View... views) {
        for (View v : views) {
            v.setTranslationZ(0f);
        }
    }


    /**
     * Makes each view visible and raises it in its parent; order matters, since later views end up
     * on top.
     */
    private void showViews(View... views) {
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
            v.bringToFront();
        }
    }


    /**
     * Gives every tab the unselected look; selectTab then marks the chosen one.
     */
    private void resetToolTabs(int color) {
        brushTab.setSelected(false);
        lassoTab.setSelected(false);
        detectTab.setSelected(false);
        deselectTab.setSelected(false);
        brushIcon.setColorFilter(color);
        lassoIcon.setColorFilter(color);
        detectIcon.setColorFilter(color);
        deselectIcon.setColorFilter(color);
        brushLabel.setTextColor(color);
        lassoLabel.setTextColor(color);
        detectLabel.setTextColor(color);
        deselectLabel.setTextColor(color);
    }


    private void selectTab(FrameLayout tab, ImageView icon, TextView label, int color) {
        tab.setSelected(true);
        icon.setColorFilter(color);
        label.setTextColor(color);
    }


    /**
     * Returns null for a missing, finishing or destroyed activity, so callers skip dialogs and
     * finish calls.
     */
    private Activity getSafeActivity() {
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * Example: a null status matches neither string, so it counts as active, as does any other
     * value.
     */
    private boolean hasActiveSubscription() {
        String status = (String) AppState.getInstance().subscriptionStatus.getValue();
        return !"no_subscription".equals(status) && !"unknown_subscription".equals(status);
    }

    private void setOverlayVisible(boolean visible) {
        // No-op when the activity has no overlay view.
        if (activityOverlay == null) {
            return;
        }
        activityOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            activityOverlay.bringToFront();
        }
    }


    private void setEditMode(RemoveCanvas.Tool mode) {
        // Every tab is reset before the chosen one is highlighted, and the lasso and detect hints
        // show only for their own tools. The brush options show for brush and deselect.
        canvas.setMode(mode);
        int accentColor = this.getResources().getColor(2131035083);
        int defaultColor = this.getResources().getColor(2131035115);
        this.resetToolTabs(defaultColor);

        lassoHint.setVisibility(View.INVISIBLE);
        detectHint.setVisibility(View.INVISIBLE);
        switch (mode) {
            case BRUSH:
                this.selectTab(brushTab, brushIcon, brushLabel, accentColor);
                brushOptionsPanel.setVisibility(View.VISIBLE);
                break;
            case LASSO:
                this.selectTab(lassoTab, lassoIcon, lassoLabel, accentColor);
                lassoHint.setVisibility(View.VISIBLE);
                brushOptionsPanel.setVisibility(View.INVISIBLE);
                break;
            case DESELECT:
                this.selectTab(deselectTab, deselectIcon, deselectLabel, accentColor);
                brushOptionsPanel.setVisibility(View.VISIBLE);
                break;
            case DETECT:
                this.selectTab(detectTab, detectIcon, detectLabel, accentColor);
                brushOptionsPanel.setVisibility(View.INVISIBLE);
                detectHint.setVisibility(View.VISIBLE);
                break;
        }
        // DESELECT is never saved, which matches the choices loadSavedMode accepts.
        if (mode == RemoveCanvas.Tool.BRUSH || mode == RemoveCanvas.Tool.LASSO || mode == RemoveCanvas.Tool.DETECT) {
            AppPreferences prefs = AppPreferences.getInstance();
            prefs.setLastRemoveTool(mode.ordinal());
        }
    }

    private void saveResult() {
        // Nothing to save without a bitmap; otherwise the JPEG is written asynchronously and the
        // result opens the save sheet.
        if (canvas.getImageBitmap() == null) {
            return;
        }
        ImageUtil.saveJpegToGalleryAsync(canvas.getImageBitmap(), new ImageUtil.SaveUriCallback() {
            @Override
            public void onSuccess(Uri result) {
                RemoveFragment.this.showSaveSheet(result);
            }

            @Override
            public void onError(Exception exception) {
                ToastUtil.showErrorToast(R.string.remove_save_failed);
            }
        });
    }

    private void showSaveSheet(Uri savedUri) {
        // Guards against a detached fragment and saved state, where committing the sheet would
        // throw, and against a second sheet already shown under the same tag.
        if (!isAdded()) {
            return;
        }
        if (this.getParentFragmentManager().isStateSaved()) {
            return;
        }
        if (this.getParentFragmentManager().findFragmentByTag("SaveBottomSheet") != null) {
            return;
        }
        SaveBottomSheet.newInstance(savedUri, "image/jpeg", RemoveActivity.class.getSimpleName())
                .show(this.getParentFragmentManager(), "SaveBottomSheet");
    }

    private boolean isViewReady() {
        // The async callbacks call this before touching views, because results can arrive after
        // the view is destroyed.
        return this.isAdded() && this.getView() != null;
    }

    private void applyMaskBitmap(Bitmap maskBitmap) {
        // Copies the current mask into a mutable bitmap and draws the segment mask over it at the
        // origin, so earlier marks stay. The result is recorded as a new history entry before the
        // indicators refresh.
        Bitmap base = canvas.getMaskBitmap();
        Bitmap merged = base.copy(base.getConfig(), true);
        Canvas c = new Canvas(merged);
        c.drawBitmap(maskBitmap, 0f, 0f, null);
        canvas.setMaskBitmap(merged);
        canvas.recordHistory();
        canvas.invalidate();
        if (canvas.isAtBaseState()) {
            undoLabel.setVisibility(View.INVISIBLE);
        } else {
            undoLabel.setVisibility(View.VISIBLE);
            deselectButton.setAlpha(1f);
        }

        this.updateUndoRedoState();
    }

    private void finishActivity() {
        // Does nothing if the activity is already gone or finishing.
        Activity activity = this.getSafeActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void cancelDelayedAction() {
        // Acts only when both are set and then clears both, so calling it repeatedly is harmless.
        if (delayHandler != null && delayedAction != null) {
            delayHandler.removeCallbacks(delayedAction);
            delayHandler = null;
            delayedAction = null;
        }
    }

    private void startProgress() {
        // Blocks taps through the overlay, marks processing, disables the next button and starts
        // the pulse if it is not already running. The spinner appears only when pendingRequest is
        // already INPAINT at the time of the call.
        overlayView.setClickable(true);
        processing = true;
        TextView nextText = nextButtonView;
        if (nextText != null) {
            nextText.setEnabled(false);
            nextText.setAlpha(0.4f);
        }
        if (!pulseAnimator.isRunning()) {
            pulseAnimator.start();
        }
        if (pendingRequest == RequestKind.INPAINT) {
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }
}
