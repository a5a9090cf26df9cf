/*
 * Drives the collage editor's background panel, which offers three main tabs: solid colors, preset
 * backgrounds grouped by category and loaded through BackgroundLoader, and device images grouped
 * into albums by GalleryProvider. bindActivity reads the activity's current background into the
 * selectedColor, selectedUrl, selectedName and selectedFolder fields and posts the group and album
 * loads once. It then calls refreshBackground, which picks a BackgroundType, switches tab and
 * records which item to highlight. Picks come back through color option clicks and the two
 * listener methods, which forward to the activity and update the same fields, so that later tab or
 * list rebuilds can find the chosen item again. Many steps are posted or delayed because tab and
 * list positions only exist after layout. The ready flag switches scrolling from instant to smooth
 * once the first pending scroll has run.
 */
package com.talrovan.magiceraser.views;

import adapters.BackgroundAdapter;
import adapters.ImageAdapter;
import adapters.OptionAdapter;
import decorations.GridSpacingDecoration;
import decorations.EdgeSpacingDecoration;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerDialog;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.CollageEditorActivity;
import com.talrovan.magiceraser.models.Album;
import com.talrovan.magiceraser.models.BackgroundGroup;
import com.talrovan.magiceraser.models.BackgroundItem;
import com.talrovan.magiceraser.models.GalleryImage;
import com.talrovan.magiceraser.services.BackgroundLoader;
import com.talrovan.magiceraser.utils.GalleryProvider;
import com.talrovan.magiceraser.utils.PanelHelper;
import com.google.android.material.tabs.TabLayout;

import listeners.OnBackgroundPickListener;
import listeners.OnImagePickListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both pick listeners so the background and image adapters, which are built with this
 * view as their callback, report taps straight back here.
 */
