/*
 * Builds the home screen: quick buttons, two tool card rows, a two-row feature grid, a
 * recent-tools row, promo, template and effect rows, and a looping before/after preview, each
 * turning a tap into a tool choice held in the ToolSession singleton. Most taps first record the
 * tool in a recent list, stored as one comma-joined preference string, then either ask
 * HomeActivity to open a section or start GalleryActivity through toolLauncher. When the gallery
 * returns, onToolResult reads the session tool back to pick the editor screen. Remote rows load
 * asynchronously, and their callbacks check isAdded before updating views. Host references are set
 * in onAttach and cleared in onDetach, and the result launchers are registered last in
 * onViewCreated.
 */
package app.generate;

import adapters.FeatureAdapter;
import adapters.PromoAdapter;
import adapters.RecentFeatureAdapter;
import adapters.TemplateAdapter;
import adapters.ToolCardAdapter;

import decorations.EdgeSpacingDecoration;
import decorations.ItemSpacingDecoration;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.AIFillActivity;
import com.talrovan.magiceraser.activities.AIFiltersActivity;
import com.talrovan.magiceraser.activities.BackgroundHomeActivity;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.activities.EnhanceActivity;
import com.talrovan.magiceraser.activities.ExpandActivity;
import com.talrovan.magiceraser.activities.GalleryActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.activities.MultiImagePickerActivity;
import com.talrovan.magiceraser.activities.PhotoEditorActivity;
import com.talrovan.magiceraser.activities.RemoveActivity;
import com.talrovan.magiceraser.data.models.materials.DrawBoard;
import com.talrovan.magiceraser.models.FeatureEntry;
import com.talrovan.magiceraser.models.FrameTemplate;
import com.talrovan.magiceraser.models.FrameTemplateGroup;
import com.talrovan.magiceraser.models.PromoGroup;
import com.talrovan.magiceraser.models.PromoItem;
import com.talrovan.magiceraser.models.TemplateSelection;
import com.talrovan.magiceraser.models.ToolCard;
import com.talrovan.magiceraser.models.ToolEntry;
import com.talrovan.magiceraser.services.AppState;
import com.talrovan.magiceraser.services.FrameTemplateService;
import com.talrovan.magiceraser.services.PromoRepository;
import com.talrovan.magiceraser.utils.ActivityUtils;
import com.talrovan.magiceraser.utils.ImageUtil;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.ShareFlags;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.talrovan.magiceraser.utils.ToolSession;
import com.google.firebase.analytics.FirebaseAnalytics;

import listeners.ItemHost;
import listeners.ItemPickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import templates.TemplateStore;

/**
 * ItemPickListener is met by onPromoSelected; setupPromoRecycler hands this fragment to
 * PromoAdapter, so promo taps come back here.
 */
public class HomeFragment extends Fragment implements ItemPickListener {

    /**
     * Rows are bound in onViewCreated; the template and effect rows get adapters only when their
     * remote loads succeed.
     */
    private RecyclerView templateRecycler;
    private RecyclerView effectRecycler;
    private RecyclerView primaryToolRecycler;
    private RecyclerView secondaryToolRecycler;
    private RecyclerView promoRecycler;
    private RecyclerView recentRecycler;
    private RecyclerView featureRecycler;

    private LinearLayout videoAppBanner;
    private LinearLayout recentSection;   // container section Recent tools
    private LinearLayout effectSection;
    private View hiddenBanner;

    private View removeButton;
    private View backgroundButton;
    private View editButton;

    private ToolCardAdapter primaryToolAdapter;
    private ToolCardAdapter secondaryToolAdapter;

    private TemplateAdapter templateAdapter;
    private PromoAdapter promoAdapter;
    private TemplateAdapter effectAdapter;
    private RecentFeatureAdapter recentAdapter;
    private FeatureAdapter featureAdapter;
    // Scroll thumb views
    private FrameLayout scrollTrack;

    /**
     * Moved sideways inside scrollTrack by syncScrollThumb to mirror the feature grid's scroll
     * position.
     */
    private View scrollThumb;

    /**
     * First group from TemplateStore, kept so the more-templates button can hand that same group
     * to onTemplateSelected.
     */
    private FrameTemplateGroup templateCategory;
    /**
     * Starts GalleryActivity for tool flows, with the result going to onToolResult. Registered at
     * the end of onViewCreated, so it is null before then and launchGalleryIfReady checks for
     * that.
     */
    private ActivityResultLauncher<Intent> toolLauncher;
    /**
     * Starts GalleryActivity for the promo flow; its result goes to onAiFiltersResult.
     */
    private ActivityResultLauncher<Intent> aiFiltersLauncher;

    /**
     * Set once the spacing decoration has been added, so later setup calls on this fragment
     * instance skip adding it again.
     */
    private boolean templateDecorated = false;
    private boolean effectDecorated = false;
    /**
     * Promo last chosen in onPromoSelected; read after the gallery returns so its filter can be
     * passed to AIFiltersActivity.
     */
    private PromoItem selectedPromo = null;
    /**
     * True while a delayed promo reload is pending, so repeated errors schedule only one retry at
     * a time.
     */
    private boolean loadFailed = false;
    /**
     * Host references set in onAttach and cleared in onDetach; methods and callbacks return early
     * when they are null.
     */
    private Context context = null;
    private FragmentActivity activity;
    private HomeActivity homeActivity;
    private ItemHost itemHost;

    /**
     * Resolved recent tools shown by the recent row; this instance is passed to
     * RecentFeatureAdapter and refilled in place by refreshRecentFeatures rather than replaced.
     */
    private final List<FeatureEntry> recentFeatures = new ArrayList<>();

    /**
     * Starts the app named by packageName when the package manager can give a launch intent for
     * it, otherwise opens its store listing URL with ACTION_VIEW. Both intents get
     * FLAG_ACTIVITY_NEW_TASK before starting.
     */
    private void openVideoApp(View v) {
        String packageName = "com.example.magiceraservideo";

        Uri marketUri = Uri.parse(
                "https://play.google.com/store/apps/details?id=" + packageName
        );

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Observer of AppState changes: any change, whatever its key, redraws the feature grid and
     * both tool card rows so their cards bind again with current state.
     */
    private void refreshAdapters(String key) {
        if (featureAdapter != null) featureAdapter.notifyDataSetChanged();
        if (primaryToolAdapter != null) primaryToolAdapter.notifyDataSetChanged();
        if (secondaryToolAdapter != null) secondaryToolAdapter.notifyDataSetChanged();
    }

    /**
     * Primary card tap: stores the tool, clears params so no edit preset carries over, and records
     * it as recent before the permission check, so the recent row updates even when the gallery
     * does not open. The picked image comes back through onToolResult.
     */
    private void onPrimaryToolClicked(ToolCard card) {
        ToolSession.getInstance().setTool(card.getTool());
        ToolSession.getInstance().setParams(null);
        addRecentFeature(card.getTool(), null);
        if (activity == null || !ActivityUtils.checkPermission(activity)) {
            return;
        }
        Intent intent = new Intent(activity, GalleryActivity.class);
        toolLauncher.launch(intent);
    }

    /**
     * AI card tap: AI_FILTERS and AI_GENERATE are handled by host sections and never reach the
     * gallery; other cards, such as AI_FILL, go through the gallery to onToolResult.
     */
    private void onSecondaryToolClicked(ToolCard card) {
        ToolSession.getInstance().setTool(card.getTool());
        addRecentFeature(card.getTool(), null);
        if (card.getTool() == ToolSession.Tool.AI_FILTERS) {
            if (homeActivity != null) {
                homeActivity.openSection("ai_filters");
            }
            return;
        } else if (card.getTool() == ToolSession.Tool.AI_GENERATE) {
            if (homeActivity != null) {
                homeActivity.openSection("ai_generate");
            }
            return;
        }
        if (activity == null || !ActivityUtils.checkPermission(activity)) return;
        Intent intent = new Intent(activity, GalleryActivity.class);
        toolLauncher.launch(intent);
    }

    /**
     * Promo flow result: the picked image URI under "data" goes to AIFiltersActivity with the
     * selected promo's filter, or an empty string when no promo or filter is set. Cancelled or
     * data-less results start nothing.
     */
    private void onAiFiltersResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) return;

