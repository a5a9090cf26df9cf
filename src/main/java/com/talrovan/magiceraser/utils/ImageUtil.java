/*
 * Loads, decodes, rotates, scales and saves bitmaps through the application's ContentResolver,
 * which it gets from AppContext. The decode paths first read the image bounds or use
 * ExportSizeUtil's limits, then decode the pixels, and finally apply the EXIF orientation, which
 * opens the Uri once more. Saving goes either to the shared gallery or to the app cache behind a
 * FileProvider Uri. The gallery path uses MediaStore on Android 10 and later, and a public
 * Pictures folder plus a media-scanner broadcast before that. Each async method creates its own
 * single-thread executor, which the task shuts down when it finishes, and posts the result or
 * error to a callback on the main thread.
 */
package com.talrovan.magiceraser.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.talrovan.magiceraser.R;
import com.talrovan.magiceraser.models.GalleryImage;
import com.google.firebase.perf.metrics.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import perf.PerfTracer;

/**
 * Holds only static members and keeps no state between calls.
 */
public abstract class ImageUtil {

    /**
     * Opens the Uri three times: once for the bounds, once for the pixels, and once in
     * applyExifRotation. The Uri must therefore be readable repeatedly. The longer side of the
     * result is at most maxDim.
     */
    public static Bitmap decodeSampled(Uri uri, int maxDim) throws IOException {
        ContentResolver cr = AppContext.getInstance().getContentResolver();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        int srcW = bounds.outWidth;
        int srcH = bounds.outHeight;
        // A failed bounds decode leaves the sizes non-positive, so the method stops here before
        // attempting the full decode.
        if (srcW <= 0 || srcH <= 0) {
            throw new IOException("Bounds decode failed: " + uri);
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the power-of-two sample size while both halved sides still exceed maxDim after
        // sampling. For 4000x3000 with maxDim 1024, the halves are 2000 and 1500: size 1 passes, 2
        // gives 1000, which is not above 1024, so inSampleSize stays 2.
        if (srcW > maxDim || srcH > maxDim) {
            final int halfW = srcW / 2;
            final int halfH = srcH / 2;
            while (halfW / opts.inSampleSize > maxDim
                    && halfH / opts.inSampleSize > maxDim) {
                opts.inSampleSize *= 2;
            }
        }

        // The density ratio lets the decoder scale the sampled image down to maxDim
        int effectiveLong = Math.max(srcW / opts.inSampleSize,
                srcH / opts.inSampleSize);
        // Continuing the example, sampling gives 2000x1500, so effectiveLong is 2000 and scale is
        // 1024/2000 = 0.512. The target density becomes 512000 against 1000000, and the decoder
        // outputs 1024x768. An image already within maxDim keeps scale 1.0 and decodes at full
        // size.
        double scale = effectiveLong > maxDim ? (double) maxDim / effectiveLong : 1.0;
        // The large fixed base keeps the density ratio fine-grained once the scale is truncated to
        // an int.
        opts.inDensity = 1_000_000;
        opts.inTargetDensity = (int) (scale * 1_000_000);

        Bitmap b;
        try (InputStream in = cr.openInputStream(uri)) {
            b = BitmapFactory.decodeStream(in, null, opts);
        }
        if (b == null) throw new IOException("Decode returned null: " + uri);
        // A density of 0 is Bitmap.DENSITY_NONE, so the bitmap is not scaled again when drawn
        // because of the odd densities used during decoding.
        b.setDensity(0);

        // Rotation comes after scaling, so a 90 or 270 degree turn swaps width and height, but the
        // longer side stays within maxDim.
        return applyExifRotation(b, uri);
    }

    public static void decodeAsync(
            Uri uri,
            int maxDim,
            DecodeCallback callback) {
        // Each call gets its own executor. The finally block shuts it down after the single task,
        // which lets the thread end; the posted callbacks still run later on the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            try {
                Bitmap bitmap = decodeSampled(uri, maxDim);
                handler.post(() -> callback.onSuccess(bitmap));
            } catch (Exception e) {
                handler.post(() -> callback.onError(e));
            } finally {
                executor.shutdown();
            }
        });
    }

    /**
     * Decodes only the header, so no pixel memory is allocated. The sizes are the stored
     * dimensions before any EXIF rotation.
     */
    public static Size getImageSize(Uri uri) throws IOException {
        ContentResolver contentResolver = AppContext.getInstance().getContentResolver();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try (InputStream is = contentResolver.openInputStream(uri)) {
            if (is == null) throw new IOException("Cannot open stream: " + uri);
            BitmapFactory.decodeStream(is, null, options);
        }

        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot read image bounds: " + uri);
        }

        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Same threading as decodeAsync, but it decodes through loadBitmap, so the ExportSizeUtil
     * decode limit applies instead of a maxDim.
     */
    public static void loadAsync(@NonNull Uri uri, @NonNull LoadCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            try {
                Bitmap bitmap = loadBitmap(uri);
                if (bitmap == null) throw new IOException("Corrupted bitmap");

                mainHandler.post(() -> callback.onSuccess(bitmap));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            } finally {
                executor.shutdown();
            }
        });
    }

    /**
     * Passes the decode limit from ExportSizeUtil to BitmapDecoder, then applies the EXIF
     * orientation. A null decode becomes an IOException.
     */
    public static Bitmap loadBitmap(@NonNull Uri uri) throws IOException {
        long decodeLimit = ExportSizeUtil.getDecodeLimit(AppContext.getInstance());
        Bitmap bitmap = BitmapDecoder.decodeUri(AppContext.getInstance(), uri, decodeLimit);
        if (bitmap == null) throw new IOException("Decode returned null: " + uri);

        return applyExifRotation(bitmap, uri);
    }

    /**
     * Creates a new, filtered bitmap turned by angle degrees around the origin. Width and height
     * swap for 90 and 270.
     */
    public static Bitmap rotateBitmap(@NonNull Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            return Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError oom) {
            Log.w("MECanvas", "pipe.rotate.oom angle=" + angle + " src=" + source.getWidth() + "x" + source.getHeight(), oom);
            // When memory runs out it logs the error and returns the source unrotated, so callers
            // get no error and only an upright-as-stored image.
            return source;
        }
    }

    public static Bitmap applyExifRotation(@NonNull Bitmap bitmap, @NonNull Uri uri) throws IOException {
        ContentResolver contentResolver = AppContext.getInstance().getContentResolver();
        int orientation;

        try (InputStream is = contentResolver.openInputStream(uri)) {
            // A Uri that yields no stream leaves the bitmap unchanged instead of failing.
            if (is == null) return bitmap;
            ExifInterface exif = new ExifInterface(is);
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        }

        // Only the three pure rotations are handled. The mirrored orientations, and a missing tag
        // (which reads as ORIENTATION_NORMAL), return the bitmap as it is.
        return switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90f);
            case ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180f);
            case ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270f);
            default -> bitmap;
        };
    }

    /**
     * Returns a MediaStore content Uri on Android 10 and later, and a FileProvider content Uri
     * before that. Failures to create, open or write throw IOException.
     */
    public static Uri saveToGallery(@NonNull Bitmap bitmap, @NonNull Bitmap.CompressFormat format) throws IOException {
        String timeStamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss").format(
                new Date()
        );

        String mimeType;
        String extension;
        // Quality 100 matters only for JPEG, because PNG is lossless and ignores it.
        int quality = 100;

        // Every format other than JPEG is labelled image/png with a .png extension.
        if (format == Bitmap.CompressFormat.JPEG) {
            mimeType = "image/jpeg";
            extension = ".jpg";
        } else {
            mimeType = "image/png";
            extension = ".png";
        }

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = AppContext.getInstance().getContentResolver();
            ContentValues contentValues = new ContentValues();

            // The display name is the timestamp alone; the type goes separately in MIME_TYPE.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Places the image in Pictures/<app name> under shared storage.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" +
                            AppContext.getInstance().getString(R.string.app_name));

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) throw new IOException("MediaStore insert returned null");

            try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                if (outputStream == null)
                    throw new IOException("openOutputStream returned null: " + uri);
                bitmap.compress(format, quality, outputStream);
            }
        } else {
            // On versions before Android 10, writes straight to the public Pictures/<app name>
            // folder, creating it if needed.
            String imagesDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString()
                    + File.separator
                    + AppContext.getInstance().getString(R.string.app_name);

            File newDir = new File(imagesDir);
            if (!newDir.exists()) {
                boolean created = newDir.mkdirs();
                if (!created) throw new IOException("Unable to create save dir");
            }

            // The timestamp has one-second resolution, so two saves in the same second target the
            // same file, and FileOutputStream replaces its contents.
            File imageFile = new File(imagesDir, timeStamp + extension);
            // The returned Uri is the FileProvider content Uri. The scanner below gets a plain
            // file Uri for the same path instead.
            uri = FileProvider.getUriForFile(
                    AppContext.getInstance(),
                    "com.example.magiceraser.fileprovider",
                    imageFile
            );
            Objects.requireNonNull(uri);

            try (OutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(format, quality, outputStream);
            }

            // The scan broadcast asks the system media scanner to index the new file so it shows
            // up in the gallery.
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            Uri uriScanner = Uri.fromFile(new File(imagesDir, timeStamp + extension));
            scanIntent.setData(uriScanner);

            AppContext.getInstance().sendBroadcast(scanIntent);
        }

        return uri;
    }

    /**
     * Passes the executor into the task so the task can shut down its own thread once the save is
     * done.
     */
    public static void saveToGalleryAsync(@NonNull Bitmap bitmap,
                                          @NonNull Bitmap.CompressFormat format,
                                          @NonNull SaveUriCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> saveToGalleryTask(bitmap, format, callback, executor));
    }

    /**
     * Same as saveToGalleryAsync with the format fixed to JPEG.
     */
    public static void saveJpegToGalleryAsync(@NonNull Bitmap bitmap, @NonNull SaveUriCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> saveJpegTask(bitmap, callback, executor));
    }

    /**
     * Only shrinks. For 4000x3000 with maxDim 1000, scale = min(0.25, 0.333) = 0.25, giving
     * 1000x750. Bitmaps already within maxDim on both sides come back as the same instance.
     */
    public static Bitmap scaleDownToFit(Bitmap bitmap, int maxDim) {
        int originalHeight = bitmap.getHeight();
        int originalWidth = bitmap.getWidth();

        if (originalHeight <= maxDim && originalWidth <= maxDim) {
            return bitmap;
        }

        float scaleX = (float) maxDim / originalWidth;
        float scaleY = (float) maxDim / originalHeight;
        float scale = Math.min(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap,
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix,
                true);
    }

    /**
     * Always rescales so the longer side equals maxDim, which includes enlarging. For 500x250 with
     * maxDim 1000, scale = min(2, 4) = 2, giving 1000x500.
     */
    public static Bitmap scaleToSize(Bitmap bitmap, int maxDim) {
        int originalHeight = bitmap.getHeight();
        int originalWidth = bitmap.getWidth();

        float scaleX = (float) maxDim / originalWidth;
        float scaleY = (float) maxDim / originalHeight;
        float scale = Math.min(scaleX, scaleY);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap,
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix,
                true);
    }

    /**
     * Catches any Exception from the save and reports it on the main thread through a new
     * main-looper Handler. The finally block always shuts down the executor.
     */
    private static void saveJpegTask(Bitmap bitmap, SaveUriCallback callback, ExecutorService executor) {
        try {
            Uri uri = saveToGallery(bitmap, Bitmap.CompressFormat.JPEG);
            new Handler(Looper.getMainLooper()).post(() -> notifyUriReady(callback, uri));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> notifyJpegSaveError(callback, e));
        } finally {
            executor.shutdown();
        }
    }

    private static void notifyUriReady(SaveUriCallback callback, Uri uri) {
        callback.onSuccess(uri);
    }

    private static void notifyJpegSaveError(SaveUriCallback callback, Exception e) {
        callback.onError(e);
    }

    private static void saveToGalleryTask(Bitmap bitmap,
                                          Bitmap.CompressFormat format,
                                          SaveUriCallback callback,
                                          ExecutorService executor) {
        try {
            Uri uri = saveToGallery(bitmap, format);
            new Handler(Looper.getMainLooper()).post(() -> notifyUriSaved(callback, uri));
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> notifyFormatSaveError(callback, e));
        } finally {
            executor.shutdown();
        }
    }

    private static void notifyUriSaved(SaveUriCallback callback, Uri uri) {
        callback.onSuccess(uri);
    }

    private static void notifyFormatSaveError(SaveUriCallback callback, Exception e) {
        callback.onError(e);
    }

    /**
     * Callback for gallery saves; both methods run on the main thread.
     */
    public interface SaveUriCallback {
        void onSuccess(@Nullable Uri uri);

        void onError(@Nullable Exception e);
    }

    public interface LoadCallback {
        void onSuccess(@Nullable Bitmap bitmap);

        void onError(@NonNull Exception e);
    }

    /**
     * onSuccess gets either a new cache Uri for a downscaled copy, or the original Uri when no
     * resize was needed.
     */
    public interface ResizeCallback {
        void onSuccess(@Nullable Uri uri);

        void onError(@NonNull Exception e);
    }

    /**
     * Callback for cache saves; failures are reported only as IOException.
     */
    public interface SaveCallback {
        void onSuccess(Uri uri);

        void onFailure(IOException e);
    }

    public interface DecodeCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Exception e);
    }

    /**
     * The file name joins the current millis and a random UUID, e.g. cache_<millis>_<uuid>.jpg, so
     * repeated saves never overwrite each other.
     */
    public static Uri saveToCache(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        // Only PNG gets .png; every other format, WEBP included, gets .jpg.
        String extension = (format == Bitmap.CompressFormat.PNG) ? ".png" : ".jpg";
        int quality = 100;
        String fileName = "cache_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + extension;
        File cacheDir = AppContext.getInstance().getCacheDir();
        if (!cacheDir.exists()) {
            boolean created = cacheDir.mkdirs();
            if (!created) throw new IOException("Unable to create cache dir");
        }

        File imageFile = new File(cacheDir, fileName);
        // The authority must match a FileProvider declared for the cache directory, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(AppContext.getInstance(),
                "com.example.magiceraser.fileprovider",
                imageFile);
        Objects.requireNonNull(uri);

        try (OutputStream outputStream = new FileOutputStream(imageFile)) {
            bitmap.compress(format, quality, outputStream);
        }

        return uri;
    }

    /** Writes the bitmap to cache/images/name (JPEG for photos, PNG for masks) and returns its file Uri. */
    public static Uri saveToCacheFile(Bitmap bitmap, String name, boolean isPhoto) throws IOException {
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
        // below throws instead. Reusing a name overwrites the earlier file.
        File dir = new File(AppContext.getInstance().getCacheDir(), "images");
        dir.mkdirs();
        File file = new File(dir, name + (isPhoto ? ".jpg" : ".png"));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(isPhoto ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        // Unlike saveToCache, this returns a plain file Uri rather than a FileProvider content
        // Uri.
        return Uri.fromFile(file);
    }

    /** The image at the Uri, scaled to width x height unless it has that size (or a size is not given). */
    public static Bitmap loadScaledBitmap(Uri uri, int width, int height) throws IOException {
        Bitmap b = loadBitmap(uri);
        // createScaledBitmap stretches to the exact size without keeping the aspect ratio, so
        // 1000x500 scaled to 500x500 is squashed horizontally.
        if (width <= 0 || height <= 0 || (b.getWidth() == width && b.getHeight() == height)) return b;
        return Bitmap.createScaledBitmap(b, width, height, true);
    }

    /**
     * The Handler is bound to the main looper no matter which thread calls this, so the callback
     * always runs on the main thread.
     */
    public static void saveToCacheAsync(Bitmap bitmap,
                                        Bitmap.CompressFormat format,
                                        SaveCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.submit(() -> saveToCacheTask(bitmap, format, handler, callback, executor));
    }

    /**
     * Shortcut for saveToCacheAsync with the format fixed to JPEG.
     */
    public static void saveJpegToCacheAsync(Bitmap bitmap, SaveCallback callback) {
        saveToCacheAsync(bitmap, Bitmap.CompressFormat.JPEG, callback);
    }

    private static void saveToCacheTask(Bitmap bitmap,
                                        Bitmap.CompressFormat format,
                                        Handler handler,
                                        SaveCallback callback,
                                        ExecutorService executor) {
        try {
            Uri uri = saveToCache(bitmap, format);
            handler.post(() -> notifySaved(callback, uri));
        } catch (IOException e) {
            handler.post(() -> notifySaveFailed(callback, e));
        } finally {
            executor.shutdown();
        }
    }

    private static void notifySaved(SaveCallback callback, Uri uri) {
        callback.onSuccess(uri);
    }

    private static void notifySaveFailed(SaveCallback callback, IOException e) {
        callback.onFailure(e);
    }

    /**
     * Runs resizeTask on a per-call executor and reports on the main thread.
     */
    public static void resizeAsync(Context context, Uri uri, ResizeCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> resizeTask(context, uri, handler, callback, executor));
    }

    private static void resizeTask(Context context, Uri uri, Handler handler,
                                   ResizeCallback callback, ExecutorService executor) {
        try {
            int maxDim = ExportSizeUtil.getMaxImageDimension(context);

            // Reading only the bounds first means an image that is already small enough is never
            // fully decoded.
            Size size = getImageSize(uri);
            int width = size.getWidth();
            int height = size.getHeight();

            // Either side over the limit triggers a resize. With maxDim 2048, a 4000x3000 image is
            // decoded at 2048x1536 and saved as a JPEG in the cache, while a 1920x1080 image
            // passes its original Uri through.
            if (width > maxDim || height > maxDim) {
                Bitmap resized = decodeSampled(uri, maxDim);
                Uri newUri = saveToCache(resized, Bitmap.CompressFormat.JPEG);
                handler.post(() -> notifyResized(callback, newUri));
            } else {
                handler.post(() -> notifyUnchanged(callback, uri));
            }
        } catch (Exception e) {
            handler.post(() -> notifyResizeError(callback, e));
        } finally {
            executor.shutdown();
        }
    }

    private static void notifyUnchanged(ResizeCallback callback, Uri uri) {
        callback.onSuccess(uri);
    }

    private static void notifyResized(ResizeCallback callback, Uri uri) {
        callback.onSuccess(uri);
    }

    private static void notifyResizeError(ResizeCallback callback, Exception e) {
        callback.onError(e);
    }

    /**
     * onError also receives the GalleryImage, so the caller knows which item failed.
     */
    public interface GalleryCallback {
        void onSuccess(@Nullable GalleryImage galleryImage);

        void onError(@Nullable Exception e, @Nullable GalleryImage galleryImage);
    }

    public static void loadGalleryImage(Context context, GalleryImage galleryImage, GalleryCallback callback) {
        // A null image or Uri is reported at once on the caller's thread. The resize path instead
        // calls back later on the main thread.
        if (galleryImage == null || galleryImage.getUri() == null) {
            callback.onError(new IllegalArgumentException("GalleryImage or its URI is null"), galleryImage);
            return;
        }

        resizeAsync(context, galleryImage.getUri(), new ResizeCallback() {
            @Override
            public void onSuccess(@Nullable Uri uri) {
                // Hands back the result of withUri with either the downscaled cache Uri or the
                // unchanged original Uri.
                callback.onSuccess(galleryImage.withUri(uri));
            }

            @Override
            public void onError(@NonNull Exception e) {
                callback.onError(e, galleryImage);
            }
        });
    }

    /**
     * Always encodes as JPEG at the given quality (0–100). The performance trace times only the
     * encoding and is stopped before returning.
     */
    public static byte[] convertBitmapToBytes(Bitmap bitmap, int quality) {
        Trace trace = PerfTracer.start("ImageUtil.convertBitmapToBytes");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        var bytes = stream.toByteArray();

        trace.stop();
        return bytes;
    }

    /**
     * Returns null when decoding throws IOException, and the log records the byte length, or 0 for
     * null input. The trace is stopped on both paths.
     */
    public static Bitmap convertBytesToBitmap(byte[] bytes) {
        Trace trace = PerfTracer.start("ImageUtil.convertBytesToBitmap");

        Bitmap bitmap;
        try {
            long decodeLimit = ExportSizeUtil.getDecodeLimit(AppContext.getInstance());
            bitmap = BitmapDecoder.decodeBytes(bytes, decodeLimit);
        } catch (IOException e) {
            Log.e("MECanvas",
                    String.format("pipe.decode.fail.bytes len=%d", bytes == null ? 0 : bytes.length),
                    e);
            trace.stop();
            return null;
        }

        trace.stop();
        return bitmap;
    }
}
