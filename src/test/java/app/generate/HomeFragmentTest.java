package app.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.activities.BillingActivity;
import com.talrovan.magiceraser.activities.ExpandActivity;
import com.talrovan.magiceraser.activities.GalleryActivity;
import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.activities.PhotoEditorActivity;
import com.talrovan.magiceraser.activities.RemoveActivity;
import com.talrovan.magiceraser.services.ServerUrlRewriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantMediaPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private HomeActivity launch(Intent intent) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        layout(activity);
        return activity;
    }

    private static void layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static View item(Activity activity, int recyclerId, int position) {
        RecyclerView list = activity.findViewById(recyclerId);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("item " + position + " is shown", holder);
        return holder.itemView;
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherOpensHomeWithItsToolCards() {
        HomeActivity activity = launch(launcherIntent());

        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.primary_tool_recycler)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.secondary_tool_recycler)).getAdapter().getItemCount());
        TextView firstTitle = item(activity, R.id.primary_tool_recycler, 0).findViewById(R.id.tv_tool_title);
        assertEquals(app.getString(R.string.home_tool_background), firstTitle.getText().toString());
    }

    @Test
    public void toolCardPicksPhotoThenStartsTheToolWithItAndRemembersTheTool() {
        HomeActivity activity = launch(launcherIntent());
        item(activity, R.id.primary_tool_recycler, 3).performClick(); // Expand

        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ShadowLooper.idleMainLooper();

        Intent tool = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals(photo, tool.getParcelableExtra("data"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_recent_section).getVisibility());
        assertEquals("expand", app.getSharedPreferences("app_pref", 0).getString("home_recent_features", ""));
    }

    @Test
    public void effectsRowFillsFromTheServerAndAnEffectOpensTheEditorWithItsFrame() throws Exception {
        String frames = "{\"templates\":["
                + "{\"id\":\"f1\",\"metadataUrl\":\"https://assets.example/frames/f1.json\"},"
                + "{\"id\":\"e1\",\"metadataUrl\":\"https://assets.example/frames/e1.json\"},"
                + "{\"id\":\"e2\",\"metadataUrl\":\"https://assets.example/frames/e2.json\"}],"
                + "\"collections\":[{\"id\":\"Frames\",\"name\":\"Frames\",\"templateIds\":[\"f1\"]},"
                + "{\"id\":\"Effect\",\"name\":\"Effects\",\"templateIds\":[\"e1\",\"e2\"]}]}";
        HttpServer server = serve("/media-frames/", frames);
        try {
            HomeActivity activity = launch(launcherIntent());
            RecyclerView effects = activity.findViewById(R.id.home_effect_recycler);
            awaitAdapter(effects);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.home_effect_section).getVisibility());
            assertEquals(2, effects.getAdapter().getItemCount());
            layout(activity);

            item(activity, R.id.home_effect_recycler, 0).performClick();
            Intent gallery = shadowOf(activity).getNextStartedActivity();
            Uri photo = Uri.parse("content://media/external/images/media/9");
            shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", photo));
            ShadowLooper.idleMainLooper();

            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals("frame", editor.getStringExtra("edit_tool"));
            assertEquals("https://assets.example/frames/e1.json", editor.getStringExtra("frame_template_url"));
            assertEquals(photo, editor.getParcelableExtra("data"));
        } finally {
            System.clearProperty(ServerUrlRewriter.PROPERTY);
            server.stop(0);
        }
    }

    @Test
    public void promoRowFillsFromTheServerAndAPremiumPromoWithoutProOpensBilling() throws Exception {
        HttpServer server = serve("/ai-filters/",
                "{\"groups\":[{\"items\":[{\"filter\":\"anime\",\"premium\":true},{\"filter\":\"sketch\"}]}]}");
        try {
            HomeActivity activity = launch(launcherIntent());
            RecyclerView promos = activity.findViewById(R.id.promo_recycler);
            long end = System.currentTimeMillis() + 5000;
            while (promos.getAdapter().getItemCount() != 2 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals(2, promos.getAdapter().getItemCount());
            layout(activity);

            item(activity, R.id.promo_recycler, 0).performClick();

            assertEquals(BillingActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty(ServerUrlRewriter.PROPERTY);
            server.stop(0);
        }
    }

    /** A stand-in for the asset server: answers every GET under the path with the JSON. */
    private static HttpServer serve(String path, String json) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ServerUrlRewriter.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private static void awaitAdapter(RecyclerView list) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void sharedImageOpensRemoveScreenOnceNotAgainWhenTheViewIsRebuilt() throws Exception {
        File file = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri shared = Uri.fromFile(file);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        HomeActivity activity = launch(share);

        Intent remove = awaitStartedActivity(activity, 5000);
        assertEquals(RemoveActivity.class.getName(), remove.getComponent().getClassName());
        assertEquals(shared, remove.getParcelableExtra("data"));

        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("home");
        fm.beginTransaction().detach(home).commitNow();
        fm.beginTransaction().attach(home).commitNow();
        assertNull(awaitStartedActivity(activity, 500));
    }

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
