/*
 * One collage photo: its image source, crop, optional label and index. The crop is never null,
 * because both constructors and setCrop substitute a new default CropParams.
 */
package app.layout;

import com.talrovan.magiceraser.data.models.sources.image.ImageSource;
import com.talrovan.magiceraser.models.CropParams;

/**
 * One photo placed into a specific collage cell with optional crop + label.
 */
public class PhotoSlot {
    private ImageSource source;
    private CropParams crop;
    private String label;
    private int index;

    public PhotoSlot(int index,ImageSource source) {
        // Short form, with a default crop and no label.
        this(index, source, new CropParams(), null);
    }

    public PhotoSlot(int index, ImageSource source, CropParams crop, String label) {
        this.index = index;
        this.source = source;
        this.crop = crop == null ? new CropParams() : crop;
        this.label = label;
    }


    public CropParams getCrop() {
        return crop;
    }

    public ImageSource getSource() {
        return source;
    }

    public String getLabel() {
        return label;
    }

    public void setCrop(CropParams crop) {
        this.crop = crop == null ? new CropParams() : crop;
    }

    /**
     * The source may be null, in which case CollageLayouter keeps the slot's crop as it is.
     */
    public void setSource(ImageSource source) {
        this.source = source;
    }
}
