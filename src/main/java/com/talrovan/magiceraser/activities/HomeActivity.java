package com.talrovan.magiceraser.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.PromoItem;
import com.talrovan.magiceraser.utils.ActivityUtils;

import app.generate.AiGenerateFragment;
import app.generate.HomeFragment;
import listeners.InsetListener;
import listeners.ItemHost;
import listeners.ItemPickListener;

/** The launcher: hosts the home screen, and the sections it opens, in its fragment container. */
public class HomeActivity extends AppCompatActivity implements ItemHost {
    private int contentTopInset;
    private PromoItem pendingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.fragment_container).setOnApplyWindowInsetsListener((v, insets) -> {
            contentTopInset = insets.getSystemWindowInsetTop();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof InsetListener) {
                    ((InsetListener) fragment).onTopInsetChanged(contentTopInset);
                }
            }
            return insets;
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new HomeFragment(), "home")
                    .commit();
        }
    }

    /**
     * Opens a section of the app over the home screen; back returns home. Of the sections the home screen
     * names ("ai_filters", "ai_generate", "template") only AI Generate has a screen in this code base.
     */
    public void openSection(String section) {
        if (!"ai_generate".equals(section)) return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new AiGenerateFragment(), section)
                .addToBackStack(section)
                .commit();
    }

    /** Top inset that the hosted fragments keep clear of. */
    public int getContentTopInset() {
        return contentTopInset;
    }

    /** Called by the generate screens after a reward or a generation changed the remaining count. */
    public void updateRewardCount() {
    }

    /** A promo picked while the media permission was missing: it is opened once the permission is granted. */
    @Override
    public void onItemPicked(PromoItem item) {
        pendingItem = item;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ActivityUtils.REQUEST_MEDIA || pendingItem == null) return;
        PromoItem item = pendingItem;
        pendingItem = null;
        Fragment home = getSupportFragmentManager().findFragmentByTag("home");
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && home instanceof ItemPickListener) {
            ((ItemPickListener) home).onPromoSelected(item);
        }
    }
}
