/*
 * A text-editing toolbar inflated from bg_edit_text_panel, in which twelve tool buttons each open
 * one settings sub-panel and a dot beside each tool marks settings that differ from defaults.
 * bindSession stores the EditSession, hands it to the sub-panels and layer controls, and wires the
 * buttons. Each button click goes through selectMode, which records currentMode and calls
 * showPanel; showPanel hides every panel, then animates in and refreshes the chosen one. Closing
 * clears the mode first, animates the visible panel out, and then hides all panels. updateDots
 * reads the selected TextMaterial's parameters to decide which dots to show.
 */
package com.talrovan.magiceraser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.ReflectionParams;
import com.talrovan.magiceraser.data.models.params.ShadowParams;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;
import com.talrovan.magiceraser.models.GradientSpec;
import com.talrovan.magiceraser.models.TextPanelMode;

import java.util.Objects;

import editor.EditSession;

public class BGEditTextPanelView extends ConstraintLayout {

    private View spaceButton;
    private View curveButton;
    private View undoButton;
    private View fontButton;
    private View colorStyleButton;
    private View formatButton;
    /**
     * Dot indicators, one per tool, toggled between VISIBLE and INVISIBLE by setDotVisible, so a
     * hidden dot still keeps its place in the layout.
     */
    private ImageView fontDot;
    private ImageView colorStyleDot;
    private ImageView formatDot;
    private ImageView alignDot;
    private ImageView spaceDot;
    private ImageView backgroundDot;
    private ImageView curveDot;
    private ImageView opacityDot;
    private ImageView blendDot;
    private ImageView outlineDot;
    private ImageView shadowDot;
    private ImageView reflectionDot;

    /**
     * Set by bindSession. While it is null, selectMode returns at once and every dot is hidden.
     */
    private EditSession session;

    private TextView titleView;
    private TextView doneView;
    private BGEditPanelHeaderView headerView;
    private BGEditLayerControlsView layerControlsView;
    private LinearLayout toolsContainer;
    /**
     * Sub-panels are first looked up inside this view by bindViews; any still null are then
     * searched for in the root view by findPanels.
     */
    private BGEditTextFontPanelView fontPanel;
    private BGEditTextColorStylePanelView colorStylePanel;
    private BGEditTextFormatPanelView formatPanel;
    private BGEditTextAlignmentPanelView alignmentPanel;
    private BGEditTextSpacePanelView spacePanel;
    private BGEditTextBackgroundPanelView backgroundPanel;
    private BGEditTextCurvePanelView curvePanel;
    /**
     * The opacity and blend panels are never looked up in bindViews, so these two fields are
     * filled only by findPanels from the root view.
     */
    private BGEditImageOpacityPanelView opacityPanel;
    private BGEditImageBlendPanelView blendPanel;
    private BGEditTextOutlinePanelView outlinePanel;
    private BGEditTextShadowPanelView shadowPanel;
    private BGEditTextReflectionPanelView reflectionPanel;

    /**
     * The mode of the panel last opened through selectMode; NONE once a close starts or after
     * resetPanels.
     */
    private TextPanelMode.Mode currentMode = TextPanelMode.Mode.NONE;

