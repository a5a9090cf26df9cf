package com.talrovan.magiceraser.data.models.materials;

/** The transparency checkerboard drawn under a board; not a user layer. */
public class ChessBoardMaterial extends MaterialBase {
    @Override
    public ChessBoardMaterial clone() {
        // No fields of its own: the clone only narrows the return type.
        return (ChessBoardMaterial) super.clone();
    }
}
