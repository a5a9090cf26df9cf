/*
 * Produces the layout choices offered for a given number of photos. buildLayouts first asks
 * LayoutPresets for specs, by ratio when one is given and by count otherwise, and wraps them as
 * options. When that yields nothing, it falls back to buildTemplates, which again tries ratio
 * presets and then builds fixed arrangements in code. All cells are normalized rectangles in the
 * 0–1 square.
 */
package app.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LayoutFactory {

    public static List<LayoutOption> buildLayouts(int count, AspectRatio ratio, AspectRatio fallbackRatio) {
        // Counts below 1 are raised to 1.
        int safeCount = Math.max(1, count);
        List<LayoutSpec> specs = (ratio != null)
                ? LayoutPresets.layoutsFor(safeCount, ratio)
                : LayoutPresets.layoutsForCount(safeCount);
        if (!specs.isEmpty()) {
            List<LayoutOption> options = new ArrayList<>();
            for (LayoutSpec spec : specs) {
                options.add(new LayoutOption(spec.getName(), spec.toTemplate(), spec.getRatio(), spec.isFitted()));
            }
            return options;
        }
        List<LayoutTemplate> templates = buildTemplates(safeCount, ratio);
        // Fallback templates carry the requested ratio, or fallbackRatio when none was given, and
        // are never marked fitted.
        AspectRatio layoutRatio = ratio != null ? ratio : fallbackRatio;
        List<LayoutOption> options = new ArrayList<>();
        for (LayoutTemplate template : templates) {
            options.add(new LayoutOption(template.getName(), template, layoutRatio, false));
        }
        return options;
    }
    /**
     * Without matching presets, counts 1 to 4 get hand-made arrangements and larger counts get a
     * single uniform grid. The lists returned for count 1 and for larger counts are immutable,
     * while the others are new ArrayLists.
     */
    public static List<LayoutTemplate> buildTemplates(int count, AspectRatio ratio) {
        int safeCount = Math.max(1, count);
        if (ratio != null) {
            List<LayoutSpec> specs = LayoutPresets.layoutsFor(safeCount, ratio);
            if (!specs.isEmpty()) {
                List<LayoutTemplate> fromSpecs = new ArrayList<>();
                for (LayoutSpec spec : specs) {
                    fromSpecs.add(spec.toTemplate());
                }
                return fromSpecs;
            }
        }
        List<LayoutTemplate> templates = new ArrayList<>();
        switch (safeCount) {
            case 1:
                return Collections.singletonList(new LayoutTemplate("single", 1,
                        Collections.singletonList(
                                new NormalizedRect(0f, 0f, 1f, 1f)
                        )
                ));
            case 2:
                templates.add(new LayoutTemplate("2_h", 2, buildRowCells(2)));
                templates.add(new LayoutTemplate("2_v", 2, buildColumnCells(2)));
                break;
            case 3:
                templates.add(new LayoutTemplate("3_h", 3, buildRowCells(3)));
                templates.add(new LayoutTemplate("3_v", 3, buildColumnCells(3)));
                List<NormalizedRect> leftBig = new ArrayList<>();
                // The left cell spans two thirds of the width, and the right column splits the
                // remaining third into two halves.
                float leftWidth = 2f / 3f;
                leftBig.add(new NormalizedRect(0f, 0f, leftWidth, 1f));
                leftBig.add(new NormalizedRect(leftWidth, 0f, 1f / 3f, 0.5f));
                leftBig.add(new NormalizedRect(leftWidth, 0.5f, 1f / 3f, 0.5f));
                templates.add(new LayoutTemplate("3_left_big", 3, leftBig));
                List<NormalizedRect> topTwo = new ArrayList<>();
                topTwo.add(new NormalizedRect(0f, 0f, 0.5f, 0.5f));
                topTwo.add(new NormalizedRect(0.5f, 0f, 0.5f, 0.5f));
                topTwo.add(new NormalizedRect(0f, 0.5f, 1f, 0.5f));
                templates.add(new LayoutTemplate("3_top_2", 3, topTwo));
                List<NormalizedRect> bottomTwo = new ArrayList<>();
                bottomTwo.add(new NormalizedRect(0f, 0f, 1f, 0.5f));
                bottomTwo.add(new NormalizedRect(0f, 0.5f, 0.5f, 0.5f));
                bottomTwo.add(new NormalizedRect(0.5f, 0.5f, 0.5f, 0.5f));
                templates.add(new LayoutTemplate("3_bottom_2", 3, bottomTwo));
                break;
            case 4:
                List<NormalizedRect> grid = new ArrayList<>();
                grid.add(new NormalizedRect(0f, 0f, 0.5f, 0.5f));
                grid.add(new NormalizedRect(0.5f, 0f, 0.5f, 0.5f));
                grid.add(new NormalizedRect(0f, 0.5f, 0.5f, 0.5f));
                grid.add(new NormalizedRect(0.5f, 0.5f, 0.5f, 0.5f));
                templates.add(new LayoutTemplate("4_grid", 4, grid));
                List<NormalizedRect> leftBig4 = new ArrayList<>();
                // The left cell takes 60% of the width. The right 40% holds three stacked cells,
                // each a third of the height.
                float leftWidth4 = 0.6f;
                leftBig4.add(new NormalizedRect(0f, 0f, leftWidth4, 1f));
                leftBig4.add(new NormalizedRect(leftWidth4, 0f, 0.4f, 1f / 3f));
                leftBig4.add(new NormalizedRect(leftWidth4, 1f / 3f, 0.4f, 1f / 3f));
                leftBig4.add(new NormalizedRect(leftWidth4, 2f / 3f, 0.4f, 1f / 3f));
                templates.add(new LayoutTemplate("4_left_big", 4, leftBig4));
                List<NormalizedRect> topBig4 = new ArrayList<>();
                topBig4.add(new NormalizedRect(0f, 0f, 1f, 0.5f));
                topBig4.add(new NormalizedRect(0f, 0.5f, 1f / 3f, 0.5f));
                topBig4.add(new NormalizedRect(1f / 3f, 0.5f, 1f / 3f, 0.5f));
                topBig4.add(new NormalizedRect(2f / 3f, 0.5f, 1f / 3f, 0.5f));
                templates.add(new LayoutTemplate("4_top_big", 4, topBig4));
                break;
            default:
                // More than six photos use three columns, and five or six use two. Example: 7
                // gives a grid named grid_3x3 whose last row holds one cell and two empty slots.
                int cols = safeCount > 6 ? 3 : 2;
                return Collections.singletonList(buildGrid(safeCount, cols));
        }
        return templates;
    }

    /**
     * Fills cells row by row, left to right, each 1/columns wide and 1/rows tall. When count is
     * not a multiple of columns, the rest of the last row is left empty. The name records columns,
     * then rows.
     */
    public static LayoutTemplate buildGrid(int count, int columns) {
        int safeCount = Math.max(1, count);
        int safeCols = Math.max(1, columns);
        int rows = (int) Math.ceil(safeCount / (double) safeCols);
        float cellWidth = 1f / safeCols;
        float cellHeight = 1f / Math.max(1, rows);
        List<NormalizedRect> cells = new ArrayList<>();
        for (int i = 0; i < safeCount; i++) {
            int row = i / safeCols;
            int col = i % safeCols;
            float normalizedX = col * cellWidth;
            float normalizedY = row * cellHeight;
            cells.add(new NormalizedRect(normalizedX, normalizedY, cellWidth, cellHeight));
        }
        return new LayoutTemplate("grid_" + safeCols + "x" + rows, safeCount, cells);
    }


    /**
     * Side-by-side, full-height strips of equal width, used for the _h templates.
     */
    private static List<NormalizedRect> buildRowCells(int count) {
        List<NormalizedRect> cells = new ArrayList<>();
        float width = 1f / count;
        for (int i = 0; i < count; i++) {
            cells.add(new NormalizedRect(width * i, 0f, width, 1f));
        }
        return cells;
    }
    /**
     * Full-width strips stacked top to bottom, used for the _v templates.
     */
    private static List<NormalizedRect> buildColumnCells(int count) {
        List<NormalizedRect> cells = new ArrayList<>();
        float height = 1f / count;
        for (int i = 0; i < count; i++) {
            cells.add(new NormalizedRect(0f, height * i, 1f, height));
        }
        return cells;
    }
}
