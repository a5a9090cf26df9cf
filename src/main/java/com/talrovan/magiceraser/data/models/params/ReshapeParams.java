/*
 * Keeps a layer's liquify state: the committed strokes, a separate list of preview strokes, and an
 * enabled flag that adding a stroke turns on. Clones copy both lists stroke by stroke, and
 * equality and hash are handled by the Values helpers.
 */
package com.talrovan.magiceraser.data.models.params;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.talrovan.magiceraser.data.models.Values;

import java.util.ArrayList;
import java.util.List;

/** Liquify state of an image layer: the committed strokes plus the strokes of a live preview. */
public class ReshapeParams implements Cloneable {
    public List<ReshapeStroke> strokes = new ArrayList<>();
    /**
     * Marked transient, so Java serialization does not write this list.
     */
    public transient List<ReshapeStroke> previewStrokes = new ArrayList<>();
    public boolean enabled;

    /**
     * Clears both lists and the flag, so a reset layer reports no renderable data.
     */
    public void reset() {
        strokes.clear();
        previewStrokes.clear();
        enabled = false;
    }

    /**
     * A null stroke is ignored. Any real stroke turns the flag on, even when reset() had turned it
     * off.
     */
    public void append(ReshapeStroke stroke) {
        if (stroke == null) return;
        strokes.add(stroke);
        enabled = true;
    }

    @JsonIgnore
    public boolean hasCommittedRenderableData() {
        // True only when the flag is set and at least one committed stroke exists. Preview strokes
        // alone never make this true.
        return enabled && !strokes.isEmpty();
    }

    @Override
    public ReshapeParams clone() {
        try {
            // Both lists are rebuilt with cloned strokes, so changing a stroke in the copy leaves
            // the original untouched.
            ReshapeParams copy = (ReshapeParams) super.clone();
            copy.strokes = new ArrayList<>();
            for (ReshapeStroke s : strokes) copy.strokes.add(s.clone());
            copy.previewStrokes = new ArrayList<>();
            for (ReshapeStroke s : previewStrokes) copy.previewStrokes.add(s.clone());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReshapeParams && Values.fieldsEqual(ReshapeParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(ReshapeParams.class, this);
    }
}
