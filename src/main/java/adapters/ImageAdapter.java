/*
 * Binds gallery images to the shared thumbnail grid. Glide loads each image's uri, and a tap
 * forwards the picked image to the listener.
 */
package adapters;

import com.talrovan.magiceraser.models.GalleryImage;

import java.util.List;

import listeners.OnImagePickListener;

/** The photos of one gallery album; a tap picks the photo. */
public class ImageAdapter extends ThumbnailAdapter<GalleryImage> {
    private final OnImagePickListener listener;

    public ImageAdapter(OnImagePickListener listener, List<GalleryImage> items) {
        super(items);
        this.listener = listener;
    }

    @Override
    Object thumbnailOf(GalleryImage item) {
        // The uri is what Glide loads for the cell.
        return item.getUri();
    }

    @Override
    void onPicked(GalleryImage item) {
        listener.onImagePicked(item);
    }
}
