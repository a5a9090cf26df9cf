package com.talrovan.magiceraser.activities;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.views.RemoveCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoveActivityTest {

    @Test
    public void opensPhoto() throws Exception {
        RemoveActivity activity = Robolectric.buildActivity(RemoveActivity.class, intentFor(photo())).setup().get();
        RemoveCanvas canvas = activity.findViewById(R.id.remove_canvas);
        waitFor(() -> canvas.getImageBitmap() != null);
        assertNotNull(canvas.getImageBitmap());
    }

    static Intent intentFor(Uri uri) {
        return new Intent(RuntimeEnvironment.getApplication(), RemoveActivity.class).putExtra("data", uri);
    }

    /** A white 200x100 photo with a red 40x40 square at (120, 30). */
    static Uri photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(Color.RED);
        c.drawRect(120, 30, 160, 70, p);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
