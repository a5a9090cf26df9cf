/*
 * Robolectric tests of the shadow colour palette fragment, driven through its list of swatches.
 * Each test hosts the fragment in an edit activity with showPalette, which collects every colour
 * the fragment reports into picked. Each test then calls item, which forces a layout so that view
 * holders exist before a swatch is clicked or checked. Presets begin at adapter position 3, after
 * three fixed entries. A colour that is not among the presets gets an extra entry of its own.
 */
package app.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import adapters.ShadowColorAdapter;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.utils.PresetColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShadowColorFragmentTest {

    /**
     * JUnit 4 builds a new test-class instance for each test method, so this list starts empty in
     * every test.
     */
    private final List<Integer> picked = new ArrayList<>();

    private RecyclerView showPalette(BGEditActivityNew host, Integer current) {
        ShadowColorFragment fragment = ShadowColorFragment.newInstance(current, true, true);
        fragment.setListener(picked::add);
        // commitNow runs the transaction at once, so getView() on the next line already returns
        // the inflated view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    private static View item(RecyclerView list, int position) {
        // Runs pending main-looper work, such as posted adapter updates, before the list is
        // measured.
        ShadowLooper.idleMainLooper();
        // A RecyclerView binds view holders only during layout, and
        // findViewHolderForAdapterPosition returns null for positions that are not laid out. The
        // wide 2000 px box keeps every position these tests use on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tappingASwatchReportsItsColourAndSelectsIt() {
        BGEditActivityNew host = Robolectric.buildActivity(BGEditActivityNew.class).setup().get();
        RecyclerView list = showPalette(host, null);
        // picker, eyedropper, "no colour", then the presets
        item(list, 4).performClick();
        assertEquals(List.of(PresetColors.getColors().get(1)), picked);
        // The view is fetched again after a new layout, because the click can rebind the row.
        assertTrue(item(list, 4).isSelected());

        // Position 2 is the "no colour" entry, and it reports 0.
        item(list, 2).performClick();
        assertEquals(Integer.valueOf(0), picked.get(1));
    }

    @Test
    public void thePickerDialogAddsItsColourAndCancelKeepsTheSelection() {
        BGEditActivityNew host = Robolectric.buildActivity(BGEditActivityNew.class).setup().get();
        RecyclerView list = showPalette(host, null);
        // Position 0 opens the picker dialog. Its positive button reports one colour and adds that
        // colour to the list.
        item(list, 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, picked.size());
        // The position is recorded so the cancel step below can show that the selection has not
        // moved.
        int selected = ((ShadowColorAdapter) list.getAdapter()).getSelectedPosition();
        assertTrue(selected >= 2);

        item(list, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling reports nothing, so the list still holds only the colour from the first
        // dialog.
        assertEquals(1, picked.size());
        assertTrue(item(list, selected).isSelected());
    }

    @Test
    public void aColourNotInThePaletteIsAddedAfterTheFixedEntriesAndSelected() {
        BGEditActivityNew host = Robolectric.buildActivity(BGEditActivityNew.class).setup().get();
        RecyclerView list = showPalette(host, 0xFF123456);
        // Three fixed entries, the presets, and one more entry for 0xFF123456. With N presets this
        // is N + 4.
        assertEquals(3 + PresetColors.getColors().size() + 1, list.getAdapter().getItemCount());
        // The added colour takes position 3, the first slot after the fixed entries, and starts
        // selected.
        assertTrue(item(list, 3).isSelected());
    }
}
