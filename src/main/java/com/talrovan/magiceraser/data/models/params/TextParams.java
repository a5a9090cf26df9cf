package com.talrovan.magiceraser.data.models.params;

import com.talrovan.magiceraser.data.models.Values;

/**
 * Text content and style. gravity: 0 left, 1 center, 2 right. fillType: 0 colour, 1 image, 2 gradient.
 * backgroundShape: 0 rect, 1 pill, 2 round, 3 ring. fontStyle: regular, bold, italic, bold_italic.
 */
public class TextParams implements Cloneable {
    public String text = "";
    public String fontName;
    public String fontSetName;
    public String fileName;
    public String folderName;
    public String fontStyle = "regular";
    public Float fontSize;

    public int textColor = 0xFF000000;
    public int fillType;
    public String thumbUrl;
    public String imageUrl;
    public int[] gradientColors = new int[0];
    public float[] gradientPositions = new float[0];
    public float gradientAngle;

    public float letterSpacing;
    public float lineSpacing;
    public int gravity = 1;
    public boolean curveEnabled;
    public int curve;
    public boolean underline;
    public boolean strikethrough;

    public int backgroundColor;
    public float backgroundOpacity = 1f;
    public float backgroundRadius;
    public float backgroundPaddingTop;
    public int backgroundShape;

    public int textVersion;
    public boolean isDefTextContent;

    @Override
    public TextParams clone() {
        try {
            TextParams copy = (TextParams) super.clone();
            copy.gradientColors = gradientColors != null ? gradientColors.clone() : null;
            copy.gradientPositions = gradientPositions != null ? gradientPositions.clone() : null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextParams && Values.fieldsEqual(TextParams.class, this, o);
    }

    @Override
    public int hashCode() {
        return Values.fieldsHash(TextParams.class, this);
    }
}