    /**
     * The layout is inflated and its children bound here, so every field looked up inside this
     * view is ready before bindSession runs.
     */
    public BGEditTextPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Any id missing from the inflated layout leaves its field null; the methods below check each
     * view for null before using it.
     */
    private void bindViews() {
        headerView = findViewById(R.id.panelHeader);
        if (headerView != null) {
            // The title and done views come from the header, so they stay null when there is no
            // header.
            titleView = headerView.getTitleView();
            doneView = headerView.getDoneView();
        }
        layerControlsView = findViewById(R.id.layerCtrl);
        toolsContainer = findViewById(R.id.editToolsContainer);

        undoButton = findViewById(R.id.btnUndo);

        fontButton = findViewById(R.id.btnFont);
        colorStyleButton = findViewById(R.id.btnColorStyle);
        formatButton = findViewById(R.id.btnFormat);
        alignButton = findViewById(R.id.btnAlign);
        spaceButton = findViewById(R.id.btnSpace);
        backgroundButton = findViewById(R.id.btnBackground);
        curveButton = findViewById(R.id.btnCurve);
        opacityButton = findViewById(R.id.btnOpacity);
        blendButton = findViewById(R.id.btnBlend);
        outlineButton = findViewById(R.id.btnOutline);
        shadowButton = findViewById(R.id.btnShadow);
        reflectionButton = findViewById(R.id.btnReflection);

        fontDot = findViewById(R.id.iconFont);
        colorStyleDot = findViewById(R.id.iconColorStyle);
        formatDot = findViewById(R.id.iconFormat);
        alignDot = findViewById(R.id.iconAlign);
        spaceDot = findViewById(R.id.iconSpace);
        backgroundDot = findViewById(R.id.iconBackground);
        curveDot = findViewById(R.id.iconCurve);
        opacityDot = findViewById(R.id.iconOpacity);
        blendDot = findViewById(R.id.iconBlend);
        outlineDot = findViewById(R.id.iconOutline);
        shadowDot = findViewById(R.id.iconShadow);
        reflectionDot = findViewById(R.id.iconReflection);

        fontPanel = findViewById(R.id.fontPanel);
        colorStylePanel = findViewById(R.id.colorStylePanel);
        formatPanel = findViewById(R.id.formatPanel);
        alignmentPanel = findViewById(R.id.alignPanel);
        outlinePanel = findViewById(R.id.outlinePanel);
        backgroundPanel = findViewById(R.id.backgroundPanel);
        shadowPanel = findViewById(R.id.shadowPanel);
        reflectionPanel = findViewById(R.id.reflectionPanel);
        spacePanel = findViewById(R.id.spacePanel);
        curvePanel = findViewById(R.id.curvePanel);
    }

    /**
     * Closes the open panel with an exit animation, then hides every panel and runs the action,
     * which may be null.
     */
    private void closePanelAnimated(Runnable action) {
        // The panel is found before anything is hidden, so the animation targets the panel that is
        // still on screen.
        View visiblePanel = findVisiblePanel();
        // The mode is cleared before the animation starts, so refreshCurrentPanel refreshes no
        // panel while the exit plays.
        currentMode = TextPanelMode.Mode.NONE;
        Runnable hideAndRun = () -> runAfterHide(action);
        if (session != null && visiblePanel != null) {
            session.animatePanelOut(visiblePanel, hideAndRun);
        } else {
            hideAndRun.run();
        }
    }

