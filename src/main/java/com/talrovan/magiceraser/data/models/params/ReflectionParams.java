/*
 * Holds a layer's mirror-reflection settings. Values can be copied into an existing instance or
 * duplicated, and equality and hash are both handled by the Values helpers for this class.
 */
package com.talrovan.magiceraser.data.models.params;

import com.talrovan.magiceraser.data.models.Values;

/** Mirror reflection under a layer: gradient and opacity 0-100, distance -20..100. */
public class ReflectionParams implements Cloneable {
    public boolean enabled;
    /**
     * Gradient and opacity both start at the midpoint, 50, of their 0-100 range.
     */
    public float gradient = 50f;
    public float opacity = 50f;
    public float distance;

    /**
     * Overwrites this instance in place, so holders of this object see the new values. A null
     * source is ignored and leaves every field unchanged.
     */
    public void copyValue(ReflectionParams other) {
        if (other == null) return;
        enabled = other.enabled;
        gradient = other.gradient;
        opacity = other.opacity;
        distance = other.distance;
    }

    @Override
    public ReflectionParams clone() {
        try {
            // A shallow copy is enough because all four fields are primitives.
            return (ReflectionParams) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReflectionParams && Values.fieldsEqual(ReflectionParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(ReflectionParams.class, this);
    }
}
