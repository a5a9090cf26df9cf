package com.talrovan.magiceraser.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.standin.StandInServer;
import com.talrovan.magiceraser.utils.AppContext;
import com.talrovan.magiceraser.utils.FontManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server on a free localhost port, points the app at it, and resets the app's singletons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StandInTestBase {
    protected StandInServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        // Lets AWT classes work without a display.
        System.setProperty("java.awt.headless", "true");
        // Port 0 lets the system pick a free port.
        server = new StandInServer().start(0);
        // Set before the singletons are rebuilt, so they see this test's server.
        System.setProperty(ServerUrlRewriter.PROPERTY, server.getBaseUrl());
        // Dropping the instances makes each test start signed out, with a fresh queue.
        for (Class<?> c : new Class<?>[]{NetworkQueueManager.class, AuthManager.class, IntegrityManager.class}) {
            setStatic(c, "instance", null);
        }
        // Cached catalogues from an earlier test would otherwise answer without contacting the
        // server.
        setStatic(FrameTemplateService.class, "cachedGroups", null);
        setStatic(TemplateRepository.class, "cachedTemplates", null);
        setStatic(FontManager.class, "instance", null);
        // FileProvider keeps each authority's roots statically: forget the previous test's cache directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Stops the queue's threads before the server, so no late reply lands in the next test.
        NetworkQueueManager.getInstance().getQueue().stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // A 20 s wall-clock limit. idleMainLooper runs only tasks already due, and the sleep gives
        // background threads time to progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps the editor's Save and decodes the PNG that it wrote to the gallery. */
    protected static Bitmap saveToGallery(AppCompatActivity editor) throws InterruptedException {
        return saveToGallery(editor, () -> editor.findViewById(R.id.btn_save).performClick());
    }

    /** Runs the tap that saves, and decodes the PNG that the screen wrote to the gallery. */
    protected static Bitmap saveToGallery(AppCompatActivity screen, Runnable tapSave) throws InterruptedException {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first image inserted through the shadow resolver gets id 1, so the saved bytes land
        // in this stream.
        shadowOf(screen.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        tapSave.run();
        // The save sheet appears only after writing, so waiting for it means the bytes are
        // complete.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("SaveBottomSheet") != null);
        return BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
    }

    /** Writes the bitmap as a PNG into the app's cache directory. */
    public static Uri save(Bitmap b, String name) throws Exception {
        File file = new File(AppContext.get().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Reflection on a static field, hence the null target.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
