/*
 * Packs a UUID's most significant 64 bits, then its least significant 64 bits, into 16 big-endian
 * bytes (ByteBuffer's default order), and unpacks them in that same order.
 */
package com.talrovan.magiceraser.utils;

import java.nio.ByteBuffer;
import java.util.UUID;

/** A UUID as the 16 big-endian bytes the server sends and expects. */
public final class UuidUtil {
    private UuidUtil() {
    }

    public static byte[] toBytes(UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    public static UUID fromBytes(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
