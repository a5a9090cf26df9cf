/*
 * Describes one liquify stroke as seven plain public fields. Jackson builds instances through the
 * annotated constructor, which maps each JSON property to its field. Clones are field-wise copies,
 * and equality and hash are handled by the Values helpers.
 */
package com.talrovan.magiceraser.data.models.params;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.talrovan.magiceraser.data.models.Values;

/** One liquify stroke in normalized image coordinates: centre, displacement, radius, strength and mode. */
public class ReshapeStroke implements Cloneable {
    public float centerX;
    public float centerY;
    public float deltaX;
    public float deltaY;
    public float radius;
    public float strength;
    public ReshapeMode mode;

    /**
     * Jackson creates strokes through this constructor and matches each argument by its JSON
     * property name. Renaming a property therefore changes which saved key fills it.
     */
    @JsonCreator
    public ReshapeStroke(@JsonProperty("centerX") float centerX, @JsonProperty("centerY") float centerY,
                         @JsonProperty("deltaX") float deltaX, @JsonProperty("deltaY") float deltaY,
                         @JsonProperty("radius") float radius, @JsonProperty("strength") float strength,
                         @JsonProperty("mode") ReshapeMode mode) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.radius = radius;
        this.strength = strength;
        // A missing or null mode falls back to PUSH, so a stroke read from JSON without "mode"
        // behaves as a push stroke.
        this.mode = mode != null ? mode : ReshapeMode.PUSH;
    }

    @Override
    public ReshapeStroke clone() {
        try {
            // A shallow copy is enough because the fields are primitives and an enum constant.
            return (ReshapeStroke) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReshapeStroke && Values.fieldsEqual(ReshapeStroke.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(ReshapeStroke.class, this);
    }
}