    /**
     * Sets up this view's own header, whose Done button clears the material selection instead of
     * closing a sub-panel. With a null session the listener is set to null.
     */
    private void setupHeader(EditSession session) {
        if (headerView == null) return;

        headerView.setTitle(getResources().getString(R.string.action_text));
        headerView.setDoneVisible(true);
        headerView.setOnDoneClickListener(session == null ? null : new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                clearSelection(session, v);
            }
        });
    }

    private View blendButton;

    private View opacityButton;

    private View backgroundButton;
    
    /**
     * Used when no session exists or the selection is not a TextMaterial, so no tool appears
     * changed.
     */
    private void setAllDotsVisible(boolean visible) {
        setDotVisible(fontDot, visible);
        setDotVisible(colorStyleDot, visible);
        setDotVisible(formatDot, visible);
        setDotVisible(alignDot, visible);
        setDotVisible(spaceDot, visible);
        setDotVisible(backgroundDot, visible);
        setDotVisible(curveDot, visible);
        setDotVisible(opacityDot, visible);
        setDotVisible(blendDot, visible);
        setDotVisible(outlineDot, visible);
        setDotVisible(shadowDot, visible);
        setDotVisible(reflectionDot, visible);
    }

    private void setDotVisible(ImageView dot, boolean visible) {
        if (dot == null) return;
        dot.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
    
    private View alignButton;

    /**
     * Binds or unbinds the session. A null session sets each button listener and the header's Done
     * listener to null, so clicks no longer reach an earlier session.
     */
    public void bindSession(EditSession session) {
        this.session = session;
        setupHeader(session);
        // This also runs the root-view lookup, so every sub-panel found so far receives the
        // session before any button can open it.
        propagateSession();
        if (layerControlsView != null) {
            layerControlsView.setEditor(session);
        }

        
        // The lambda captures the session argument, so undo acts on the session that was passed to
        // this call.
        if (undoButton != null) undoButton.setOnClickListener(session == null ? null : (View v) -> undo(session, v));

        if (fontButton != null) fontButton.setOnClickListener(session == null ? null : this::onFontClick);

        if (colorStyleButton != null) colorStyleButton.setOnClickListener(session == null ? null : this::onColorStyleClick);

        if (formatButton != null) formatButton.setOnClickListener(session == null ? null : this::onFormatClick);

        if (alignButton != null) alignButton.setOnClickListener(session == null ? null : this::onAlignClick);

        if (spaceButton != null) spaceButton.setOnClickListener(session == null ? null : this::onSpaceClick);

        if (backgroundButton != null) backgroundButton.setOnClickListener(session == null ? null : this::onBackgroundClick);

        if (curveButton != null) curveButton.setOnClickListener(session == null ? null : this::onCurveClick);

        if (opacityButton != null) opacityButton.setOnClickListener(session == null ? null : this::onOpacityClick);

        if (blendButton != null) blendButton.setOnClickListener(session == null ? null : this::onBlendClick);

        if (outlineButton != null) outlineButton.setOnClickListener(session == null ? null : this::onOutlineClick);

        if (shadowButton != null) shadowButton.setOnClickListener(session == null ? null : this::onShadowClick);

        if (reflectionButton != null) reflectionButton.setOnClickListener(session == null ? null : this::onReflectionClick);
        // The bind starts with every sub-panel hidden and no animation.
        hideAllPanels();
    }

    private View outlineButton;

    private View shadowButton;

    private View reflectionButton;

    /**
     * Static and given the session explicitly; the view argument exists only to fit the
     * click-listener shape.
     */
    private static void undo(EditSession session, View v) {
        session.undo();
    }

    /**
     * Each of these handlers ignores its view and passes its tool's mode to selectMode, so tapping
     * the tool whose panel is open closes that panel.
     */
    private void onFontClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_FONT);
    }

    private void onColorStyleClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_COLOR_STYLE);
    }

    private void onFormatClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_FORMAT);
    }

    private void onAlignClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_ALIGN);
    }

    private void onSpaceClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_SPACE);
    }

    private void onBackgroundClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_BACKGROUND);
    }

    private void onCurveClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_CURVE);
    }

    private void onOpacityClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_OPACITY);
    }

    private void onBlendClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_BLEND);
    }

    private void onOutlineClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_OUTLINE);
    }

    private void onShadowClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_SHADOW);
    }

    private void onReflectionClick(View v) {
        selectMode(TextPanelMode.Mode.TEXT_REFLECTION);
    }

    public BGEditPanelHeaderView getHeaderView() {
        return headerView;
    }

    /**
     * Hides every sub-panel at once, with no animation. The color-style, background, outline and
     * shadow panels are also sent onPanelHidden after they become GONE.
     */
    public void hideAllPanels() {
        if (fontPanel != null) fontPanel.setVisibility(GONE);
        if (colorStylePanel != null) {
            colorStylePanel.setVisibility(GONE);
            colorStylePanel.onPanelHidden();
        }
        if (formatPanel != null) formatPanel.setVisibility(GONE);
        if (alignmentPanel != null) alignmentPanel.setVisibility(GONE);
        if (spacePanel != null) spacePanel.setVisibility(GONE);
        if (backgroundPanel != null) {
            backgroundPanel.setVisibility(GONE);
            backgroundPanel.onPanelHidden();
        }
        if (curvePanel != null) curvePanel.setVisibility(GONE);
        if (opacityPanel != null) opacityPanel.setVisibility(GONE);
        if (blendPanel != null) blendPanel.setVisibility(GONE);
        if (outlinePanel != null) {
            outlinePanel.setVisibility(GONE);
            outlinePanel.onPanelHidden();
        }
        if (shadowPanel != null) {
            shadowPanel.setVisibility(GONE);
            shadowPanel.onPanelHidden();
        }
        if (reflectionPanel != null) reflectionPanel.setVisibility(GONE);
    }

    /**
     * The Done listener that setupPanelHeader installs on each sub-panel's own header; it animates
     * the panel out and then tells the session.
     */
    private void onDoneClick(View v) {
        closePanelAnimated(this::notifySessionClosed);
    }

    /**
     * Panels are hidden before the action runs, so the action sees no panel open.
     */
    private void runAfterHide(Runnable action) {
        hideAllPanels();
        if (action != null) {
            action.run();
        }
    }

    /**
     * Does nothing when no session is bound.
     */
    private void notifySessionClosed() {
        if (session != null) {
            session.onPanelClosed();
        }
    }

    /**
     * Used by this view's header. It deselects in the session and, if a canvas exists, clears the
     * canvas's selected material as well.
     */
    private static void clearSelection(EditSession session, View v) {
        session.deselect();
        if (session.getCanvas() != null) session.getCanvas().setSelectedMaterial(null);
    }

    // Panels may sit outside this view, so missing ones are looked up from the root view.
    private void findPanels() {
        // Before this view is attached, the root is only the top of its own detached tree;
        // onAttachedToWindow repeats the lookup once the window's hierarchy can be reached.
        android.view.View root = getRootView();
        if (root == null) return;
        // Only null fields are filled, so repeated calls keep panels that were already found.
        if (fontPanel == null) fontPanel = root.findViewById(R.id.fontPanel);
        if (colorStylePanel == null) colorStylePanel = root.findViewById(R.id.colorStylePanel);
        if (formatPanel == null) formatPanel = root.findViewById(R.id.formatPanel);
        if (alignmentPanel == null) alignmentPanel = root.findViewById(R.id.alignPanel);
        if (spacePanel == null) spacePanel = root.findViewById(R.id.spacePanel);
        if (backgroundPanel == null) backgroundPanel = root.findViewById(R.id.backgroundPanel);
        if (curvePanel == null) curvePanel = root.findViewById(R.id.curvePanel);
        if (opacityPanel == null) opacityPanel = root.findViewById(R.id.opacityPanel);
        if (blendPanel == null) blendPanel = root.findViewById(R.id.blendPanel);
        if (outlinePanel == null) outlinePanel = root.findViewById(R.id.outlinePanel);
        if (shadowPanel == null) shadowPanel = root.findViewById(R.id.shadowPanel);
        if (reflectionPanel == null) reflectionPanel = root.findViewById(R.id.reflectionPanel);
    }

    /**
     * The lookup runs even without a session, so the panel fields get filled; with a null session
     * no editor is set, and each panel keeps any editor it had before.
     */
    private void propagateSession() {
        findPanels();
        if (session == null) return;
        if (fontPanel != null) fontPanel.setEditor(session);
        if (colorStylePanel != null) colorStylePanel.setEditor(session);
        if (formatPanel != null) formatPanel.setEditor(session);
        if (alignmentPanel != null) alignmentPanel.setEditor(session);
        if (spacePanel != null) spacePanel.setEditor(session);
        if (backgroundPanel != null) backgroundPanel.setEditor(session);
        if (curvePanel != null) curvePanel.setEditor(session);
        if (opacityPanel != null) opacityPanel.setEditor(session);
        if (blendPanel != null) blendPanel.setEditor(session);
        if (outlinePanel != null) outlinePanel.setEditor(session);
        if (shadowPanel != null) shadowPanel.setEditor(session);
        if (reflectionPanel != null) reflectionPanel.setEditor(session);
    }

    /**
     * Returns the first VISIBLE panel in this fixed order, or null. showPanel hides all panels
     * before showing one, so at most one is expected to be visible.
     */
    private View findVisiblePanel() {
        View[] panels = new View[]{
                fontPanel,
                colorStylePanel,
                formatPanel,
                alignmentPanel,
                spacePanel,
                backgroundPanel,
                curvePanel,
                opacityPanel,
                blendPanel,
                outlinePanel,
                shadowPanel,
                reflectionPanel
        };
        for (View panel : panels) {
            if (panel != null && panel.getVisibility() == VISIBLE) {
                return panel;
            }
        }
        return null;
    }

    private void initView(Context context) {
        // Because attachToRoot is true, the layout's children become children of this view, which
        // lets findViewById in bindViews find them.
        android.view.LayoutInflater.from(context).inflate(R.layout.bg_edit_text_panel, this, true);
        bindViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Repeats the session hand-off now that panels outside this view can be reached through
        // the window's root.
        propagateSession();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getDoneView() {
        return doneView;
    }

    public BGEditLayerControlsView getLayerControlsView() {
        return layerControlsView;
    }

    public LinearLayout getToolsContainer() {
        return toolsContainer;
    }

    /**
     * An immediate reset with no exit animation and no session callback, unlike closing through
     * Done.
     */
    public void resetPanels() {
        currentMode = TextPanelMode.Mode.NONE;
        hideAllPanels();
    }

    /**
     * Each sub-panel carries its own header under the panelHeader id, found inside that panel. Its
     * title is set on every show, and its Done button is routed to onDoneClick, replacing any
     * earlier listener.
     */
    private void setupPanelHeader(View panel, int titleResId) {
        if (panel == null) return;
        BGEditPanelHeaderView header = panel.findViewById(R.id.panelHeader);
        if (header == null) return;
        Context ctx = getContext();
        header.setTitle(ctx.getString(titleResId));
        header.setDoneVisible(true);
        header.setOnDoneClickListener(this::onDoneClick);
    }

    /**
     * Callers must have a non-null session, which selectMode ensures. If the chosen panel is
     * missing, all panels end up hidden while currentMode still names that panel.
     */
    private void showPanel(TextPanelMode.Mode mode) {
        hideAllPanels();
        switch (mode) {
            case TEXT_FONT:
                if (fontPanel != null) {
                    // The font panel refreshes before its entry animation; every other panel
                    // starts animating first and refreshes afterwards.
                    fontPanel.refreshFromEditor();
                    session.animatePanelIn(fontPanel);
                    setupPanelHeader(fontPanel, R.string.text_panel_font);
                }
                break;
            case TEXT_COLOR_STYLE:
                if (colorStylePanel != null) {
                    session.animatePanelIn(colorStylePanel);
                    if (colorStylePanel != null) colorStylePanel.refreshFromEditor();
                    setupPanelHeader(colorStylePanel, R.string.color_style_panel_title);
                }
                break;
            case TEXT_FORMAT:
                if (formatPanel != null) {
                    session.animatePanelIn(formatPanel);
                    formatPanel.refreshFromEditor();
                    setupPanelHeader(formatPanel, R.string.format);
                }
                break;
            case TEXT_ALIGN:
                if (alignmentPanel != null) {
                    session.animatePanelIn(alignmentPanel);
                    alignmentPanel.refreshFromEditor();
                    setupPanelHeader(alignmentPanel, R.string.text_panel_align);
                }
                break;
            case TEXT_SPACE:
                if (spacePanel != null) {
                    session.animatePanelIn(spacePanel);
                    spacePanel.refreshFromEditor();
                    setupPanelHeader(spacePanel, R.string.text_panel_space);
                }
                break;
            case TEXT_BACKGROUND:
                if (backgroundPanel != null) {
                    session.animatePanelIn(backgroundPanel);
                    backgroundPanel.refreshFromEditor();
                    setupPanelHeader(backgroundPanel, R.string.text_panel_background);
                }
                break;
            case TEXT_CURVE:
                if (curvePanel != null) {
                    session.animatePanelIn(curvePanel);
                    curvePanel.refreshFromEditor();
                    setupPanelHeader(curvePanel, R.string.text_panel_curve);
                }
                break;
            case TEXT_OPACITY:
                if (opacityPanel != null) {
                    session.animatePanelIn(opacityPanel);
                    opacityPanel.refreshFromEditor();
                    setupPanelHeader(opacityPanel, R.string.text_opacity_title);
                }
                break;
            case TEXT_BLEND:
                if (blendPanel != null) {
                    session.animatePanelIn(blendPanel);
                    blendPanel.refreshFromEditor();
                    setupPanelHeader(blendPanel, R.string.blend_mode);
                }
                break;
            case TEXT_OUTLINE:
                if (outlinePanel != null) {
                    session.animatePanelIn(outlinePanel);
                    outlinePanel.refreshFromEditor();
                    setupPanelHeader(outlinePanel, R.string.text_panel_outline);
                }
                break;
            case TEXT_SHADOW:
                if (shadowPanel != null) {
                    session.animatePanelIn(shadowPanel);
                    shadowPanel.refreshFromEditor();
                    setupPanelHeader(shadowPanel, R.string.text_shadow_title);
                }
                break;
            case TEXT_REFLECTION:
                if (reflectionPanel != null) {
                    session.animatePanelIn(reflectionPanel);
                    reflectionPanel.refreshFromEditor();
                    setupPanelHeader(reflectionPanel, R.string.text_reflection_title);
                }
                break;
        }
    }

    /**
     * Opens the panel for a mode, or toggles it closed when it is already current. A null mode or
     * a null session does nothing.
     */
    public void selectMode(TextPanelMode.Mode mode) {
        if (session == null || mode == null) return;

        // Selecting the mode that is already open closes its panel.
        if (mode == currentMode) {
            closePanelAnimated(null);
            return;
        }

        // The default branch covers NONE and any mode without a panel, and hides everything
        // without animation.
        switch (mode) {
            case TEXT_FONT:
            case TEXT_COLOR_STYLE:
            case TEXT_FORMAT:
            case TEXT_ALIGN:
            case TEXT_SPACE:
            case TEXT_BACKGROUND:
            case TEXT_CURVE:
            case TEXT_OPACITY:
            case TEXT_BLEND:
            case TEXT_OUTLINE:
            case TEXT_SHADOW:
            case TEXT_REFLECTION:
                currentMode = mode;
                showPanel(mode);
                break;
            default:
                currentMode = TextPanelMode.Mode.NONE;
                hideAllPanels();
                break;
        }
    }

    /**
     * Refreshes the layer controls and the panel for currentMode if it is on screen, then
     * recomputes the dots.
     */
    public void refreshCurrentPanel() {
        if (layerControlsView != null) layerControlsView.refresh();
        // Only the open panel is refreshed; hidden panels are refreshed when showPanel opens them.
        switch (currentMode) {
            case TEXT_FONT:
                if (fontPanel != null && fontPanel.getVisibility() == VISIBLE) fontPanel.refreshFromEditor();
                break;
            case TEXT_COLOR_STYLE:
                if (colorStylePanel != null && colorStylePanel.getVisibility() == VISIBLE) colorStylePanel.refreshFromEditor();
                break;
            case TEXT_FORMAT:
                if (formatPanel != null && formatPanel.getVisibility() == VISIBLE) formatPanel.refreshFromEditor();
                break;
            case TEXT_ALIGN:
                if (alignmentPanel != null && alignmentPanel.getVisibility() == VISIBLE) alignmentPanel.refreshFromEditor();
                break;
            case TEXT_SPACE:
                if (spacePanel != null && spacePanel.getVisibility() == VISIBLE) spacePanel.refreshFromEditor();
                break;
            case TEXT_BACKGROUND:
                if (backgroundPanel != null && backgroundPanel.getVisibility() == VISIBLE) backgroundPanel.refreshFromEditor();
                break;
            case TEXT_CURVE:
                if (curvePanel != null && curvePanel.getVisibility() == VISIBLE) curvePanel.refreshFromEditor();
                break;
            case TEXT_OPACITY:
                if (opacityPanel != null && opacityPanel.getVisibility() == VISIBLE) opacityPanel.refreshFromEditor();
                break;
            case TEXT_BLEND:
                if (blendPanel != null && blendPanel.getVisibility() == VISIBLE) blendPanel.refreshFromEditor();
                break;
            case TEXT_OUTLINE:
                if (outlinePanel != null && outlinePanel.getVisibility() == VISIBLE) outlinePanel.refreshFromEditor();
                break;
            case TEXT_SHADOW:
                if (shadowPanel != null && shadowPanel.getVisibility() == VISIBLE) shadowPanel.refreshFromEditor();
                break;
            case TEXT_REFLECTION:
                if (reflectionPanel != null && reflectionPanel.getVisibility() == VISIBLE) reflectionPanel.refreshFromEditor();
                break;
        }
        updateDots();
    }

    /**
     * refreshCurrentPanel already ends by calling updateDots, so the dots are computed twice here.
     */
    public void refreshAll() {
        refreshCurrentPanel();
        updateDots();
    }

    // Shows a dot on each tool whose settings differ from the defaults.
    public void updateDots() {
        if (session == null) {
            setAllDotsVisible(false);
            return;
        }

        // A null selection also fails the instanceof check, so no dots are shown when nothing is
        // selected.
        if (!(session.getSelectedMaterial() instanceof TextMaterial)) {
            setAllDotsVisible(false);
            return;
        }

        TextMaterial tm = (TextMaterial) session.getSelectedMaterial();
        TextParams tp = tm.getTextParams();
        ShadowParams sp = tm.getShadowParams();
        ReflectionParams rp = tm.getReflectionParams();

        // The font counts as changed unless the material's source equals a system source named
        // Roboto; a null font source compares unequal, so its dot shows.
        SystemFontSource defaultSource = new SystemFontSource("Roboto");
        boolean hasFont = !Objects.equals(tm.getFontSource(), defaultSource);

        // The current gradient is compared with a spec that has no colors, angle 0 and no
        // positions.
        GradientSpec emptySpec = new GradientSpec(new int[]{}, 0f, new float[]{});
        GradientSpec currentSpec = new GradientSpec(tp.gradientColors, tp.gradientAngle, tp.gradientPositions);
        // For example, opaque black text (0xFF000000) with the empty gradient and a null thumbUrl
        // shows no dot; any other text color, any gradient, or any thumbnail shows it.
        boolean hasColor = tp.textColor != 0xFF000000 || !currentSpec.equals(emptySpec) || tp.thumbUrl != null;

        // A null style counts as "regular". The comparison is exact, so "bold" or even "Regular"
        // shows the dot, as does underline or strikethrough.
        String style = (tp.fontStyle != null ? tp.fontStyle : "regular");
        boolean hasFormat = !"regular".equals(style) || tp.underline || tp.strikethrough;

        // Any gravity other than 1 counts as changed.
        boolean hasAlign = (tp.gravity != 1);
        // Only positive spacing counts: a letterSpacing of -0.5 with lineSpacing 0 shows no dot,
        // while 0.1 shows one.
        boolean hasSpace = (tp.letterSpacing > 0f) || (tp.lineSpacing > 0f);
        // Any single condition is enough; for example, a transparent color 0 with
        // backgroundOpacity 0.5 still shows the dot.
        boolean hasBackground = (tp.backgroundColor != 0)
                || (tp.backgroundOpacity < 1f)
                || (tp.backgroundPaddingTop > 0f)
                || (tp.backgroundRadius > 0f)
                || (tp.backgroundShape != 0);
        // Needs both the flag and a nonzero value, so an enabled curve of 0 shows no dot.
        boolean hasCurve = tp.curveEnabled && tp.curve != 0;
        boolean hasOutline = tm.getVisibleParams().outlineThickness > 0;

        // A shadow counts only when enabled and off its defaults: with color 0, opacity 100, blur
        // 0, angle 0 and offset 0 there is no dot, while a blur of 2 shows one.
        boolean hasShadow = sp.enabled &&
                (sp.color != 0 || sp.opacity != 100f || sp.blur > 0f || sp.angle != 0f || sp.offset != 0f);
        // Both values must be positive: opacity 0.5 with gradient 0 shows no dot.
        boolean hasReflection = rp.enabled &&
                (rp.opacity > 0f && rp.gradient > 0f);
        // Float.compare is exact, so an alpha of 0.999 shows the dot. A null visible-params object
        // gives false here.
        boolean hasOpacity = tm.getVisibleParams() != null ? Float.compare(tm.getVisibleParams().alpha, 1f) != 0 : false;
        // The comparison is exact and case-sensitive, so a null blend mode or "normal" shows the
        // dot.
        boolean hasBlend = !"Normal".equals(tm.getBlendMode());

        setDotVisible(fontDot, hasFont);
        setDotVisible(colorStyleDot, hasColor);
        setDotVisible(formatDot, hasFormat);
        setDotVisible(alignDot, hasAlign);
        setDotVisible(spaceDot, hasSpace);
        setDotVisible(backgroundDot, hasBackground);
        setDotVisible(curveDot, hasCurve);
        setDotVisible(opacityDot, hasOpacity);
        setDotVisible(blendDot, hasBlend);
        setDotVisible(outlineDot, hasOutline);
        setDotVisible(shadowDot, hasShadow);
        setDotVisible(reflectionDot, hasReflection);
    }

    /**
     * Passes the material to the font panel's syncFromMaterial; does nothing when no font panel
     * was found.
     */
    public void applyFontMaterial(TextMaterial m) {
        if (fontPanel != null) {
            fontPanel.syncFromMaterial(m);
        }
    }

    /**
     * Calls the font panel's clearPendingSource; does nothing when no font panel was found.
     */
    public void refreshFontPanel() {
        if (fontPanel != null) fontPanel.clearPendingSource();
    }

    /**
     * Calls the font panel's resetToRoboto; does nothing when no font panel was found.
     */
    public void restoreFontPanel() {
        if (fontPanel != null) fontPanel.resetToRoboto();
    }

    /**
     * Hands the selected material to the font panel's applyPendingSource; does nothing when no
     * font panel was found.
     */
    public void showFontMaterial(TextMaterial selected) {
        if (fontPanel != null) {
            fontPanel.applyPendingSource(selected);
        }
    }
}
