/*
 * Models a photo or sticker layer: its pixel source, where it came from, and every edit that
 * adjusts it. setSource also resizes the layer to the source bitmap, while
 * setSourcePreserveGeometry keeps the current size. applyReplaceResets clears edits that are bound
 * to the old pixels and keeps look settings such as shadow, reflection, HSL, texture and filter.
 * clone deep-copies every parameter object and control point. equals and hashCode compare all of
 * the fields declared here after MaterialBase's checks.
 */
package com.talrovan.magiceraser.data.models.materials;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import com.talrovan.magiceraser.data.models.Values;
import com.talrovan.magiceraser.data.models.materials.features.CanPartialEdit;
import com.talrovan.magiceraser.data.models.params.ReflectionParams;
import com.talrovan.magiceraser.data.models.params.ReshapeParams;
import com.talrovan.magiceraser.data.models.params.ShadowParams;
import com.talrovan.magiceraser.data.models.sources.image.BitmapSource;
import com.talrovan.magiceraser.data.models.sources.image.ImageSource;
import com.talrovan.magiceraser.effects.hsl.HslParams;
import com.talrovan.magiceraser.effects.partialedit.ControlPoint;
import com.talrovan.magiceraser.models.CropParams;
import com.talrovan.magiceraser.services.TextureEffect;

import java.util.ArrayList;
import java.util.List;

/** A photo or sticker layer: its source, URLs, crop, shadow, reflection, reshape, colour and partial edits. */
public class ImageMaterial extends MaterialBase implements CanPartialEdit {
    /**
     * May be null, in which case getBitmap returns null.
     */
    private ImageSource source;
    private String imageUrl;
    private String previewUrl;
    private String thumbUrl;
    private String groupName;
    private boolean sticker;

    /**
     * Null is allowed; clone copies it only when present, and a reset sets it back to null.
     */
    private CropParams cropParams;
    private ShadowParams shadowParams = new ShadowParams();
    private ReflectionParams reflectionParams = new ReflectionParams();
    private ReshapeParams reshapeParams = new ReshapeParams();
    private HslParams hslParams = new HslParams();
    private List<ControlPoint> partialEditPoints = new ArrayList<>();

    private TextureEffect.TextureType textureType = TextureEffect.TextureType.NONE;
    private int textureLevel = 100;
    /**
     * These public filter fields take part in equality and hashing like the private ones.
     */
    public boolean hasFilterApplied;
    public String lastLutKey;
    public String lastLutUrl;
    public String lastLutName;
    public String lastLutCollection;
    public int lastFilterLevel = 100;

    private CropParams sourceCropParams;
    private String sourceCropPreset = "FREE";
    private int sourceCropRotationDegrees;
    private boolean sourceCropFlipHorizontal;
    private boolean sourceCropFlipVertical;
    /**
     * Both start at -1, and applyReplaceResets restores -1.
     */
    private float wbPickerX = -1f;
    private float wbPickerY = -1f;

    /**
     * Kept as strings and parsed into Uri objects by the getters; hasCutout looks only at the
     * mask.
     */
    private String maskUri;
    private String orgImageUri;
    private String imageId;

    public ImageMaterial() {}

    public ImageMaterial(ImageSource source) {
        setSource(source);
    }

    public ImageSource getSource() { return source; }

