/*
 * refresh queries MediaStore for every image ordered by DATE_ADDED descending. It builds a flat
 * list, album summaries and per-album lists, then publishes them through volatile fields. Readers
 * see the last published snapshot; the three fields are assigned one after another, so a reader
 * between those assignments can see a new list beside older albums. Before the first refresh every
 * getter returns empty results.
 */
package com.talrovan.magiceraser.utils;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.talrovan.magiceraser.models.Album;
import com.talrovan.magiceraser.models.GalleryImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The device's photos (MediaStore), newest first, and their albums (buckets). refresh() runs off the main thread. */
public final class GalleryProvider {
    private static volatile List<GalleryImage> items = Collections.emptyList();
    private static volatile Map<Long, Album> albums = Collections.emptyMap();
    private static volatile Map<Long, List<GalleryImage>> itemsByAlbum = Collections.emptyMap();

    private GalleryProvider() {
    }

    public static void refresh() {
        List<GalleryImage> all = new ArrayList<>();
        Map<Long, String> names = new LinkedHashMap<>();
        Map<Long, List<GalleryImage>> byAlbum = new LinkedHashMap<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = AppContext.getInstance().getContentResolver().query(collection, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // The resolver may return a null cursor, which simply yields an empty gallery.
            while (cursor != null && cursor.moveToNext()) {
                GalleryImage image = new GalleryImage(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                long bucket = cursor.getLong(1);
                all.add(image);
                // Only the first row seen for a bucket, its newest photo, supplies the album name.
                names.putIfAbsent(bucket, cursor.getString(2));
                // LinkedHashMap orders albums by first appearance, so the album holding the newest
                // photo comes first.
                byAlbum.computeIfAbsent(bucket, id -> new ArrayList<>()).add(image);
            }
        }
        Map<Long, Album> found = new LinkedHashMap<>();
        for (Map.Entry<Long, List<GalleryImage>> e : byAlbum.entrySet()) {
            List<GalleryImage> list = e.getValue();
            // Each list has at least one image, because a bucket is only created when an image is
            // added. get(0), the newest image, becomes the cover, and the list size is the album's
            // count.
            found.put(e.getKey(), new Album(e.getKey(), names.get(e.getKey()), list.get(0).getUri(), list.size()));
        }
        items = all;
        albums = found;
        itemsByAlbum = byAlbum;
    }

    public static List<GalleryImage> getItems() {
        return items;
    }

    public static List<Long> getIds() {
        // A fresh list of album ids in album order.
        return new ArrayList<>(albums.keySet());
    }

    public static Album getAlbum(long id) {
        return albums.get(id);
    }

    public static List<GalleryImage> getItemsById(long id) {
        List<GalleryImage> list = itemsByAlbum.get(id);
        // An unknown id yields a shared empty list rather than null.
        return list == null ? Collections.emptyList() : list;
    }
}
