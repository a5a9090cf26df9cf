/*
 * Robolectric tests of HomeActivity's home screen: tool cards, recent tools, server-filled effect
 * and promo rows, the AI Generate panel, the template sheet, Design and shared images. Most tests
 * follow one pattern. They launch with the launcher intent and lay the window out at 1080×1920 so
 * the lists bind their rows. Then they click an item, answer the GalleryActivity start with a
 * picked Uri in the data extra, and check the tool activity started next and its extras. Rows that
 * come from the server are polled with await until filled before their items are used.
 */
package app.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.AIFiltersActivity;
import com.talrovan.magiceraser.activities.AIGenerateResultActivity;
import com.talrovan.magiceraser.activities.BGEditActivityNew;
import com.talrovan.magiceraser.activities.BackgroundHomeActivity;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.activities.ExpandActivity;
import com.talrovan.magiceraser.activities.GalleryActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.activities.PhotoEditorActivity;
import com.talrovan.magiceraser.activities.RemoveActivity;
import com.talrovan.magiceraser.models.GenerateParams;
import com.talrovan.magiceraser.data.models.materials.ImageMaterial;
import com.talrovan.magiceraser.services.StandInTestBase;
import com.talrovan.magiceraser.utils.ActivityUtils;
import com.talrovan.magiceraser.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dialogs.TemplatePreviewSheet;

