package com.talrovan.magiceraser.data.models.materials.features;

/** Marks a material that takes partial (control-point) edits. */
public interface CanPartialEdit {
}
