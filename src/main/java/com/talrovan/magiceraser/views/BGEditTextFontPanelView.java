/*
 * Shows a one-column grid of catalogue fonts and applies the tapped one to the text material of an
 * EditSession. The first setEditor call builds the list and starts a single metadata request. The
 * result is filtered, ordered with Roboto first and cached fonts next, and shown by the adapter. A
 * tap goes through loadFont, which either uses the system Roboto at once or loads a FontSetSource
 * asynchronously; applyLoadedFont then writes that source into the material, stores it as both
 * current and pending, and moves the highlight. currentSource decides which row is highlighted,
 * while pendingSource is a one-shot value that applyPendingSource hands to another material and
 * then clears.
 */
package com.talrovan.magiceraser.views;

import adapters.FontListAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.data.models.materials.MaterialBase;
import com.talrovan.magiceraser.data.models.materials.TextMaterial;
import com.talrovan.magiceraser.data.models.params.TextParams;
import com.talrovan.magiceraser.data.models.sources.font.FontSetSource;
import com.talrovan.magiceraser.data.models.sources.font.FontSource;
import com.talrovan.magiceraser.data.models.sources.font.SystemFontSource;
import com.talrovan.magiceraser.models.FontEntry;
import com.talrovan.magiceraser.utils.FontManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import decorations.ItemSpacingDecoration;
import editor.EditSession;

public class BGEditTextFontPanelView extends ConstraintLayout {

    private EditSession editor;
    /**
     * Last applied source; applyLoadedFont and resetToRoboto set it, and applyPendingSource or
     * clearPendingSource clear it.
     */
    private FontSource pendingSource;
    /**
     * Source whose row is highlighted; updateSelection treats null as the system Roboto.
     */
    private FontSource currentSource;
    private RecyclerView fontList;
    private FontListAdapter fontAdapter;
    /**
     * Backing list handed to the adapter; handleMetadata refills it in place and then notifies the
     * adapter.
     */
    private final List<FontEntry> fonts = new ArrayList<>();
    private static final List METADATA_KEY = FontManager.metadataKey();
    /**
     * Guards the change-listener registration so it happens at most once per view, even if
     * metadata is handled more than once.
     */
    private boolean metadataRequested = false;
    /**
     * Set after the first setEditor so the RecyclerView is built only once; later calls only
     * refresh the adapter.
     */
    private boolean listInitialized = false;
    /**
     * Set before the request is made, so FontManager is asked at most once per view; an error
     * leaves it set, so no further request follows.
     */
    private boolean loadRequested = false;
    private ItemSpacingDecoration spacingDecoration;

