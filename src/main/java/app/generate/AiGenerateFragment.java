/*
 * Hosts an AI image generation screen where the user writes a text prompt and picks a style,
 * resolution, model version and optional descriptive options, then submits them and is taken to a
 * result screen. onAttach keeps the context and an optional LoadingListener, onCreate reads the
 * pick-mode flag and registers a result launcher, onCreateView applies a top margin, and
 * onViewCreated builds the option lists, binds views, restores the saved resolution and version,
 * and wires the listeners. A generate click validates the prompt, then checkCreditsAndGenerate
 * picks the subscription, reward-credit or picker path before generateImage packs the choices into
 * GenerateParams, shows a blocking overlay and calls AiStyleService. The option sheets share the
 * activeSheet field so a second sheet is not opened over a first one that is still added. In pick
 * mode the result activity is launched for a result, and an OK result is passed through to the
 * host activity, which then finishes.
 */
package app.generate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.AIGeneratePickerActivity;
import com.talrovan.magiceraser.activities.AIGenerateResultActivity;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.models.AdvancedOption;
import com.talrovan.magiceraser.models.AiStyle;
import com.talrovan.magiceraser.models.GenerateParams;
import com.talrovan.magiceraser.models.Resolution;
import com.talrovan.magiceraser.models.Version;
import com.talrovan.magiceraser.services.AiStyleService;
import com.talrovan.magiceraser.services.AppState;
import com.talrovan.magiceraser.utils.AppPreferences;
import com.talrovan.magiceraser.utils.ImageSourcePicker;
import com.talrovan.magiceraser.utils.ProStatus;
import com.talrovan.magiceraser.utils.PromptHistoryStore;
import com.talrovan.magiceraser.utils.StringResolver;
import com.talrovan.magiceraser.utils.ToastUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import listeners.InsetListener;
import listeners.StyleListener;

import adapters.StyleListAdapter;
import decorations.SpacingItemDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Receives style taps from StyleListAdapter through StyleListener and top-inset changes from the
 * host through InsetListener.
 */
public class AiGenerateFragment extends Fragment implements StyleListener, InsetListener {

    ImageView historyButton;
    EditText promptInput;
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached;
     * hideKeyboard checks for that null.
     */
    Context context = null;
    /**
     * Loaded once in initAdvancedOptions; setupListeners dims the history button when it is empty,
     * and onHistoryClick refuses to show an empty history.
     */
    List promptHistory;
    private ImageView clearButton;
    private TextView resolutionText;
    private TextView versionText;
    private ConstraintLayout resolutionContainer;
    private ConstraintLayout advancedOptionsContainer;
    private ConstraintLayout promptContainer;
    private FlexboxLayout advancedOptionsChips;
    private ConstraintLayout versionContainer;
    private TextView inspireButton;
    private String[] inspirePrompts;
    /**
     * Descriptive option groups built in initAdvancedOptions; groups whose getTitleRes() is -1
     * produce no chip and add nothing to the request summary.
     */
    private List advancedOptions;
    private List resolutions;
    private List versions;
    /**
     * The defaults here match the fallbacks that loadSavedSettings passes to SharedPreferences.
     */
    private String selectedResolution = "1024x1024";
    private String selectedStyle = "";
    private String selectedVersion = "FLUX";
    private int selectedResolutionIndex = 0;
    private int selectedVersionIndex = 0;
    /**
     * The sheet currently shown; click handlers return early while it is still added, and each
     * selection callback sets it back to null.
     */
    private BottomSheetDialogFragment activeSheet = null;
    private LoadingListener loadingListener;
    /**
     * Lets only one delayed style retry be scheduled at a time, however many errors arrive while
     * it waits.
     */
    private boolean styleRetryPending = false;
    private boolean loading = false;
    /**
     * Read from the arguments in onCreate; decides how launchResultActivity starts the result
     * screen and whether handleActivityResult acts.
     */
    private boolean pickMode = false;
    private ActivityResultLauncher resultLauncher;
    private ImageSourcePicker imageSourcePicker;
    private NestedScrollView scrollView;
    private LinearLayout generationLoadingOverlay;
    private LinearLayout loadingIndicator;
    /**
     * Clearing the selected index to -1 and rebuilding removes this chip; the list is passed along
     * only so the rebuilt chips' remove buttons get the same argument.
     */
    private void onChipRemoveClicked(AdvancedOption option, List chips, View view) {
        option.setSelectedIndex(-1);
        refreshAdvancedChips(chips);
    }

