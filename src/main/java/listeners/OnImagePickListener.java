package listeners;

import com.talrovan.magiceraser.models.GalleryImage;

/** Told when the user taps a gallery photo. */
public interface OnImagePickListener {
    /**
     * Called with the gallery photo the user tapped.
     */
    void onImagePicked(GalleryImage image);
}
