package com.talrovan.magiceraser;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;


import com.talrovan.magiceraser.activities.HomeActivity;
import com.talrovan.magiceraser.services.StandInTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start here: with the stand-in server running, launches the manifest's launcher activity,
 * prints the view tree of the first screen and writes a PNG of it to target/start.png.
 */
public class StartTest extends StandInTestBase {

    @Test
    public void launcherIntentShowsHomeActivity() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talrovan.magiceraser");
        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertTrue(home instanceof HomeActivity);
        // 300 rounds of about 10 ms give the server about 3 seconds to answer. Idling each round
        // runs the callbacks its replies post.
        for (int i = 0; i < 300; i++) {  // let the catalogues arrive from the stand-in server
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        View root = home.getWindow().getDecorView();
        // Uses fixed phone-sized bounds so the printed tree and the PNG do not depend on the
        // default display.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder tree = new StringBuilder();
        dump(root, "", tree);
        System.out.print(tree);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // Views without an id print no name, since getResourceEntryName needs a real resource id.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        out.append(indent).append(view.getClass().getSimpleName()).append(id)
                .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }
}
