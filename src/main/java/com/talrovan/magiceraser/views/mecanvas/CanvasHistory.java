package com.talrovan.magiceraser.views.mecanvas;

import com.talrovan.magiceraser.data.models.materials.DrawBoard;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo steps of the canvas: board snapshots taken before each change. A checkpoint (e.g. a reshape
 * session) is one labelled step: while it is open, the changes inside it add no steps of their own.
 */
public final class CanvasHistory {
    /**
     * Beyond 30 steps, the oldest are dropped.
     */
    private static final int MAX_STEPS = 30;
    private final MECanvas canvas;
    private final Deque<Entry> undoStack = new ArrayDeque<>();
    private String openCheckpoint;

    /** One step: the board before it and its label (null for plain steps). */
    public static final class Entry {
        final DrawBoard board;
        private final String label;

        Entry(DrawBoard board, String label) {
            this.board = board;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    CanvasHistory(MECanvas canvas) {
        this.canvas = canvas;
    }

    void push(DrawBoard snapshot) {
        // While a checkpoint is open, steps are not recorded. Its own entry already holds the
        // board from before the session.
        if (openCheckpoint == null) add(new Entry(snapshot, null));
    }

    /** Keeps the canvas's board as it is now, before a change. */
    public void saveState() {
        push(canvas.getCurrentDrawBoard().clone());
    }

    public void beginCheckpoint(String label) {
        // Checkpoints do not nest, and a begin while one is open is ignored.
        if (openCheckpoint != null) return;
        add(new Entry(canvas.getCurrentDrawBoard().clone(), label));
        openCheckpoint = label;
    }

    public void endCheckpoint(String label) {
        // Only the label that opened the checkpoint closes it. Any other label leaves it open.
        if (label.equals(openCheckpoint)) openCheckpoint = null;
    }

    public Entry getLastEntry() {
        return undoStack.peek();
    }

    /** Puts the board before the last step back on the canvas and returns it, or null when there is none. */
    public DrawBoard undo() {
        // There is no redo: the entry is removed from the stack as it is restored.
        Entry entry = undoStack.poll();
        if (entry == null) return null;
        canvas.restoreBoard(entry.board);
        return entry.board;
    }

    private void add(Entry entry) {
        undoStack.push(entry);
        while (undoStack.size() > MAX_STEPS) undoStack.removeLast();
    }
}
