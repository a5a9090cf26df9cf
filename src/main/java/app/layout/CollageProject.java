/*
 * Bundles the settings, layout template and photo list that CollageLayouter reads. References are
 * kept as passed, and only the layout can be replaced afterwards.
 */
package app.layout;

import java.util.List;

/**
 * Holds all data required to render a collage.
 */
public class CollageProject {
    private CollageSettings settings;
    private LayoutTemplate layout;
    private List<PhotoSlot> items;

    public CollageProject(CollageSettings settings, LayoutTemplate layout, List<PhotoSlot> items) {
        this.settings = settings;
        this.layout = layout;
        // The items list is not copied, so changes made through the caller's list appear here.
        this.items = items;
    }

    public CollageSettings getSettings() {
        return settings;
    }

    public List<PhotoSlot> getItems() {
        return items;
    }

    public LayoutTemplate getLayout() {
        return layout;
    }
    public void setLayout(LayoutTemplate layout) {
        this.layout = layout;
    }
}
