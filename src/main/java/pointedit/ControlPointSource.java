package pointedit;

import com.talrovan.magiceraser.effects.partialedit.ControlPoint;

import java.util.ArrayList;
import java.util.List;

/** The control points of a partial-edit session and the selected one; at most MAX_POINTS points. */
public class ControlPointSource {
    public static final int MAX_POINTS = 8;

    /**
     * Public and mutable; selected must be one of these entries or null, since EditHistory stores
     * its index.
     */
    public final List<ControlPoint> points = new ArrayList<>();
    public ControlPoint selected;

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public boolean canAddPoint() {
        return points.size() < MAX_POINTS;
    }

    /** Adds a point at normalized image coordinates and selects it. */
    public ControlPoint addPoint(float x, float y) {
        ControlPoint point = new ControlPoint();
        point.posX = x;
        point.posY = y;
        points.add(point);
        selected = point;
        return point;
    }

    /** Removes the selected point; the last remaining point becomes selected. */
    public void removeSelected() {
        if (selected == null) return;
        points.remove(selected);
        // The last point, not a neighbour, gets selected; null once none remain.
        selected = points.isEmpty() ? null : points.get(points.size() - 1);
    }
}
