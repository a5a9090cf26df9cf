/*
 * Keeps undo and redo as two stacks of ControlPointSource snapshots. save pushes the current state
 * before a change and empties redo. undo and redo each push the current state onto the opposite
 * stack and restore the one they pop. Snapshots hold ControlPoint objects built from each point,
 * and restore builds new ones again, so history objects are never shared with the live list.
 */
package pointedit;

import com.talrovan.magiceraser.effects.partialedit.ControlPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Undo and redo of the control points: save before each change. */
public class EditHistory {
    private static final int MAX_STEPS = 50;
    private final Deque<Snapshot> undoStack = new ArrayDeque<>();
    private final Deque<Snapshot> redoStack = new ArrayDeque<>();

    /** Copies of the points and the index of the selected one (-1 for none). */
    private static final class Snapshot {
        final List<ControlPoint> points = new ArrayList<>();
        final int selected;

        Snapshot(ControlPointSource source) {
            for (ControlPoint p : source.points) points.add(new ControlPoint(p));
            // indexOf gives -1 when nothing is selected, and restore maps -1 back to null.
            selected = source.points.indexOf(source.selected);
        }

        void restore(ControlPointSource source) {
            source.points.clear();
            for (ControlPoint p : points) source.points.add(new ControlPoint(p));
            source.selected = selected >= 0 ? source.points.get(selected) : null;
        }
    }

    public void save(ControlPointSource source) {
        undoStack.push(new Snapshot(source));
        while (undoStack.size() > MAX_STEPS) undoStack.removeLast();
        // A fresh change makes the old redo states unreachable, so they are discarded.
        redoStack.clear();
    }

    public boolean hasUndo() {
        return !undoStack.isEmpty();
    }

    public boolean hasRedo() {
        return !redoStack.isEmpty();
    }

    public void undo(ControlPointSource source) {
        if (undoStack.isEmpty()) return;
        // The current state goes onto redo before the restore, so redo can return to it.
        redoStack.push(new Snapshot(source));
        undoStack.pop().restore(source);
    }

    public void redo(ControlPointSource source) {
        if (redoStack.isEmpty()) return;
        undoStack.push(new Snapshot(source));
        redoStack.pop().restore(source);
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
