/*
 * Drives AIGeneratePickerActivity under Robolectric: a prompt is typed, Generate is clicked, and
 * the outcome is read from reward credits in AppPreferences, the loading overlay, toasts, dialogs
 * and the next started activity. Requests go to the server set up by StandInTestBase, so tests
 * that need its reply pump the main looper with waitFor. reset clears the pro flag and the
 * subscription after each test, because both live in process-wide singletons and would otherwise
 * carry into the next test.
 */
package app.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.AIGeneratePickerActivity;
import com.talrovan.magiceraser.activities.AIGenerateResultActivity;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.models.GenerateParams;
import com.talrovan.magiceraser.services.AppState;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.utils.AppPreferences;
import com.talrovan.magiceraser.utils.ProStatus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** AI Generate as its picker screen runs it, against the stand-in server. */
public class AiGenerateFragmentTest extends StandInTestBase {
    private AIGeneratePickerActivity screen;

    private void open() {
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById right after open.
        screen = Robolectric.buildActivity(AIGeneratePickerActivity.class).setup().get();
    }

    /**
     * Types the prompt and clicks Generate, the same path a user takes; everything the tests check
     * follows from that click.
     */
    private void generate(String prompt) {
        ((EditText) screen.findViewById(R.id.promptInput)).setText(prompt);
        screen.findViewById(R.id.btn_generate).performClick();
    }

    /** Runs the main looper, its clock going forward with real time, until the condition holds (at most 20 s). */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The timed idle moves the looper clock forward 100 ms and runs what becomes due, and
            // the short sleep gives background work real time to post its result. The final
            // assertion checks the condition once more, so a condition met on the last pass still
            // passes.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private String toast() {
        // Null when no toast has been shown, otherwise the text as a String, so it can be compared
        // with equals.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @After
    public void reset() {
        ProStatus.setProForTest(false);
        AppState.getInstance().subscriptionStatus.setValue(AppState.NO_SUBSCRIPTION);
    }

    @Test
    public void aRewardCreditGeneratesAndOpensTheResult() throws Exception {
        AppPreferences.getInstance().setAiGenerateRewardRemaining(1);
        open();
        generate("a red fox in lavender");
        // The credit is spent as soon as Generate is clicked: right after the click the overlay is
        // visible and the count has dropped from 1 to 0, before any reply arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.generationLoadingOverlay).getVisibility());
        assertEquals(0, AppPreferences.getInstance().getAiGenerateRewardRemaining());

        // The result screen is started only after the reply comes back, hence the wait.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(AIGenerateResultActivity.class.getName(), result.getComponent().getClassName());
        assertNotNull(result.getParcelableExtra("data", Uri.class));
        // The request travels to the result screen as a serialized GenerateParams, whose query map
        // carries the typed prompt.
        assertEquals("a red fox in lavender",
                ((GenerateParams) result.getSerializableExtra("requestData")).toQueryMap().get("prompt"));
        assertTrue(result.getBooleanExtra("extra_pick_mode", false));
        assertEquals(View.GONE, screen.findViewById(R.id.generationLoadingOverlay).getVisibility());
        assertEquals(1f, screen.findViewById(R.id.historyBtn).getAlpha(), 0f);
    }

    @Test
    public void anUnsafePromptIsRefusedWithAMessage() throws Exception {
        // With a subscription set, no credit is needed. The refusal toast appears only after the
        // request is handled, so the test waits for it.
        AppState.getInstance().subscriptionStatus.setValue("monthly");
        open();
        generate("a naked statue");
        String refused = screen.getString(R.string.ai_generate_error_non_safe_prompt);
        waitFor(() -> refused.equals(toast()));
        assertEquals(View.GONE, screen.findViewById(R.id.generationLoadingOverlay).getVisibility());
        // A refused prompt starts no result screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void withoutCreditOrSubscriptionThePickerOffersAnAdOrBilling() {
        AppPreferences.getInstance().setAiGenerateRewardRemaining(0);
        open();
        generate("a lighthouse");
        // With no credit and no subscription the click shows a list dialog. Item 0 asks for a
        // rewarded ad, which is unavailable here and reported with a toast, and the overlay stays
        // hidden.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.ai_generate_ad_unavailable), toast());
        assertEquals(View.GONE, screen.findViewById(R.id.generationLoadingOverlay).getVisibility());

        generate("a lighthouse");
        // Item 1 of the same dialog opens BillingActivity.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(BillingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyPromptIsNotSent() {
        AppPreferences.getInstance().setAiGenerateRewardRemaining(1);
        open();
        generate("");
        // The empty prompt is rejected with a toast straight after the click, and the credit count
        // stays at 1, so nothing was spent.
        assertEquals(screen.getString(R.string.prompt_required), toast());
        assertEquals(1, AppPreferences.getInstance().getAiGenerateRewardRemaining());
    }

    @Test
    public void aSavedProResolutionFallsBackForNonPro() {
        // commit writes synchronously, so the screen reads the saved value when it opens. The
        // saved value is shown as is at first; the fallback to 1024x1024 appears only once the
        // resolution card is clicked without pro.
        prefs().edit().putString("selected_resolution", "1920x1080").commit();
        open();
        TextView resolution = screen.findViewById(R.id.txtResolution);
        assertEquals("1920x1080", resolution.getText().toString());
        screen.findViewById(R.id.resolutionCard).performClick();
        assertEquals("1024x1024", resolution.getText().toString());
    }

    @Test
    public void theVersionChosenInTheSheetIsShownAndKept() {
        open();
        screen.findViewById(R.id.versionCard).performClick();
        // Idling runs the fragment transaction that shows the sheet, so it can be found by its
        // tag. The chosen version is then both displayed and stored under selected_version.
        ShadowLooper.idleMainLooper();
        AiVersionSheet sheet = (AiVersionSheet) screen.getSupportFragmentManager().findFragmentByTag("VersionBottomSheetDialog");
        sheet.onVersionClick(new com.talrovan.magiceraser.models.Version("SDXL", "SDXL"));
        ShadowLooper.idleMainLooper();
        assertEquals("SDXL", ((TextView) screen.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("SDXL", prefs().getString("selected_version", null));
    }

    /**
     * The preferences file from which the screen reads selected_resolution and to which it writes
     * selected_version.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }
}
