package com.talrovan.magiceraser.models;

import java.util.ArrayDeque;
import java.util.Deque;

/** Undo/redo steps: the undo stack always holds the initial step at its bottom and the current one on top. */
public class History<T> {
    public final T initial;
    public final Deque<T> undoStack = new ArrayDeque<>();
    public final Deque<T> redoStack = new ArrayDeque<>();

    public History(T initial) {
        this.initial = initial;
        // The initial step is pushed first and canUndo needs more than one entry, so it is never
        // undone.
        undoStack.add(initial);
    }

    public boolean canUndo() {
        return undoStack.size() > 1;
    }

    public void push(T item) {
        undoStack.add(item);
        // A new step drops every redo step.
        redoStack.clear();
    }

    public T current() {
        // add() appends at the end, so the last element is the top.
        return undoStack.getLast();
    }
}
