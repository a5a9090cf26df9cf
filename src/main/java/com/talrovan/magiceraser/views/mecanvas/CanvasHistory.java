package com.talrovan.magiceraser.views.mecanvas;

import com.talrovan.magiceraser.data.models.materials.DrawBoard;

import java.util.ArrayDeque;
import java.util.Deque;

/** Undo steps of the canvas: board snapshots taken before each gesture that changed the board. */
final class CanvasHistory {
    private static final int MAX_STEPS = 30;
    private final Deque<DrawBoard> undoStack = new ArrayDeque<>();

    void push(DrawBoard snapshot) {
        undoStack.push(snapshot);
        while (undoStack.size() > MAX_STEPS) undoStack.removeLast();
    }

    /** The board before the last step, or null when there is none. */
    DrawBoard undo() {
        return undoStack.poll();
    }
}
