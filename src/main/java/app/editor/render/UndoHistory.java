/*
 * Keeps an editor state's undo and redo history as two stacks of snapshots taken and put back
 * through a StateAccessor. The caller must call push before each change. Undo and redo each save
 * the current state onto the opposite stack before restoring, so the two stay symmetric.
 */
package app.editor.render;

import java.util.ArrayDeque;
import java.util.Deque;

/** Undo and redo of an editor's state by snapshots: push before each change. */
public class UndoHistory<S, T> {

    /** Takes and puts back snapshots of the state. */
    public interface StateAccessor<S, T> {
        T snapshot(S state);

        void restore(S state, T snapshot);
    }

    /**
     * The undo stack holds at most this many snapshots. Once 51 are pushed, the oldest is dropped.
     */
    private static final int MAX_STEPS = 50;
    private final StateAccessor<S, T> accessor;
    private final Deque<T> undoStack = new ArrayDeque<>();
    private final Deque<T> redoStack = new ArrayDeque<>();

    public UndoHistory(StateAccessor<S, T> accessor) {
        this.accessor = accessor;
    }

    public void push(S state) {
        undoStack.push(accessor.snapshot(state));
        while (undoStack.size() > MAX_STEPS) undoStack.removeLast();
        // A new change invalidates any undone steps, so they can no longer be redone.
        redoStack.clear();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo(S state) {
        if (undoStack.isEmpty()) return;
        // The snapshot is taken before restore. Taken after it, the snapshot would hold the
        // restored state and redo would lose the current one.
        redoStack.push(accessor.snapshot(state));
        accessor.restore(state, undoStack.pop());
    }

    public void redo(S state) {
        if (redoStack.isEmpty()) return;
        // Mirrors undo: the current state goes back onto the undo stack before the redo snapshot
        // is restored.
        undoStack.push(accessor.snapshot(state));
        accessor.restore(state, redoStack.pop());
    }

    public void clear() {
        undoStack.clear();
        redoStack.clear();
    }
}