public class CollageBackgroundPanelView extends ConstraintLayout
        implements OnBackgroundPickListener, OnImagePickListener {
    /**
     * Null until bindActivity runs; most paths check it and then only update local state.
     */
    private CollageEditorActivity activity;
    /**
     * Header bar holding the title and the done action; the panel helper is attached to it.
     */
    private BGEditPanelHeaderView header;
    private TabLayout mainTabs;
    private TabLayout groupTabs;
    private TabLayout albumTabs;
    private RecyclerView backgroundList;
    private RecyclerView galleryList;
    private RecyclerView colorList;
    private View colorPanel;
    private View backgroundPanel;
    private View galleryPanel;
    private BackgroundAdapter backgroundAdapter;
    private ImageAdapter imageAdapter;
    private OptionAdapter colorAdapter;
    /**
     * Single-thread executor for the gallery scan; it is created on demand and shut down on
     * detach.
     */
    private ExecutorService executor;
    private PanelHelper panelHelper;

    /**
     * Null before the first readActivityState; 0 means no color (the none option) and any other
     * value is the applied color.
     */
    private Integer selectedColor = null;
    /**
     * For gallery images both url and name hold the image URI string and folder is null. For
     * preset backgrounds folder holds the group name, which findGroupIndex uses first.
     */
    private String selectedUrl = null;
    private String selectedName = null;
    private String selectedFolder = null;

    /**
     * Chosen in getCurrentBackgroundType by priority: original, then a nonzero color, then a URL
     * split by scheme, else transparent.
     */
    private enum BackgroundType {
        COLOR,
        NETWORK_IMAGE,
        GALLERY_IMAGE,
        ORIGINAL,
        TRANSPARENT
    }

    /**
     * Each value is the position of the main tab, matching the label order added in setupMainTabs.
     */
    private enum BackgroundTab {
        COLOR(0),
        BACKGROUND(1),
        GALLERY(2);

        private final int value;

        BackgroundTab(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Same list instance is passed to BackgroundAdapter, so selectGroup refills it in place and
     * then notifies the adapter instead of replacing it.
     */
    private final java.util.List<BackgroundItem> backgroundItems = new java.util.ArrayList<>();
    private final java.util.List<String> groupNames = new java.util.ArrayList<>();
    private final java.util.List<BackgroundGroup> groups = new java.util.ArrayList<>();
    /**
     * Index into groups of the group shown; the group tab listener skips selections equal to it.
     */
    private int selectedGroupIndex = 0;
    private BackgroundGroup selectedGroup = null;
    /**
     * One-shot flag: set just before a tab.select() made by code, then consumed and reset by the
     * group tab listener so that selection is not handled twice.
     */
    private boolean ignoreGroupTabSelect = false;
    /**
     * Same list instance is handed to ImageAdapter and refilled in place by selectAlbum.
     */
    private final java.util.List<GalleryImage> imageItems = new java.util.ArrayList<>();
    private final java.util.List<Album> albums = new java.util.ArrayList<>();
    /**
     * -1 stands for the synthetic "all images" album built in loadAlbums.
     */
    private long selectedAlbumId = -1L;
    private boolean ignoreAlbumTabSelect = false;
    /**
     * Stays false until onScrollPending first runs. While false, scheduleScroll waits 200 ms and
     * list scrolls jump; afterwards scrolls are smooth and there is no delay.
     */
    private boolean ready = false;
    private boolean ignoreMainTabSelect = false;
    /**
     * Item indexes computed before a pending scroll and applied by onScrollPending; -1 means
     * nothing to highlight.
     */
    private int backgroundScrollIndex = -1;
    private int gallerySelectedIndex = -1;
    /**
     * Latest scroll runnable; it is kept so a new scheduleScroll can cancel it and only one stays
     * queued.
     */
    private Runnable pendingScroll = null;
    /**
     * One-time guards so repeated bindActivity calls neither rebuild the lists nor reload groups
     * and albums.
     */
    private boolean activityBound = false;
    private boolean dataRequested = false;
    /**
     * Keeps the layout change listener on the color grid from being added more than once across
     * showColorTab calls.
     */
    private boolean gridListenerAdded = false;
    /**
     * While true, the panel is dimmed and all touches are consumed; see setBackgroundLoading.
     */
    private boolean loading = false;

    /**
     * Constructor used for inflation from XML; all setup needing the activity waits for
     * bindActivity.
     */
    public CollageBackgroundPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Attaches the inflated layout to this view, so the findViewById calls in bindViews search
        // the panel's own children.
        LayoutInflater.from(context).inflate(R.layout.bind_background_panel, this, true);
        bindViews();
        setupHeader(context);
    }

    private void bindViews() {
        header = findViewById(R.id.selector_header);
        mainTabs = findViewById(R.id.tab_bar);
        groupTabs = findViewById(R.id.tab_category);
        albumTabs = findViewById(R.id.tab_album);
        backgroundList = findViewById(R.id.list_items);
        galleryList = findViewById(R.id.list_gallery);
        colorList = findViewById(R.id.color_list);
        colorPanel = findViewById(R.id.panel_color);
        backgroundPanel = findViewById(R.id.panel_bbg);
        galleryPanel = findViewById(R.id.panel_gallery);
    }

    /**
     * Skips everything when the layout lacks the header view.
     */
    private void setupHeader(Context context) {
        if (header == null) {
            return;
        }
        header.setTitle(context.getString(R.string.collage_label_bg));
        header.setDoneVisible(true);
        if (header.getTitleView() != null) {
            header.getTitleView().setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        // Done closes the panel; see onDoneClicked.
        header.setOnDoneClickListener(v -> onDoneClicked(v));
    }

    /**
     * With an activity bound, the activity closes the panel and the collage view's selected
     * material is cleared. Without one, the panel just hides itself.
     */
    private void onDoneClicked(View view) {
        if (activity != null) {
            activity.closeBackgroundPanel();
            if (activity.getCollageView() != null) {
                activity.getCollageView().setSelectedMaterial(null);
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * May be called many times. The first call builds lists and tabs, every call re-reads the
     * activity's background and re-applies it, and the data loads are queued only once. Whatever
     * tab refreshBackground switched to, the call ends by selecting the Background tab.
     */
    public void bindActivity(CollageEditorActivity activity) {
        this.activity = activity;
        if (!activityBound) {
            setupLists();
            activityBound = true;
        }
        if (activity != null) {
            readActivityState(activity);
        }
        if (!dataRequested) {
            dataRequested = true;
            // Posted so both loads start after the current frame. Groups come through
            // BackgroundLoader and albums through the executor in loadBackgrounds.
            post(() -> loadBackgroundGroups());
            post(() -> loadBackgrounds());
        }
        refreshBackground();
        selectMainTab(BackgroundTab.BACKGROUND);
    }

    /**
     * Ends by showing the color tab, so a color adapter exists before refreshBackground tries to
     * select an option in it.
     */
    private void setupLists() {
        // Runs here as well as on attach, because at attach time the activity may not be bound yet
        // and the helper needs it.
        ensurePanelHelper();
        if (backgroundList != null) {
            backgroundList.setNestedScrollingEnabled(true);
            backgroundList.setClipToPadding(false);
        }
        if (galleryList != null) {
            galleryList.setNestedScrollingEnabled(true);
            galleryList.setClipToPadding(false);
        }
        applyListPadding(backgroundList);
        applyListPadding(galleryList);
        setupMainTabs();
        showColorTab();
    }

    /**
     * With clipToPadding off, items scroll through the padding area instead of being cut at it.
     */
    private void applyListPadding(RecyclerView list) {
        if (list == null) {
            return;
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_small);
        list.setPadding(padding, padding, padding, padding);
        list.setClipToPadding(false);
    }

    /**
     * Removes and rebuilds the three tabs; the label order must match the BackgroundTab values.
     * Listeners are cleared first so repeated calls do not stack handlers.
     */
    private void setupMainTabs() {
        if (mainTabs == null) {
            return;
        }
        mainTabs.removeAllTabs();
        java.util.List<String> labels = new java.util.ArrayList<>();
        labels.add(getResources().getString(R.string.collage_title_filled_color));
        labels.add(getResources().getString(R.string.bg_title));
        labels.add(getResources().getString(R.string.vvas_import_gallery));
        for (String label : labels) {
            TabLayout.Tab tab = mainTabs.newTab();
            View customView = LayoutInflater.from(getContext()).inflate(R.layout.item_large_tab, null);
            TextView title = customView.findViewById(2131297905);
            title.setText(label);
            tab.setCustomView(customView);
            mainTabs.addTab(tab);
        }
        // Styling is posted because the tab views are only laid out in the tab strip after this
        // frame.
        mainTabs.post(() -> styleMainTabs());
        mainTabs.clearOnTabSelectedListeners();
        mainTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onMainTabSelected(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Child 0 of a TabLayout is the strip that holds the tab views. Width 0 with weight 1 gives
     * each of the three tabs an equal share of the width.
     */
    private void styleMainTabs() {
        ViewGroup tabContainer = (LinearLayout) mainTabs.getChildAt(0);
        mainTabs.setTabMode(TabLayout.MODE_FIXED);
        mainTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        int tabCount = mainTabs.getTabCount();
        if (tabContainer != null && tabCount > 0) {
            for (int i = 0; i < tabCount; i++) {
                View tabView = tabContainer.getChildAt(i);
                if (tabView != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                    params.width = 0;
                    params.weight = 1.0F;
                    tabView.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Maps a tab position to its panel; any other value, such as -1, changes nothing.
     */
    private void onMainTabSelected(int index) {
        if (index == BackgroundTab.COLOR.getValue()) {
            showColorTab();
        } else if (index == BackgroundTab.BACKGROUND.getValue()) {
            showBackgroundTab();
        } else if (index == BackgroundTab.GALLERY.getValue()) {
            showGalleryTab();
        }
    }

    /**
     * Selects the tab when it differs, and always calls onMainTabSelected directly, so the panel
     * is shown even when the tab was already selected and no selection event fires.
     */
    private void selectMainTab(BackgroundTab tab) {
        if (mainTabs == null) {
            return;
        }
        int current = mainTabs.getSelectedTabPosition();
        int target = tab.getValue();
        if (current != target) {
            ignoreMainTabSelect = true;
            TabLayout.Tab targetTab = mainTabs.getTabAt(target);
            if (targetTab != null) {
                targetTab.select();
            }
            ignoreMainTabSelect = false;
        }
        onMainTabSelected(target);
    }

    /**
     * Builds a new adapter on every call, then marks the option for selectedColor: a solid option
     * with the same color, or the none option when the value is 0. A nonzero color missing from
     * the list is added as a new solid option at index 4. For example, a selectedColor with no
     * preset match becomes OptionItem(2, color) at position 4 and is selected.
     */
    private void showColorTab() {
        setupColorList();
        showColorPanel();
        colorAdapter = new OptionAdapter(getContext(), option -> onColorOptionClicked(option));
        if (selectedColor != null) {
            java.util.List<OptionAdapter.OptionItem> options = colorAdapter.getItems();
            OptionAdapter.OptionItem selected = null;
            for (OptionAdapter.OptionItem option : options) {
                if ((option.type == 2 && option.color == selectedColor)
                        || (option.type == 0 && selectedColor == 0)) {
                    selected = option;
                    break;
                }
            }
            if (selected == null && selectedColor != 0) {
                selected = new OptionAdapter.OptionItem(2, selectedColor);
                options.add(4, selected);
            }
            if (selected != null) {
                colorAdapter.setSelectedItem(selected);
            }
        }
        // getSelectedPosition gives -1 when nothing is selected, and then no scroll is posted.
        int position = colorAdapter.getSelectedPosition();
        if (position != -1) {
            colorList.post(() -> scrollColorListTo(position));
        }
        // Removes the previous spacing decoration so repeated calls do not add spacing twice.
        if (colorList.getItemDecorationCount() > 0) {
            colorList.removeItemDecorationAt(0);
        }
        int spacing = getResources().getDimensionPixelSize(2131100473);
        colorList.addItemDecoration(new EdgeSpacingDecoration(spacing));
        colorList.setAdapter(colorAdapter);
        // Span count is recomputed after layout, when the list width is known.
        colorList.post(() -> adjustGridSpan());
    }

    /**
     * Restore is posted so it runs after the panel has become visible and the group tabs are laid
     * out.
     */
    private void showBackgroundTab() {
        showBackgroundPanel();
        groupTabs.post(() -> restoreGroupSelection());
    }

    /**
     * Restore is posted so it runs after the gallery panel has become visible and the album tabs
     * are laid out.
     */
    private void showGalleryTab() {
        showGalleryPanel();
        albumTabs.post(() -> restoreAlbumSelection());
    }

    /**
     * Each of the three show methods leaves exactly one panel visible and hides the other two.
     */
    private void showColorPanel() {
        if (colorPanel != null) {
            colorPanel.setVisibility(VISIBLE);
        }
        if (backgroundPanel != null) {
            backgroundPanel.setVisibility(GONE);
        }
        if (galleryPanel != null) {
            galleryPanel.setVisibility(GONE);
        }
    }

    private void showBackgroundPanel() {
        if (backgroundPanel != null) {
            backgroundPanel.setVisibility(VISIBLE);
        }
        if (galleryPanel != null) {
            galleryPanel.setVisibility(GONE);
        }
        if (colorPanel != null) {
            colorPanel.setVisibility(GONE);
        }
    }

    private void showGalleryPanel() {
        if (galleryPanel != null) {
            galleryPanel.setVisibility(VISIBLE);
        }
        if (backgroundPanel != null) {
            backgroundPanel.setVisibility(GONE);
        }
        if (colorPanel != null) {
            colorPanel.setVisibility(GONE);
        }
    }

    /**
     * Reuses an existing grid manager and forces it vertical, otherwise installs a two-column
     * grid. The real span count comes later from adjustGridSpan.
     */
    private void setupColorList() {
        if (colorList == null) {
            return;
        }
        RecyclerView.LayoutManager manager = colorList.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            ((GridLayoutManager) manager).setOrientation(RecyclerView.VERTICAL);
        } else {
            colorList.setLayoutManager(new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false));
        }
        // Recomputes spans when the grid's width changes; the flag keeps this to one listener.
        if (!gridListenerAdded) {
            colorList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    onGridLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            gridListenerAdded = true;
        }
        colorList.post(() -> adjustGridSpan());
    }

    /**
     * Spans equal the list width divided by the preview size plus spacing. For example, a 1080 px
     * list with a 100 px preview and 20 px spacing gives 1080 / 120 = 9 columns. Before layout the
     * width is 0, so the screen width is used. Math.max keeps at least one column when an item is
     * wider than the list.
     */
    private void adjustGridSpan() {
        if (colorList == null) {
            return;
        }
        RecyclerView.LayoutManager manager = colorList.getLayoutManager();
        if (!(manager instanceof GridLayoutManager)) {
            return;
        }
        int listWidth = colorList.getWidth();
        if (listWidth <= 0) {
            listWidth = getResources().getDisplayMetrics().widthPixels;
        }
        if (listWidth <= 0) {
            return;
        }
        int itemSize = getResources().getDimensionPixelSize(R.dimen.editor_color_preview_height)
                + getResources().getDimensionPixelSize(2131100473);
        if (itemSize <= 0) {
            return;
        }
        int spanCount = Math.max(1, listWidth / itemSize);
        GridLayoutManager grid = (GridLayoutManager) manager;
        if (grid.getSpanCount() != spanCount) {
            grid.setSpanCount(spanCount);
        }
    }

    /**
     * An error is treated as an empty group list, so tabs and adapter still get set up.
     */
    private void loadBackgroundGroups() {
        BackgroundLoader.load(getContext(), new BackgroundLoader.LoadCallback() {
            @Override
            public void onLoaded(java.util.List<BackgroundGroup> groups) {
                setupBgImage(groups);
            }

            @Override
            public void onError(Exception e) {
                setupBgImage(null);
            }
        });
    }

    /**
     * Replaces groups and their names. On the first call only, it creates the adapter and a
     * three-column grid with spacing. It then rebuilds tabs and selects the group holding the
     * current selection. Before ready, the item index is stored for the delayed first scroll;
     * after ready, restoreSelection runs at once.
     */
    private void setupBgImage(java.util.List<BackgroundGroup> groups) {
        this.groups.clear();
        // A null list, as from onError, becomes an empty one.
        this.groups.addAll(groups == null ? new java.util.ArrayList<>() : groups);

        groupNames.clear();
        for (BackgroundGroup g : this.groups) {
            groupNames.add(g.getName());
        }

        if (backgroundAdapter == null) {
            backgroundAdapter = new BackgroundAdapter(this, backgroundItems);
            backgroundList.setAdapter(backgroundAdapter);
            androidx.recyclerview.widget.GridLayoutManager glm =
                    new androidx.recyclerview.widget.GridLayoutManager(getContext(), 3);
            backgroundList.setLayoutManager(glm);
            int spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
            if (backgroundList.getItemDecorationCount() > 0) {
                backgroundList.removeItemDecorationAt(0);
            }
            backgroundList.addItemDecoration(new GridSpacingDecoration(spacing, false));
        }
        setupGroupTabs();
        selectGroup(findGroupIndex());
        if (!ready && selectedUrl != null) {
            backgroundScrollIndex = findBackgroundItemIndex();
            scheduleScroll();
        } else if (selectedUrl != null) {
            restoreSelection();
        }
    }

    /**
     * Cancels any earlier runnable on both lists, since it may have been posted on either. The new
     * one goes on the list of the current main tab: the gallery list for Gallery, the background
     * list otherwise. The first run waits 200 ms so lists can fill and lay out; later runs are
     * immediate.
     */
    private void scheduleScroll() {
        if (pendingScroll != null) {
            if (backgroundList != null) {
                backgroundList.removeCallbacks(pendingScroll);
            }
            if (galleryList != null) {
                galleryList.removeCallbacks(pendingScroll);
            }
        }
        pendingScroll = () -> onScrollPending();
        long delay = ready ? 0L : 200L;
        View target = mainTabs != null
                && mainTabs.getSelectedTabPosition() == BackgroundTab.GALLERY.getValue()
                ? galleryList : backgroundList;
        if (target != null) {
            target.postDelayed(pendingScroll, delay);
        }
    }

    /**
     * Highlights and scrolls to the stored index for the active tab; the Color tab needs nothing
     * here. Sets ready in every case, which turns later scrolls smooth.
     */
    private void onScrollPending() {
        if (mainTabs == null) {
            return;
        }
        int tabIndex = mainTabs.getSelectedTabPosition();
        if (tabIndex == BackgroundTab.BACKGROUND.getValue()) {
            notifyBackgroundChanged(backgroundScrollIndex);
        } else if (tabIndex == BackgroundTab.GALLERY.getValue()) {
            notifyImageChanged(gallerySelectedIndex);
        }
        ready = true;
    }

    /**
     * An out-of-range index, such as 0 with no groups, leaves the item list empty and
     * selectedGroup null. The highlight is recomputed within the new group and -1 clears it.
     */
    private void selectGroup(int index) {
        selectedGroupIndex = index;
        backgroundItems.clear();
        if (index >= 0 && index < groups.size()) {
            selectedGroup = groups.get(index);
            if (selectedGroup.getItems() != null) {
                backgroundItems.addAll(selectedGroup.getItems());
            }
        } else {
            selectedGroup = null;
        }
        if (backgroundAdapter != null) {
            backgroundAdapter.notifyDataSetChanged();
            int selectedIndex = findBackgroundItemIndex();
            backgroundAdapter.setSelectedPosition(selectedIndex);
            if (selectedIndex >= 0) {
                backgroundList.post(() -> scrollBackgroundListTo(selectedIndex));
            }
        }
        TabLayout.Tab tab = groupTabs.getTabAt(index);
        if (tab != null) {
            // The one-shot ignore flag is set only when select() will really change the tab.
            // Selecting the already selected tab fires a reselect event, so the flag would
            // otherwise linger and swallow the next real tap.
            if (groupTabs.getSelectedTabPosition() != index) {
                ignoreGroupTabSelect = true;
                tab.select();
            }
            // Tab centering is posted so it runs after the tab strip has laid out.
            groupTabs.post(() -> onGroupTabReady(index));
        }
    }

    /**
     * Tabs are rebuilt only when their count differs from groupNames; otherwise the existing tabs
     * are kept. The listener is replaced on every call.
     */
    private void setupGroupTabs() {
        if (groupTabs.getTabCount() != groupNames.size()) {
            groupTabs.removeAllTabs();
            for (String name : groupNames) {
                TabLayout.Tab tab = groupTabs.newTab();
                View tabView = LayoutInflater.from(getContext())
                        .inflate(R.layout.editor_bind_tab_item, null);
                ((android.widget.TextView) tabView.findViewById(2131297905)).setText(name);
                tab.setCustomView(tabView);
                groupTabs.addTab(tab);
            }
            groupTabs.post(() -> styleGroupTabs());
        }
        groupTabs.clearOnTabSelectedListeners();

        groupTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Consumes the flag set by selectGroup so that a selection made by code does not
                // run selectGroup again.
                if (ignoreGroupTabSelect) {
                    ignoreGroupTabSelect = false;
                    return;
                }
                int idx = tab.getPosition();
                if (idx != selectedGroupIndex) {
                    selectGroup(idx);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        backgroundList.clearOnScrollListeners();
    }

    private void onGroupTabReady(int position) {
        scrollGroupTabTo(position);
    }

    /**
     * Creates the image adapter and a three-column spaced grid once; later calls do nothing.
     */
    private void setupGalleryList() {
        if (imageAdapter == null) {
            imageAdapter = new ImageAdapter(this, imageItems);
            galleryList.setAdapter(imageAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
            galleryList.setLayoutManager(gridLayoutManager);
            int spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
            if (galleryList.getItemDecorationCount() > 0) {
                galleryList.removeItemDecorationAt(0);
            }
            galleryList.addItemDecoration(new GridSpacingDecoration(spacing, false));
        }
    }

    /**
     * Runs on the UI thread after the gallery refresh. Album 0 is a synthetic "all" album with id
     * -1, the first image as its cover (null when there are no images) and the total count. One
     * album per provider id follows it.
     */
    private void loadAlbums() {
        albums.clear();
        List<GalleryImage> all = GalleryProvider.getItems();
        Uri cover = all.isEmpty() ? null : all.get(0).getUri();
        Album allAlbum = new Album(-1L, getResources().getString(R.string.vvas_listcat_all),
                cover, all.size());
        albums.add(allAlbum);
        for (long id : GalleryProvider.getIds()) {
            albums.add(GalleryProvider.getAlbum(id));
        }

        setupAlbumTabs();
        setupGalleryList();
        selectAlbum(findAlbumIndex());
        if (isUriString(selectedUrl)) {
            restoreAlbumTab();
        }
    }

    /**
     * Mirrors setupGroupTabs: rebuild only on a count change, and replace the listener each time.
     */
    private void setupAlbumTabs() {
        if (albumTabs.getTabCount() != albums.size()) {
            albumTabs.removeAllTabs();
            for (Album album : albums) {
                TabLayout.Tab tab = albumTabs.newTab();
                View tabView = LayoutInflater.from(getContext())
                        .inflate(R.layout.editor_bind_tab_item, null);
                ((TextView) tabView.findViewById(2131297905)).setText(album.getName());
                tab.setCustomView(tabView);
                albumTabs.addTab(tab);
            }
            albumTabs.post(() -> styleAlbumTabs());
        }
        albumTabs.clearOnTabSelectedListeners();
        albumTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Consumes the flag set by selectAlbum or onAlbumTabReselected so a selection made
                // by code is not handled twice.
                if (ignoreAlbumTabSelect) {
                    ignoreAlbumTabSelect = false;
                    return;
                }
                int idx = tab.getPosition();
                if (idx < albums.size()) {
                    selectAlbum(idx);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        galleryList.clearOnScrollListeners();
    }

    /**
     * Recreates the executor when it is null or was shut down on detach, so a re-attached panel
     * can scan again.
     */
    private void loadBackgrounds() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> loadAlbumsInBackground());
    }

    /**
     * The provider refresh runs on the executor thread; building albums and tabs is posted back to
     * the view's thread.
     */
    private void loadAlbumsInBackground() {
        GalleryProvider.refresh();
        post(() -> loadAlbums());
    }

    /**
     * Out-of-range positions are ignored. Id -1 loads every image; any other id loads that album's
     * images.
     */
    private void selectAlbum(int position) {
        if (position < 0 || position >= albums.size()) {
            return;
        }
        Album album = albums.get(position);
        selectedAlbumId = album.getId();
        imageItems.clear();
        long id = selectedAlbumId;
        if (id == -1L) {
            imageItems.addAll(GalleryProvider.getItems());
        } else {
            imageItems.addAll(GalleryProvider.getItemsById(id));
        }

        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
            // Posted so highlight and scroll run after the adapter has rebound to the new items.
            galleryList.post(() -> refreshGalleryState());
        }

        TabLayout.Tab targetTab = albumTabs.getTabAt(position);
        if (targetTab != null) {
            if (albumTabs.getSelectedTabPosition() != position) {
                ignoreAlbumTabSelect = true;
                targetTab.select();
            }
            albumTabs.post(() -> onAlbumTabReady(position));
        }
    }

    /**
     * After ready, highlights the selection and scrolls smoothly. Before it, only stores the index
     * and highlights it, so the first scroll jumps.
     */
    private void refreshGalleryState() {
        if (ready) {
            restoreImageSelection();
            scrollToSelectedImage();
        } else {
            if (selectedUrl != null) {
                int idx = findImageIndex();
                gallerySelectedIndex = idx;
            }
            notifyImageChanged(gallerySelectedIndex);
        }
    }

    /**
     * Setting the position before the early return lets -1 clear the highlight. Only the one item
     * is rebound, with layout suppressed around the change, and the scroll is posted to the next
     * frame.
     */
    private void notifyImageChanged(int index) {
        if (imageAdapter == null || galleryList == null) {
            return;
        }
        imageAdapter.setSelectedPosition(index);
        if (index < 0) {
            return;
        }
        galleryList.suppressLayout(true);
        imageAdapter.notifyItemChanged(index);
        galleryList.suppressLayout(false);
        galleryList.post(() -> scrollGalleryList(index));
    }

    private void scrollGalleryList(int index) {
        galleryList.scrollToPosition(index);
    }

    /**
     * After ready, scrolls smoothly and then, 100 ms later, snaps the item to the top edge with
     * offset 0. Before ready, it jumps at once.
     */
    private void scrollGalleryListToItem(int index) {
        if (galleryList.getLayoutManager() == null) {
            return;
        }
        if (ready) {
            galleryList.smoothScrollToPosition(index);
            galleryList.postDelayed(() -> scrollGalleryListDelayed(index), 100);
        } else {
            galleryList.scrollToPosition(index);
        }
    }

    private void scrollGalleryListDelayed(int index) {
        if (galleryList.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager lm = (GridLayoutManager) galleryList.getLayoutManager();
            lm.scrollToPositionWithOffset(index, 0);
        }
    }

    private void onAlbumTabReady(int position) {
        scrollAlbumTabTo(position);
    }

    /**
     * Selects the album tab by code (using the one-shot flag) and centers it. Then it calls
     * selectAlbum when position differs from the selected tab index read after that selection;
     * otherwise it posts a scroll to the selected image.
     */
    private void onAlbumTabReselected(int position) {
        TabLayout.Tab tab = albumTabs.getTabAt(position);
        if (tab == null) {
            return;
        }
        if (!tab.isSelected()) {
            ignoreAlbumTabSelect = true;
            tab.select();
        }
        scrollAlbumTabTo(position);
        int currentSelected = getCurrentSelectedAlbumIndex();
        if (position != currentSelected) {
            selectAlbum(position);
        } else {
            galleryList.post(() -> scrollToSelectedImage());
        }
    }

    /**
     * Highlights the selected image only after the first pending scroll has run.
     */
    private void selectImageItem() {
        if (imageAdapter == null) {
            return;
        }
        if (ready) {
            restoreImageSelection();
        }
    }

    // Option types: 0 = none, 1 = color picker dialog, 2 = solid color, 3 = color picked through the activity.
    private void onColorOptionClicked(OptionAdapter.OptionItem option) {
        // Types 1 and 3 return before clearSelection because their color arrives later through
        // addColorOption, which clears the selection itself. Every other path, including an
        // unbound activity, drops any image selection.
        if (activity != null) {
            if (option.type == 0) {
                // Each direct change is preceded by prepareBackgroundChange on the activity;
                // choosing the picker type also calls it before the dialog opens.
                activity.prepareBackgroundChange();
                activity.applyBackgroundColor(0);
                selectedColor = 0;
                refreshEditor();
            } else if (option.type == 1) {
                activity.prepareBackgroundChange();
                showColorPickerDialog();
                return;
            } else if (option.type == 2) {
                activity.prepareBackgroundChange();
                activity.applyBackgroundColor(option.color);
                selectedColor = option.color;
                refreshEditor();
            } else if (option.type == 3) {
                activity.pickColor(color -> addColorOption(color));
                return;
            }
        }
        clearSelection();
    }

    /**
     * Remembers the option selected before the dialog opened. The one-element array is a flag the
     * lambdas can set: a confirmed pick sets it, and the dismiss listener then skips restoring the
     * previous option. Cancel only dismisses, so the dismiss listener restores it.
     */
    private void showColorPickerDialog() {
        OptionAdapter.OptionItem previous = colorAdapter.getSelectedItem();
        ColorPickerDialog.Builder dialog = new ColorPickerDialog.Builder(getContext(), 5);
        dialog.setTitle(2131886244);
        boolean[] pickState = {false};
        Runnable onClosed = () -> onColorDialogClosed(pickState, previous);
        dialog.setPositiveButton(getResources().getString(2131887115),
                (ColorEnvelopeListener) (color, fromUser) -> onColorPicked(pickState, color, fromUser));
        dialog.setNegativeButton(getResources().getString(2131886213), (d, which) -> dismissDialog(d, which));
        dialog.setOnDismissListener(d -> runOnDismiss(onClosed, d));
        dialog.attachAlphaSlideBar(true);
        dialog.attachBrightnessSlideBar(true);
        dialog.show();
    }

    /**
     * Reuses a solid option with the same color, or inserts a new one at index 4, just as
     * showColorTab does. It then selects and scrolls to it, applies the color through the activity
     * and clears any image selection.
     */
    private void addColorOption(int color) {
        if (colorAdapter == null) {
            return;
        }
        java.util.List<OptionAdapter.OptionItem> list = colorAdapter.getItems();
        OptionAdapter.OptionItem colorItem = null;
        for (OptionAdapter.OptionItem item : list) {
            if (item.type == 2 && item.color == color) {
                colorItem = item;
                break;
            }
        }
        if (colorItem == null) {
            colorItem = new OptionAdapter.OptionItem(2, color);
            list.add(4, colorItem);
        }
        colorAdapter.setSelectedItem(colorItem);
        colorList.smoothScrollToPosition(colorAdapter.getSelectedPosition());
        if (activity != null) {
            activity.applyBackgroundColor(color);
            selectedColor = color;
            refreshEditor();
        }
        clearSelection();
    }

    /**
     * Switches to the Color tab and marks the matching preset, then clears both image highlights
     * and the stored URL.
     */
    private void applyColorBackground(int color) {
        selectMainTab(BackgroundTab.COLOR);
        selectColorOption(color);
        clearSelection();
        clearImageSelection();
    }

    /**
     * The original background has no color option, so the none option is marked.
     */
    private void applyOriginalBackground() {
        selectMainTab(BackgroundTab.COLOR);
        selectNoneOption();
        clearSelection();
        clearImageSelection();
    }

    /**
     * Handled the same way as the original background: the Color tab with the none option marked.
     */
    private void applyTransparentBackground() {
        selectMainTab(BackgroundTab.COLOR);
        selectNoneOption();
        clearSelection();
        clearImageSelection();
    }

    /**
     * A color with no matching solid option leaves the current selection unchanged.
     */
    private void selectColorOption(int color) {
        if (colorAdapter == null) {
            return;
        }
        for (OptionAdapter.OptionItem item : colorAdapter.getItems()) {
            if (item.type == 2 && item.color == color) {
                colorAdapter.setSelectedItem(item);
                break;
            }
        }
    }

    private void selectNoneOption() {
        if (colorAdapter == null) {
            return;
        }
        for (OptionAdapter.OptionItem item : colorAdapter.getItems()) {
            if (item.type == 0) {
                colorAdapter.setSelectedItem(item);
                break;
            }
        }
    }

    /**
     * Gallery images have no group, so folder is cleared. The index is computed now for the
     * pending scroll and is -1 while the album images are not loaded yet.
     */
    private void applyGalleryBackground(String path, String name) {
        selectedUrl = path;
        selectedName = name;
        selectedFolder = null;
        selectMainTab(BackgroundTab.GALLERY);
        gallerySelectedIndex = findImageIndex();
        clearBackgroundSelection();
        selectNoneOption();
    }

    /**
     * Stores the preset selection, including its group name, and records its index in the current
     * group for the pending scroll.
     */
    private void applyNetworkBackground(String path, String name, String folder) {
        selectedUrl = path;
        selectedName = name;
        selectedFolder = folder;
        selectMainTab(BackgroundTab.BACKGROUND);
        backgroundScrollIndex = findBackgroundItemIndex();
        clearImageSelection();
        selectNoneOption();
    }

    /**
     * Also wipes the stored URL fields, whereas clearBackgroundSelection only removes the list
     * highlight.
     */
    private void clearSelection() {
        selectedUrl = null;
        selectedName = null;
        selectedFolder = null;
        if (backgroundAdapter != null) {
            backgroundAdapter.setSelectedPosition(-1);
        }
    }

    private void clearBackgroundSelection() {
        if (backgroundAdapter != null) {
            backgroundAdapter.setSelectedPosition(-1);
        }
    }

    private void clearImageSelection() {
        if (imageAdapter != null) {
            imageAdapter.setSelectedPosition(-1);
        }
    }

    private void refreshEditor() {
        if (activity != null) {
            activity.refreshPreview();
        }
    }

    @Override
    public void onBackgroundPicked(BackgroundItem item) {
        selectedColor = 0;
        if (colorAdapter != null) {
            for (OptionAdapter.OptionItem option : colorAdapter.getItems()) {
                if (option.type == 0) {
                    colorAdapter.setSelectedItem(option);
                    break;
                }
            }
        }
        if (activity != null) {
            String groupName = getGroupName(item);
            setBackgroundLoading(true);
            activity.applyBackgroundImage(item.getUrl(), item.getName(), groupName, () -> onBackgroundLoadFinished());
            selectedUrl = item.getUrl();
            selectedName = item.getName();
            refreshEditor();
        }
    }

    @Override
    public void onImagePicked(GalleryImage image) {
        selectedColor = 0;
        if (colorAdapter != null) {
            for (OptionAdapter.OptionItem option : colorAdapter.getItems()) {
                if (option.type == 0) {
                    colorAdapter.setSelectedItem(option);
                    break;
                }
            }
        }
        if (activity != null) {
            String path = image.getUri().toString();
            setBackgroundLoading(true);
            activity.applyBackgroundImage(path, path, null, () -> onImageLoadFinished());
            selectedUrl = path;
            selectedName = path;
            selectedFolder = null;
            refreshEditor();
        }
        clearBackgroundSelection();
    }

    /**
     * Returns the name of the group currently shown in the list, or null before any group is
     * selected.
     */
    private String getGroupName(BackgroundItem item) {
        if (selectedGroup != null) {
            return selectedGroup.getName();
        }
        return null;
    }

    /**
     * Checks, in order, a folder name equal to a group name, then any item matching the stored
     * name (or the URL when the name is null) or the stored URL. Falls back to 0, the first group.
     * For example, selectedFolder "Nature" equal to groupNames[2] gives 2 without scanning items.
     */
    private int findGroupIndex() {
        if (selectedFolder != null) {
            for (int i = 0; i < groupNames.size(); i++) {
                if (selectedFolder.equals(groupNames.get(i))) {
                    return i;
                }
            }
        }
        String path = selectedUrl != null ? selectedUrl : selectedName;
        if (path != null) {
            String pathValue = selectedName != null ? selectedName : path;
            for (int i = 0; i < groups.size(); i++) {
                for (BackgroundItem item : groups.get(i).getItems()) {
                    if (pathValue.equals(item.getUrl()) || pathValue.equals(item.getName())) {
                        return i;
                    }
                    if (selectedUrl != null
                            && (selectedUrl.equals(item.getUrl()) || selectedUrl.equals(item.getName()))) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Searches only the group shown now; the name takes precedence over the URL as target. Gives
     * -1 when neither matches.
     */
    private int findBackgroundItemIndex() {
        String target = selectedName != null ? selectedName : selectedUrl;
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < backgroundItems.size(); i++) {
            BackgroundItem item = backgroundItems.get(i);
            if (target.equals(item.getUrl()) || target.equals(item.getName())) {
                return i;
            }
            if (selectedUrl != null
                    && (selectedUrl.equals(item.getUrl()) || selectedUrl.equals(item.getName()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans albums in order and returns the first whose images include the URI, or 0 when none
     * does.
     */
    private int findAlbumForPath(String uri) {
        for (int i = 0; i < albums.size(); i++) {
            Album album = albums.get(i);
            java.util.List<GalleryImage> list = album.getId() == -1L
                    ? GalleryProvider.getItems()
                    : GalleryProvider.getItemsById(album.getId());
            for (GalleryImage item : list) {
                if (uri.equals(item.getUri().toString())) {
                    return i;
                }
            }
        }
        return 0;
    }

    private int findAlbumIndex() {
        if (selectedUrl != null && isUriString(selectedUrl)) {
            return findAlbumForPath(selectedUrl);
        }
        return 0;
    }

    /**
     * Searches only the album shown now; gives -1 when there is no match or no selection.
     */
    private int findImageIndex() {
        if (selectedUrl == null) {
            return -1;
        }
        for (int i = 0; i < imageItems.size(); i++) {
            GalleryImage item = imageItems.get(i);
            String uri = item.getUri().toString();
            if (selectedUrl.equals(uri)) {
                return i;
            }
            if (selectedName != null && selectedName.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * setScrollPosition moves the indicator at once; 50 ms later the tab is centered, once the
     * strip has its final widths. Any failure is ignored and leaves the tab strip where it was.
     */
    private void scrollGroupTabTo(int position) {
        try {
            if (position >= 0 && position < groupTabs.getTabCount()) {
                groupTabs.setScrollPosition(position, 0, true);
                groupTabs.postDelayed(() -> scrollGroupTabIntoView(position), 50);
            }
        } catch (Exception e) { }
    }

    private void scrollAlbumTabTo(int position) {
        try {
            if (position >= 0 && position < albumTabs.getTabCount()) {
                albumTabs.setScrollPosition(position, 0, true);
                albumTabs.postDelayed(() -> scrollAlbumTabIntoView(position), 50);
            }
        } catch (Exception e) { }
    }

    /**
     * Centers the tab in the strip. For example, a tab at left 600 with width 200 in a 1000 px
     * strip gives 600 - (1000 - 200) / 2 = 200. Negative results for the leading tabs clamp to 0.
     */
    private void scrollGroupTabIntoView(int position) {
        TabLayout.Tab tab = groupTabs.getTabAt(position);
        if (tab != null) {
            int scrollX = tab.view.getLeft() - (groupTabs.getWidth() - tab.view.getWidth()) / 2;
            groupTabs.scrollTo(Math.max(0, scrollX), 0);
        }
    }

    private void scrollAlbumTabIntoView(int position) {
        TabLayout.Tab tab = albumTabs.getTabAt(position);
        if (tab != null) {
            int scrollX = tab.view.getLeft() - (albumTabs.getWidth() - tab.view.getWidth()) / 2;
            albumTabs.scrollTo(Math.max(0, scrollX), 0);
        }
    }

    private void scrollBackgroundList(int position) {
        backgroundList.scrollToPosition(position);
    }

    /**
     * Smooth once ready, an instant jump before that.
     */
    private void scrollBackgroundListTo(int position) {
        if (ready) {
            backgroundList.smoothScrollToPosition(position);
        } else {
            backgroundList.scrollToPosition(position);
        }
    }

    /**
     * Same two-phase scroll as scrollGalleryListToItem: smooth, then a snap to the top edge 100 ms
     * later.
     */
    private void scrollBackgroundListToItem(int position) {
        if (backgroundList.getLayoutManager() == null) {
            return;
        }
        if (ready) {
            backgroundList.smoothScrollToPosition(position);
            backgroundList.postDelayed(() -> scrollBackgroundListDelayed(position), 100);
        } else {
            backgroundList.scrollToPosition(position);
        }
    }

    private void scrollBackgroundListDelayed(int position) {
        if (backgroundList.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager lm = (GridLayoutManager) backgroundList.getLayoutManager();
            lm.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Background-list twin of notifyImageChanged: -1 only clears the highlight, and otherwise one
     * item is rebound and scrolled to.
     */
    private void notifyBackgroundChanged(int index) {
        if (backgroundAdapter == null || backgroundList == null) {
            return;
        }
        backgroundAdapter.setSelectedPosition(index);
        if (index < 0) {
            return;
        }
        backgroundList.suppressLayout(true);
        backgroundAdapter.notifyItemChanged(index);
        backgroundList.suppressLayout(false);
        backgroundList.post(() -> scrollBackgroundList(index));
    }

    /**
     * Does nothing for gallery URIs. Otherwise it forces the Background main tab at index 1, finds
     * the group holding the selection and either switches to it or, when it is already shown,
     * re-centers its tab and scrolls to the item.
     */
    private void restoreSelection() {
        String path = selectedName != null ? selectedName : selectedUrl;
        if (isUriString(path)) {
            return;
        }
        if (mainTabs != null && mainTabs.getTabCount() > 1) {
            TabLayout.Tab tab = mainTabs.getTabAt(1);
            if (tab != null && !tab.isSelected()) {
                tab.select();
                showBackgroundTab();
            }
        }
        if (path != null && backgroundAdapter != null) {
            int groupIndex = findGroupForPath(path);
            if (groupIndex != -1) {
                if (groupIndex != selectedGroupIndex) {
                    selectGroup(groupIndex);
                } else {
                    groupTabs.post(() -> onGroupTabReady(groupIndex));
                    scrollToSelectedBackground();
                }
            }
        }
    }

    /**
     * Runs only after the first pending scroll and once the adapter exists.
     */
    private void restoreBackgroundSelection() {
        if (backgroundAdapter == null || !ready) {
            return;
        }
        restoreSelection();
    }

    /**
     * Same matching as findGroupIndex without the folder check, but gives -1 instead of 0 when
     * nothing matches, so restoreSelection can tell that nothing was found.
     */
    private int findGroupForPath(String path) {
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < groups.size(); i++) {
            for (BackgroundItem item : groups.get(i).getItems()) {
                if (path.equals(item.getUrl()) || path.equals(item.getName())) {
                    return i;
                }
                if (selectedUrl != null
                        && (selectedUrl.equals(item.getUrl()) || selectedUrl.equals(item.getName()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Posts the album tab re-selection when the index fits the tabs; otherwise it only scrolls the
     * current list to the image.
     */
    private void restoreAlbumTab() {
        int index = findAlbumIndex();
        if (index >= 0 && index < albumTabs.getTabCount()) {
            albumTabs.post(() -> onAlbumTabReselected(index));
        } else {
            galleryList.post(() -> scrollToSelectedImage());
        }
    }

    /**
     * Only centers the album tab; the album itself is not switched. The image highlight is then
     * refreshed on the next frame.
     */
    private void restoreAlbumSelection() {
        int targetIndex = findAlbumIndex();
        if (targetIndex >= 0 && targetIndex < albumTabs.getTabCount()) {
            scrollAlbumTabTo(targetIndex);
        }
        galleryList.post(() -> selectImageItem());
    }

    /**
     * Centers the group tab for the stored selection and refreshes the list highlight on the next
     * frame without switching groups.
     */
    private void restoreGroupSelection() {
        int targetIndex = findGroupIndex();
        if (targetIndex >= 0 && targetIndex < groupTabs.getTabCount()) {
            scrollGroupTabTo(targetIndex);
        }
        backgroundList.post(() -> restoreBackgroundSelection());
    }

    /**
     * Highlights the first image whose URI equals the stored URL or name; with no match or no
     * selection, the highlight is cleared.
     */
    private void restoreImageSelection() {
        if (selectedUrl != null && imageAdapter != null) {
            for (int i = 0; i < imageItems.size(); i++) {
                String uri = imageItems.get(i).getUri().toString();
                if (selectedUrl.equals(uri) || (selectedName != null && selectedName.equals(uri))) {
                    imageAdapter.setSelectedPosition(i);
                    return;
                }
            }
        }
        if (imageAdapter != null) {
            imageAdapter.setSelectedPosition(-1);
        }
    }

    /**
     * Highlights the first item in the shown group matching the stored name, URL or either, and
     * posts the scroll; with no match, nothing changes.
     */
    private void scrollToSelectedBackground() {
        String path = selectedName != null ? selectedName : selectedUrl;
        if (path == null || backgroundAdapter == null) {
            return;
        }
        for (int i = 0; i < backgroundItems.size(); i++) {
            BackgroundItem item = backgroundItems.get(i);
            if (path.equals(item.getUrl()) || path.equals(item.getName())
                    || (selectedUrl != null
                    && (selectedUrl.equals(item.getUrl()) || selectedUrl.equals(item.getName())))) {
                backgroundAdapter.setSelectedPosition(i);
                int finalI = i;
                backgroundList.post(() -> scrollBackgroundListToItem(finalI));
                break;
            }
        }
    }

    /**
     * With no match, the highlight and scroll position are left unchanged.
     */
    private void scrollToSelectedImage() {
        if (selectedUrl == null || imageAdapter == null) {
            return;
        }
        if (imageItems.isEmpty()) {
            return;
        }
        for (int i = 0; i < imageItems.size(); i++) {
            GalleryImage item = imageItems.get(i);
            String uri = item.getUri().toString();
            if (selectedUrl.equals(uri) || (selectedName != null && selectedName.equals(uri))) {
                imageAdapter.setSelectedPosition(i);
                int index = i;
                galleryList.post(() -> scrollGalleryListToItem(index));
                break;
            }
        }
    }

    private boolean isUriString(String path) {
        return path != null && (path.startsWith("content://") || path.startsWith("file://"));
    }

    /**
     * Gives -1 while the album tabs are missing or none is selected.
     */
    private int getCurrentSelectedAlbumIndex() {
        if (albumTabs != null && albumTabs.getSelectedTabPosition() >= 0) {
            return albumTabs.getSelectedTabPosition();
        }
        return -1;
    }

    /**
     * Uses the same priority as getCurrentBackgroundType. An original background clears
     * everything; a nonzero color keeps only the color; a non-empty URL keeps URL, name and group
     * with color 0; anything else clears all fields.
     */
    private void readActivityState(CollageEditorActivity activity) {
        String currentUrl = activity.getBackgroundUrl();
        String currentName = activity.getBackgroundName();
        String currentFileId = activity.getBackgroundGroupName();
        boolean isOriginal = activity.isOriginalBackground();
        int currentColor = activity.getBackgroundColorValue();
        if (isOriginal) {
            selectedColor = 0;
            selectedUrl = null;
            selectedName = null;
            selectedFolder = null;
        } else if (currentColor != 0) {
            selectedColor = currentColor;
            selectedUrl = null;
            selectedName = null;
            selectedFolder = null;
        } else if (currentUrl != null && !currentUrl.isEmpty()) {
            selectedUrl = currentUrl;
            selectedName = currentName;
            selectedFolder = currentFileId;
            selectedColor = 0;
        } else {
            selectedColor = 0;
            selectedUrl = null;
            selectedName = null;
            selectedFolder = null;
        }
    }

    /**
     * Re-syncs the panel with the activity's current background; does nothing until an activity is
     * bound.
     */
    public void refreshBackground() {
        if (activity == null) {
            return;
        }
        applyBackground(activity, getCurrentBackgroundType());
    }

    /**
     * An empty URL counts as no URL, so it falls through to transparent.
     */
    private BackgroundType getCurrentBackgroundType() {
        if (activity == null) {
            return BackgroundType.TRANSPARENT;
        }
        String url = activity.getBackgroundUrl();
        boolean isOriginal = activity.isOriginalBackground();
        int color = activity.getBackgroundColorValue();
        if (isOriginal) {
            return BackgroundType.ORIGINAL;
        }
        if (color != 0) {
            return BackgroundType.COLOR;
        }
        if (url != null && !url.isEmpty()) {
            return isUriString(url) ? BackgroundType.GALLERY_IMAGE : BackgroundType.NETWORK_IMAGE;
        }
        return BackgroundType.TRANSPARENT;
    }

    /**
     * Stale scroll indexes are reset first, so only the apply step for this type sets one.
     * scheduleScroll then applies it on the active list.
     */
    private void applyBackground(CollageEditorActivity activity, BackgroundType type) {
        readActivityState(activity);
        backgroundScrollIndex = -1;
        gallerySelectedIndex = -1;
        switch (type) {
            case ORIGINAL:
                applyOriginalBackground();
                break;
            case COLOR:
                applyColorBackground(activity.getBackgroundColorValue());
                break;
            case NETWORK_IMAGE:
                applyNetworkBackground(activity.getBackgroundUrl(), activity.getBackgroundName(),
                        activity.getBackgroundGroupName());
                break;
            case GALLERY_IMAGE:
                applyGalleryBackground(activity.getBackgroundUrl(), activity.getBackgroundName());
                break;
            case TRANSPARENT:
                applyTransparentBackground();
                break;
            default:
                break;
        }
        scheduleScroll();
    }

    /**
     * Only releases the helper; the field keeps its reference, so ensurePanelHelper does not
     * attach a new one.
     */
    public void releasePanelHelper() {
        if (panelHelper != null) {
            panelHelper.release();
        }
    }

    /**
     * Alpha 0.6 dims the panel, and the flag makes both touch overrides consume every event until
     * the load callback runs.
     */
    private void setBackgroundLoading(boolean isLoading) {
        loading = isLoading;
        setAlpha(isLoading ? 0.6F : 1.0F);
    }

    private void onBackgroundLoadFinished() {
        setBackgroundLoading(false);
    }

    private void onImageLoadFinished() {
        setBackgroundLoading(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ensurePanelHelper();
    }

    /**
     * shutdownNow interrupts a running scan, and clearing the field lets loadBackgrounds create a
     * new executor later.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Returning true takes events away from the children, so list items cannot be tapped while a
     * background is loading.
     */
    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
        if (loading) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (loading) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Attaches at most once, and only when both the header and the activity are present.
     */
    private void ensurePanelHelper() {
        if (header == null || panelHelper != null) {
            return;
        }
        if (activity != null) {
            panelHelper = PanelHelper.attach(header, this, activity.getPanelHost(this));
        }
    }

    private void styleAlbumTabs() {
        applyTabPadding(albumTabs);
    }

    private void styleGroupTabs() {
        applyTabPadding(groupTabs);
    }

    /**
     * The first tab gets only the left edge padding, the last gets the gap plus right edge
     * padding, and the middle tabs get only the gap. A single tab takes the first branch, so it
     * has no right edge padding.
     */
    private void applyTabPadding(TabLayout tabs) {
        ViewGroup tabContainer = (ViewGroup) tabs.getChildAt(0);
        int tabGap = getResources().getDimensionPixelSize(2131100473);
        int edgePadding = getResources().getDimensionPixelSize(R.dimen.padding_ledt);
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tabView = tabContainer.getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
            if (i == 0) {
                params.setMargins(edgePadding, 0, 0, 0);
            } else if (i == tabContainer.getChildCount() - 1) {
                params.setMargins(tabGap, 0, edgePadding, 0);
            } else {
                params.setMargins(tabGap, 0, 0, 0);
            }
            tabView.setLayoutParams(params);
            tabView.requestLayout();
        }
    }

    /**
     * Only width changes matter, since the span count depends on width alone.
     */
    private void onGridLayoutChanged(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if ((right - left) != (oldRight - oldLeft)) {
            adjustGridSpan();
        }
    }

    /**
     * Adapts a Runnable to the dialog dismiss listener; the dialog argument is not needed.
     */
    private static void runOnDismiss(Runnable action, DialogInterface dialog) {
        action.run();
    }

    /**
     * Dismiss also fires after a confirmed pick, so the flag skips restoring in that case.
     * Otherwise the previously selected option returns, or the selection is cleared when there was
     * none.
     */
    private void onColorDialogClosed(boolean[] pickState, OptionAdapter.OptionItem previous) {
        if (pickState[0]) {
            return;
        }
        if (previous != null) {
            colorAdapter.setSelectedItem(previous);
            colorList.post(() -> scrollColorListToSelection());
        } else {
            colorAdapter.clearSelection();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sets the flag before adding the option, so the dismiss that follows leaves the new selection
     * in place.
     */
    private void onColorPicked(boolean[] pickState, ColorEnvelope color, boolean fromUser) {
        pickState[0] = true;
        addColorOption(color.getColor());
    }

    private void scrollColorListTo(int position) {
        colorList.smoothScrollToPosition(position);
    }

    /**
     * Jumps without animation; does nothing when no option is selected.
     */
    private void scrollColorListToSelection() {
        int position = colorAdapter.getSelectedPosition();
        if (position != -1) {
            colorList.scrollToPosition(position);
        }
    }
}
