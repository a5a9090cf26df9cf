package com.talrovan.magiceraser.models;

/** Why an image could not be generated. */
public enum GenerateError {
    UNKNOWN_ERROR,
    /**
     * The two NON_SAFE values tell a rejected prompt apart from a rejected image.
     */
    NON_SAFE_PROMPT,
    NON_SAFE_IMAGE
}
