package com.talrovan.magiceraser.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.PromoItem;
import com.talrovan.magiceraser.models.TemplateSelection;
import com.talrovan.magiceraser.utils.ActivityUtils;

import app.generate.AiGenerateFragment;
import app.generate.HomeFragment;
import dialogs.TemplatePreviewSheet;
import listeners.InsetListener;
import listeners.ItemHost;
import listeners.ItemPickListener;

/** The launcher: hosts the home screen, and the sections it opens, in its fragment container. */
public class HomeActivity extends AIGenerateHostActivity implements ItemHost {
    private int contentTopInset;
    private PromoItem pendingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The top inset is stored for fragments added later and pushed to those present now. The
        // insets are returned unconsumed.
        findViewById(R.id.fragment_container).setOnApplyWindowInsetsListener((v, insets) -> {
            contentTopInset = insets.getSystemWindowInsetTop();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof InsetListener) {
                    ((InsetListener) fragment).onTopInsetChanged(contentTopInset);
                }
            }
            return insets;
        });
        // After recreation the fragment manager restores home itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new HomeFragment(), "home")
                    .commit();
        }
        bindGenerateControls();
        // Pushing or popping the AI Generate section toggles the controls. The direct call sets
        // the state at start and after restore.
        getSupportFragmentManager().addOnBackStackChangedListener(this::showGenerateControls);
        showGenerateControls();
    }

    /** The Generate controls are shown while the AI Generate section is. */
    private void showGenerateControls() {
        boolean shown = getSupportFragmentManager().findFragmentByTag("ai_generate") != null;
        findViewById(R.id.ai_generate_controls).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens a section of the app from the home screen. AI Filters picks a photo for AIFiltersActivity as a promo
     * does, with no filter; "template" shows the group in TemplateSelection in a sheet whose pick opens the
     * template as the home screen's templates row does; AI Generate is shown over home, back returns home.
     */
    public void openSection(String section) {
        // AI Filters and template use home, so both rely on the fragment tagged "home" being
        // present.
        HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        if ("ai_filters".equals(section)) {
            home.onPromoSelected(new PromoItem(false));
            return;
        }
        if ("template".equals(section)) {
            TemplatePreviewSheet sheet = TemplatePreviewSheet.newInstance(TemplateSelection.getInstance().getGroup().getKey());
            sheet.setOnTemplateSelectedListener((template, preview, url) -> home.openTemplateEditor(null, preview, url));
            sheet.show(getSupportFragmentManager(), section);
            return;
        }
        // The fragment tag is the section name, and showGenerateControls looks for "ai_generate".
        // The controls therefore appear only for that section.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new AiGenerateFragment(), section)
                .addToBackStack(section)
                .commit();
    }

    /** Top inset that the hosted fragments keep clear of. */
    public int getContentTopInset() {
        return contentTopInset;
    }

    /** A promo picked while the media permission was missing: it is opened once the permission is granted. */
    @Override
    public void onItemPicked(PromoItem item) {
        // Only the latest promo is kept; an earlier pending one is replaced.
        pendingItem = item;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the media request with a pending promo is handled here.
        if (requestCode != ActivityUtils.REQUEST_MEDIA || pendingItem == null) return;
        PromoItem item = pendingItem;
        // Cleared before checking the grant, so a denied permission drops the promo.
        pendingItem = null;
        Fragment home = getSupportFragmentManager().findFragmentByTag("home");
        // The promo opens only if permission was granted and home implements ItemPickListener.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && home instanceof ItemPickListener) {
            ((ItemPickListener) home).onPromoSelected(item);
        }
    }
}
