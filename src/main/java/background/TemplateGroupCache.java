package background;

import android.graphics.Bitmap;

/** The cut-out that the template group preview shows the templates with. */
public final class TemplateGroupCache {
    private static final TemplateGroupCache INSTANCE = new TemplateGroupCache();

    /**
     * One cut-out for the whole process. Each setCutout replaces it, and it is null until first
     * set.
     */
    private Bitmap cutout;

    private TemplateGroupCache() {
    }

    public static TemplateGroupCache getInstance() {
        return INSTANCE;
    }

    public void setCutout(Bitmap cutout) {
        this.cutout = cutout;
    }

    public Bitmap getCutout() {
        return cutout;
    }
}
