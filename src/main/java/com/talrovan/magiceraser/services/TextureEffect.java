package com.talrovan.magiceraser.services;

/** Texture overlays an image layer can carry; templates name them by code (only NONE is known to this build). */
public final class TextureEffect {
    private TextureEffect() {}

    public enum TextureType {
        NONE(0);

        /**
         * The number templates use to name this texture; NONE is 0.
         */
        private final int code;

        TextureType(int code) { this.code = code; }

        public int getCode() { return code; }
    }
}
