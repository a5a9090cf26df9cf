package com.talrovan.magiceraser.data.models.features;

/** Marks a material whose edges can be dragged to scale it (vector shapes, gradients). */
public interface CanScaleEdge {
}
