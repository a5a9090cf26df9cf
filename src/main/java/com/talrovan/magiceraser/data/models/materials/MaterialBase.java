/*
 * Forms the base of every layer kind and defines the pattern the subclasses follow. clone takes a
 * shallow copy and then replaces the mutable parameter objects, and each subclass calls it before
 * copying its own. equals checks the exact class and this class's fields, and subclasses add
 * theirs with && in the same order. Jackson reads and writes fields directly rather than getters
 * or setters, leaves null fields out, and records the subtype name under "kind".
 */
package com.talrovan.magiceraser.data.models.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import com.talrovan.magiceraser.data.models.Values;
import com.talrovan.magiceraser.data.models.params.VisibleParams;
import com.talrovan.magiceraser.models.AdjustParams;

import java.util.UUID;

/**
 * One layer of a {@link DrawBoard}. Materials are values: {@link #clone()} copies deeply (undo snapshots) and
 * {@link #equals(Object)} compares content, id included (change detection). JSON names the kind in "kind".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
        // Saved JSON carries these names, and reading it back looks a class up by the same name.
        @JsonSubTypes.Type(value = ImageMaterial.class, name = "image"),
        @JsonSubTypes.Type(value = CollageImageMaterial.class, name = "collageImage"),
        @JsonSubTypes.Type(value = BrushMaterial.class, name = "brush"),
        @JsonSubTypes.Type(value = TextMaterial.class, name = "text"),
        @JsonSubTypes.Type(value = ColorMaterial.class, name = "color"),
        @JsonSubTypes.Type(value = GradientMaterial.class, name = "gradient"),
        @JsonSubTypes.Type(value = VectorShapeMaterial.class, name = "vector"),
        @JsonSubTypes.Type(value = ChessBoardMaterial.class, name = "chessBoard")
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class MaterialBase implements Cloneable {
    // Every new instance gets a random id; clone keeps it, and reading JSON replaces it with the
    // stored one.
    private String id = UUID.randomUUID().toString();
    // Public and declared here, so it counts in equality: the same layer at another index is not
    // equal.
    public int layerIndex;
    private VisibleParams visibleParams = new VisibleParams();
    private AdjustParams adjustParams = new AdjustParams();
    private boolean visible = true;
    private boolean locked;
    private boolean replaceable;
    private boolean foreground;
    private String blendMode = "Normal";
    private float blendIntensity = 1f;

    protected MaterialBase() {}

    protected MaterialBase(int width, int height) {
        visibleParams.width = width;
        visibleParams.height = height;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public VisibleParams getVisibleParams() { return visibleParams; }
    public AdjustParams getAdjustParams() { return adjustParams; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public boolean isReplaceable() { return replaceable; }
    public void setReplaceable(boolean replaceable) { this.replaceable = replaceable; }
    public boolean isForeground() { return foreground; }
    public void setForeground(boolean foreground) { this.foreground = foreground; }
    public String getBlendMode() { return blendMode; }
    public void setBlendMode(String blendMode) { this.blendMode = blendMode; }
    public float getBlendIntensity() { return blendIntensity; }
    public void setBlendIntensity(float blendIntensity) { this.blendIntensity = blendIntensity; }

    @Override
    public MaterialBase clone() {
        try {
            // Strings and primitives can stay shared because they cannot be changed in place; only
            // the two parameter objects need new copies.
            MaterialBase copy = (MaterialBase) super.clone();
            copy.visibleParams = visibleParams.clone();
            copy.adjustParams = adjustParams.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an image never equals a collage image with the same fields,
        // and it guarantees that o has the fields read next.
        return o != null && getClass() == o.getClass() && Values.fieldsEqual(MaterialBase.class, this, o);
    }

    @Override
    public int hashCode() {
        // Subclasses fold this into their own hash as 31 * this + their fields.
        return Values.fieldsHash(MaterialBase.class, this);
    }
}
