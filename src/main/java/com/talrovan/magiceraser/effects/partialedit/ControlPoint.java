/*
 * Describes one local adjustment point: position, scope and eight intensities. A Param value names
 * each intensity, and the get and set methods route it to its field. Setting an intensity also
 * records which parameter changed last, and shortLabel uses that record for the marker text.
 * Clones go through the copy constructor.
 */
package com.talrovan.magiceraser.effects.partialedit;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.talrovan.magiceraser.data.models.Values;

/** A local-adjustment point: position (normalized), scope (radius) and one intensity (-1..1) per parameter. */
public class ControlPoint implements Cloneable {
    /**
     * The declaration order is used as an index: PartialEditEffect stores each intensity at
     * ordinal slot i*8+ordinal, and its shader reads the same slot. Reordering or adding constants
     * changes that layout.
     */
    public enum Param { BRIGHTNESS, CONTRAST, SATURATION, VIBRANCE, HIGHLIGHT, SHADOW, TEMPERATURE, TINT }

    public float posX;
    public float posY;
    /**
     * The scope starts at 0.5. PartialEditEffect turns it into a falloff radius of half the scope.
     */
    public float scope = 0.5f;
    public float brightness;
    public float contrast;
    public float saturation;
    public float vibrance;
    public float highlight;
    public float shadow;
    public float temperature;
    public float tint;
    public Param lastChanged;

    public ControlPoint() {}

    /**
     * Copies every field one by one, including lastChanged. A field added to the class must also
     * be added here, or clones lose it.
     */
    public ControlPoint(ControlPoint other) {
        posX = other.posX;
        posY = other.posY;
        scope = other.scope;
        brightness = other.brightness;
        contrast = other.contrast;
        saturation = other.saturation;
        vibrance = other.vibrance;
        highlight = other.highlight;
        shadow = other.shadow;
        temperature = other.temperature;
        tint = other.tint;
        lastChanged = other.lastChanged;
    }

    public float intensityFor(Param param) {
        switch (param) {
            case BRIGHTNESS: return brightness;
            case CONTRAST: return contrast;
            case SATURATION: return saturation;
            case VIBRANCE: return vibrance;
            case HIGHLIGHT: return highlight;
            case SHADOW: return shadow;
            case TEMPERATURE: return temperature;
            // With the current eight constants, only TINT reaches the default branch.
            default: return tint;
        }
    }

    public void setIntensityFor(Param param, float value) {
        switch (param) {
            case BRIGHTNESS: brightness = value; break;
            case CONTRAST: contrast = value; break;
            case SATURATION: saturation = value; break;
            case VIBRANCE: vibrance = value; break;
            case HIGHLIGHT: highlight = value; break;
            case SHADOW: shadow = value; break;
            case TEMPERATURE: temperature = value; break;
            default: tint = value; break;
        }
        // Recorded even when the value does not change, so setting 0 still marks the parameter as
        // last changed.
        lastChanged = param;
    }

    public void resetAdjustments() {
        for (Param p : Param.values()) setIntensityFor(p, 0f);
        // The loop leaves lastChanged at TINT, the last constant, so it is cleared afterwards to
        // make the point read as untouched again.
        lastChanged = null;
    }

    /** The marker label: the initial of the last changed parameter, or "+" for an untouched point. */
    public char shortLabel() {
        // For example, after setIntensityFor(CONTRAST, 0.3f) the label is 'C'. SATURATION and
        // SHADOW both give 'S'.
        return lastChanged != null ? lastChanged.name().charAt(0) : '+';
    }

    @JsonIgnore
    @Override
    public ControlPoint clone() {
        // Built with the copy constructor rather than Object.clone, so no
        // CloneNotSupportedException can occur.
        return new ControlPoint(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlPoint && Values.fieldsEqual(ControlPoint.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(ControlPoint.class, this);
    }
}
