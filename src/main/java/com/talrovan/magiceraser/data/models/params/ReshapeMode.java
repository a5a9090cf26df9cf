package com.talrovan.magiceraser.data.models.params;

/** Liquify tool modes (template codes: PUSH 0, BLOAT 1, PINCH 2, SWELL 3, TWIRL 4, RESTORE 5). */
public enum ReshapeMode {
    /**
     * Keep this order: the template codes in the class comment match these ordinals.
     */
    PUSH, BLOAT, PINCH, SWELL, TWIRL, RESTORE
}