    /** Sets the source and takes the layer's size from its bitmap, when it has one. */
    public void setSource(ImageSource source) {
        this.source = source;
        // With no source, or a source with no bitmap, the size is left unchanged. A 1200x800
        // bitmap sets width 1200 and height 800.
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            getVisibleParams().width = bitmap.getWidth();
            getVisibleParams().height = bitmap.getHeight();
        }
    }

    /** Sets the source and keeps the layer's placement and size. */
    public void setSourcePreserveGeometry(ImageSource source) {
        // Leaves the visible size alone, so the layer keeps its frame even if the new pixels
        // differ in size.
        this.source = source;
    }

    public Bitmap getBitmap() {
        return source != null ? source.getBitmap() : null;
    }

    public void markAsSticker() { sticker = true; }
    public boolean isSticker() { return sticker; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getPreviewUrl() { return previewUrl; }
    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }
    public String getThumbUrl() { return thumbUrl; }
    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }

    public CropParams getCropParams() { return cropParams; }
    public void setCropParams(CropParams cropParams) { this.cropParams = cropParams; }
    public ShadowParams getShadowParams() { return shadowParams; }
    public ReflectionParams getReflectionParams() { return reflectionParams; }
    public ReshapeParams getReshapeParams() { return reshapeParams; }
    public void setReshapeParams(ReshapeParams reshapeParams) { this.reshapeParams = reshapeParams; }
    public HslParams getHslParams() { return hslParams; }
    public List<ControlPoint> getPartialEditPoints() { return partialEditPoints; }
    public void setPartialEditPoints(List<ControlPoint> points) {
        // Stores the given list itself, not a copy; null becomes an empty list so that clear() and
        // the clone loop always have a list.
        this.partialEditPoints = points != null ? points : new ArrayList<>();
    }

    public TextureEffect.TextureType getTextureType() { return textureType; }
    public void setTextureType(TextureEffect.TextureType textureType) { this.textureType = textureType; }
    public int getTextureLevel() { return textureLevel; }
    public void setTextureLevel(int textureLevel) { this.textureLevel = textureLevel; }

    public CropParams getSourceCropParams() { return sourceCropParams; }
    public void setSourceCropParams(CropParams crop) { this.sourceCropParams = crop; }
    public void setSourceCropPreset(String preset) { this.sourceCropPreset = preset; }
    public void setSourceCropRotationDegrees(int degrees) { this.sourceCropRotationDegrees = degrees; }
    public void setSourceCropFlipHorizontal(boolean flip) { this.sourceCropFlipHorizontal = flip; }
    public void setSourceCropFlipVertical(boolean flip) { this.sourceCropFlipVertical = flip; }
    public void setWbPickerPoint(float x, float y) {
        wbPickerX = x;
        wbPickerY = y;
    }

    public boolean hasCutout() { return maskUri != null; }
    public Uri getMaskUri() { return maskUri != null ? Uri.parse(maskUri) : null; }
    public Uri getOrgImageUri() { return orgImageUri != null ? Uri.parse(orgImageUri) : null; }
    public String getImageId() { return imageId; }

    /**
     * A null mask or original is stored as null; after that, hasCutout is false when the mask is
     * null.
     */
    public void setCutoutData(Uri mask, Uri org, String imageId) {
        this.maskUri = mask != null ? mask.toString() : null;
        this.orgImageUri = org != null ? org.toString() : null;
        this.imageId = imageId;
    }

    public void clearCutoutData() {
        maskUri = null;
        orgImageUri = null;
        imageId = null;
    }

    /** Drops every edit tied to the old pixels (crop, source crop, reshape, partial edits, white balance, cutout). */
    public void applyReplaceResets() {
        cropParams = null;
        sourceCropParams = null;
        // Restores the same defaults the field declarations use, so the source crop looks as if it
        // were never set.
        sourceCropPreset = "FREE";
        sourceCropRotationDegrees = 0;
        sourceCropFlipHorizontal = false;
        sourceCropFlipVertical = false;
        reshapeParams.reset();
        // Clears in place, so a list handed in through setPartialEditPoints is emptied as well.
        partialEditPoints.clear();
        wbPickerX = -1f;
        wbPickerY = -1f;
        clearCutoutData();
    }

    /** Takes the AI-expanded bitmap as the new pixels; the edits of the old pixels no longer apply. */
    public void applyExpand(Bitmap expanded, RectF originalBounds, float expandSize) {
        // Keeps the geometry first, so the layer stays where it was, then drops the edits measured
        // against the old pixels.
        setSourcePreserveGeometry(new BitmapSource(expanded));
        applyReplaceResets();
    }

    @Override
    public ImageMaterial clone() {
        ImageMaterial copy = (ImageMaterial) super.clone();
        // Optional crops are copied only when present; the copy shares no mutable crop with the
        // original.
        copy.cropParams = cropParams != null ? cropParams.clone() : null;
        copy.sourceCropParams = sourceCropParams != null ? sourceCropParams.clone() : null;
        copy.shadowParams = shadowParams.clone();
        copy.reflectionParams = reflectionParams.clone();
        copy.reshapeParams = reshapeParams != null ? reshapeParams.clone() : null;
        copy.hslParams = hslParams.clone();
        copy.partialEditPoints = new ArrayList<>();
        // Each control point is rebuilt with ControlPoint's copy constructor, so moving a point in
        // one material does not move it in the other.
        for (ControlPoint p : partialEditPoints) copy.partialEditPoints.add(new ControlPoint(p));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Includes the source, URLs, cutout strings and filter fields, so a change to any of them
        // counts as a change of the material.
        return super.equals(o) && Values.fieldsEqual(ImageMaterial.class, this, o);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Values.fieldsHash(ImageMaterial.class, this);
    }
}