        Intent data = result.getData();
        if (data != null) {
            Uri resultUri = data.getParcelableExtra("data");
            Intent intent1 = new Intent(context, AIFiltersActivity.class);
            intent1.putExtra("data", resultUri);
            intent1.putExtra("filter", (selectedPromo != null && selectedPromo.getFilter() != null) ? selectedPromo.getFilter() : "");
            startActivity(intent1);
        }
    }

    /**
     * Routes the picked image to the editor for the tool stored in ToolSession before the gallery
     * opened. A tool with no branch here, such as NONE or AI_FILTERS, starts nothing.
     */
    private void onToolResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) return;

        Intent data = result.getData();
        if (data == null || context == null) return;

        Uri imageUri = data.getParcelableExtra("data");

        if (ToolSession.getInstance().getTool().equals(ToolSession.Tool.REMOVE)) {
            Intent remove = new Intent(context, RemoveActivity.class);
            remove.putExtra("data", imageUri);
            startActivity(remove);

        } else if (ToolSession.getInstance().getTool().equals(ToolSession.Tool.AI_FILL)) {
            Intent aiFill = new Intent(context, AIFillActivity.class);
            aiFill.putExtra("data", imageUri);
            startActivity(aiFill);

        } else if (ToolSession.getInstance().getTool().equals(ToolSession.Tool.ENHANCE)) {
            Intent enhance = new Intent(context, EnhanceActivity.class);
            enhance.putExtra("data", imageUri);
            startActivity(enhance);

        } else if (ToolSession.getInstance().getTool().equals(ToolSession.Tool.BACKGROUND)) {
            Intent bg = new Intent(context, BackgroundHomeActivity.class);
            bg.putExtra("data", imageUri);
            startActivity(bg);

        } else if (ToolSession.getInstance().getTool().equals(ToolSession.Tool.EXPAND)) {
            Intent expand = new Intent(context, ExpandActivity.class);
            expand.putExtra("data", imageUri);
            startActivity(expand);

        } else if (ToolSession.getInstance().getTool().equals(ToolSession.Tool.EDIT_BASIC)) {
            // Params come from setEditToolType or onFrameTemplateSelected. Example: an effect
            // frame tap stores tool_type "frame" plus its URL, so the editor gets edit_tool
            // "frame" and frame_template_url; a plain Edit tap clears params and sends only the
            // image.
            Map<String, String> extra = ToolSession.getInstance().getParams();
            Intent intent = new Intent(context, PhotoEditorActivity.class);

            if (extra != null && extra.containsKey("tool_type")) {
                String toolType = extra.get("tool_type");
                intent.putExtra("edit_tool", toolType);
            }
            if (extra != null && extra.containsKey("frame_template_url")) {
                intent.putExtra("frame_template_url", extra.get("frame_template_url"));
            }

            intent.putExtra("data", imageUri);
            startActivity(intent);
        }
    }

    /**
     * AI filters shortcut: records the tool and asks the host to open its section, with no image
     * picked here.
     */
    private void openAiFilters(View ignored) {
        addRecentFeature(ToolSession.Tool.AI_FILTERS, null);
        if (homeActivity != null) {
            homeActivity.openSection("ai_filters");
        }
    }

    // --- Slide transition ---
    private View sliderHandle;

    private ImageView beforeImage;

    private ImageView afterImage;
    /**
     * Holds both preview images; taps on it go to onSliderClick and its width sets the range of
     * the slide and translate steps.
     */
    FrameLayout previewContainer;
    private TextView slideLabel;

    /**
     * Preview step styles; playTransition treats any value other than SLIDE and FADE as TRANSLATE.
     */
    enum AnimationStyle { SLIDE, TRANSLATE, FADE }
    /**
     * Called once a preview step has ended and its views have been reset.
     */
    interface AnimationCallback {
        void onAnimationFinished();
    }

    private TextView aiFiltersButton;

    private TextView moreTemplatesButton;

    /**
     * SLIDE frame: r runs from 0 to the container width. Clipping beforeImage to start at r
     * reveals afterImage left of that line, and the handle is centred on it. Example: width 1000
     * and r 250 keep the before image visible from x 250 and put a 40-pixel handle at x 230.
     */
    private void updateSlideAnimation(ValueAnimator v) {
        int r = (int) v.getAnimatedValue();
        beforeImage.setClipBounds(new Rect(r, 0,
                beforeImage.getWidth(), beforeImage.getHeight()));
        sliderHandle.setX(r - sliderHandle.getWidth() / 2.0f);
    }

    /**
     * FADE frame: alpha goes from 1 to 0, so afterImage, made visible at start, shows through as
     * beforeImage fades out.
     */
    private void updateFadeAnimation(ValueAnimator v) {
        float r = (float) v.getAnimatedValue();
        beforeImage.setAlpha(r);
    }

    /**
     * TRANSLATE frame: both images move left by r, so the after image pushes the before image out.
     * Example: width 1000 and r 400 put before at -400 and after at 600; at r 1000 after sits at
     * 0.
     */
    private void updateTranslateAnimation(ValueAnimator v) {
        int r = (int) v.getAnimatedValue();
        beforeImage.setX(-r);
        afterImage.setX(previewContainer.getWidth() - r);
    }

    /**
     * Shows three placeholder promos, then replaces them with the items of the first loaded group;
     * a null or empty result keeps the placeholders. On failure it reloads every five seconds
     * while the fragment stays added, and loadFailed keeps at most one retry pending.
     */
    private void loadPromos() {
        // promoAdapter is created by setupPromoRecycler, which must run before this.
        if (context == null || promoAdapter == null) return;

        // Show three placeholder items while the promos load
        List<PromoItem> skeletons = new ArrayList<>();
        skeletons.add(new PromoItem(true));
        skeletons.add(new PromoItem(true));
        skeletons.add(new PromoItem(true));
        promoAdapter.setItems(skeletons);
        PromoRepository.load(context, new PromoRepository.PromoLoadCallback() {
            @Override
            public void onLoaded(List<PromoGroup> groups) {
                if (!isAdded()) return;
                if (groups != null && !groups.isEmpty()) {
                    PromoGroup g = groups.get(0);
                    if (g != null && g.getItems() != null) {
                        promoAdapter.setItems(g.getItems());
                    }
                    loadFailed = false;
                }
            }
            @Override
            public void onError(Exception exception) {
                if (!loadFailed) {
                    loadFailed = true;

                    // The retry is posted on the main thread and reuses this callback object, so
                    // its result runs through the same onLoaded and onError.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::retry, 5000);
                }
            }

            private void retry() {
                if (isAdded()) {
                    loadFailed = false;
                    PromoRepository.load(context, this);
                }
            }
        });
    }

    /**
     * Uses the first template group for the home row. The adapter is built only on success, so
     * before that or after an error the row has none. The more button shows only above three
     * templates: 4 shows it, 3 hides it.
     */
    private void loadTemplates() {
        TemplateStore.getInstance().load(requireContext(), new TemplateStore.TemplateStoreCallback() {
            @Override
            public void onSuccess(List<FrameTemplateGroup> groups) {
                if (!isAdded() || groups == null || groups.isEmpty()) {
                    return;
                }
                templateCategory = groups.get(0);
                templateAdapter = new TemplateAdapter(
                        requireContext(),
                        templateCategory,
                        TemplateStore.getInstance(),
                        null,
                        null,
                        HomeFragment.this::openTemplateEditor
                );
                templateRecycler.setAdapter(templateAdapter);
                if (moreTemplatesButton != null) {
                    boolean moreTemplatesVisible = templateCategory.getTemplateCount() > 3;
                    moreTemplatesButton.setVisibility(moreTemplatesVisible ? View.VISIBLE : View.GONE);
                    moreTemplatesButton.setOnClickListener(v -> onTemplateSelected(templateCategory));
                }
            }

            @Override
            public void onError(Exception exception) {
                // no-op
            }
        });
    }

    /**
     * Fills the effect row from FrameTemplateService and hides the whole section when no effect
     * group is found, no template has a URL, or the load fails.
     */
    private void loadEffectTemplates() {
        if (effectSection == null) {
            return;
        }
        FrameTemplateService.load(requireContext(), new FrameTemplateService.FrameTemplateCallback() {
            @Override
            public void onGroups(List<FrameTemplateGroup> groups) {
                if (!isAdded() || effectSection == null || effectRecycler == null) {
                    return;
                }
                FrameTemplateGroup effectGroup = findEffectGroup(groups);
                if (effectGroup == null) {
                    effectSection.setVisibility(View.GONE);
                    return;
                }

                // Only templates with a non-empty URL are kept, since a tap passes the URL on to
                // the editor; a group of five with two missing URLs shows three.
                List<FrameTemplate> previewItems = new ArrayList<>();
                List<FrameTemplate> frames = effectGroup.getTemplates();
                if (frames != null) {
                    for (FrameTemplate item : frames) {
                        if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                            previewItems.add(item);
                        }
                    }
                }

                if (previewItems.isEmpty()) {
                    effectSection.setVisibility(View.GONE);
                    return;
                }

                // The row gets a new group holding just the filtered templates, so the loaded
                // group's own list is left unchanged.
                FrameTemplateGroup previewGroup = new FrameTemplateGroup(
                        effectGroup.getKey(),
                        effectGroup.getTitle(),
                        new ArrayList<>(effectGroup.getTags()),
                        previewItems
                );
                effectAdapter = new TemplateAdapter(
                        requireContext(),
                        previewGroup,
                        TemplateStore.getInstance(),
                        null,
                        null,
                        HomeFragment.this::onFrameTemplateSelected
                );
                effectRecycler.setAdapter(effectAdapter);
                effectSection.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception exception) {
                if (isAdded() && effectSection != null) {
                    effectSection.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds recentFeatures in stored key order; keys findFeatureByKey does not know are
     * dropped, then the row is redrawn and shown or hidden.
     */
    private void refreshRecentFeatures() {
        recentFeatures.clear();
        List<String> keys = loadRecentKeys();
        for (String k : keys) {
            FeatureEntry item = findFeatureByKey(k);
            if (item != null) {
                recentFeatures.add(item);
            }
        }
        if (recentAdapter != null) {
            recentAdapter.notifyDataSetChanged();
        }
        updateRecentVisibility();
    }

    /**
     * Turns a recent entry back into a ToolEntry with the same tool and tool type, so a recent tap
     * follows the feature grid path, including analytics and moving that entry to the front.
     */
    private void onRecentClicked(FeatureEntry entry) {
        ToolEntry tool = new ToolEntry(
                entry.getTool(),
                entry.getIconRes(),
                entry.getTitleRes(),
                false,
                false,
                false,
                entry.getToolType()
        );
        onFeatureClicked(tool);
    }

    /**
     * Feature grid tap: records the tool, logs its analytics event, stores tool and params in
     * ToolSession, then routes it. AI_FILTERS and AI_GENERATE open host sections, COLLAGE opens
     * the multi-image picker, DESIGN opens a blank canvas, and any other tool goes through the
     * gallery to onToolResult. A tool with no case in the switch logs nothing.
     */
    private void onFeatureClicked(ToolEntry tool) {
        if (context == null) return;

        addRecentFeature(tool.getTool(), tool.getToolType());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        ToolSession.Tool type = tool.getTool();
        switch (type) {
            case REMOVE:
                analytics.logEvent("home_main_remove_object_click", null);
                break;
            case ENHANCE:
                analytics.logEvent("home_main_enhance_quality_click", null);
                break;
            case BACKGROUND:
                analytics.logEvent("home_main_edit_background_click", null);
                break;
            case AI_FILTERS:
                analytics.logEvent("home_main_ai_filters_click", null);
                break;
            case AI_FILL:
                analytics.logEvent("home_main_ai_fill_click", null);
                break;
            case EXPAND:
                analytics.logEvent("home_main_expand_image_click", null);
                break;
            case AI_GENERATE:
                analytics.logEvent("home_main_ai_generate_click", null);
                break;
            case COLLAGE:
                analytics.logEvent("home_main_collage_click", null);
                break;
            case EDIT_BASIC:
                analytics.logEvent("home_main_edit_basic_click", null);
                break;
            case DESIGN:
                analytics.logEvent("home_main_design_click", null);
                break;
        }

        // EDIT_BASIC keeps its tool type in params so onToolResult can pass it on as edit_tool;
        // other tools clear params so an earlier preset is not reused.
        ToolSession.getInstance().setTool(tool.getTool());
        if (tool.getTool() == ToolSession.Tool.EDIT_BASIC) {
            setEditToolType(tool.getToolType());
        } else {
            ToolSession.getInstance().setParams(null);
        }

        if (tool.getTool() == ToolSession.Tool.AI_FILTERS) {
            if (homeActivity != null) {
                homeActivity.openSection("ai_filters");
            }
            return;
        } else if (tool.getTool() == ToolSession.Tool.AI_GENERATE) {
            if (homeActivity != null) {
                homeActivity.openSection("ai_generate");
            }
            return;
        } else if (tool.getTool() == ToolSession.Tool.COLLAGE) {
            if (activity != null) {
                Intent intent = new Intent(activity, MultiImagePickerActivity.class);
                startActivity(intent);
            }
            return;
        } else if (tool.getTool() == ToolSession.Tool.DESIGN) {
            openBlankCanvas();
            return;
        }

        launchGalleryIfReady();
    }

    /**
     * Opens a home template in BGEditActivityNew. The session tool is set to NONE first, and NONE
     * has no branch in onToolResult. A usable preview is written to cache and passed as a URI, as
     * PNG when the bitmap has alpha so transparency survives, JPEG otherwise. If caching fails the
     * error is logged and the editor still opens without the preview.
     */
    public void openTemplateEditor(DrawBoard board, Bitmap previewBitmap, String templateUrl) {
        if (templateUrl == null || templateUrl.isEmpty()) {
            return;
        }
        if (activity == null) return;

        ToolSession.getInstance().setTool(ToolSession.Tool.NONE);
        if (!ActivityUtils.checkPermission(activity)) {
            return;
        }
        Intent intent = new Intent(activity, BGEditActivityNew.class);
        intent.putExtra("template_url", templateUrl);
        intent.putExtra("selected_color", 0);
        intent.putExtra("isOriginal", false);
        intent.putExtra("from_home_template", true);
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            try {
                intent.putExtra("template_preview_uri", ImageUtil.saveToCache(
                        previewBitmap,
                        previewBitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG
                ));
            } catch (IOException exception) {
                Log.e("HomeFragment", "Failed to cache preview image", exception);
            }
        }
        // Started with request code 2 rather than through either registered launcher, so its
        // result does not reach onToolResult.
        startActivityForResult(intent, 2);
    }

    /**
     * A null group does nothing; otherwise the group is stored in the TemplateSelection singleton
     * before the host opens the template section.
     */
    private void onTemplateSelected(FrameTemplateGroup category) {
        if (category == null) {
            return;
        }

        TemplateSelection.getInstance().select(category);
        if (homeActivity != null) {
            homeActivity.openSection("template");
        }
    }

    /**
     * Design tool: opens the editor on a blank canvas with no image, without a gallery pick or
     * permission check.
     */
    private void openBlankCanvas() {
        if (activity == null) return;
        ToolSession.getInstance().setParams(null);
        Intent intent = new Intent(activity, BGEditActivityNew.class);
        intent.putExtra("start_blank_canvas", true);
        intent.putExtra("selected_color", 0);
        intent.putExtra("isOriginal", false);
        startActivity(intent);
    }

    /**
     * Shared gallery entry; does nothing when there is no activity or launcher yet, or the
     * permission check fails, so callers need no checks of their own.
     */
    private void launchGalleryIfReady() {
        if (activity != null && toolLauncher != null && ActivityUtils.checkPermission(activity)) {
            Intent intent = new Intent(activity, GalleryActivity.class);
            toolLauncher.launch(intent);
        }
    }

    /**
     * Handles an image shared to or opened with the app: ACTION_SEND reads EXTRA_STREAM and sets
     * the share flag, ACTION_VIEW is taken only for image MIME types. The image is resized through
     * ImageUtil's callback and then opened in RemoveActivity.
     */
    private void handleIncomingIntent() {
        if (activity == null) return;
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Uri imageUri = null;
        if (Intent.ACTION_SEND.equals(action)) {
            ShareFlags.fromShareIntent = true;
            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_VIEW.equals(action) && type != null && type.startsWith("image/")) {
            imageUri = intent.getData();
        }

        if (imageUri != null) {
            // Clearing the action makes a later call, such as when the view is created again, skip
            // this intent instead of opening it twice.
            intent.setAction(null);
            ImageUtil.resizeAsync(activity, imageUri, new ImageUtil.ResizeCallback() {
                @Override
                public void onSuccess(Uri resizedUri) {
                    // The activity may finish or detach while resizing, so each callback checks it
                    // before starting a screen or showing a toast.
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                    Intent removeIntent = new Intent(activity, RemoveActivity.class);
                    removeIntent.putExtra("data", resizedUri);
                    startActivity(removeIntent);
                }

                @Override
                public void onError(Exception exception) {
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                    ToastUtil.show(2131886420);
                }
            });
        }
    }

    /**
     * Turns a stored recent key back into a display entry. It covers every key featureKeyFor can
     * return; an unknown key gives null and refreshRecentFeatures drops it. Keys starting with
     * basic_edit_ carry their tool type, e.g. "basic_edit_crop" gives EDIT_BASIC with "crop".
     */
    private FeatureEntry findFeatureByKey(String key) {
        switch (key) {
            case "remove":
                return new FeatureEntry(
                        key,
                        2131165641,
                        2131886728,
                        ToolSession.Tool.REMOVE,
                        null
                );
            case "enhance":
                return new FeatureEntry(
                        key,
                        2131165599,
                        2131886335,
                        ToolSession.Tool.ENHANCE,
                        null
                );
            case "background":
                return new FeatureEntry(
                        key,
                        2131165640,
                        2131886329,
                        ToolSession.Tool.BACKGROUND,
                        null
                );
            case "replace":
                return new FeatureEntry(
                        key,
                        2131165637,
                        2131886745,
                        ToolSession.Tool.AI_FILL,
                        null
                );
            case "expand":
                return new FeatureEntry(
                        key,
                        2131165607,
                        2131886344,
                        ToolSession.Tool.EXPAND,
                        null
                );
            case "aifilter":
                return new FeatureEntry(
                        key,
                        2131165638,
                        2131886125,
                        ToolSession.Tool.AI_FILTERS,
                        null
                );
            case "collage":
                return new FeatureEntry(
                        key,
                        2131165557,
                        2131886242,
                        ToolSession.Tool.COLLAGE,
                        null
                );
            case "ai_generate":
                return new FeatureEntry(
                        key,
                        2131165503,
                        2131886127,
                        ToolSession.Tool.AI_GENERATE,
                        null
                );
            case "basic_edit":
                return new FeatureEntry(
                        key,
                        2131165639,
                        2131886330,
                        ToolSession.Tool.EDIT_BASIC,
                        null
                );
            case "design":
                return new FeatureEntry(
                        key,
                        2131165573,
                        2131886304,
                        ToolSession.Tool.DESIGN,
                        null
                );
            case "basic_edit_crop":
                return new FeatureEntry(
                        key,
                        2131165565,
                        2131886283,
                        ToolSession.Tool.EDIT_BASIC,
                        "crop"
                );
            case "basic_edit_filter":
                return new FeatureEntry(
                        key,
                        2131165619,
                        2131886367,
                        ToolSession.Tool.EDIT_BASIC,
                        "filter"
                );
            case "basic_edit_adjust":
                return new FeatureEntry(
                        key,
                        2131165501,
                        2131886116,
                        ToolSession.Tool.EDIT_BASIC,
                        "adjust"
                );
            case "basic_edit_blur":
                return new FeatureEntry(
                        key,
                        2131165532,
                        2131886191,
                        ToolSession.Tool.EDIT_BASIC,
                        "blur"
                );
            case "basic_edit_texture":
                return new FeatureEntry(
                        key,
                        2131165770,
                        2131886926,
                        ToolSession.Tool.EDIT_BASIC,
                        "texture"
                );
            case "basic_edit_brush":
                return new FeatureEntry(
                        key,
                        2131165538,
                        2131886205,
                        ToolSession.Tool.EDIT_BASIC,
                        "brush"
                );
            case "basic_edit_reshape":
                return new FeatureEntry(
                        key,
                        2131165720,
                        2131886749,
                        ToolSession.Tool.EDIT_BASIC,
                        "reshape"
                );
            case "basic_edit_frame":
                return new FeatureEntry(
                        key,
                        2131165629,
                        2131886370,
                        ToolSession.Tool.EDIT_BASIC,
                        "frame"
                );
            case "basic_edit_text":
                return new FeatureEntry(
                        key,
                        2131165642,
                        2131886332,
                        ToolSession.Tool.EDIT_BASIC,
                        "text"
                );
            case "basic_edit_sticker":
                return new FeatureEntry(
                        key,
                        2131165760,
                        2131886331,
                        ToolSession.Tool.EDIT_BASIC,
                        "sticker"
                );
            case "basic_edit_hsl":
                return new FeatureEntry(key, 2131165644, 2131886394, ToolSession.Tool.EDIT_BASIC, "hsl");
            case "basic_edit_partial":
                return new FeatureEntry(key, 2131165697, 2131886619, ToolSession.Tool.EDIT_BASIC, "partial");
        }
        return null;
    }

    /**
     * Stores the keys as one comma-joined string, so a key must not contain a comma;
     * featureKeyFor's keys contain none. apply updates the in-memory preferences at once, so the
     * refresh that follows reads the new order.
     */
    private void saveRecentFeatures(List<String> keys) {
        if (context == null) return;
        SharedPreferences pref = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        pref.edit().putString("home_recent_features", TextUtils.join(",", keys)).apply();
    }

    /**
     * A null or empty tool type clears params, so the editor opens without a preset tool;
     * otherwise params hold only tool_type, e.g. "blur" gives {tool_type=blur}.
     */
    private void setEditToolType(String toolType) {
        if (toolType == null || toolType.isEmpty()) {
            ToolSession.getInstance().setParams(null);
            return;
        }
        Map<String, String> extra = new HashMap<>();
        extra.put("tool_type", toolType);
        ToolSession.getInstance().setParams(extra);
    }

    /**
     * Sets up the horizontal promo row and creates promoAdapter, which loadPromos needs, then
     * wires the AI filters shortcut button when the layout has one.
     */
    private void setupPromoRecycler() {
        if (promoRecycler == null) return;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        promoRecycler.setLayoutManager(layoutManager);
        promoRecycler.setClipToPadding(false);
        promoRecycler.setNestedScrollingEnabled(false);
        int spacingHorizontal = getResources().getDimensionPixelSize(2131100729);
        promoRecycler.addItemDecoration(new ItemSpacingDecoration(spacingHorizontal));
        promoAdapter = new PromoAdapter(HomeFragment.this);
        promoRecycler.setAdapter(promoAdapter);

        // AI Filters shortcut
        if (aiFiltersButton != null) {
            aiFiltersButton.setOnClickListener(this::openAiFilters);
        }
    }

    /**
     * Only layout and spacing are set here; the adapter is attached when loadTemplates succeeds.
     */
    private void setupTemplateRecycler() {
        if (templateRecycler == null) return;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        templateRecycler.setLayoutManager(layoutManager);
        templateRecycler.setClipToPadding(false);
        templateRecycler.setNestedScrollingEnabled(false);
        if (!templateDecorated) {
            int spacing = getResources().getDimensionPixelSize(2131100473);
            templateRecycler.addItemDecoration(new EdgeSpacingDecoration(spacing));
            templateDecorated = true;
        }
    }

    /**
     * Same setup as the template row; the adapter comes later from loadEffectTemplates.
     */
    private void setupEffectRecycler() {
        if (effectRecycler == null) return;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        effectRecycler.setLayoutManager(layoutManager);
        effectRecycler.setClipToPadding(false);
        effectRecycler.setNestedScrollingEnabled(false);
        if (!effectDecorated) {
            int spacing = getResources().getDimensionPixelSize(2131100473);
            effectRecycler.addItemDecoration(new EdgeSpacingDecoration(spacing));
            effectDecorated = true;
        }
    }

    /**
     * The adapter wraps recentFeatures, so refreshes only need notifyDataSetChanged. The
     * decoration count check keeps spacing from being added twice when setup runs again.
     */
    private void setupRecentRecycler(int spacingHorizontal) {
        if (recentRecycler == null || context == null) return;
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recentRecycler.setLayoutManager(layoutManager);
        recentRecycler.setClipToPadding(false);
        recentRecycler.setNestedScrollingEnabled(false);
        if (recentRecycler.getItemDecorationCount() == 0) {
            recentRecycler.addItemDecoration(new EdgeSpacingDecoration(spacingHorizontal));
        }
        recentAdapter = new RecentFeatureAdapter(context, recentFeatures, this::onRecentClicked);
        recentRecycler.setAdapter(recentAdapter);
    }

    /**
     * Two-row horizontal grid of all feature tools. Earlier scroll listeners are removed before
     * one is added so repeated setup does not stack them, and a first thumb sync is posted to run
     * after layout, when track and thumb have widths.
     */
    private void setupFeatureRecycler(int spacingHorizontal) {
        if (featureRecycler == null || context == null) return;
        GridLayoutManager layoutManager =
                new GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false);
        featureRecycler.setLayoutManager(layoutManager);
        featureRecycler.setClipToPadding(false);
        featureRecycler.setNestedScrollingEnabled(false);
        featureRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (featureRecycler.getItemDecorationCount() == 0) {
            featureRecycler.addItemDecoration(new EdgeSpacingDecoration(spacingHorizontal));
        }

        featureAdapter = new FeatureAdapter(
                context,
                buildFeatureList(),
                this::onFeatureClicked
        );
        featureRecycler.setAdapter(featureAdapter);
        featureRecycler.clearOnScrollListeners();
        featureRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                syncScrollThumb();
            }
        });
        featureRecycler.post(this::syncScrollThumb);
    }

    /**
     * Places the thumb by scroll progress: offset over the scrollable distance, clamped to 0..1,
     * times the free track width. Example: range 3000, extent 1000, offset 500 gives 0.25; a
     * 200-pixel track with a 50-pixel thumb moves it 37.5 pixels. When the grid fits, range minus
     * extent is 0 and the divisor 1 avoids dividing by zero.
     */
    private void syncScrollThumb() {
        if (featureRecycler == null || scrollTrack == null || scrollThumb == null) return;
        int trackWidth = scrollTrack.getWidth();
        int thumbWidth = scrollThumb.getWidth();
        // Before layout the widths are 0, so the thumb waits for a later scroll or the posted
        // call.
        if (trackWidth <= 0 || thumbWidth <= 0) return;

        int scrollRange = featureRecycler.computeHorizontalScrollRange();
        int scrollExtent = featureRecycler.computeHorizontalScrollExtent();
        float offset = featureRecycler.computeHorizontalScrollOffset();
        float progress = Math.max(0f, Math.min(1f, offset / Math.max(1, scrollRange - scrollExtent)));
        float maxTx = Math.max(0f, trackWidth - thumbWidth);
        scrollThumb.setTranslationX(progress * maxTx);
    }
    /**
     * List order is grid order; with two rows the grid fills each column top then bottom before
     * the next. The last EDIT_BASIC entry has no tool type and opens the editor without a preset
     * tool.
     */
    private List<ToolEntry> buildFeatureList() {
        List<ToolEntry> list = new ArrayList<>();
        list.add(new ToolEntry(ToolSession.Tool.ENHANCE, 2131165599, 2131886335, false, false, true, null));
        list.add(new ToolEntry(ToolSession.Tool.AI_FILTERS, 2131165638, 2131886125, false, false, false, null));
        list.add(new ToolEntry(ToolSession.Tool.AI_FILL, 2131165637, 2131886745, false, false, false, null));
        list.add(new ToolEntry(ToolSession.Tool.EXPAND, 2131165607, 2131886344, false, false, false, null));
        list.add(new ToolEntry(ToolSession.Tool.COLLAGE, 2131165557, 2131886242, false, false, false, null));
        list.add(new ToolEntry(ToolSession.Tool.AI_GENERATE, 2131165503, 2131886127, false, false, false, null));
        list.add(new ToolEntry(ToolSession.Tool.DESIGN, 2131165573, 2131886304, false, true, false, null));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165629, 2131886370, false, false, false, "frame"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165619, 2131886367, false, false, false, "filter"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165501, 2131886116, false, false, false, "adjust"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165644, 2131886394, false, false, false, "hsl"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165697, 2131886619, false, false, false, "partial"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165532, 2131886191, false, false, false, "blur"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165770, 2131886926, false, false, false, "texture"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165538, 2131886205, false, false, false, "brush"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165720, 2131886749, false, true, false, "reshape"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165565, 2131886283, false, false, false, "crop"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165642, 2131886332, false, false, false, "text"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165760, 2131886331, false, false, false, "sticker"));
        list.add(new ToolEntry(ToolSession.Tool.EDIT_BASIC, 2131165639, 2131886330, false, false, false, null));
        return list;
    }

    /**
     * Looks for the effect group in two passes: first a key equal to Effect ignoring case, then
     * the first group whose title or any tag contains effect. Example: a group titled Side effects
     * followed by one keyed EFFECT gives the second, since the key pass runs first. Locale.US
     * keeps lower-casing the same under every device locale.
     */
    private FrameTemplateGroup findEffectGroup(List<FrameTemplateGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            return null;
        }

        // Prefer a group whose key is "Effect".
        for (FrameTemplateGroup group : groups) {
            if (group == null) continue;
            if ("Effect".equalsIgnoreCase(group.getKey())) {
                return group;
            }
        }

        // Otherwise match the title or one of the tags.
        for (FrameTemplateGroup group : groups) {
            if (group == null) continue;
            String title = group.getTitle();
            if (title != null && title.toLowerCase(Locale.US).contains("effect")) {
                return group;
            }
            List<String> values = group.getTags();
            if (values == null) continue;
            for (String value : values) {
                if (value != null && value.toLowerCase(Locale.US).contains("effect")) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Maps preview image ids to the tool a preview tap opens; any id not listed, such as those of
     * the seventh to ninth preview steps, falls to AI_FILTERS.
     */
    private ToolSession.Tool toolTypeForIcon(int iconId) {
        switch (iconId) {
            case 2131165469:
            case 2131165470:
                return ToolSession.Tool.REMOVE;
            case 2131165471:
            case 2131165472:
                return ToolSession.Tool.ENHANCE;
            case 2131165473:
            case 2131165474:
            case 2131165475:
                return ToolSession.Tool.BACKGROUND;
            default:
                return ToolSession.Tool.AI_FILTERS;
        }
    }

    /**
     * Reads the comma-joined keys, trims each and skips blanks; a missing or empty value, or no
     * context, gives an empty list. Example: " remove,,enhance " gives [remove, enhance].
     */
    private List<String> loadRecentKeys() {
        List<String> keys = new ArrayList<>();
        if (context == null) return keys;
        SharedPreferences pref = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        String raw = pref.getString("home_recent_features", "");
        if (TextUtils.isEmpty(raw)) return keys;
        String[] parts = raw.split(",");
        for (String part : parts) {
            String trimmed = part == null ? "" : part.trim();
            if (!TextUtils.isEmpty(trimmed)) {
                keys.add(trimmed);
            }
        }
        return keys;
    }

    /**
     * Title for the preview label; REMOVE and any tool without its own case get the default
     * string.
     */
    private String titleFor(ToolSession.Tool type) {
        switch (type) {
            case ENHANCE:
                return getString(2131886939);
            case BACKGROUND:
                return getString(2131886329);
            case AI_FILTERS:
                return getString(2131886125);
            default:
                return getString(2131886728);
        }
    }

    /**
     * Plays one preview step from the current before image to resId. Each style ends by copying
     * the after drawable into beforeImage, undoing clip, alpha or position and hiding afterImage,
     * so the next step starts from what is now shown; then the callback runs. SLIDE lasts 3 s,
     * FADE 1.5 s, and TRANSLATE 0.5 s after a 0.5 s delay.
     */
    final void playTransition(int resId, AnimationStyle style, AnimationCallback callback) {
        afterImage.setImageResource(resId);
        if (style == AnimationStyle.SLIDE) {
            // The range is read from the container width when the step starts, matching the clip
            // bounds that updateSlideAnimation sets.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, previewContainer.getWidth());
            valueAnimator.addUpdateListener(v -> updateSlideAnimation(v));
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(3000L);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    afterImage.setVisibility(View.VISIBLE);
                    sliderHandle.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beforeImage.setClipBounds(new Rect(0, 0,
                            beforeImage.getWidth(), beforeImage.getHeight()));
                    beforeImage.setImageDrawable(afterImage.getDrawable());
                    afterImage.setVisibility(View.INVISIBLE);
                    sliderHandle.setX(0);
                    sliderHandle.setVisibility(View.INVISIBLE);
                    callback.onAnimationFinished();
                }
            });
            valueAnimator.start();
        } else if (style == AnimationStyle.FADE) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0);
            valueAnimator.addUpdateListener(v -> updateFadeAnimation(v));
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(1500L);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    afterImage.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beforeImage.setAlpha(1.0f);
                    beforeImage.setImageDrawable(afterImage.getDrawable());
                    afterImage.setVisibility(View.INVISIBLE);
                    callback.onAnimationFinished();
                }
            });
            valueAnimator.start();
        } else {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, previewContainer.getWidth());
            valueAnimator.addUpdateListener(v -> updateTranslateAnimation(v));
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setStartDelay(500L);
            valueAnimator.setDuration(500L);
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    afterImage.setVisibility(View.VISIBLE);
                    // The label is set only while attached, because titleFor calls getString,
                    // which needs the fragment's context.
                    if (isAdded()) {
                        ToolSession.Tool type = toolTypeForIcon(resId);
                        String title = titleFor(type);
                        slideLabel.setText(title);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    beforeImage.setX(0);
                    beforeImage.setImageDrawable(afterImage.getDrawable());
                    afterImage.setX(0);
                    afterImage.setVisibility(View.INVISIBLE);
                    callback.onAnimationFinished();
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Gives the recent-list key for a tool; EDIT_BASIC keys include the tool type, and an unknown
     * or null type falls back to basic_edit. NONE gives null, which addRecentFeature skips.
     */
    private String featureKeyFor(ToolSession.Tool type, String tool) {
        switch (type) {
            case REMOVE:
                return "remove";
            case ENHANCE:
                return "enhance";
            case BACKGROUND:
                return "background";
            case AI_FILTERS:
                return "aifilter";
            case AI_FILL:
                return "replace";
            case EXPAND:
                return "expand";
            case AI_GENERATE:
                return "ai_generate";
            case COLLAGE:
                return "collage";
            case EDIT_BASIC:
                if ("crop".equals(tool)) return "basic_edit_crop";
                if ("filter".equals(tool)) return "basic_edit_filter";
                if ("adjust".equals(tool)) return "basic_edit_adjust";
                if ("blur".equals(tool)) return "basic_edit_blur";
                if ("texture".equals(tool)) return "basic_edit_texture";
                if ("brush".equals(tool)) return "basic_edit_brush";
                if ("reshape".equals(tool)) return "basic_edit_reshape";
                if ("frame".equals(tool)) return "basic_edit_frame";
                if ("text".equals(tool)) return "basic_edit_text";
                if ("sticker".equals(tool)) return "basic_edit_sticker";
                if ("hsl".equals(tool)) return "basic_edit_hsl";
                if ("partial".equals(tool)) return "basic_edit_partial";
                return "basic_edit";
            case DESIGN:
                return "design";
            case NONE:
            default:
                return null;
        }
    }

    /**
     * Moves the key to the front, removing its earlier place, and keeps the newest ten. Example:
     * [enhance, remove] plus remove gives [remove, enhance]; an eleventh distinct key drops the
     * oldest. Saves, then rebuilds the shown list from storage.
     */
    private void addRecentFeature(ToolSession.Tool type, String tool) {
        String key = featureKeyFor(type, tool);
        if (key == null) return;

        List<String> keys = loadRecentKeys();
        keys.remove(key);
        keys.add(0, key);
        int maxRecentItems = 10;
        if (keys.size() > maxRecentItems) {
            keys = new ArrayList<>(keys.subList(0, maxRecentItems));
        }
        saveRecentFeatures(keys);
        refreshRecentFeatures();
    }

    /**
     * Hides the section when empty; when shown, the relayout and decoration refresh make spacing
     * apply to newly added items.
     */
    private void updateRecentVisibility() {
        if (recentSection == null) return;
        boolean hasRecent = !recentFeatures.isEmpty();
        recentSection.setVisibility(hasRecent ? View.VISIBLE : View.GONE);
        if (hasRecent && recentRecycler != null) {
            recentRecycler.requestLayout();
            recentRecycler.invalidateItemDecorations();
        }
    }

    /**
     * Preview tap: index[0] names the step now playing, and during the pause after a step it
     * already names the next one, since SliderInit advances it on finish. That step's image id
     * gives the tool, which is recorded and logged, then opens the AI filters section or the
     * gallery; only REMOVE, ENHANCE and BACKGROUND log an event here.
     */
    private void onSliderClick(int[] index, List<Pair<AnimationStyle, Integer>> pairs, View v) {
        int current = index[0];
        ToolSession.Tool type = toolTypeForIcon(pairs.get(current).second);
        ToolSession.getInstance().setTool(type);
        addRecentFeature(type, null);
        if (type == ToolSession.Tool.REMOVE) {
            FirebaseAnalytics.getInstance(context).logEvent("home_main_remove_object_click", null);
        } else if (type == ToolSession.Tool.ENHANCE) {
            FirebaseAnalytics.getInstance(context).logEvent("home_main_enhance_quality_click", null);
        } else if (type == ToolSession.Tool.BACKGROUND) {
            FirebaseAnalytics.getInstance(context).logEvent("home_main_edit_background_click", null);
        }
        if (type == ToolSession.Tool.AI_FILTERS) {
            if (homeActivity != null) {
                homeActivity.openSection("ai_filters");
            }
            return;
        }
        launchGalleryIfReady();
    }

    /**
     * Quick buttons share openToolWithAnalytics, passing their own tool and event name.
     */
    private void onRemoveClick(View ignored) {
        openToolWithAnalytics(ToolSession.Tool.REMOVE, "home_main_remove_object_click");
    }

    private void onBackgroundClick(View ignored) {
        openToolWithAnalytics(ToolSession.Tool.BACKGROUND, "home_main_edit_background_click");
    }

    /**
     * Params are cleared here because openToolWithAnalytics leaves them as they are for
     * EDIT_BASIC, so the editor opens with no preset tool.
     */
    private void onEditClick(View ignored) {
        ToolSession.getInstance().setParams(null);
        openToolWithAnalytics(ToolSession.Tool.EDIT_BASIC, "home_main_edit_basic_click");
    }

    /**
     * Effect row tap: sets EDIT_BASIC with the frame tool and template URL as params, records
     * basic_edit_frame as recent, then opens the gallery; onToolResult passes both on to
     * PhotoEditorActivity.
     */
    private void onFrameTemplateSelected(DrawBoard board, Bitmap previewBitmap, String frameTemplateUrl) {
        if (frameTemplateUrl == null || frameTemplateUrl.isEmpty()) {
            return;
        }
        if (context == null) {
            return;
        }
        ToolSession.getInstance().setTool(ToolSession.Tool.EDIT_BASIC);
        Map<String, String> extra = new HashMap<>();
        extra.put("tool_type", "frame");
        extra.put("frame_template_url", frameTemplateUrl);
        ToolSession.getInstance().setParams(extra);
        addRecentFeature(ToolSession.Tool.EDIT_BASIC, "frame");
        FirebaseAnalytics.getInstance(context).logEvent("home_main_edit_basic_click", null);
        launchGalleryIfReady();
    }

    /**
     * Common path for quick buttons: store the tool, record it, clear params unless EDIT_BASIC,
     * log the event, then open the gallery. Does nothing without a context.
     */
    private void openToolWithAnalytics(ToolSession.Tool type, String eventName) {
        if (context == null) return;
        ToolSession.getInstance().setTool(type);
        addRecentFeature(type, null);
        if (type != ToolSession.Tool.EDIT_BASIC) {
            ToolSession.getInstance().setParams(null);
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
        launchGalleryIfReady();
    }

    /**
     * Promo tap: placeholders are ignored, and any real promo records AI filters as recent first.
     * A premium promo without pro status opens billing; otherwise, if the permission check passes,
     * the gallery opens through aiFiltersLauncher, and if it fails the promo goes to the host's
     * ItemHost instead.
     */
    @Override
    public void onPromoSelected(PromoItem item) {
        if (item == null || item.isPlaceholder()) return;
        addRecentFeature(ToolSession.Tool.AI_FILTERS, null);
        selectedPromo = item;
        if (!ProStatus.isPro() && selectedPromo.isPremium()) {
            startActivity(new Intent(context, BillingActivity.class));
        } else if (activity != null && ActivityUtils.checkPermission(activity)) {
            Intent intent = new Intent(context, GalleryActivity.class);
            aiFiltersLauncher.launch(intent);
        } else if (itemHost != null) {
            itemHost.onItemPicked(selectedPromo);
        }
    }
    /**
     * Keeps the host under each type it is an instance of; a reference stays null for any type it
     * is not, and callers check for that.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
        if (context instanceof HomeActivity) {
            homeActivity = (HomeActivity) context;
        }
        if (context instanceof ItemHost) {
            itemHost = (ItemHost) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493015, container, false);
    }

    /**
     * Template adapters are released before the view goes; a row whose load never succeeded has no
     * adapter, which the instanceof checks skip.
     */
    @Override
    public void onDestroyView() {
        if (templateRecycler != null && templateRecycler.getAdapter() instanceof TemplateAdapter) {
            ((TemplateAdapter) templateRecycler.getAdapter()).release();
        }
        if (effectRecycler != null && effectRecycler.getAdapter() instanceof TemplateAdapter) {
            ((TemplateAdapter) effectRecycler.getAdapter()).release();
        }
        super.onDestroyView();
    }

    /**
     * Nulling these lets pending callbacks, such as the resize callback, see null and return
     * instead of using a detached host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        activity = null;
        homeActivity = null;
        itemHost = null;
    }

    /**
     * Logs the view, handles any incoming image, binds views, sets each row up before starting its
     * load so callbacks find a layout and, for promos, an adapter, starts the preview loop, and
     * registers the result launchers last.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (activity != null) {
            FirebaseAnalytics.getInstance(activity).logEvent("home_view", null);
        }
        handleIncomingIntent();
        super.onViewCreated(view, savedInstanceState);
        videoAppBanner = view.findViewById(R.id.video_app_banner);
        removeButton = view.findViewById(R.id.btn_quick_remove);
        backgroundButton = view.findViewById(R.id.btn_quick_background);
        editButton = view.findViewById(R.id.btn_quick_edit);
        recentSection = view.findViewById(R.id.home_recent_section);
        featureRecycler = view.findViewById(R.id.home_feature_grid);
        recentRecycler = view.findViewById(R.id.home_recent_recycler);
        hiddenBanner = view.findViewById(R.id.hidden_banner);
        if (hiddenBanner != null) hiddenBanner.setVisibility(View.GONE);
        scrollTrack = view.findViewById(R.id.scroll_track);
        scrollThumb = view.findViewById(R.id.scroll_thumb);
        primaryToolRecycler = view.findViewById(R.id.primary_tool_recycler);
        secondaryToolRecycler = view.findViewById(R.id.secondary_tool_recycler);
        promoRecycler = view.findViewById(R.id.promo_recycler);
        effectRecycler = view.findViewById(R.id.home_effect_recycler);

        // Find animation views
        previewContainer = view.findViewById(R.id.preview_container);
        sliderHandle = view.findViewById(R.id.slider_handle);
        beforeImage = view.findViewById(R.id.before_image);
        afterImage = view.findViewById(R.id.after_image);
        slideLabel = view.findViewById(R.id.slide_label);

        // Find AI Filters button
        aiFiltersButton = view.findViewById(R.id.ai_filters_button);

        templateRecycler = view.findViewById(R.id.template_recycler);
        moreTemplatesButton = view.findViewById(R.id.more_templates_button);
        effectSection = view.findViewById(R.id.home_effect_section);
        setupTemplateRecycler();
        loadTemplates();

        setupEffectRecycler();
        loadEffectTemplates();

        setupPromoRecycler();
        loadPromos();

        // Setup animation data and preview
        List<Pair<AnimationStyle, Integer>> list = new ArrayList<>();
        // Ten preview steps of style and image id, played in order and looped; the list and index
        // array are shared by the click listener and SliderInit. The first step's id maps to
        // REMOVE in toolTypeForIcon.
        list.add(new Pair<>(AnimationStyle.SLIDE, 2131165470));
        list.add(new Pair<>(AnimationStyle.TRANSLATE, 2131165471));
        list.add(new Pair<>(AnimationStyle.SLIDE, 2131165472));
        list.add(new Pair<>(AnimationStyle.TRANSLATE, 2131165473));
        list.add(new Pair<>(AnimationStyle.FADE, 2131165474));
        list.add(new Pair<>(AnimationStyle.FADE, 2131165475));
        list.add(new Pair<>(AnimationStyle.TRANSLATE, 2131165476));
        list.add(new Pair<>(AnimationStyle.FADE, 2131165477));
        list.add(new Pair<>(AnimationStyle.FADE, 2131165478));
        list.add(new Pair<>(AnimationStyle.TRANSLATE, 2131165469));
        // One-element array so the click lambda and SliderInit share one mutable index.
        int[] index = {0};
        previewContainer.setOnClickListener(v -> onSliderClick(index, list, v));
        // Posted to the container's queue so the first step runs after the current layout pass,
        // when the container has a width.
        previewContainer.post(new SliderInit(index, list));

        // Setup quick remove
        if (removeButton != null) {
            removeButton.setOnClickListener(this::onRemoveClick);
        }
        if (backgroundButton != null) {
            backgroundButton.setOnClickListener(this::onBackgroundClick);
        }
        if (editButton != null) {
            editButton.setOnClickListener(this::onEditClick);
        }

        videoAppBanner.setOnClickListener(this::openVideoApp);

        // Spacing shared by the feature grid, the recent row and both tool card rows.
        int spacingHorizontal = getResources().getDimensionPixelSize(2131100729);
        // Refresh the tool lists whenever the app state reports a change.
        AppState.getInstance().changes.observe(getViewLifecycleOwner(), this::refreshAdapters);
        setupFeatureRecycler(spacingHorizontal);
        // Set up before refreshRecentFeatures so the first refresh notifies the new recent
        // adapter.
        setupRecentRecycler(spacingHorizontal);
        refreshRecentFeatures();

        // The primary row gets core image tools; in the AI row, AI_GENERATE and AI_FILTERS open
        // host sections and AI_FILL goes through the gallery.
        List<ToolCard> primaryTools = new ArrayList<>();
        List<ToolCard> aiTools = new ArrayList<>();

        primaryTools.add(new ToolCard(ToolSession.Tool.BACKGROUND, 2131165483, 2131886329, false, false));
        primaryTools.add(new ToolCard(ToolSession.Tool.REMOVE, 2131165484, 2131886728, false, false));
        primaryTools.add(new ToolCard(ToolSession.Tool.ENHANCE, 2131165485, 2131886335, false, true));
        primaryTools.add(new ToolCard(ToolSession.Tool.EXPAND, 2131165486, 2131886344, false, false));
        primaryTools.add(new ToolCard(ToolSession.Tool.EDIT_BASIC, 2131165487, 2131886330, false, false));

        aiTools.add(new ToolCard(ToolSession.Tool.AI_GENERATE, 2131165479, 2131886127, false, false));
        aiTools.add(new ToolCard(ToolSession.Tool.AI_FILTERS, 2131165480, 2131886125, false, false));
        aiTools.add(new ToolCard(ToolSession.Tool.AI_FILL, 2131165481, 2131886121, false, false));

        primaryToolAdapter = new ToolCardAdapter(primaryTools, this::onPrimaryToolClicked);
        primaryToolRecycler.setAdapter(primaryToolAdapter);
        primaryToolRecycler.addItemDecoration(new ItemSpacingDecoration(spacingHorizontal));

        secondaryToolAdapter = new ToolCardAdapter(aiTools, this::onSecondaryToolClicked);
        secondaryToolRecycler.setAdapter(secondaryToolAdapter);
        secondaryToolRecycler.addItemDecoration(new ItemSpacingDecoration(spacingHorizontal));

        // Registered last in onViewCreated; until then launchGalleryIfReady returns while
        // toolLauncher is null.
        aiFiltersLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onAiFiltersResult);
        toolLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onToolResult);
    }

    /**
     * Drives the endless preview loop: plays the step at index, and when it ends advances index
     * with wrap-around and reposts itself 2.5 s later. With ten steps, index 9 wraps to 0. The
     * isAdded checks stop the loop once the fragment is removed.
     */
    class SliderInit implements Runnable {
        final int[] index;

        final List<Pair<AnimationStyle, Integer>> pairs;

        SliderInit(int[] idx, List<Pair<AnimationStyle, Integer>> pairsList) {
            index = idx;
            pairs = pairsList;
        }

        @Override
        public void run() {
            if (!isAdded()) return;
            playTransition(pairs.get(index[0]).second, pairs.get(index[0]).first, new AnimationCallback() {
                @Override
                public void onAnimationFinished() {
                    if (!isAdded()) return;
                    index[0] = (index[0] + 1) % pairs.size();
                    previewContainer.postDelayed(SliderInit.this, 2500);
                }
            });
        }
    }
}
