/*
 * Robolectric tests of AiVersionSheet hosted in HomeActivity. The first test shows the sheet with
 * two versions, lays out its list by hand and clicks the first row. It then checks that the
 * listener got that version exactly once and that its name was stored under selected_version in
 * app_pref. The second test shows a sheet, recreates the host activity and checks that no fragment
 * with the sheet's tag remains.
 */
package app.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.models.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AiVersionSheetTest {

    @Test
    public void choosingAVersionSavesItAndTellsTheListenerOnDismiss() {
        HomeActivity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<Version> chosen = new ArrayList<>();
        AiVersionSheet sheet = new AiVersionSheet();
        sheet.setVersions(Arrays.asList(new Version("FLUX", "FLUX"), new Version("SDXL", "SDXL")));
        sheet.setListener(chosen::add);
        sheet.show(host.getSupportFragmentManager(), "version");
        // Runs pending main-thread work so the show transaction commits and the sheet's view
        // exists before it is looked up.
        ShadowLooper.idleMainLooper();

        RecyclerView list = sheet.getView().findViewById(R.id.rv_versions);
        // Measuring and laying out the list by hand makes it bind rows; without this,
        // findViewHolderForAdapterPosition(0) could return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Lets queued main-thread work, such as the dismissal and its callback, run before the
        // asserts.
        ShadowLooper.idleMainLooper();

        assertEquals(1, chosen.size());
        assertEquals("FLUX", chosen.get(0).getName());
        assertEquals("FLUX", host.getSharedPreferences("app_pref", Context.MODE_PRIVATE)
                .getString("selected_version", null));
    }

    @Test
    public void aSheetRecreatedWithoutItsListCloses() {
        ActivityController<HomeActivity> host = Robolectric.buildActivity(HomeActivity.class).setup();
        AiVersionSheet sheet = new AiVersionSheet();
        sheet.setVersions(Arrays.asList(new Version("FLUX", "FLUX"), new Version("SDXL", "SDXL")));
        sheet.show(host.get().getSupportFragmentManager(), "version");
        ShadowLooper.idleMainLooper();

        // Recreation rebuilds the fragment from saved state through its no-argument constructor,
        // so the version list given through setVersions is gone.
        host.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("version"));
    }
}
