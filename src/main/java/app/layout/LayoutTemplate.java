/*
 * Named set of normalized cells plus a declared photo count.
 */
package app.layout;

import java.util.List;

/**
 * Describes a template with a predefined set of normalized cells.
 */
public class LayoutTemplate {
    private final String name;
    private final int count;
    private final List<NormalizedRect> cells;

    public LayoutTemplate(String name, int count, List<NormalizedRect> cells) {
        this.name = name;
        // Count and list are stored as given, without checks. CollageLayouter sizes its work from
        // the cell list, not from count.
        this.count = count;
        this.cells = cells;
    }

    public List<NormalizedRect> getCells() {
        return cells;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
