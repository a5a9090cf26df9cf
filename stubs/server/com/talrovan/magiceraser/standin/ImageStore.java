package com.talrovan.magiceraser.standin;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The stand-in server's images by id, and the 16-byte form of an id that the app reads. */
final class ImageStore {
    private final Map<UUID, BufferedImage> images = new ConcurrentHashMap<>();

    UUID put(BufferedImage image) {
        UUID id = UUID.randomUUID();
        images.put(id, image);
        return id;
    }

    BufferedImage get(UUID id) {
        return images.get(id);
    }

    static byte[] toBytes(UUID id) {
        return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
    }

    static UUID fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
