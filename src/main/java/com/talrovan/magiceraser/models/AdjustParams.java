/*
 * Holds thirteen colour adjustments as plain int fields, and Jackson reads and writes these fields
 * directly because the annotation hides every getter and setter from it, so renaming a field
 * changes its JSON key. clone gives an independent copy, since every field is a primitive. equals
 * and hashCode both hand the comparison to Values with AdjustParams.class, which keeps the two
 * methods consistent with each other.
 */
package com.talrovan.magiceraser.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import com.talrovan.magiceraser.data.models.Values;

/** Colour adjustments on a 0-100 scale; the defaults are the neutral values the template parser maps 0 to. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AdjustParams implements Cloneable {
    /**
     * Most defaults sit at 50, the middle of the 0-100 scale; highLight starts at the top and
     * shadow at the bottom.
     */
    private int brightness = 50;
    private int exposure = 50;
    private int contrast = 50;
    private int saturation = 50;
    private int highLight = 100;
    /**
     * No initializer is given, so shadow starts at Java's default of 0.
     */
    private int shadow;
    private int temperature = 50;
    private int sharpen = 50;
    private int vignette = 50;
    private int tint = 50;
    private int fade = 50;
    private int grain = 50;
    private int ambiance = 50;

    /**
     * None of the setters clamp, so a value outside 0-100 is stored as given.
     */
    public int getBrightness() { return brightness; }
    public void setBrightness(int v) { brightness = v; }
    public int getExposure() { return exposure; }
    public void setExposure(int v) { exposure = v; }
    public int getContrast() { return contrast; }
    public void setContrast(int v) { contrast = v; }
    public int getSaturation() { return saturation; }
    public void setSaturation(int v) { saturation = v; }
    public int getHighLight() { return highLight; }
    public void setHighLight(int v) { highLight = v; }
    public int getShadow() { return shadow; }
    public void setShadow(int v) { shadow = v; }
    public int getTemperature() { return temperature; }
    public void setTemperature(int v) { temperature = v; }
    public int getSharpen() { return sharpen; }
    public void setSharpen(int v) { sharpen = v; }
    public int getVignette() { return vignette; }
    public void setVignette(int v) { vignette = v; }
    public int getTint() { return tint; }
    public void setTint(int v) { tint = v; }
    public int getFade() { return fade; }
    public void setFade(int v) { fade = v; }
    public int getGrain() { return grain; }
    public void setGrain(int v) { grain = v; }
    public int getAmbiance() { return ambiance; }
    public void setAmbiance(int v) { ambiance = v; }

    @Override
    public AdjustParams clone() {
        try {
            // Object.clone copies every field, and since all of them are ints the copy shares no
            // state with the original.
            return (AdjustParams) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also makes equals return false for null before Values is called.
        return o instanceof AdjustParams && Values.fieldsEqual(AdjustParams.class, this, o);
    }

    @Override
    public int hashCode() {
        // This passes the same class argument as equals; keep the two calls matched so that equal
        // objects hash alike.
        return Values.fieldsHash(AdjustParams.class, this);
    }
}