    public BGEditTextFontPanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void bindViews() {
        fontList = findViewById(R.id.fontList);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.screen_edit_text_font, this, true);
        bindViews();
    }

    /**
     * Success is posted with View.post so the list and adapter are only changed on the UI thread;
     * failure is only logged and leaves the list as it was.
     */
    private void loadFontMetadata() {
        if (this.loadRequested) {
            return;
        }

        this.loadRequested = true;
        FontManager.getInstance().loadMetadata(new FontManager.MetadataCallback() {
            @Override
            public void onSuccess(List<FontEntry> metadata) {
                post(() -> handleMetadata(metadata));
            }

            @Override
            public void onError(Exception e) {
                Log.e("BGEditTextFontPanel", "Failed to load font metadata", e);
            }

            private void handleMetadata(List<FontEntry> metadata) {
                // Rebuilds from scratch, dropping null entries and entries without a cache key.
                BGEditTextFontPanelView.this.fonts.clear();
                for (FontEntry entry : metadata) {
                    if (entry != null && entry.getCacheKey() != null) {
                        BGEditTextFontPanelView.this.fonts.add(entry);
                    }
                }
                // Roboto is moved or inserted at index 0 before sorting. Collections.sort is
                // stable, so entries that compareFonts calls equal keep their catalogue order.
                // Example: [A uncached, B cached, Roboto] becomes [Roboto, B, A].
                moveRobotoToFront(BGEditTextFontPanelView.this.fonts);
                Collections.sort(BGEditTextFontPanelView.this.fonts, this::compareFonts);
                if (BGEditTextFontPanelView.this.fontAdapter != null) {
                    BGEditTextFontPanelView.this.fontAdapter.notifyDataSetChanged();
                }
                // Runs only after the list is refilled, because row positions exist only now; it
                // does nothing while the adapter is not yet built.
                BGEditTextFontPanelView.this.updateSelection();
                if (!BGEditTextFontPanelView.this.metadataRequested) {
                    BGEditTextFontPanelView.this.metadataRequested = true;
                    // The listener holds the view weakly, so registering it with the FontManager
                    // singleton does not keep this view reachable; it only re-notifies the
                    // adapter, posted to the UI thread.
                    final WeakReference<BGEditTextFontPanelView> viewRef =
                            new WeakReference<>(BGEditTextFontPanelView.this);
                    FontManager.getInstance().addChangeListener(METADATA_KEY, () -> {
                        BGEditTextFontPanelView view = viewRef.get();
                        if (view != null && view.fontAdapter != null) {
                            view.post(() -> view.fontAdapter.notifyDataSetChanged());
                        }
                    });
                }
            }

            // Roboto sorts before everything, then cached fonts before uncached ones; all other
            // pairs compare equal.
            private int compareFonts(FontEntry first, FontEntry second) {
                boolean firstIsRoboto = matchesRoboto(first);
                boolean secondIsRoboto = matchesRoboto(second);
                if (firstIsRoboto != secondIsRoboto) {
                    return firstIsRoboto ? -1 : 1;
                }
                boolean firstDownloaded = isFontDownloaded(first);
                boolean secondDownloaded = isFontDownloaded(second);
                if (firstDownloaded == secondDownloaded) {
                    return 0;
                }
                return firstDownloaded ? -1 : 1;
            }
        });
    }

    /**
     * A font counts as downloaded when FontManager has a cached entry for its cache key; a null
     * entry counts as not downloaded.
     */
    private boolean isFontDownloaded(FontEntry entry) {
        if (entry == null) {
            return false;
        }
        return FontManager.getInstance().findCached(entry.getCacheKey()) != null;
    }

    /**
     * Puts a Roboto row at index 0: the first matching entry is moved there, or, when none
     * matches, a placeholder with Roboto as both set and font name is inserted, so the list always
     * offers Roboto.
     */
    private void moveRobotoToFront(List<FontEntry> entries) {
        if (entries == null) {
            return;
        }
        FontEntry robotoEntry = null;
        for (FontEntry entry : entries) {
            if (matchesRoboto(entry)) {
                robotoEntry = entry;
                break;
            }
        }
        if (robotoEntry != null) {
            entries.remove(robotoEntry);
            entries.add(0, robotoEntry);
            return;
        }
        FontEntry placeholder = new FontEntry();
        placeholder.setFontSetName("Roboto");
        placeholder.setFontName("Roboto");
        entries.add(0, placeholder);
    }

    /**
     * Case-insensitive match on either the set name or the font name, so "ROBOTO" also counts.
     */
    private boolean matchesRoboto(FontEntry entry) {
        if (entry == null) {
            return false;
        }
        String setName = entry.getFontSetName();
        String fontName = entry.getFontName();
        return (setName != null && "Roboto".equalsIgnoreCase(setName))
                || (fontName != null && "Roboto".equalsIgnoreCase(fontName));
    }

    /**
     * Exact, case-sensitive counterpart of matchesRoboto; loadFont uses it to decide whether to
     * skip the async load.
     */
    private boolean isRobotoFont(FontEntry entry) {
        if (entry == null) {
            return false;
        }
        return "Roboto".equals(entry.getFontSetName()) || "Roboto".equals(entry.getFontName());
    }

    /**
     * Uses the existing layout manager, or a one-column grid when none is set, and starts the
     * metadata request. It removes every existing item decoration so spacing is not added twice,
     * then wires a new adapter over fonts that calls loadFont on tap.
     */
    private void setupRecyclerView() {
        if (this.fontList == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = this.fontList.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new GridLayoutManager(getContext(), 1);
            this.fontList.setLayoutManager(layoutManager);
        }
        this.loadFontMetadata();
        if (this.fontList.getItemDecorationCount() > 0) {
            for (int i = this.fontList.getItemDecorationCount() - 1; i >= 0; i--) {
                this.fontList.removeItemDecorationAt(i);
            }
        }

        this.fontAdapter = new FontListAdapter(getContext(), this.fonts, this::loadFont);
        int defaultItemHeight = getResources().getDimensionPixelSize(R.dimen.bv_item_width_default);
        // The adapter is sized from the full display width and the span count, e.g. 1080 px and
        // one span give each row the whole width.
        int listWidth = getResources().getDisplayMetrics().widthPixels;
        int spanCount = 1;
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        this.fontAdapter.configure(listWidth, defaultItemHeight, spanCount);
        // The decoration is created once and reused across setups.
        if (this.spacingDecoration == null) {
            this.spacingDecoration = new ItemSpacingDecoration(defaultItemHeight);
        }
        this.fontList.addItemDecoration(this.spacingDecoration);

        this.fontList.setAdapter(this.fontAdapter);
    }

    /**
     * Finds the row for currentSource and passes it to the adapter; -1 clears the highlight and
     * skips scrolling. A source whose font name is Roboto is matched by the Roboto rule before its
     * type is checked, so even a FontSetSource named Roboto selects the Roboto row. Other set
     * sources match by set name, and any other source matches by font name. The first match wins.
     */
    private void updateSelection() {
        if (this.fontAdapter == null || this.fontList == null) {
            return;
        }
        if (this.currentSource == null) {
            this.currentSource = new SystemFontSource("Roboto");
        }
        int selectedPosition = -1;
        if ("Roboto".equals(this.currentSource.getFontName())) {
            for (int i = 0; i < this.fonts.size(); i++) {
                FontEntry entry = this.fonts.get(i);
                if (matchesRoboto(entry)) {
                    selectedPosition = i;
                    break;
                }
            }
        } else if (this.currentSource instanceof FontSetSource) {
            String selectedSet = ((FontSetSource) this.currentSource).getFontSetName();
            for (int i = 0; i < this.fonts.size(); i++) {
                FontEntry entry = this.fonts.get(i);
                if (selectedSet != null && selectedSet.equals(entry.getFontSetName())) {
                    selectedPosition = i;
                    break;
                }
            }
        } else if (this.currentSource.getFontName() != null) {
            for (int i = 0; i < this.fonts.size(); i++) {
                FontEntry entry = this.fonts.get(i);
                if (this.currentSource.getFontName().equals(entry.getFontName())) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        this.fontAdapter.setSelectedPosition(selectedPosition);
        if (selectedPosition != -1) {
            this.fontList.scrollToPosition(selectedPosition);
        }
    }

    /**
     * Roboto entries apply the system font at once. Other entries get a FontSetSource in the
     * regular style, with the entry's regular URL as the legacy URL, and show a loading indicator
     * only when the font is not already cached. Both callbacks clear the indicator; only success
     * applies the font, while failure shows a toast and keeps the current font.
     */
    private void loadFont(FontEntry entry) {
        if (entry == null) {
            return;
        }

        if (isRobotoFont(entry)) {
            applyLoadedFont(new SystemFontSource("Roboto"), null, entry);
            return;
        }
        if (this.fontAdapter != null && !isFontDownloaded(entry)) {
            this.fontAdapter.setLoading(entry, true);
        }
        FontSetSource source = new FontSetSource(entry.getFontSetName(), entry.getFontName(), "regular");
        source.setLegacyFontUrl(entry.getRegularUrl());
        source.loadTypefaceAsync(new FontSetSource.TypefaceCallback() {
            @Override
            public void onTypefaceLoaded(@Nullable android.graphics.Typeface typeface) {
                if (fontAdapter != null) {
                    fontAdapter.setLoading(entry, false);
                }
                applyLoadedFont(source, typeface, entry);
            }

            @Override
            public void onTypefaceLoadFailed(@NonNull Exception error) {
                if (fontAdapter != null) {
                    fontAdapter.setLoading(entry, false);
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Cannot load font", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Makes source both current and pending, writes it into the editor's material, moves the
     * highlight and redraws the canvas.
     */
    private void applyLoadedFont(FontSource source,
                                 @Nullable android.graphics.Typeface typeface,
                                 @Nullable FontEntry entry) {
        if (source == null) {
            return;
        }
        this.pendingSource = source;
        this.currentSource = source;
        applyFontToMaterial(source);
        updateSelection();
        if (editor != null) {
            editor.invalidateCanvas();
        }
    }

    /**
     * Acts only on a TextMaterial, and calls beginEdit before the font and params change. A
     * FontSetSource copies its set, font and style into the params; any other source clears the
     * set name and resets the style to regular, so choosing the system Roboto drops bold and
     * italic. The text is then set again to its current value through the editor.
     */
    public void applyFontToMaterial(@Nullable FontSource source) {
        if (editor == null) {
            return;
        }
        if (source == null) {
            return;
        }
        MaterialBase material = editor.getMaterial();
        if (!(material instanceof TextMaterial)) {
            return;
        }
        editor.beginEdit();
        TextMaterial textMaterial = (TextMaterial) material;
        textMaterial.setFontSource(source);
        TextParams params = textMaterial.getTextParams();
        if (source instanceof FontSetSource) {
            FontSetSource fontSetSource = (FontSetSource) source;
            params.fontSetName = fontSetSource.getFontSetName();
            params.fontName = fontSetSource.getFontName();
            params.fontStyle = fontSetSource.getFontStyle();
        } else {
            params.fontName = source.getFontName();
            params.fontSetName = null;
            params.fontStyle = "regular";
        }
        editor.updateTextParams(textMaterial, params);
        editor.updateText(textMaterial, textMaterial.getTextParams().text);
    }

    /**
     * Hands the pending source to another material and clears it; a null material leaves the
     * pending source in place.
     */
    public void applyPendingSource(@Nullable TextMaterial textMaterial) {
        if (textMaterial == null) {
            return;
        }
        FontSource source = takePendingSource();
        if (source != null) {
            textMaterial.setFontSource(source);
        }
    }

    /**
     * Take-and-clear, so one source is applied through applyPendingSource at most once.
     */
    @Nullable
    private FontSource takePendingSource() {
        FontSource source = this.pendingSource;
        this.pendingSource = null;
        return source;
    }

    /**
     * Makes the system Roboto both current and pending without changing the material.
     */
    public void resetToRoboto() {
        FontSource roboto = new SystemFontSource("Roboto");
        pendingSource = roboto;
        currentSource = roboto;
        updateSelection();
    }

    /**
     * The first call builds the list and starts the metadata load; later calls ask the adapter to
     * refresh instead. Either way, the highlight is then read again from the editor.
     */
    public void setEditor(EditSession editor) {
        this.editor = editor;
        if (!this.listInitialized) {
            this.setupRecyclerView();
            this.listInitialized = true;
        } else if (this.fontAdapter != null) {
            this.fontAdapter.refreshData();
        }
        refreshFromEditor();
    }

    /**
     * Takes the highlight source from the editor's text material; a non-text material or a missing
     * font source falls back to the system Roboto.
     */
    public void refreshFromEditor() {
        if (editor == null) {
            return;
        }
        MaterialBase material = editor.getMaterial();
        if (material instanceof TextMaterial) {
            currentSource = ((TextMaterial) material).getFontSource();
        } else {
            currentSource = new SystemFontSource("Roboto");
        }
        if (currentSource == null) {
            currentSource = new SystemFontSource("Roboto");
        }
        updateSelection();
    }

    public void clearPendingSource() {
        pendingSource = null;
    }

    /**
     * A null font source on the material is accepted here; updateSelection then treats it as
     * Roboto.
     */
    public void syncFromMaterial(@Nullable TextMaterial material) {
        if (material == null) {
            return;
        }
        currentSource = material.getFontSource();
        updateSelection();
    }
}
