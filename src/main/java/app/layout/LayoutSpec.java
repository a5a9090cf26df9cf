/*
 * Preset layout description that pairs normalized cells with a target aspect ratio and a fitted
 * flag, and converts into a LayoutTemplate.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a layout preset that may keep a fixed aspect ratio.
 */
public class LayoutSpec {
    private final String name;
    private final int count;
    private final AspectRatio ratio;
    private final boolean fitted;
    private final List<NormalizedRect> cellSpecs;

    public LayoutSpec(String name, int count, AspectRatio ratio, boolean fitted, List<NormalizedRect> cellSpecs) {
        this.name = name;
        // The count is forced into the range 2 to 12, whatever the number of cells supplied.
        this.count = Math.min(Math.max(2, count), 12);
        this.ratio = ratio;
        this.fitted = fitted;
        // The list is copied here and copied again by toTemplate, so later changes to the caller's
        // list or to a template's list never reach this spec.
        this.cellSpecs = cellSpecs == null ? new ArrayList<>() : new ArrayList<>(cellSpecs);
    }

    public String getName() {
        return name;
    }

    public AspectRatio getRatio() {
        return ratio;
    }

    public boolean isFitted() {
        return fitted;
    }


    public LayoutTemplate toTemplate() {
        return new LayoutTemplate(name, count, new ArrayList<>(cellSpecs));
    }
}