/** Runs against the stand-in server (its frames catalogue and ai-filters/promos.json). */
public class HomeFragmentTest extends StandInTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantMediaPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private HomeActivity launch(Intent intent) {
        // setup() brings the activity to resumed; the layout pass that follows gives the lists a
        // size so their view holders exist.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        layout(activity);
        return activity;
    }

    private static void layout(Activity activity) {
        // Idling first runs posted work such as adapter updates, so the measure and layout below
        // include it.
        ShadowLooper.idleMainLooper();
        layout(activity.getWindow().getDecorView());
    }

    private static void layout(View root) {
        // A fixed exact size of 1080×1920 gives every view real bounds, so each RecyclerView binds
        // the items that fit; items that do not fit get no holder.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Only items bound in the last layout have a holder, so the assertion names the position when
     * the list was not laid out or the item lies outside the laid-out area.
     */
    private static View item(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position + " is shown", holder);
        return holder.itemView;
    }

    private Intent launcherIntent() {
        // The launch intent the package manager builds for this package, so HomeActivity starts
        // with the same action and categories a launcher would send.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherOpensHomeWithItsToolCards() {
        HomeActivity activity = launch(launcherIntent());

        // Five primary and three secondary tool cards; the first primary card is Background.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.primary_tool_recycler)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.secondary_tool_recycler)).getAdapter().getItemCount());
        TextView firstTitle = item(activity, R.id.primary_tool_recycler, 0).findViewById(R.id.tv_tool_title);
        assertEquals(app.getString(R.string.home_tool_background), firstTitle.getText().toString());
    }

    @Test
    public void toolCardPicksPhotoThenStartsTheToolWithItAndRemembersTheTool() {
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.primary_tool_recycler, 3).performClick(); // Expand

        // A tool card starts the gallery first and the tool only later.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // receiveResult hands the gallery's result back as if a photo were picked, and idling lets
        // the result handling start the tool with that same Uri.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent tool = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals(photo, tool.getParcelableExtra("data"));
        // Launching a tool also records it: the recent section becomes visible and
        // home_recent_features now holds expand.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_recent_section).getVisibility());
        assertEquals("expand", app.getSharedPreferences("app_pref", 0).getString("home_recent_features", ""));
    }

    @Test
    public void backgroundCardOpensTheBackgroundHomeScreenWithThePickedPhoto() {
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.primary_tool_recycler, 0).performClick(); // Background

        Intent gallery = shadowOf(activity).getNextStartedActivity();
        Uri photo = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent tool = shadowOf(activity).getNextStartedActivity();
        // Background goes to its own home screen rather than straight into an editor, with the
        // picked photo in the data extra.
        assertEquals(BackgroundHomeActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals(photo, tool.getParcelableExtra("data"));
    }

    @Test
    public void recentToolReopensWithItsEditorTool() {
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.home_feature_grid, 10).performClick(); // HSL
        // Taking the start from the HSL click clears it, so the later checks see only starts from
        // the recent item; the new layout pass binds the recent row that has just appeared.
        shadowOf(activity).getNextStartedActivity();
        layout(activity);

        item(activity, R.id.home_recent_recycler, 0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        Uri photo = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The recent entry reopens the editor with edit_tool hsl, so an editor tool from the grid
        // is remembered by its tool name.
        assertEquals("hsl", editor.getStringExtra("edit_tool"));
    }

    @Test
    public void effectsRowFillsFromTheServerAndAnEffectOpensTheEditorWithItsFrame() throws Exception {
        HomeActivity activity = launch(launcherIntent());
        RecyclerView effects = activity.findViewById(R.id.home_effect_recycler);
        // The effects adapter is set only after the server replies, so its presence is awaited
        // before counting one effect.
        await(() -> effects.getAdapter() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_effect_section).getVisibility());
        assertEquals(1, effects.getAdapter().getItemCount());
        layout(activity);

        item(activity, R.id.home_effect_recycler, 0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        Uri photo = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("frame", editor.getStringExtra("edit_tool"));
        // The frame template URL is the server's base URL followed by the effect's template path.
        assertEquals(server.getBaseUrl() + "/media-frames/templates/effect_glow.json",
                editor.getStringExtra("frame_template_url"));
        assertEquals(photo, editor.getParcelableExtra("data"));

        layout(activity);
        item(activity, R.id.primary_tool_recycler, 4).performClick(); // Edit: the effect's frame is not kept
        gallery = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();
        editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The plain Edit card after the effect carries neither extra, so the effect's tool and
        // frame do not leak into later editor starts.
        assertNull(editor.getStringExtra("edit_tool"));
        assertNull(editor.getStringExtra("frame_template_url"));
    }

    @Test
    public void promoRowFillsFromTheServerAndAPremiumPromoWithoutProOpensBilling() throws Exception {
        HomeActivity activity = launch(launcherIntent());
        RecyclerView promos = activity.findViewById(R.id.promo_recycler);
        // The row holds two promos once the server reply has arrived.
        await(() -> promos.getAdapter().getItemCount() == 2);
        layout(activity);

        item(activity, R.id.promo_recycler, 0).performClick();

        // Promo 0 is premium, so without pro the click goes to BillingActivity instead of the
        // gallery.
        assertEquals(BillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoPickedWithoutMediaPermissionOpensAiFiltersOnceThePermissionIsGranted() throws Exception {
        // Denied here so that picking the promo first has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        HomeActivity activity = launch(launcherIntent());
        RecyclerView promos = activity.findViewById(R.id.promo_recycler);
        await(() -> promos.getAdapter().getItemCount() == 2);
        layout(activity);

        item(activity, R.id.promo_recycler, 1).performClick(); // "photo", not premium
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, and keeps its request code and permissions for
        // getLastRequestedPermission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ActivityUtils.REQUEST_MEDIA, request.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The grant is delivered by hand with the same code and permissions. The activity then
        // carries on with the promo that was picked before the prompt and opens the gallery.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Uri photo = Uri.parse("content://media/external/images/media/11");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIFiltersActivity.class.getName(), filters.getComponent().getClassName());
        assertEquals(photo, filters.getParcelableExtra("data"));
        // The filter extra carries the promo's key, photo.
        assertEquals("photo", filters.getStringExtra("filter"));
    }

    @Test
    public void aiGenerateCardGeneratesWithTheHomeScreensGenerateButtonOnceACreditIsGiven() throws Exception {
        // Starting with no credit makes the first Generate click show the ad-or-pro dialog instead
        // of sending a request.
        AppPreferences.getInstance().setAiGenerateRewardRemaining(0);
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.secondary_tool_recycler, 0).performClick(); // AI Generate
        ShadowLooper.idleMainLooper();
        RecyclerView styles = activity.findViewById(R.id.rvStyles);
        // Four styles come from the server, with None first. Item 1 is Watercolor, which reaches
        // the request as style watercolor.
        await(() -> styles.getAdapter().getItemCount() == 4);
        layout(activity);
        assertEquals("None", ((TextView) item(activity, R.id.rvStyles, 0)).getText().toString());
        item(activity, R.id.rvStyles, 1).performClick(); // Watercolor
        ((EditText) activity.findViewById(R.id.promptInput)).setText("a red fox");
        View controls = activity.findViewById(R.id.ai_generate_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        View generate = activity.findViewById(R.id.btn_generate);
        generate.performClick();
        AlertDialog adOrPro = (AlertDialog) ShadowDialog.getLatestDialog(); // no credit: an ad or pro
        assertTrue(adOrPro.isShowing());
        adOrPro.dismiss();

        AppPreferences.getInstance().setAiGenerateRewardRemaining(1);
        generate.performClick();
        // The button stays disabled while the request runs and is enabled again by the time the
        // result screen has been started.
        assertFalse(generate.isEnabled());
        AiGenerateFragmentTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIGenerateResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("watercolor", ((GenerateParams) result.getSerializableExtra("requestData")).toQueryMap().get("style"));
        assertTrue(generate.isEnabled());
        // Building the result screen from the same intent checks that the first child of its
        // content view shows the generated image.
        AIGenerateResultActivity shown = Robolectric.buildActivity(AIGenerateResultActivity.class, result).setup().get();
        assertNotNull(((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());

        activity.onBackPressed(); // home again, without the Generate controls
        ShadowLooper.idleMainLooper();
        // The controls view found before going back is the one hidden by the back press, so the
        // panel is hidden rather than replaced.
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void aiFiltersCardPicksAPhotoForAiFiltersWithNoFilter() {
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.secondary_tool_recycler, 1).performClick(); // AI Filters

        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Uri photo = Uri.parse("content://media/external/images/media/12");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIFiltersActivity.class.getName(), filters.getComponent().getClassName());
        assertEquals(photo, filters.getParcelableExtra("data"));
        // Started from the card, AI Filters gets an empty filter, unlike a promo, which passes its
        // key.
        assertEquals("", filters.getStringExtra("filter"));
    }

    @Test
    public void moreTemplatesShowsTheGroupInASheetWhosePickOpensTheTemplate() throws Exception {
        HomeActivity activity = launch(launcherIntent());
        View more = activity.findViewById(R.id.more_templates_button);
        // The More button becomes visible only once the templates have loaded.
        await(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        ShadowLooper.idleMainLooper();

        TemplatePreviewSheet sheet = (TemplatePreviewSheet) activity.getSupportFragmentManager().findFragmentByTag("template");
        // The sheet's root view is the grid. Its dialog has a window and decor view of its own
        // that the activity's layout pass does not reach, so it gets a separate pass before an
        // item is clicked.
        RecyclerView grid = (RecyclerView) sheet.getView();
        assertEquals(4, grid.getAdapter().getItemCount());
        layout(sheet.getDialog().getWindow().getDecorView());
        grid.findViewHolderForAdapterPosition(2).itemView.performClick(); // Glow Frame
        ShadowLooper.idleMainLooper();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(BGEditActivityNew.class.getName(), editor.getComponent().getClassName());
        // Picking a template opens BGEditActivityNew with template_url, and the sheet is
        // dismissed, so its tag no longer finds it.
        assertEquals(server.getBaseUrl() + "/media-frames/templates/effect_glow.json", editor.getStringExtra("template_url"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("template"));
    }

    @Test
    public void designOpensABlankBoardWhoseReplaceTakesAPickedBackgroundPhoto() throws Exception {
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.home_feature_grid, 6).performClick(); // Design
        // The start from the Design card is built into a real BGEditActivityNew so its replace
        // button can be pressed.
        BGEditActivityNew editor = Robolectric.buildActivity(BGEditActivityNew.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        editor.findViewById(R.id.btn_replace).performClick();
        // Replace uses startActivityForResult, so the intent is read from the for-result record
        // instead of the plain started list.
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Uri background = save(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "design_background.png");
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", background));
        // The picked image is loaded asynchronously, so the wait ends when the background becomes
        // an ImageMaterial.
        await(() -> editor.getCanvas().getBackgroundMaterial() instanceof ImageMaterial);
        // The picked image replaces the blank background instead of adding a layer, leaving one
        // material. A width of 2160 for a 40×20 bitmap shows it is scaled to the board rather than
        // kept at its pixel size.
        assertEquals(1, editor.getCanvas().getCurrentDrawBoard().getMaterials().size());
        assertEquals(2160f, editor.getCanvas().getBackgroundMaterial().getVisibleParams().width, 0.5f);
    }

    @Test
    public void sharedImageOpensRemoveScreenOnceNotAgainWhenTheViewIsRebuilt() throws Exception {
        Uri shared = save(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), "shared.png");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        // The share intent resolves to HomeActivity through the manifest, so a shared image lands
        // on the home screen.
        assertEquals(HomeActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        HomeActivity activity = launch(share);

        // The shared image may open the remove screen only after a delay, so starts are polled for
        // up to 5 s.
        Intent remove = awaitStartedActivity(activity, 5000);
        assertEquals(RemoveActivity.class.getName(), remove.getComponent().getClassName());
        assertEquals(shared, remove.getParcelableExtra("data"));

        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("home");
        // Detaching and reattaching the home fragment rebuilds its view. The shared image was
        // already handled, so no second start may appear within 500 ms.
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        assertNull(awaitStartedActivity(activity, 500));
    }

    /**
     * Polls every 20 ms until the deadline. Each pass runs the main looper tasks that are already
     * due and takes the next recorded start. It returns null when none appears, which the rebuild
     * check relies on, and unlike waitFor it does not move the looper clock forward.
     */
    private static Intent awaitStartedActivity(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }
}
