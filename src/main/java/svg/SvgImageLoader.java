/*
 * Adds SVG support to Glide on first use. The first call to with registers a transcoder from SVG
 * to PictureDrawable and appends a decoder from InputStream to SVG, and the synchronized static
 * flag keeps later calls from registering them again. Every call then returns Glide's request
 * manager for the context.
 */
package svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/** Glide with SVG decoding (AndroidSVG) registered: {@code with(context).as(PictureDrawable.class).load(url)}. */
public final class SvgImageLoader {
    private static boolean registered;

    private SvgImageLoader() {
    }

    public static synchronized RequestManager with(Context context) {
        if (!registered) {
            Glide.get(context).getRegistry()
                    .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                    .append(InputStream.class, SVG.class, new SvgDecoder());
            registered = true;
        }
        return Glide.with(context);
    }
}