    /**
     * Acts only in pick mode and only on RESULT_OK with non-null data: the result screen's intent
     * becomes the host activity's own result and the host finishes, returning the picked image to
     * whoever started it.
     */
    private void handleActivityResult(ActivityResult result) {
        if (!pickMode) return;
        if (result.getResultCode() != Activity.RESULT_OK) return;

        Intent data = result.getData();
        Activity activity = getActivity();
        if (activity != null && data != null) {
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
        }
    }

    /**
     * Restores only the strings; the index fields stay as they are until onResolutionClick or
     * onVersionClick look the saved string up in their lists again.
     */
    private void loadSavedSettings() {
        SharedPreferences preferences = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
        String savedResolution = preferences.getString("selected_resolution", "1024x1024");
        String savedVersion = preferences.getString("selected_version", "FLUX");
        resolutionText.setText(savedResolution);
        versionText.setText(savedVersion);
        selectedResolution = savedResolution;
        selectedVersion = savedVersion;
    }

    /**
     * The flag is stored in the arguments, not a field, so it is read again in onCreate when the
     * system recreates the fragment.
     */
    public static AiGenerateFragment newInstance(boolean pickMode) {
        AiGenerateFragment fragment = new AiGenerateFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_pick_mode", pickMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds every chip from the advancedOptions field, not from the parameter, which is only
     * handed on to the remove listeners. As the selection callback of the options sheet it also
     * clears activeSheet so another sheet can open.
     */
    private void refreshAdvancedChips(List options) {
        activeSheet = null;
        advancedOptionsChips.removeAllViews();
        for (AdvancedOption item : (List<AdvancedOption>) advancedOptions) {
            if (item.getTitleRes() == -1) continue;
            View chip = LayoutInflater.from(context).inflate(R.layout.item_option_chip, advancedOptionsChips, false);
            TextView chipText = chip.findViewById(R.id.txtChipLabel);
            ImageView removeBtn = chip.findViewById(R.id.btnRemoveChip);
            chipText.setText(getString(item.getTitleRes()));
            chipText.setTextColor(getResources().getColor(R.color.colorInputColor));
            removeBtn.setOnClickListener(v -> onChipRemoveClicked(item, options, v));
            advancedOptionsChips.addView(chip);
        }
    }

    /**
     * Selection callback of the history sheet. A non-null prompt replaces the text and puts the
     * cursor at index 0 so the start stays visible; a null prompt dims the history button instead.
     */
    private void setPromptText(String prompt) {
        activeSheet = null;
        if (prompt != null) {
            promptInput.setText(prompt);
            if (!prompt.isEmpty()) {
                promptInput.setSelection(0);
            }
            return;
        }
        historyButton.setAlpha(0.4f);
    }

    /**
     * Asks whichever of the two known host activities is present to refresh its reward count
     * display; other hosts are left alone.
     */
    private void notifyHostActivity() {
        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).updateRewardCount();
        } else if (activity instanceof AIGeneratePickerActivity) {
            ((AIGeneratePickerActivity) activity).updateRewardCount();
        }
    }

    /**
     * The overlay is made clickable so it takes the touches that would otherwise reach the
     * controls beneath it during a request.
     */
    private void showLoading() {
        loading = true;
        generationLoadingOverlay.setVisibility(View.VISIBLE);
        generationLoadingOverlay.setClickable(true);
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }

        if (loadingListener != null) {
            loadingListener.onLoadingChanged(true);
        }
    }

    /**
     * Sets all four margins, so any left, right or bottom margin from the layout is replaced by 0.
     */
    private void applyTopMargin(int topHeight) {
        if (scrollView == null) return;
        ViewGroup.MarginLayoutParams rootParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
        rootParams.setMargins(0, topHeight, 0, 0);
        scrollView.setLayoutParams(rootParams);
    }

    /**
     * Builds "name:value," pairs for each option with a selected title, resolved with an English
     * locale so the request text does not depend on the device language. For two selected options
     * it yields "A:B,C:D," with a trailing comma; with none selected it returns an empty string.
     */
    private String buildAdvancedSummary() {
        StringBuilder summary = new StringBuilder();
        for (AdvancedOption option : (List<AdvancedOption>) advancedOptions) {
            if (option.getTitleRes() != -1) {
                String title = StringResolver.resolve(context, option.getName(),  new Locale("en"));
                String value = StringResolver.resolve(context, option.getTitleRes(), new Locale("en"));
                summary.append(String.format(Locale.getDefault(), "%s:%s,", title, value));
            }
        }
        return summary.toString();
    }

    /**
     * Shows six blank styles as placeholders until the service answers; on success the list is
     * replaced by a leading entry built from "None" and "none" followed by the fetched styles.
     */
    private void setupViews(View container) {
        RecyclerView recyclerView = container.findViewById(R.id.rvStyles);
        List styles = new ArrayList<>();
        for (int i = 0; i < 6; i++) styles.add(new AiStyle("", "", ""));

        StyleListAdapter styleAdapter = new StyleListAdapter(this, styles);
        recyclerView.setAdapter(styleAdapter);
        AiStyleService.getInstance().fetchStyles(new AiStyleService.StylesCallback() {
            @Override
            public void onSuccess(List ss) {
                // The fetch may finish after the fragment was removed, so results are dropped
                // rather than touching a stale adapter.
                if (!isAdded()) return;
                styles.clear();
                AiStyle first = new AiStyle("", "None", "none");
                styles.add(0, first);
                styles.addAll(ss);
                styleAdapter.setItems(styles);
                styleRetryPending = false;
            }

            @Override
            public void onError(Exception e) {
                // Retry once after a delay; further errors are ignored while a retry is pending
                if (!styleRetryPending) {
                    // The retry is posted on the main looper, so retryFetch and the adapter
                    // updates run on the UI thread.
                    styleRetryPending = true;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        retryFetch();
                    }, 5000);
                }
            }

            // Resets the flag before fetching with the same callback, so a further error schedules
            // another retry; retries continue every 5000 ms until a fetch succeeds or the fragment
            // is no longer added.
            private void retryFetch() {
                if (!isAdded()) return;
                styleRetryPending = false;
                AiStyleService.getInstance().fetchStyles(this);
            }
        });

        // Scrolls the list so the adapter's selected style, if it reports one other than -1, sits
        // at the start with zero offset.
        int savedSelectedPosition = styleAdapter.getSelectedPosition();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null && savedSelectedPosition != -1) {
            layoutManager.scrollToPositionWithOffset(savedSelectedPosition, 0);
        }

        int spacing = getResources().getDimensionPixelSize(R.dimen.magic_size_8);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacing));
        advancedOptionsContainer = container.findViewById(R.id.advancedOptionsCard);
        resolutionContainer = container.findViewById(R.id.resolutionCard);
        historyButton = container.findViewById(R.id.historyBtn);
        promptInput = container.findViewById(R.id.promptInput);
        clearButton = container.findViewById(R.id.btnClear);
        inspireButton = container.findViewById(R.id.inspireBtn);
        resolutionText = container.findViewById(R.id.txtResolution);
        versionText = container.findViewById(R.id.txtVersion);
        advancedOptionsChips = container.findViewById(R.id.advancedOptionsChips);
        // The chip row starts empty; chips are only added by refreshAdvancedChips once the user
        // picks options.
        advancedOptionsChips.removeAllViews();
        advancedOptionsChips.removeAllViews();
        loadingIndicator = container.findViewById(R.id.generationLoadingIndicator);
        promptContainer = container.findViewById(R.id.promptCard);
        generationLoadingOverlay = container.findViewById(R.id.generationLoadingOverlay);
        versionContainer = container.findViewById(R.id.versionCard);
    }

    /**
     * Created lazily and only once; it needs a live activity, so it stays null when none is
     * attached. The last argument opens BillingActivity.
     */
    private void initImageSourcePicker() {
        Activity activity = getActivity();
        if (imageSourcePicker == null && activity != null) {
            imageSourcePicker = new ImageSourcePicker(activity, getParentFragmentManager(), new ImageSourceListener(this), () -> openBilling(activity));
        }
    }

    /**
     * Formats the current local time with two spaces between the date and the time parts.
     */
    final String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Date());
    }

    /**
     * Only these two hosts draw a header over the content, so only they get a top inset from
     * resources; any other host gets 0.
     */
    private int getTopInset() {
        if ((getActivity() instanceof HomeActivity) || (getActivity() instanceof AIGeneratePickerActivity)) {
            return getResources().getDimensionPixelSize(R.dimen.header_height_for_content);
        }
        return 0;
    }

    /**
     * A null status, "no_subscription" and "unknown_subscription" all count as no subscription;
     * every other value counts as active.
     */
    private boolean hasActiveSubscription() {
        String status = AppState.getInstance().subscriptionStatus.getValue();
        if (status == null) return false;
        return !"no_subscription".equals(status) && !"unknown_subscription".equals(status);
    }

    /**
     * Passes the image uri, the request parameters, this fragment's tag and the pick flag. In pick
     * mode the launcher is used so that handleActivityResult sees the outcome; otherwise the
     * screen is started without waiting for a result.
     */
    final void launchResultActivity(Uri uri, GenerateParams requestData) {
        Intent i = new Intent(context, AIGenerateResultActivity.class);
        i.putExtra("data", uri);
        i.putExtra("requestData", requestData);
        i.putExtra("active_fragment_tag", getTag());
        i.putExtra("extra_pick_mode", pickMode);
        if (pickMode && resultLauncher != null) {
                resultLauncher.launch(i);
        } else {
            startActivity(i);
        }
    }

    /**
     * Tries the free paths in a fixed order: an active subscription generates without spending
     * anything; otherwise a stored reward credit is spent, so 3 remaining becomes 2 before the
     * request. With no credits the picker is shown and its callback generates, except when no
     * picker could be built (no activity), in which case generation goes ahead directly.
     */
    private void checkCreditsAndGenerate() {
        if (hasActiveSubscription()) {
            generateImage();
            return;
        }
        int reward = AppPreferences.getInstance().getAiGenerateRewardRemaining();
        if (reward > 0) {
            AppPreferences.getInstance().setAiGenerateRewardRemaining(reward - 1);
            notifyHostActivity();
            generateImage();
            return;
        }
        initImageSourcePicker();
        if (imageSourcePicker == null) {
            generateImage();
            return;
        }
        imageSourcePicker.show(this::consumeCreditAndGenerate);
    }

    /**
     * Returns early once the fragment is no longer added, as can happen when a request finishes
     * after the user left, so the overlay views are not touched.
     */
    final void hideLoading() {
        if (!isAdded()) return;
        loading = false;
        generationLoadingOverlay.setVisibility(View.GONE);
        generationLoadingOverlay.setClickable(false);
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }

        if (loadingListener != null) {
            loadingListener.onLoadingChanged(false);
        }
    }

    /**
     * Builds thirteen option groups, seven resolutions and two versions. It also loads the prompt
     * history, which setupListeners reads later, so it must run before setupListeners.
     */
    private void initAdvancedOptions() {
        advancedOptions = new ArrayList();
        advancedOptions.add(new AdvancedOption(R.string.appearance, Arrays.asList(R.string.chic, R.string.cute, R.string.dark_3d)));
        advancedOptions.add(new AdvancedOption(R.string.mood, Arrays.asList(R.string.cozy, R.string.dark, R.string.dreamy, R.string.epic, R.string.warm)));
        advancedOptions.add(new AdvancedOption(R.string.camera, Arrays.asList(R.string.top_view, R.string.auto, R.string.bird_view, R.string.bird_eye_view, R.string.front, R.string.side, R.string.worm_view)));
        advancedOptions.add(new AdvancedOption(R.string.lightning, Arrays.asList(R.string.auto_lighting, R.string.cloudy, R.string.studio, R.string.night, R.string.moody, R.string.foggy)));
        advancedOptions.add(new AdvancedOption(R.string.era, Arrays.asList(R.string.none, R.string.ancient, R.string.baroque, R.string.medieval, R.string.renaissance)));
        advancedOptions.add(new AdvancedOption(R.string.detail, Arrays.asList(R.string.low_detail, R.string.medium_detail, R.string.high_detail)));
        advancedOptions.add(new AdvancedOption(R.string.background, Arrays.asList(R.string.auto_background, R.string.sky, R.string.landscape, R.string.nature, R.string.urban, R.string.waterscape, R.string.city_light, R.string.glow, R.string.stars)));
        advancedOptions.add(new AdvancedOption(R.string.color, Arrays.asList(R.string.emphasize, R.string.muted, R.string.vibrant, R.string.monochrome, R.string.artistic)));
        advancedOptions.add(new AdvancedOption(R.string.material, Arrays.asList(2131886418, 2131886415, 2131886417, 2131886413, 2131886416, 2131886414)));
        advancedOptions.add(new AdvancedOption(R.string.texture, Arrays.asList(2131886474, 2131886468, 2131886469, 2131886467, 2131886470, 2131886471, 2131886472, 2131886473)));
        advancedOptions.add(new AdvancedOption(R.string.pattern, Arrays.asList(2131886246, 2131886248, 2131886247, 2131886252, 2131886253, 2131886250, 2131886254, 2131886251, 2131886249)));
        advancedOptions.add(new AdvancedOption(R.string.detailing, Arrays.asList(2131886848, 2131886854, 2131886852, 2131886856, 2131886843, 2131886847, 2131886845, 2131886850, 2131886855, 2131886844, 2131886846, 2131886853, 2131886851, 2131886849)));
        advancedOptions.add(new AdvancedOption(R.string.pattern_style, Arrays.asList(R.string.customized, R.string.regular, R.string.classic, R.string.vertical, R.string.floral)));

        promptHistory = PromptHistoryStore.getHistory(context);
        resolutions = new ArrayList();
        // The last argument is false for the three base sizes and true for the four larger ones;
        // onResolutionClick resets a saved resolution whose isPro() is true when the user is not
        // pro.
        resolutions.add(new Resolution(R.drawable.ic_square, "1024x1024", "1024x1024", false));
        resolutions.add(new Resolution(R.drawable.ic_landscape, "1280x720", "1280x720", false));
        resolutions.add(new Resolution(R.drawable.ic_portrait, "720x1280", "720x1280", false));
        resolutions.add(new Resolution(R.drawable.ic_portrait, "1280x960", "1280x960", true));
        resolutions.add(new Resolution(R.drawable.ic_portrait, "960x1280", "960x1280", true));
        resolutions.add(new Resolution(R.drawable.ic_landscape, "1920x1080", "1920x1080", true));
        resolutions.add(new Resolution(R.drawable.ic_portrait, "1080x1920", "1080x1920", true));
        versions = new ArrayList();
        versions.add(new Version("FLUX", "FLUX"));
        versions.add(new Version("SDXL", "SDXL"));
    }

    /**
     * Needs the views bound by setupViews and the history loaded by initAdvancedOptions, which is
     * why onViewCreated calls it last.
     */
    private void setupListeners() {
        historyButton.setOnClickListener(this::onHistoryClick);
        advancedOptionsContainer.setOnClickListener(this::onAdvancedOptionsClick);
        resolutionContainer.setOnClickListener(this::onResolutionClick);
        versionContainer.setOnClickListener(this::onVersionClick);
        // The hint begins with two spaces, and the span over index 0 draws the pencil icon in
        // place of the first one, leaving the second as a gap before the text.
        ImageSpan promptIcon = new ImageSpan(context, R.drawable.ic_pencil);
        String hint = "  " + getString(R.string.prompt_ai_hint);
        SpannableString spannableString = new SpannableString(hint);
        spannableString.setSpan(promptIcon, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        promptInput.setHint(spannableString);

        promptInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit restores the normal card background, undoing the error background that
                // onGenerateClick sets for an empty prompt.
                promptContainer.setBackgroundResource(R.drawable.bg_card);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A trailing newline is stripped and closes the keyboard instead
                if (charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n') {
                    // setText inside the watcher triggers it again, but the new text no longer
                    // ends in a newline, so the second pass falls through to the normal checks.
                    promptInput.setText(charSequence.subSequence(0, charSequence.length() - 1));
                    promptInput.setSelection(promptInput.getText().length());
                    hideKeyboard(promptInput);
                    return;
                }
                if (charSequence.length() == 0) {
                    clearButton.setAlpha(0.4f);
                } else {
                    clearButton.setAlpha(1);
                }

                // Caps the prompt at 999 characters: pasting 1200 keeps the first 999, and the
                // re-entrant call sees 999, which passes, so it stops there.
                if (charSequence.length() > 999) {
                    promptInput.setText(charSequence.subSequence(0, 999));
                    promptInput.setSelection(promptInput.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        promptInput.setOnTouchListener(this::onPromptTouch);
        clearButton.setOnClickListener(this::onClearClick);
        inspirePrompts = new String[]{
                getString(R.string.inspire_prompt_1),
                getString(R.string.inspire_prompt_2),
                getString(R.string.inspire_prompt_3),
                getString(R.string.inspire_prompt_4),
                getString(R.string.inspire_prompt_5),
                getString(R.string.inspire_prompt_6),
                getString(R.string.inspire_prompt_7),
                getString(R.string.inspire_prompt_8),
                getString(R.string.inspire_prompt_9),
                getString(R.string.inspire_prompt_10),
                getString(R.string.inspire_prompt_11),
                getString(R.string.inspire_prompt_12),
                getString(R.string.inspire_prompt_13),
                getString(R.string.inspire_prompt_14),
                getString(R.string.inspire_prompt_15),
                getString(R.string.inspire_prompt_16),
                getString(R.string.inspire_prompt_17),
                getString(R.string.inspire_prompt_18),
                getString(R.string.inspire_prompt_19),
                getString(R.string.inspire_prompt_20),
                getString(R.string.inspire_prompt_21),
                getString(R.string.inspire_prompt_22),
                getString(R.string.inspire_prompt_23),
                getString(R.string.inspire_prompt_24),
                getString(R.string.inspire_prompt_25),
                getString(R.string.inspire_prompt_26),
                getString(R.string.inspire_prompt_27),
                getString(R.string.inspire_prompt_28),
                getString(R.string.inspire_prompt_29),
                getString(R.string.inspire_prompt_30),
                getString(R.string.inspire_prompt_31),
                getString(R.string.inspire_prompt_32),
                getString(R.string.inspire_prompt_33),
                getString(R.string.inspire_prompt_34),
                getString(R.string.inspire_prompt_35),
                getString(R.string.inspire_prompt_36),
                getString(R.string.inspire_prompt_37),
                getString(R.string.inspire_prompt_38),
                getString(R.string.inspire_prompt_39),
                getString(R.string.inspire_prompt_40),
                getString(R.string.inspire_prompt_41),
        };
        inspireButton.setOnClickListener(this::onInspireClick);
        // The handler does nothing; registering it keeps the overlay clickable so touches stop at
        // it.
        generationLoadingOverlay.setOnClickListener(AiGenerateFragment::onLoadingOverlayClick);
        if (promptHistory.isEmpty()) {
            historyButton.setAlpha(0.4f);
        }

        // The prompt is empty at this point, so the clear button starts dimmed; onTextChanged
        // restores it once text appears.
        clearButton.setAlpha(0.4f);
    }

    private void openBilling(Activity a) {
        startActivity(new Intent(a, BillingActivity.class));
    }

    private void consumeCreditAndGenerate() {
        AppPreferences.getInstance().setAiGenerateRewardRemaining(1);
        notifyHostActivity();
        generateImage();
    }

    /**
     * The sheet is built and the click logged even when there is no history, but it is only shown
     * and recorded as activeSheet when there are entries.
     */
    private void onHistoryClick(View view) {
        if (activeSheet != null && activeSheet.isAdded()) return;
        HistorySheet sheet = new HistorySheet();
            sheet.setItems(promptHistory);
            sheet.setOnPromptSelectedListener(this::setPromptText);
            FirebaseAnalytics.getInstance(context).logEvent("ai_generate_history_click", null);
            if (promptHistory.isEmpty()) {
                return;
            }
        activeSheet = sheet;
        sheet.show(getParentFragmentManager(), "HistoryBottomSheetDialog");
    }

    private static void onLoadingOverlayClick(View v) {
    }

    /**
     * Selections in the sheet come back through refreshAdvancedChips, which rebuilds the chip row
     * and releases activeSheet.
     */
    private void onAdvancedOptionsClick(View view) {
        if (activeSheet != null && activeSheet.isAdded()) return;
        AdvancedOptionsSheet sheet = new AdvancedOptionsSheet();
        sheet.setOptions(advancedOptions);
        sheet.setOnSelectionChanged(this::refreshAdvancedChips);
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_advanced_options_click", null);
        if (sheet.isAdded()) return;
        activeSheet = sheet;
        sheet.show(getParentFragmentManager(), "AdvancedOptionsDialog");
    }

    /**
     * A null choice changes nothing and keeps activeSheet set; otherwise the index comes from
     * indexOf, which is -1 if the object is not found in the list.
     */
    private void onResolutionSelected(Resolution resolution) {
        if (resolution != null) {
            resolutionText.setText(resolution.getValue());
            selectedResolution = resolution.getValue();
            selectedResolutionIndex = resolutions.indexOf(resolution);
            activeSheet = null;
        }
    }

    /**
     * Before showing the sheet, the index is synced to the current resolution string. A non-pro
     * user whose saved value is a pro size, such as "1920x1080", is reset to "1024x1024" at index
     * 0; a string with no match leaves the previous index in place.
     */
    private void onResolutionClick(View v) {
        if (activeSheet != null && activeSheet.isAdded()) return;
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_resolution_click", null);
        ResolutionSheet sheet = new ResolutionSheet();
        sheet.setResolutions(resolutions);
        for (int i = 0; i < resolutions.size(); i++) {
            Resolution r = (Resolution) resolutions.get(i);
            if (r.getValue().equals(selectedResolution)) {
                if (!ProStatus.isPro() && r.isPro()) {
                    selectedResolutionIndex = 0;
                    selectedResolution = "1024x1024";
                        resolutionText.setText("1024x1024");
                    break;
                }
                selectedResolutionIndex = i;
                break;
            }
        }

        sheet.setSelectedIndex(selectedResolutionIndex);
        sheet.setOnResolutionSelected(this::onResolutionSelected);
        activeSheet = sheet;
        sheet.show(getParentFragmentManager(), "ResolutionBottomSheetDialog");
    }

    /**
     * Same pattern as onResolutionSelected: the label becomes both the displayed text and the
     * stored version.
     */
    private void onVersionSelected(Version version) {
        if (version != null) {
            versionText.setText(version.getLabel());
            selectedVersion = version.getLabel();
            selectedVersionIndex = versions.indexOf(version);
            activeSheet = null;
        }
    }

    /**
     * Syncs the index from the saved label first, since loadSavedSettings restores only the
     * string; no pro check applies to versions.
     */
    private void onVersionClick(View v) {
        if (activeSheet != null && activeSheet.isAdded()) return;
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_version_click", null);
        AiVersionSheet sheet = new AiVersionSheet();
        sheet.setVersions(versions);
        for (int i = 0; i < versions.size(); i++) {
            Version v2 = (Version) versions.get(i);
            if (v2.getLabel().equals(selectedVersion)) {
                selectedVersionIndex = i;
                break;
            }
        }

        sheet.setSelectedIndex(selectedVersionIndex);
        sheet.setListener(this::onVersionSelected);
        if (sheet.isAdded()) return;
        activeSheet = sheet;
        sheet.show(getParentFragmentManager(), "VersionBottomSheetDialog");
    }

    /**
     * When the prompt has more lines than it can show, a drag stops the parent scroll view from
     * taking the gesture so the field scrolls inside itself. Lifting or cancelling hands scrolling
     * back to the parent, and returning false lets the field still handle every event itself.
     */
    private boolean onPromptTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE && promptInput.getLineCount() > promptInput.getMaxLines()) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }

    private void onClearClick(View view) {
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_clear_prompt_click", null);
        promptInput.setText("");
    }

    /**
     * Picks uniformly among the 41 inspire prompts (index 0 to 40) and puts the cursor at the
     * start.
     */
    private void onInspireClick(View view) {
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_inspire_me_click", null);
        int index = new Random().nextInt(inspirePrompts.length);
        String prompt = inspirePrompts[index];
        promptInput.setText(prompt);
        if (!prompt.isEmpty()) {
            promptInput.setSelection(0);
        }
    }

    /**
     * Does nothing if the activity is missing, finishing or destroyed. The version is lower-cased,
     * so "FLUX" is sent as "flux". The overlay is shown before the asynchronous call, and
     * GenerateCallback receives both this fragment and the same params.
     */
    public void generateImage() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        GenerateParams params = new GenerateParams();
        params.setPrompt(promptInput.getText().toString());
        params.setStyle(selectedStyle);
        params.setResolution(selectedResolution);
        params.setAdvancedSummary(buildAdvancedSummary());
        params.setVersion(selectedVersion.toLowerCase());
        showLoading();
        AiStyleService.getInstance().generateImage(activity, params, new GenerateCallback(this, params));
        FirebaseAnalytics.getInstance(context).logEvent("imagen_request", null);
    }

    /**
     * Only a completely empty prompt is rejected; whitespace-only text passes. The error
     * background stays until the next edit resets it through the text watcher.
     */
    public void onGenerateClick() {
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_generate_click", null);
        if (promptInput.getText().toString().isEmpty()) {
            ToastUtil.show(R.string.prompt_required);
            promptContainer.setBackgroundResource(R.drawable.bg_card_error);
            return;
        }
        hideKeyboard(promptInput);
        checkCreditsAndGenerate();
    }

    /**
     * Only HomeActivity reports inset changes that move the content; other hosts keep the margin
     * set in onCreateView.
     */
    @Override
    public void onTopInsetChanged(int inset) {
        if (getActivity() instanceof HomeActivity) {
            applyTopMargin(inset);
        }
    }

    /**
     * Skips the call when detached or when the activity is going away; a null view token is not
     * checked here.
     */
    public void hideKeyboard(View view) {
        if (context != null) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stores the style's value for the next GenerateParams and logs the same value with the click
     * event.
     */
    @Override
    public void onStyleSelected(AiStyle style) {
        Bundle bundle = new Bundle();
        bundle.putString("style", style.getValue());
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_style_click", bundle);
        selectedStyle = style.getValue();
    }

    /**
     * The host activity can opt into overlay notifications by implementing LoadingListener;
     * otherwise showLoading and hideLoading skip the notification.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof LoadingListener) {
            loadingListener = (LoadingListener) context;
        }
    }

    /**
     * The launcher is registered here, during creation, because AndroidX requires result launchers
     * to be registered before the fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) pickMode = args.getBoolean("arg_pick_mode", false);
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);
    }

    /**
     * Applies the header height straight away; for HomeActivity, onViewCreated may replace it with
     * the activity's current content inset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ai_generate, container, false);
        scrollView = view.findViewById(R.id.nestedScrollView);
        if (scrollView != null) scrollView.setNestedScrollingEnabled(true);
        applyTopMargin(getTopInset());
        return view;
    }

    /**
     * Dropping both references stops later callbacks from using a detached host: hideKeyboard
     * skips on a null context and the loading notifications skip on a null listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        loadingListener = null;
    }

    /**
     * The order matters: option lists and history first, then view binding, then saved settings
     * that write to those views, then listeners that read the history and views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof HomeActivity) {
            int topInset = ((HomeActivity) getActivity()).getContentTopInset();
            if (topInset > 0) onTopInsetChanged(topInset);
        }
        initAdvancedOptions();
        setupViews(view);
        loadSavedSettings();
        setupListeners();
        FirebaseAnalytics.getInstance(context).logEvent("ai_generate_view", null);
    }

    /**
     * Told each time the generation overlay is shown (true) or hidden (false).
     */
    public interface LoadingListener {
        void onLoadingChanged(boolean isLoading);
    }

}
